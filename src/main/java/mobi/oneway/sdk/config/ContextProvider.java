/*
 * Keeps the application context in a static field and the front activity in a weak reference, so
 * an activity that has closed is not held. initialize registers a lifecycle tracker on the
 * Application when the application context changes. The tracker records an activity when it is
 * created or resumed, and clears the reference when that same activity is destroyed. The name
 * getters return empty text before initialize.
 */
package mobi.oneway.sdk.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * The host app's context and its activity in front, tracked through the activity lifecycle.
 */
public class ContextProvider {

    private static Context applicationContext;
    private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    /**
     * A single static tracker, so the Application holds one callback object however often
     * initialize runs.
     */
    private static final Application.ActivityLifecycleCallbacks TRACKER = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resume updates the reference too, so an earlier activity becomes current again when
            // the user returns to it.
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the tracked activity clears it: if A was resumed last and B is destroyed, A
            // stays current.
            if (currentActivity.get() == activity) {
                currentActivity.clear();
            }
        }
    };

    /**
     * Takes the application context; an activity handed in counts as the current one.
     */
    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        // Comparing with the stored context keeps repeat initialize calls with the same app from
        // registering the tracker twice, which would run each callback twice.
        if (appContext instanceof Application && applicationContext != appContext) {
            ((Application) appContext).registerActivityLifecycleCallbacks(TRACKER);
        }
        applicationContext = appContext;
        if (context instanceof Activity) {
            currentActivity = new WeakReference<Activity>((Activity) context);
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static String getPackageName() {
        return applicationContext == null ? "" : applicationContext.getPackageName();
    }

    public static String getAppName() {
        if (applicationContext == null) {
            return "";
        }
        // loadLabel returns a CharSequence, and valueOf turns it into a String.
        return String.valueOf(applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager()));
    }
}
