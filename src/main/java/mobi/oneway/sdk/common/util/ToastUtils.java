/*
 * Shows a short toast from any thread; nothing shows while the SDK has no context.
 */
package mobi.oneway.sdk.common.util;

import android.content.Context;
import android.widget.Toast;

import mobi.oneway.sdk.common.SdkContextHolder;

public class ToastUtils {

    /**
     * Shows a short toast on the SDK's context, from any thread.
     */
    public static void showToast(final String message) {
        final Context context = SdkContextHolder.getContext();
        if (context == null) {
            return;
        }
        // On the main thread the toast shows at once; from elsewhere it is posted there, since a
        // Toast needs a Looper thread.
        TaskRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
