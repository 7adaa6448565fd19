package mobi.oneway.sdk.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread or on a background pool.
 */
public class TaskRunner {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService background = Executors.newCachedThreadPool();

    /**
     * Queues the task on the main thread, behind what is already queued there.
     */
    public static void execute(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Runs the task at once when called on the main thread, else queues it there.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void runInBackground(Runnable task) {
        background.execute(task);
    }
}
