/*
 * Builds view backgrounds and layout parameters and adjusts RelativeLayout rules on existing
 * views, inheriting further helpers from ViewUtils.
 */
package mobi.oneway.sdk.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import mobi.oneway.sdk.common.util.ViewUtils;

/**
 *
 * 布局辅助类
 */
public class LayoutUtils extends ViewUtils {
    public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Both strings go through Color.parseColor, so a value such as "#FF0000" works and an
     * unparsable one throws IllegalArgumentException before any drawable is built.
     */
    public static Drawable createSelectorBackground(String downColor, String normalColor) {
        ColorDrawable pressed = new ColorDrawable(Color.parseColor(downColor));
        ColorDrawable normal = new ColorDrawable(Color.parseColor(normalColor));

        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable picks the first state set contained in the view's state, so focused or
        // pressed views get the down color, other views the normal color, and the empty set at the
        // end catches every remaining state.
        bg.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, pressed);
        bg.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        bg.addState(new int[]{android.R.attr.state_focused}, pressed);
        bg.addState(new int[]{android.R.attr.state_pressed}, pressed);
        bg.addState(new int[]{android.R.attr.state_enabled}, normal);
        bg.addState(new int[]{}, normal);

        return bg;
    }

    public static LinearLayout.LayoutParams createLinearLayoutParams(int width, int height, int weight) {
        return new LinearLayout.LayoutParams(width, height, weight);
    }

    public static LinearLayout.LayoutParams createLinearLayoutParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    public static RelativeLayout.LayoutParams createRelativeLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    public static void setViewBackground(View view, Drawable drawable) {
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Each verb is added with addRule's single-argument form, which sets it to
     * RelativeLayout.TRUE; views whose params are not RelativeLayout.LayoutParams, including null
     * params, are left unchanged.
     */
    public static void addRules(View view, int[] verbs) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            for (int verb : verbs) {
                ((RelativeLayout.LayoutParams) params).addRule(verb);
            }
            // Setting the params back makes the view request a new layout with the changed rules.
            view.setLayoutParams(params);
        }

    }

    public static void addRulesNoAnchor(View view, int[] verbs) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            for (int verb : verbs) {
                ((RelativeLayout.LayoutParams) params).addRule(verb, 0);
            }
            view.setLayoutParams(params);
        }
    }
}
