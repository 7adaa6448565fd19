/*
 * Starts view intents for files and URLs, and tells which package handles a scheme or is
 * installed, caching the installed package names in a static set. openFile and handleUrl share
 * start, which adds NEW_TASK and turns a missing handler into false. getHandlerPackage fills the
 * cache on first use. resetPermissions drops the cache so the next lookup rereads it, and
 * reloadPermissions rereads it at once.
 */
package mobi.oneway.sdk.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import mobi.oneway.sdk.common.SdkContextHolder;

/**
 * Apps on the device: opening files and URLs outside, and which package handles what.
 */
public class AppUtils {

    private static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Installed package names, read once and kept until resetPermissions.
     */
    private static Set<String> installedPackages;

    public static boolean openFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), path.endsWith(".apk") ? APK_MIME : "*/*");
        return start(context, intent);
    }

    public static boolean handleUrl(Context context, String url) {
        return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static boolean start(Context context, Intent intent) {
        // NEW_TASK lets a context that is not an activity, such as the application context, start
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.warning("No app to open " + intent.getData());
            // A missing handler is logged and reported as false, not thrown, so callers may fall
            // back.
            return false;
        }
    }

    public static PackageInfo parseApkPackage(String path) {
        return SdkContextHolder.getContext().getPackageManager().getPackageArchiveInfo(path, 0);
    }

    public static boolean isInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The package of the app that handles a scheme URL ("weixin://..."), or the package name itself
     * when it is installed; null when none.
     */
    public static String getHandlerPackage(String schemeOrPackage) {
        PackageManager packageManager = SdkContextHolder.getContext().getPackageManager();
        if (schemeOrPackage.contains(":")) {
            ResolveInfo info = packageManager.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(schemeOrPackage)), 0);
            return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
        }
        if (installedPackages == null) {
            // Lazy fill: the first package lookup, or the first after resetPermissions, reads
            // every installed package.
            reloadPermissions();
        }
        return installedPackages.contains(schemeOrPackage) ? schemeOrPackage : null;
    }

    public static void resetPermissions() {
        installedPackages = null;
    }

    public static void reloadPermissions() {
        Set<String> names = new HashSet<String>();
        for (PackageInfo info : SdkContextHolder.getContext().getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        // The set is assigned only after the loop, so the cache is swapped whole rather than
        // filled in place.
        installedPackages = names;
    }
}
