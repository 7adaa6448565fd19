/*
 * Receives every state change of the queue's notification jobs; each job's tag is its
 * DownloadTask. Completion and errors are reported to the web layer, and completion also removes
 * the task from Downloader. A cancel either keeps the data and is shown as paused or deletes the
 * temp files. notifyUi then puts the resulting state on the notification.
 */
package mobi.oneway.sdk.utils.download;

import mobi.oneway.sdk.common.constants.DownloadEvent;
import mobi.oneway.sdk.common.download.DownloadJob;
import mobi.oneway.sdk.common.download.DownloadQueue;
import mobi.oneway.sdk.common.download.model.DownloadProgress;
import mobi.oneway.sdk.common.model.DownloadState;
import mobi.oneway.sdk.common.types.ActionType;
import mobi.oneway.sdk.common.util.FileUtils;
import mobi.oneway.sdk.webview.EventReporter;

/**
 * The queue's listener for every notification download.
 */
public class GlobalDownloadListener implements DownloadJob.Listener {

    @Override
    public void onUpdate(DownloadJob job, DownloadState state) {
        DownloadTask task = (DownloadTask) job.getTag();
        switch (state) {
            case COMPLETED:
                EventReporter.report(ActionType.BUFFER, DownloadEvent.DOWNLOAD_APK_FINISH, task.getSessionId(), task.getCampaignId());
                Downloader.removeTask(job);
                break;
            case ERROR:
                EventReporter.report(ActionType.BUFFER, DownloadEvent.DOWNLOAD_APK_ERROR, task.getSessionId(), task.getCampaignId(),
                        String.valueOf(job.getError()));
                break;
            case CANCELED:
                if (task.isKeepData()) {
                    // Only the state passed to notifyUi changes here; nothing else is told of the
                    // pause.
                    state = DownloadState.PAUSED;
                } else {
                    FileUtils.deleteTempFiles(job.getFile());
                }
                break;
            default:
                break;
        }
        notifyUi(state, job);
    }

    /**
     * Shows the state and the job's progress in its notification.
     */
    public static void notifyUi(DownloadState state, DownloadJob job) {
        DownloadQueue.DownloadStatus status = job.getStatus();
        // Dropping a late STARTED update keeps the notification showing the job's final state.
        if (state == DownloadState.STARTED && status != DownloadQueue.DownloadStatus.PENDING
                && status != DownloadQueue.DownloadStatus.RUNNING) {
            // The job has already ended on its own thread.
            return;
        }
        DownloadProgress progress = job.getProgress();
        // Both sizes are cast to int, so values past Integer.MAX_VALUE wrap around.
        Downloader.updateNotification(job, (DownloadTask) job.getTag(), state, (int) progress.getTotalSize(),
                (int) progress.getDownloadedSize());
    }
}
