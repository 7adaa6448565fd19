/*
 * Treats an activity as finished when it is null, finishing or destroyed; the destroyed check runs
 * only on API 17+.
 */
package mobi.oneway.sdk.common.util;

import android.app.Activity;
import android.os.Build;

public class ActivityUtils {

    public static boolean isActivityFinished(Activity activity) {
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }
}
