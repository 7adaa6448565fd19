/*
 * Runs file downloads described by DownloadTask objects, shows a progress notification for each,
 * and persists tasks so they can be restarted. startDownload builds a DownloadJob, creates its
 * notification (which also records the job in the id-keyed jobs table), tags the job with its
 * task, enqueues it, saves the task under its URL and makes sure the action receiver is
 * registered. Taps on a notification arrive as package-restricted broadcasts carrying the job id;
 * DownloadActionReceiver looks the job up and pauses, resumes, opens or cancels it according to
 * the task's state. restoreTasks restarts stored tasks that are not already queued.
 */
package mobi.oneway.sdk.utils.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.oneway.sdk.common.SdkContextHolder;
import mobi.oneway.sdk.common.download.DownloadJob;
import mobi.oneway.sdk.common.download.DownloadQueue;
import mobi.oneway.sdk.common.download.StatusChecker;
import mobi.oneway.sdk.common.model.DownloadState;
import mobi.oneway.sdk.common.notification.NotificationBuilder;
import mobi.oneway.sdk.common.util.AppUtils;
import mobi.oneway.sdk.common.util.ContextUtils;
import mobi.oneway.sdk.common.util.DeviceInfo;
import mobi.oneway.sdk.common.util.FileUtils;
import mobi.oneway.sdk.common.util.ListUtils;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.common.util.NotificationUtils;
import mobi.oneway.sdk.common.util.PreferenceStore;
import mobi.oneway.sdk.common.util.StringUtils;
import mobi.oneway.sdk.common.util.ToastUtils;

/**
 * @fileName: Downloader
 */
public class Downloader {

    /**
     * Actions carried by the notification PendingIntents and matched by the receiver's filter;
     * EXTRA_TASK_ID holds the job id they refer to.
     */
    private static final String ACTION_PREFIX = "mobi.oneway.sdk.ACTION_";
    private static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    private static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_CONTINUE = ACTION_PREFIX + "CONTINUE";
    private static final String NOTIFICATION_TAG = "下载";
    private static final String EXTRA_TASK_ID = "taskId";

    /**
     * The single registered action receiver, or null when none is registered; registration and
     * unregistration both check it so neither happens twice.
     */
    private static DownloadActionReceiver receiver;
    private static final GlobalDownloadListener globalListener = new GlobalDownloadListener();
    /**
     * Persisted tasks keyed by URL with the task's JSON as value, so a second task with the same
     * URL overwrites the first.
     */
    private static final PreferenceStore downloadStore = PreferenceStore.getInstance("oneway_downloader");
    /**
     * Jobs keyed by job id, filled in createNotification and read by the receiver to resolve the
     * id carried by a broadcast.
     */
    private static final SparseArray<DownloadJob> jobs = new SparseArray<>();

    /**
     * 监听下载事件的广播接收器
     */
    public static class DownloadActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("On downloader receiver.");

            // With no tracked jobs the receiver unregisters itself. Later broadcasts are not
            // delivered until startDownload registers again.
            if (jobs.size() == 0) {
                unregisterDownloadReceiver(context);
            } else if (intent == null || intent.getAction() == null) {
                // Do nothing
            } else {
                // A broadcast without the extra yields -1 and is ignored, as is an id with no
                // recorded job.
                int taskId = intent.getIntExtra(EXTRA_TASK_ID, -1);
                if (taskId == -1) {
                    // Invalid action
                    return;
                }

                DownloadJob job = jobs.get(taskId);
                if (job == null) {
                    // Invalid action
                    return;
                }

                // The tag is the DownloadTask set in startDownload; the task's state decides what
                // each action does.
                DownloadTask task = (DownloadTask)job.getTag();
                Logger.info("On download action " + intent.getAction() + ": " + job.getUrl() + " ---> " + job.getFile());

                switch (intent.getAction()) {
                    case ACTION_DOWNLOAD:
                        // A tap on the notification body toggles the download: running jobs are
                        // cancelled while keeping partial data, waiting, paused, failed, cancelled
                        // or warned ones are re-enqueued, and a finished one is opened.
                        DownloadState state = task.getState();
                        switch (state) {
                            case INIT:
                                break;

                            case STARTED:
                            case PROGRESS:
                                // 停止下载（保持数据）
                                Logger.debug("Pause download: " + job.getUrl());
                                task.setKeepData(true);
                                job.cancel();
                                // Dropping the stored entry means restoreTasks will not restart a
                                // download the user paused; resuming stores it again.
                                removeTask(job);
                                break;

                            case WAITING:
                            case PAUSED:
                            case ERROR:
                            case CANCELED:
                            case WARNED:
                                // 继续
                                Logger.debug("Resume download: " + job.getUrl());
                                // Resuming reuses the same job object and re-persists the task so
                                // it survives a restart.
                                attachListener(job);
                                persistTask(task);
                                break;

                            case COMPLETED:
                                File file = job.getFile();
                                if (file != null) {
                                    AppUtils.openFile(context, file.getAbsolutePath());
                                }
                                break;
                        }
                        break;

                    // The cancel button: a running job is cancelled with its partial data
                    // discarded and its stored entry removed, while a stopped one only has its
                    // notification removed; INIT and WAITING tasks are left as they are.
                    case ACTION_DELETE:
                        state = task.getState();
                        switch (state) {
                            case STARTED:
                            case PROGRESS:
                                // 停止下载（删除数据）
                                task.setKeepData(false);
                                job.cancel();
                                removeTask(job);
                                break;

                            case PAUSED:
                            case COMPLETED:
                            case ERROR:
                            case CANCELED:
                            case WARNED:
                                // 取消通知
                                updateNotification(job, task, DownloadState.CANCELED, 1, 0);
                                break;
                        }
                        break;

                    // Pause and continue are in the filter but do nothing here.
                    case ACTION_PAUSE:
                        break;

                    case ACTION_CONTINUE:
                        break;
                }
            }
        }
    }

    /**
     * Redraws the job's notification, keyed by job id, for the given status and records that
     * status on the task; it does nothing without a notification service or a builder for the
     * task.
     */
    static void updateNotification(DownloadJob job, DownloadTask task, DownloadState status, int totalBytes, int completedBytes) {
        NotificationManager notificationManager = (NotificationManager) ContextUtils.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationBuilder builder = task.getNotificationBuilder();
        if (builder == null) {
            return;
        }

        if (task.getState() != status) {
            Logger.debug("Update download notification: " + task.getState() + " --> " + status);
        }

        // Cancelling only removes the notification and leaves the task's state as it was.
        if (status == DownloadState.CANCELED) {
            notificationManager.cancel(job.getId());
        } else {
            String sizeString = "文件大小: " + StringUtils.formatSize(totalBytes);
            switch (status) {
                case INIT:
                    builder.setContentText("准备下载");
                    break;
                case STARTED:
                    // Percent is computed in double, so 2,500,000 of 10,000,000 bytes shows 25%
                    // and a zero total does not throw.
                    builder.setContentText(sizeString + ", 正在开始... " + (int) (completedBytes * 100d / totalBytes) + "%");
                    break;
                case PROGRESS:
                    builder.setContentText(sizeString + ", 下载中 " + (int) (completedBytes * 100d / totalBytes) + "%");
                    break;
                case WAITING:
                    builder.setContentText(sizeString + ", 等待网络...");
                    break;
                case PAUSED:
                    builder.setContentText(sizeString + ", 已暂停");
                    break;
                case COMPLETED:
                    builder.setContentText("下载完成");
                    break;
                case ERROR:
                    builder.setContentText("下载失败，点击重试!");
                    break;
            }

            builder.setProgress(totalBytes, completedBytes, false);
            notificationManager.notify(job.getId(), builder.build());
            // The state is stored only after the notification is posted, so the log line above
            // compares against the previously shown status.
            task.setState(status);
        }
    }

    private static NotificationBuilder createNotification(Context context, DownloadJob job, String title) {
        // The job is recorded before the builder check, so it is in the table even when no
        // notification is built.
        jobs.put(job.getId(), job);

        NotificationBuilder builder = NotificationUtils.createBuilder(context, NOTIFICATION_TAG);
        if (builder == null) {
            return null;
        }

        // The title falls back to the job's file name when the task title is empty; tapping the
        // body sends ACTION_DOWNLOAD and the delete button sends ACTION_DELETE.
        return builder.setFlags(Notification.FLAG_SHOW_LIGHTS).setContentTitle("下载 " + (TextUtils.isEmpty(title) ? job.getFilename() : title))
                .setContentIntent(createPendingIntent(context, ACTION_DOWNLOAD, job.getId()))
                .addAction(android.R.drawable.ic_menu_delete, "取消", createPendingIntent(context, ACTION_DELETE, job.getId()));
    }

    private static PendingIntent createPendingIntent(Context context, String action, int taskId) {
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent(action).putExtra(EXTRA_TASK_ID, taskId);
        intent.setPackage(context.getPackageName());
        // Using the job id as request code keeps each job's PendingIntents distinct, and the
        // action differs between body and button; FLAG_UPDATE_CURRENT refreshes the extras, and
        // FLAG_IMMUTABLE is added from API 23, where it exists.
        return PendingIntent.getBroadcast(context, taskId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    public static DownloadJob startDownload(DownloadTask task) {
        DownloadJob job;

        // 获取下载目录
        File downloadDir = FileUtils.getDownloadDir(SdkContextHolder.getContext());

        // 没有下载目录或文件名就提示失败
        if (downloadDir == null || TextUtils.isEmpty(task.getFileName())) {
            ToastUtils.showToast("下载失败!");
            Logger.error("无法下载，获取下载目录失败!");
            return null;
        }

        // 检测原始下载文件是否完好，否则删除原始文件
        if (StatusChecker.isErrorFile(task.getUrl(), downloadDir.getAbsolutePath(), task.getFileName())) {
            // A file that StatusChecker flags as faulty is deleted together with its temp files,
            // so the job starts from scratch.
            File originalFile = new File(downloadDir, task.getFileName());
            Logger.debug("Deleted error download file: " + originalFile);
            FileUtils.deleteFile(originalFile);
            FileUtils.deleteTempFiles(originalFile);
        }

        // 设置文件下载路径
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("User-Agent", ListUtils.asList(new String[]{DeviceInfo.getUserAgent()}));

        File downloadFile = new File(downloadDir, task.getFileName());
        Logger.debug("Start download: " + task.getUrl() + " ---> " + downloadFile);
        DownloadJob.Builder builder = new DownloadJob.Builder(task.getUrl(), downloadFile).setCallbackInterval(500).setPassIfCompleted(true).setHeaders(headers);

        final int connectionCount = task.getConnectionCount();
        // A positive count is capped at 10, so 16 becomes 10 and 4 stays 4; zero or a negative
        // count leaves the builder's default.
        if (connectionCount > 0) {
            final int MAX_CONNECTION_COUNT = 10;
            builder.setConnectionCount(connectionCount > MAX_CONNECTION_COUNT ? MAX_CONNECTION_COUNT : connectionCount);
        }

        job = builder.build();
        // The notification needs the built job's id, so it is created after build; a null builder
        // here later makes updateNotification a no-op.
        task.setNotificationBuilder(createNotification(SdkContextHolder.getContext(), job, task.getTitle()));
        // The receiver casts this tag back to DownloadTask.
        job.setTag(task);

        // 开始下载
        attachListener(job);

        // 持久化下载列表
        persistTask(task);

        // 注册下载广播接收器
        registerDownloadReceiver(SdkContextHolder.getContext());

        // Returns null only when there is no download directory or file name.
        return job;
    }

    /**
     * Each stored task is restarted through startDownload, which persists it again. Entries whose
     * JSON fromJson turns into null, and tasks already pending or running in the queue, are skipped.
     */
    public static void restoreTasks() {
        Map<String, ?> taskMap = downloadStore.getAll();
        Logger.debug("Load download tasks: " + taskMap);

        Set<? extends Map.Entry<String, ?>> taskEntrySet = taskMap.entrySet();
        if (!taskEntrySet.isEmpty()) {
            for (Map.Entry<String, ?> taskEntry : taskEntrySet) {
                String taskJson = String.valueOf(taskEntry.getValue());
                Logger.debug("Load download task: " + taskJson);

                DownloadTask task = DownloadTask.fromJson(taskJson);
                if (task != null && !isQueued(task)) {
                    startDownload(task);
                }
            }
        }
    }

    /**
     * Whether the task's download is already pending or running in the queue.
     */
    private static boolean isQueued(DownloadTask task) {
        File dir = FileUtils.getDownloadDir(SdkContextHolder.getContext());
        // Without a download directory the status is null, so the task counts as not queued and
        // startDownload then reports failure.
        DownloadQueue.DownloadStatus status = dir == null ? null
                : DownloadQueue.getStatus(task.getUrl(), dir.getAbsolutePath(), task.getFileName());
        return status == DownloadQueue.DownloadStatus.PENDING || status == DownloadQueue.DownloadStatus.RUNNING;
    }

    /**
     * Used both for a new job and for resuming one; the UI is told STARTED right after the job is
     * enqueued with the shared listener.
     */
    public static void attachListener(DownloadJob job) {
        // 开始下载
        job.enqueue(globalListener);
        GlobalDownloadListener.notifyUi(DownloadState.STARTED, job);
    }

    public static void removeTask(DownloadJob job) {
        downloadStore.remove(job.getUrl());
    }

    private static void persistTask(DownloadTask task) {
        downloadStore.put(task.getUrl(), task.toJson());
    }

    private static void registerDownloadReceiver(Context context) {
        try {
            // The null check makes repeated calls from startDownload register only once.
            if (receiver == null) {
                // 注册下载广播接收器
                receiver = new DownloadActionReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_DOWNLOAD);
                filter.addAction(ACTION_DELETE);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_CONTINUE);
                // From API 33 the flag is passed so that only broadcasts from this app, such as
                // the package-restricted PendingIntents, reach the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
            }
        } catch (Throwable e) {
            // Ignored
            e.printStackTrace();
        }
    }

    private static void unregisterDownloadReceiver(Context context) {
        try {
            if (receiver != null) {
                // 注销下载广播接收器
                context.unregisterReceiver(receiver);
                // Clearing the field lets the next startDownload register a fresh receiver.
                receiver = null;
            }
        } catch (Throwable e) {
            // Ignored
            e.printStackTrace();
        }
    }
}
