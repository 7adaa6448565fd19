/*
 * Describes the active network connection as a short label such as "WIFI", "4G" or "NoNetwork",
 * reading it from ConnectivityManager. getNetworkInfo supplies the active NetworkInfo or null, and
 * getNetworkType maps null to "Error", so a missing service or permission still yields a string.
 */
package mobi.oneway.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import mobi.oneway.sdk.common.util.ContextUtils;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.common.util.StringUtils;

public class NetworkUtils {

    public static String getNetworkType() {
        String network = null;
        NetworkInfo active = getNetworkInfo();
        if (active == null) {
            network = "Error";
        } else if (!active.isConnected()) {
            network = "NoNetwork";
        } else if (active.getType() == ConnectivityManager.TYPE_WIFI) {
            network = "WIFI";
        } else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The subtype name is the starting value so that unrecognised codes can still be
            // classified by name in the default branch.
            network = active.getSubtypeName();
            // The TelephonyManager constants are compile-time ints, so cases such as
            // NETWORK_TYPE_NR are inlined and need no runtime check on older devices.
            switch (active.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS: // 2G
                case TelephonyManager.NETWORK_TYPE_CDMA: // 2G
                case TelephonyManager.NETWORK_TYPE_EDGE: //2.75G
                case TelephonyManager.NETWORK_TYPE_1xRTT: //2.5G
                case TelephonyManager.NETWORK_TYPE_GSM: //2G
                case TelephonyManager.NETWORK_TYPE_IDEN: //2.5G
                    network = "2G";
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE://4G
                case TelephonyManager.NETWORK_TYPE_IWLAN://4G
                    network = "4G";
                    break;
                case TelephonyManager.NETWORK_TYPE_NR://5G
                    network = "5G";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA: //3G
                case TelephonyManager.NETWORK_TYPE_EVDO_A: //3G
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // 3.5G
                case TelephonyManager.NETWORK_TYPE_HSPA: // 3.5G
                case TelephonyManager.NETWORK_TYPE_HSPAP: // 3+G
                case TelephonyManager.NETWORK_TYPE_HSUPA: //3.5G
                case TelephonyManager.NETWORK_TYPE_UMTS: //3G
                case TelephonyManager.NETWORK_TYPE_EHRPD: //4G~3G
                case TelephonyManager.NETWORK_TYPE_EVDO_0: //3G
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA: //3G
                    network = "3G";
                    break;
                default:
                    // For example an unlisted subtype code whose name matches "WCDMA" under
                    // StringUtils.matchesAny becomes "3G"; any other non-null name is returned
                    // unchanged.
                    if (StringUtils.matchesAny(network, new String[]{
                            "TD-SCDMA", "WCDMA", "CDMA2000"})) {
                        network = "3G";
                    }
                    // A null subtype name ends as "Unknown".
                    if (network == null) {
                        network = "Unknown";
                    }
                    break;
            }
        } else {
            // Other connection types, such as Ethernet, are reported by their system type name.
            network = active.getTypeName();
        }
        return network;
    }

    public static NetworkInfo getNetworkInfo() {
        try {
            ConnectivityManager connectionManager = (ConnectivityManager) ContextUtils.getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectionManager == null ? null : connectionManager.getActiveNetworkInfo();
        } catch (Throwable e) {
            Logger.warning("Failed to get ActiveNetworkInfo, may be no permission.");
            return null;
        }
    }
}
