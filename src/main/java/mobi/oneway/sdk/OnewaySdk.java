/*
 * Static facade for the SDK that holds no state and adds no checks. Configuration, support checks
 * and the install dialog are forwarded to SdkCore, the version string comes from SdkVersion, and
 * the debug flag is read and written through Logger.
 */
package mobi.oneway.sdk;

import android.app.Activity;
import android.content.Context;

import mobi.oneway.export.AdListener.InstallDialogListener;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.core.SdkCore;
import mobi.oneway.sdk.utils.SdkVersion;

public class OnewaySdk {

	public static void configure(Context context, String publishId) {
		SdkCore.configure(context, publishId);
	}
	
	public static String getVersion() {
		return SdkVersion.getVersion();
	}
	
	public static boolean isConfigured() {
		return SdkCore.isConfigured();
	}
	
	public static boolean isSupported() {
		return SdkCore.isSupported();
	}
	
	/**
	 * Sets the debug flag on Logger, and isDebugMode reads it back through Logger.
	 */
	public static void setDebugMode(boolean debug) {
		Logger.setDebugMode(debug);
	}
	
	public static boolean isDebugMode() {
		return Logger.isDebugMode();
	}

	/**
	 * Returns SdkCore's result unchanged, so its meaning is decided there.
	 */
	public static boolean showInstallDialog(Activity activity, InstallDialogListener listener) {
		return SdkCore.showInstallDialog(activity, listener);
	}
}
