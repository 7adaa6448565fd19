/*
 * Gets the DownloadManager and the download folder, then enqueues a request that writes to
 * dir/fileName. Only when a callback is given, it registers a one-shot receiver on the application
 * context for the completion broadcast. The receiver skips broadcasts for other ids, unregisters
 * itself, then queries the row to report success with the file path or failure with a reason code.
 * onStarted is called after registration, on the caller's thread.
 */
package mobi.oneway.sdk.common.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.File;

/**
 * Downloads through the system DownloadManager into the SDK's download folder.
 */
public class DownloadHelper {

    public interface DownloadCallback {
        void onStarted(String url);

        void onFailed(String url, int reason);

        void onSuccess(String url, String filePath);
    }

    /**
     * Enqueues the download; the callback, when given, hears its start and its end. Without a
     * DownloadManager or a download folder the URL opens outside and this returns false.
     */
    public static boolean download(Context context, final String url, String title, String desc, String fileName,
                                   final DownloadCallback callback) {
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        File dir = FileUtils.getDownloadDir(context);
        if (manager == null || dir == null) {
            openUrl(context, url);
            return false;
        }
        final File target = new File(dir, fileName);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .setDescription(desc)
                .setDestinationUri(Uri.fromFile(target))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        final long downloadId = manager.enqueue(request);
        if (callback != null) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The completion broadcast is sent for every download, so broadcasts for other
                    // ids are ignored and the receiver stays registered for this one.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                        return;
                    }
                    // The receiver is removed before reporting, so each callback hears only one
                    // end, even if it throws.
                    context.getApplicationContext().unregisterReceiver(this);
                    Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
                    try {
                        // Success needs a row whose status is SUCCESSFUL; any other status, or no
                        // row, goes to onFailed.
                        if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                == DownloadManager.STATUS_SUCCESSFUL) {
                            callback.onSuccess(url, target.getAbsolutePath());
                        } else {
                            int reasonColumn = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                            // -1 stands for no reason known: the query returned no row, or has no
                            // reason column.
                            callback.onFailed(url, reasonColumn < 0 || cursor.getCount() == 0 ? -1 : cursor.getInt(reasonColumn));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // The completion broadcast comes from the download provider, another app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33, a receiver registered at runtime must say whether it is exported.
                context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(receiver, filter);
            }
            callback.onStarted(url);
        }
        return true;
    }

    public static void openUrl(Context context, String url) {
        AppUtils.handleUrl(context, url);
    }
}
