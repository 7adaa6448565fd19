package mobi.oneway.sdk.ads.display;

import mobi.oneway.sdk.activity.AdBaseActivity;
import mobi.oneway.sdk.port.Unit;

public class AdVisibility {

    /**
     * The ad screen is in front and nothing covers it (it holds the window focus).
     */
    public static boolean isFullVisible() {
        AdBaseActivity activity = Unit.getActAdShow();
        return activity != null && activity.isShowing() && activity.hasWindowFocus();
    }
}
