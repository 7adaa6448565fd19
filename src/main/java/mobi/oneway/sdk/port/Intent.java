/*
 * Exposes static @ApiMethod entry points that the web layer calls to start other apps, fire
 * intents, show or hide web views and begin APK downloads. Static fields carry state across calls.
 * downloadUrl, dm and threads override the values passed to launchDownloader. appStorePackageName
 * and isShowGooglePlayButton are set by launch, launchView and launchWebView, read when a popup is
 * built, and the package name is cleared again when that popup is dismissed or cancelled.
 * Activity-based work goes through getStartingActivity. Downloads branch in startDownload to
 * either the Downloader queue or DownloadHelper, and each path reports its events through
 * EventReporter.
 */
package mobi.oneway.sdk.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import mobi.oneway.sdk.config.ContextProvider;
import mobi.oneway.sdk.common.types.ActionType;
import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.common.constants.DownloadEvent;
import mobi.oneway.sdk.common.constants.DialogEvent;
import mobi.oneway.sdk.common.types.EventType;
import mobi.oneway.sdk.common.SdkContextHolder;
import mobi.oneway.sdk.common.download.DownloadQueue;
import mobi.oneway.sdk.common.download.model.DownloadProgress;
import mobi.oneway.sdk.common.util.ActivityUtils;
import mobi.oneway.sdk.common.util.DownloadHelper;
import mobi.oneway.sdk.common.util.FileUtils;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.common.util.ProgressFormatter;
import mobi.oneway.sdk.common.util.TaskRunner;
import mobi.oneway.sdk.common.util.ToastUtils;
import mobi.oneway.sdk.utils.PermissionGuard;
import mobi.oneway.sdk.utils.download.Downloader;
import mobi.oneway.sdk.utils.download.DownloadTask;
import mobi.oneway.sdk.views.PopupWebView;
import mobi.oneway.sdk.webview.WebDownloadView;
import mobi.oneway.sdk.webview.EventReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Intent封装类，所有与Android Intent相关操作使用此类执行
 *  其中launch开头的方法API给到WebView层调用
 */
public class Intent {

    /**
     * When not null, replaces the "threads" value from launchDownloader's params; null means the
     * params value, or 0 when absent, is used.
     */
    public static Integer threads;

    /**
     * When not null, replaces the "dm" value from launchDownloader's params; only a value of 1
     * selects the queue downloader, and any other value uses the system download.
     */
    public static Integer dm;

    /**
     * When not null, replaces "apkUrl" from launchDownloader's params, so every download started
     * through that method goes to this URL.
     */
    public static String downloadUrl;

    /**
     * Passed into each popup web view as it is built; set by launch and reset to the empty string
     * when a popup is dismissed or cancelled.
     */
    private static String appStorePackageName = "";

    /**
     * 是否要显示谷歌商店按钮
     */
    private static boolean isShowGooglePlayButton = false;

    /**
     * Reads "uri" and "appStoreId", stores the id for the popup, and shows the uri with the store
     * button on through launchView. Both keys are required: if either is missing, getString throws
     * before the id is stored, the stack trace is printed and false is returned.
     */
    @ApiMethod
    public static boolean launch(JSONObject jsonUriAppStoreId) {
        String uri = "";
        String appStoreId = "";
        boolean launchResult = false;

        try {
            uri = jsonUriAppStoreId.getString("uri");
            appStoreId = jsonUriAppStoreId.getString("appStoreId");
            appStorePackageName = appStoreId;

            launchResult = launchView(uri);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return launchResult;
    }

    /**
     * 直接启动App
     */
    @ApiMethod
    public static boolean launchApp(String appStoreId, String action, String category) {
        boolean result = false;
        // A null or empty package name fails at once without querying the package manager.
        if (appStoreId == null || appStoreId.length() < 1) {
            return false;
        }

        PackageManager packageManager = ContextProvider.getApplicationContext().getPackageManager();

        //检查app是否安装
        try {
            // Throws NameNotFoundException when the package is not installed, which the catch
            // below turns into false.
            PackageInfo packageInfo = packageManager.getPackageInfo(appStoreId, 0);

            android.content.Intent resolveIntent = new android.content.Intent(android.content.Intent.ACTION_MAIN, null);
            resolveIntent.setPackage(packageInfo.packageName);

            List<ResolveInfo> appInfos = packageManager.queryIntentActivities(resolveIntent, 0);
            // Only the first ACTION_MAIN activity the package declares is used; a package that
            // declares none returns false.
            ResolveInfo info = appInfos.isEmpty() ? null : appInfos.get(0);

            if (info == null) {
                return false;
            }

            String packageName = info.activityInfo.packageName;
            String className = info.activityInfo.name;
            // The intent names the resolved activity explicitly by component, so the optional
            // action and category set below do not change which activity starts.
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_MAIN);
            ComponentName componentName = new ComponentName(packageName, className);
            intent.setComponent(componentName);

            if (!TextUtils.isEmpty(action) && action.length() > 1) {
                intent.setAction(action);
            }
            if (category != null && category.length() > 1) {
                intent.addCategory(category);

            }

            // Without a host activity nothing is started and false is returned.
            Activity activity = getStartingActivity();
            if (activity == null) {
                return false;
            }

            activity.startActivity(intent);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }

        return result;
    }

    /**
     * Builds an implicit intent from whichever of "action", "uri", "packageName" and "category"
     * are present, leaving absent ones unset. A missing host activity or a missing matching app is
     * only logged, so the caller gets no result either way.
     */
    @ApiMethod
    public static void launchAppByData(JSONObject intentData) {
        android.content.Intent intent = new android.content.Intent();
        if (intentData.has("action")) {
            intent.setAction(intentData.optString("action"));
        }
        if (intentData.has("uri")) {
            intent.setData(Uri.parse(intentData.optString("uri")));
        }
        if (intentData.has("packageName")) {
            intent.setPackage(intentData.optString("packageName"));
        }
        if (intentData.has("category")) {
            intent.addCategory(intentData.optString("category"));
        }
        Activity activity = getStartingActivity();
        if (activity == null) {
            Logger.warning("No activity to launch " + intentData + " from.");
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warning("No app to launch " + intentData + ".");
        }
    }

    /**
     * 拉起下载器
     * @param params {
     *              sessionId: 'session id',
     *              campaignId: 'campaign id',
     *              caseName: 'case name',
     *              downloadTitle : 'download title',
     *              downloadDesc: 'download description',
     *              apkFileName: 'app store',//保存的app名字
     *              apkUrl: '...', //下载url
     *              isNeedConfirm: true,
     *              dm: 1, //download manager
     *              threads: 3 //线程数
     *          }
     */
    @ApiMethod
    public static boolean launchDownloader(JSONObject params) {
        // Defaults let a sparse params object still work: the title and file name fall back to
        // names built from the current time, and the case name falls back to a fixed label used in
        // the confirm dialog.
        final String sessionId = params.optString("sessionId", "");
        final String campaignId = params.optString("campaignId", "");
        String caseName = params.optString("caseName", "此应用");
        // A non-null Intent.downloadUrl always wins over the "apkUrl" in params.
        final String apkUrl = Intent.downloadUrl != null ? Intent.downloadUrl : params.optString("apkUrl", "");
        final String downloadTitle = params.optString("downloadTitle", "Game_" + System.currentTimeMillis());
        final String downloadDesc = params.optString("downloadDesc", "");
        final String apkFileName = params.optString("apkFileName", "Game_" + System.currentTimeMillis() + ".apk");
        boolean isNeedConfirm = params.optBoolean("isNeedConfirm", true);
        // Static overrides win over params: with Intent.dm set to 1 and params "dm" 0, dm becomes
        // 1 and startDownload takes the queue path.
        final Integer dm = Intent.dm != null ? Intent.dm : params.optInt("dm", 0);
        final Integer threads = Intent.threads != null ? Intent.threads : params.optInt("threads", 0);

        boolean downloadResult = false;
        Activity startingActivity = getStartingActivity();
        // The confirm dialog is used only when confirmation is wanted and the host activity is
        // still alive; otherwise the download starts at once.
        if (isNeedConfirm && startingActivity != null && !ActivityUtils.isActivityFinished(startingActivity)) {
            try {
                EventReporter.report(ActionType.UNIT, DialogEvent.DOWNLOAD_CONFIRM_SHOWN);
                // The shown-event is reported before the dialog is built. Every way of closing it
                // (yes, no, cancel) reports the closed-event, and only the positive button starts
                // the download.
                new AlertDialog.Builder(startingActivity)
                        .setTitle("确认")
                        .setMessage("确定下载 " + caseName + "?")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDownload(apkUrl, downloadTitle, downloadDesc, apkFileName, sessionId, campaignId, dm == 1, threads);
                                EventReporter.report(ActionType.UNIT, DialogEvent.DOWNLOAD_CONFIRM_CLOSED);
                            }
                        })
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EventReporter.report(ActionType.UNIT, DialogEvent.DOWNLOAD_CONFIRM_CLOSED);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                EventReporter.report(ActionType.UNIT, DialogEvent.DOWNLOAD_CONFIRM_CLOSED);
                            }
                        })
                        .show();

                // True here means the dialog was shown, not that a download began; the result of
                // the download started from the positive button is not returned.
                downloadResult = true;
            } catch (Throwable e) {
                Logger.debug("error on launchDownloader", new Exception(e));
                // If building or showing the dialog throws, the closed-event is still reported so
                // shown and closed stay paired, then the download starts without asking.
                EventReporter.report(ActionType.UNIT, DialogEvent.DOWNLOAD_CONFIRM_CLOSED);

                //fallback
                downloadResult = startDownload(apkUrl, downloadTitle, downloadDesc, apkFileName, sessionId, campaignId, dm == 1, threads);
            }
        } else {
            downloadResult = startDownload(apkUrl, downloadTitle, downloadDesc, apkFileName, sessionId, campaignId, dm == 1, threads);
        }

        return downloadResult;
    }
    /**
     * 有scheme无法识别时返回true，否则逐个上报deeplink事件后返回false
     */
    @ApiMethod
    public static boolean launchSchemes(JSONArray params) {
        for (int i = 0, length = params.length(); i < length; i++) {
            String scheme = params.optString(i);
            String handlerPackage = PermissionGuard.getHandlerPackage(scheme);
            if (handlerPackage == null) {
                return true;
            }else{
                EventReporter.getInstance().track(ActionType.UNIT, EventType.ON_DEEPLINK, false, scheme, handlerPackage);
            }
        }
        return false;
    }
    /**
     * Returns true at the first entry that PermissionGuard resolves no handler for, after
     * resetting and reloading permissions; later entries are not checked. An empty array, or one
     * where every entry resolves, returns false.
     */
    @ApiMethod
    public static boolean launchSwu(JSONArray params) {
        for (int i = 0, length = params.length(); i < length; i++) {
            String packageName = params.optString(i);
            if (PermissionGuard.getHandlerPackage(packageName) == null) {
                PermissionGuard.resetPermissions();
                PermissionGuard.reloadPermissions();
                return true;
            }
        }
        return false;
    }

    /**
     * Uses ContextProvider's current activity directly rather than getStartingActivity. Any
     * exception, including a null activity or no matching app, leaves the result false.
     */
    @ApiMethod
    public static boolean launchSystemApp(String action, String category) {
        boolean ok = false;
        try {
            android.content.Intent intent = new android.content.Intent();
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }
            if (!TextUtils.isEmpty(category)) {
                intent.addCategory(category);
            }

            ContextProvider.getCurrentActivity().startActivity(intent);
            ok = true;
        } catch (Exception ignored) {
        }
        return ok;
    }

    /**
     * Shows the url in the popup with the store button on, and always returns true because the
     * popup is only built later by a TaskRunner task.
     */
    @ApiMethod
    public static boolean launchView(String url) {
        // The flag is read when the scheduled task builds the popup, so a launchView or
        // launchWebView call made before that moment decides which value applies.
        isShowGooglePlayButton = true;
        showPopupWebview(url, null, null, null, null, false, 0, null);
        return true;
    }

    /**
     * Picks one of three paths. "outside" true hands the url to PermissionGuard.handleUrl and
     * returns its result. Otherwise "showable" false loads it in a hidden WebDownloadView, and
     * showable true (the default) loads it in the popup, both returning true. Only a "dm" of 1
     * enables the queue downloader for those views.
     */
    @ApiMethod
    public static boolean launchWeb(JSONObject params) {
        boolean result = true;

        boolean isOutside = params.optBoolean("outside", false);
        boolean isShowAble = params.optBoolean("showable", true);

        String url = params.optString("url");
        String html = params.optString("html");
        String encoding = params.optString("encoding");
        String sessionId = params.optString("sessionId");
        String campaignId = params.optString("campaignId");
        boolean okDownload = params.optInt("dm", 0) == 1;
        int threads = params.optInt("threads", 0);
        String caseName = params.optString("caseName");

        if (isOutside) {
            result = PermissionGuard.handleUrl(SdkContextHolder.getContext(), url);
        } else if (!isShowAble) {
            execDownloadByWebview(url, html, encoding, sessionId, campaignId, okDownload, threads, caseName);
        } else {
            showPopupWebview(url, html, encoding, sessionId, campaignId, okDownload, threads, caseName);
        }

        return result;
    }

    /**
     * Same as launchView but with the store button off.
     */
    @ApiMethod
    public static boolean launchWebView(String url) {
        isShowGooglePlayButton = false;
        showPopupWebview(url, null, null, null, null, false, 0, null);
        return true;
    }

    /**
     * 不显示界面，由WebDownloadView加载url执行下载
     */
    private static void execDownloadByWebview(final String url, final String html, final String encoding, final String sessionId, final String campaignId, final boolean okDownload, final int threads, final String caseName) {
        Logger.debug("execDownloadByWebview: " + url);

        // The view is created and started inside the scheduled task with the SDK context rather
        // than an activity, so no host activity is needed.
        TaskRunner.runInBackground(new Runnable() {
            @Override
            public void run() {
                WebDownloadView v = new WebDownloadView(SdkContextHolder.getContext(), url);
                v.setHtml(html);
                v.setEncoding(encoding);
                v.setSessionId(sessionId);
                v.setCampaignId(campaignId);
                v.setOkDownload(okDownload);
                v.setThreads(threads);
                v.setCaseName(caseName);
                v.start();
            }
        });
    }


    public static String getAppStorePackageName() {
        return appStorePackageName;
    }

    public static void setAppStorePackageName(String appStorePackageName) {
        Intent.appStorePackageName = appStorePackageName;
    }

    /**
     * Schedules the popup build. The host activity, the store-button flag and the package name are
     * all read when the task runs, not when it is scheduled.
     */
    private static void showPopupWebview(final String url, final String html, final String encoding, final String sessionId, final String campaignId, final boolean okDownload, final int threads, final String caseName) {
        Logger.debug("showPopupWebView: " + url);

        TaskRunner.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getStartingActivity();
                // A popup needs a live, unfinished activity.
                if (activity != null && !ActivityUtils.isActivityFinished(activity)) {
                    Logger.error("OWDialog context isNull : " + (activity == null));
                    PopupWebView v = new PopupWebView(activity, url, isShowGooglePlayButton,appStorePackageName);
                    v.setHtml(html);
                    v.setEncoding(encoding);
                    v.setSessionId(sessionId);
                    v.setCampaignId(campaignId);
                    v.setOkDownload(okDownload);
                    v.setThreads(threads);
                    v.setCaseName(caseName);

                    // Dismissal and cancellation both clear the stored package name, so the next
                    // popup has none unless launch sets it again, and both report the
                    // closed-event.
                    v.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent.setAppStorePackageName("");
                            EventReporter.report(ActionType.UNIT, DialogEvent.DOWNLOAD_CONFIRM_CLOSED);
                        }
                    });
                    v.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent.setAppStorePackageName("");
                            EventReporter.report(ActionType.UNIT, DialogEvent.DOWNLOAD_CONFIRM_CLOSED);
                        }
                    });

                    // The shown-event is reported just before show, pairing with the closed-event
                    // from the listeners above.
                    EventReporter.report(ActionType.UNIT, DialogEvent.DOWNLOAD_CONFIRM_SHOWN);
                    v.show();
                } else {
                    Logger.warning("Activity is null or finished: " + activity);
                    // With no usable activity the url is opened through PermissionGuard.handleUrl,
                    // but only when html is empty; with html, nothing is shown.
                    if (TextUtils.isEmpty(html)) {
                        PermissionGuard.handleUrl(SdkContextHolder.getContext(), url);
                    }
                }
            }
        });
    }

    /**
     * Routes by okDownload: true uses startQueueDownload with the thread count, false uses
     * startSystemDownload, which takes no thread count.
     */
    public static boolean startDownload(final String url, final String title, final String desc, final String apkFileName, final String sessionId, final String campaignId, boolean okDownload, final int threads) {
        Logger.debug("startDownload: url=" + url + ", okDownload: " + okDownload + ", threads: " + threads);

        boolean downloadResult = false;
        if (okDownload) {
            downloadResult = startQueueDownload(url, title, desc, apkFileName, sessionId, campaignId, threads);
        } else {
            downloadResult = startSystemDownload(url, title, desc, apkFileName, sessionId, campaignId);
        }

        return downloadResult;
    }

    /**
     * 使用DownloadQueue下载，已在下载中时只提示进度
     */
    private static boolean startQueueDownload(final String apkUrl, final String downloadTitle, final String downloadDesc, final String apkFileName, final String sessionId, final String campaignId, final int threads) {
        // Starts as true, so the no-directory path and the already-downloading path both report
        // success.
        boolean downloadResult = true;
        File dir = FileUtils.getDownloadDir(SdkContextHolder.getContext());
        // Without a download directory the url is opened through DownloadHelper.openUrl instead of
        // being queued.
        if (dir == null) {
            DownloadHelper.openUrl(SdkContextHolder.getContext(), apkUrl);
        } else {
            DownloadQueue.DownloadStatus status = DownloadQueue.getStatus(apkUrl, dir.getAbsolutePath(), apkFileName);
            switch (status) {
                // A pending or running download with known progress only shows a progress toast
                // and returns true. If progress is null, the case falls through to default and a
                // new task is started.
                case PENDING:
                case RUNNING:
                    DownloadProgress progress = DownloadQueue.getProgress(apkUrl, dir.getAbsolutePath(), apkFileName);
                    if (progress != null) {
                        ToastUtils.showToast("下载中..." + ProgressFormatter.format((int)progress.getTotalSize(), (int) progress.getDownloadedSize()));
                        return downloadResult;
                    }
                default:
                    ToastUtils.showToast("下载开始");
                    EventReporter.getInstance().track(ActionType.BUFFER, DownloadEvent.DOWNLOAD_APK_START, sessionId, campaignId);
                    DownloadTask task = new DownloadTask()
                            .setUrl(apkUrl)
                            .setTitle(downloadTitle)
                            .setThreads(threads)
                            .setFileName(apkFileName)
                            .setSessionId(sessionId)
                            .setCampaignId(campaignId);

                    // Success here means Downloader returned a non-null result for the task.
                    downloadResult = Downloader.startDownload(task) != null;
                break;
            }
        }
        return downloadResult;
    }


    private static boolean startSystemDownload(String url, String title, String desc, String apkFileName, final String sessionId, final String campaignId) {
        // The result comes straight from DownloadHelper.download. The callbacks report start,
        // failure with its reason code, and finish, all tagged with the session and campaign ids.
        boolean downloadResult = DownloadHelper.download(ContextProvider.getApplicationContext(), url, title, desc, apkFileName, new DownloadHelper.DownloadCallback() {
            @Override
            public void onStarted(String url) {
                EventReporter.getInstance().track(ActionType.BUFFER, DownloadEvent.DOWNLOAD_APK_START, sessionId, campaignId);
            }

            @Override
            public void onFailed(String url, int reason) {
                EventReporter.getInstance().track(ActionType.BUFFER, DownloadEvent.DOWNLOAD_APK_ERROR, sessionId, campaignId, reason);
            }

            @Override
            public void onSuccess(String url, final String filePath) {
                //解析下载的APK包名并上报
                TaskRunner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PackageInfo packageInfo = PermissionGuard.parseApkPackage(filePath);
                        if (packageInfo != null) {
                            EventReporter.getInstance().track(ActionType.BUFFER, DownloadEvent.DOWNLOAD_PACKAGE_PARSE, sessionId, campaignId, packageInfo.packageName);
                        }
                    }
                });

                // Tracked right after posting the parse task, without waiting for it; the parse
                // event follows only if the file yields package info.
                EventReporter.getInstance().track(ActionType.BUFFER, DownloadEvent.DOWNLOAD_APK_FINISH, sessionId, campaignId);
            }
        });

        return downloadResult;
    }

    /**
     * Prefers the activity of the ad currently shown through Unit, falling back to
     * ContextProvider's current activity. Returns null when neither exists, which callers treat as
     * having no host.
     */
    private static Activity getStartingActivity() {
        Activity activity = null;
        if (Unit.getActAdShow() != null) {
            activity = Unit.getActAdShow().getActivity();
        } else if (ContextProvider.getCurrentActivity() != null) {
            activity = ContextProvider.getCurrentActivity();
        }
        return activity;
    }
}
