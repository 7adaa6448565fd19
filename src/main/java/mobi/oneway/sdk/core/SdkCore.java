/*
 * Configures the SDK in two stages. On the calling thread it stores the application context and
 * the settings; on the main thread it builds the core web view, exposes the bridge to its
 * JavaScript under WebBridge.NAME, installs the EventReporter and loads the web app. configured
 * becomes true only at the end of that main-thread task, so isConfigured stays false between
 * configure returning and the task running. The class also offers to install downloaded APKs whose
 * package is not on the device.
 */
package mobi.oneway.sdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.oneway.export.AdListener.InstallDialogListener;
import mobi.oneway.sdk.common.SdkContextHolder;
import mobi.oneway.sdk.common.util.ActivityUtils;
import mobi.oneway.sdk.common.util.FileUtils;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.common.util.TaskRunner;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.config.ContextProvider;
import mobi.oneway.sdk.config.SdkConfig;
import mobi.oneway.sdk.utils.PermissionGuard;
import mobi.oneway.sdk.webview.WebBridge;
import mobi.oneway.sdk.webview.EventReporter;

/**
 * Starts the SDK's parts: contexts, settings, the core web view with the bridge, the event reporter.
 */
public class SdkCore {

    public static final int MIN_SDK_VERSION = 11;

    /**
     * Volatile because it is written on the main thread and may be read from any other thread.
     */
    private static volatile boolean configured = false;

    public static void configure(Context context, String publishId) {
        final Context appContext = context.getApplicationContext();
        SdkContextHolder.initialize(appContext, publishId);
        ContextProvider.initialize(context);
        final SdkConfig config = new SdkConfig(appContext, publishId);

        // WebView objects must be created and used on the main thread, so this work is posted
        // there.
        TaskRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OWebView webView = new OWebView(appContext);
                webView.addJavascriptInterface(new WebBridge(), WebBridge.NAME);
                EventReporter.initialize(webView, config);
                // loadWebApp reads the reporter installed just above, so it must come after
                // EventReporter.initialize.
                loadWebApp();
                configured = true;
                Logger.info("Oneway SDK configured: " + config.getAppId());
            }
        });
    }

    /**
     * The core web view loads the web-app URL of the settings, on the main thread; nothing when the
     * setting is empty or the SDK is not configured.
     */
    public static void loadWebApp() {
        TaskRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventReporter reporter = EventReporter.getInstance();
                if (reporter != null && !TextUtils.isEmpty(reporter.getConfig().getWebAppUrl())) {
                    reporter.getWebView().loadUrl(reporter.getConfig().getWebAppUrl());
                }
            }
        });
    }

    public static boolean isConfigured() {
        return configured;
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= MIN_SDK_VERSION;
    }

    /**
     * Offers to install the APKs in the download folder whose package is not installed; false, with
     * nothing shown, when there are none or the activity is finishing.
     */
    public static boolean showInstallDialog(final Activity activity, final InstallDialogListener listener) {
        if (ActivityUtils.isActivityFinished(activity)) {
            return false;
        }
        final List<File> apks = findUninstalledApks(activity.getPackageManager());
        if (apks.isEmpty()) {
            return false;
        }
        // The message is a fixed prompt followed by one file name per line, so two APKs give three
        // lines.
        StringBuilder names = new StringBuilder("已下载以下应用，是否安装？");
        for (File apk : apks) {
            names.append("\n").append(apk.getName());
        }
        new AlertDialog.Builder(activity)
                .setTitle("安装")
                .setMessage(names.toString())
                .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (File apk : apks) {
                            // Each listed file gets one install request, in listing order. The
                            // list is the one captured when the dialog was built and is not
                            // scanned again on click.
                            PermissionGuard.openFile(activity, apk.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismiss runs after either button and after a cancel, so the listener
                        // gets onDialogClose however the dialog goes away.
                        if (listener != null) {
                            listener.onDialogClose();
                        }
                    }
                })
                .show();
        if (listener != null) {
            listener.onDialogShow();
        }
        return true;
    }

    private static List<File> findUninstalledApks(PackageManager packageManager) {
        List<File> apks = new ArrayList<File>();
        File dir = FileUtils.getDownloadDir(SdkContextHolder.getContext());
        // A missing folder or a failed listing yields an empty list rather than an error.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return apks;
        }
        for (File file : files) {
            // Only names ending in .apk are parsed, and a file that parses to no package info is
            // skipped as well.
            PackageInfo info = file.getName().endsWith(".apk") ? PermissionGuard.parseApkPackage(file.getAbsolutePath()) : null;
            // An APK whose package is already installed is left out, so once every listed app is
            // installed the dialog is no longer offered.
            if (info != null && !PermissionGuard.isInstalled(packageManager, info.packageName)) {
                apks.add(file);
            }
        }
        return apks;
    }
}
