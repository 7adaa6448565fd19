/*
 * Drives the ad display activity from API calls. open resolves AdShowActivity by class name and
 * records the activity id. It then packs views, orientation, key events, video frame and
 * background colour into Intent extras and starts the activity from the current activity or,
 * failing that, the application context. The registered AdBaseActivity is kept in static state set
 * through setAdShowActivity. Setters go through activityInvoke, which checks it, posts the change
 * to the UI thread and checks it again there. close and the getters read it directly on the
 * calling thread.
 */
package mobi.oneway.sdk.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

import mobi.oneway.sdk.activity.AdBaseActivity;
import mobi.oneway.sdk.config.ContextProvider;
import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.common.types.UnitError;
import mobi.oneway.sdk.common.result.ApiResult;
import mobi.oneway.sdk.common.util.JsonUtil;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.common.util.TaskRunner;

import org.json.JSONArray;
import org.json.JSONException;

public class Unit {

    /**
     * Null while no ad activity is registered; most calls then return ACTIVITY_NULL.
     */
    private static AdBaseActivity adShowActivity = null;

    /**
     * Stays -1 until open or setCurrentActivityId records an id.
     */
    private static int currentActivityId = -1;

    /**
     * The success result, carrying cparams, is returned as soon as the runnable is posted, so it
     * means "queued", not "applied".
     */
    private static ApiResult activityInvoke(final Runnable actInvoke, Object... cparams) {

        if (getActAdShow() == null) {
            return ApiResult.error(UnitError.ACTIVITY_NULL);
        } else {
            TaskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Unit.getActAdShow() != null) { // the activity may be gone by the time this runs
                        actInvoke.run();
                    }
                }
            });

            return ApiResult.success(cparams);
        }
    }

    @ApiMethod
    public static ApiResult close() {

        // Both the wrapper and the Activity it exposes must be present. finish is then called on
        // the calling thread, not posted to the UI thread.
        if (getActAdShow() == null) {
            return ApiResult.error(UnitError.ACTIVITY_NULL);
        } else {
            if (getActAdShowActivity() == null) {
                return ApiResult.error(UnitError.ACTIVITY_NULL);
            } else {
                getActAdShowActivity().finish();
            }
        }
        return ApiResult.success();
    }

    public static AdBaseActivity getActAdShow() {
        return adShowActivity;
    }

    public static Activity getActAdShowActivity() {
        return getActAdShow() == null ? null : getActAdShow().getActivity();
    }

    public static int getCurrentAdShowActivityId() {
        return currentActivityId;
    }

    /**
     * Each element is read with getInt, so a non-numeric element throws JSONException. An empty
     * array yields an empty list.
     */
    public static ArrayList<Integer> getKeyEventList(JSONArray keyevents) throws JSONException {

        ArrayList<Integer> keyEventList = new ArrayList<Integer>();

        for (int i = 0; i < keyevents.length(); i++) {
            keyEventList.add(keyevents.getInt(i));
        }
        return keyEventList;
    }

    @ApiMethod
    public static ApiResult getOrientation() {
        // Returns the orientation the activity requested, not a measured screen orientation.
        return getActAdShowActivity() != null ? ApiResult.success(getActAdShowActivity().getRequestedOrientation()) : ApiResult.error(UnitError.ACTIVITY_NULL);
    }

    @ApiMethod
    public static ApiResult getViews() {

        if (getActAdShow() == null) {
            return ApiResult.error(UnitError.ACTIVITY_NULL);
        } else {
            String[] viewArr = getActAdShow().getViews();

            return ApiResult.success(new JSONArray(Arrays.asList(viewArr)));
        }
    }

    @ApiMethod
    public static boolean hasInjectView() {
        try {
            // Returns true when the decor view holds anything other than exactly one child: 2
            // children gives true, 1 gives false. Any exception, such as a failed ViewGroup cast,
            // yields false.
            return getActAdShowActivity() != null && ((ViewGroup) getActAdShowActivity().getWindow().getDecorView()).getChildCount() != 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each shorter overload fills defaults and delegates. This one passes null keyevents; the next
     * adds systemUiVisibility 0 and hardwareAcceleration true; the next adds null appUrl,
     * videoFrame, bgColor and animated.
     */
    @ApiMethod
    public static ApiResult open(Integer activityId, JSONArray views, Integer orientation) {
        return open(activityId, views, orientation, null);
    }

    @ApiMethod
    public static ApiResult open(Integer activityId, JSONArray views, Integer orientation, JSONArray keyevents) {
        return open(activityId, views, orientation, keyevents, 0, true);
    }

    @ApiMethod
    public static ApiResult open(Integer activityId, JSONArray views, Integer orientation, JSONArray keyevents,
                                 Integer systemUiVisibility, Boolean hardwareAcceleration) {
        return open(activityId, views, orientation, keyevents, systemUiVisibility, hardwareAcceleration, null, null, null, null);
    }

    @ApiMethod
    public static ApiResult open(Integer activityId, JSONArray views, Integer orientation, JSONArray keyevents,
                                 Integer systemUiVisibility, Boolean hardwareAcceleration, String appUrl, JSONArray videoFrame, JSONArray bgColor, Boolean animated) {
        Class<?> activityClass = null;
        try {
            // Looked up by name at run time; if the class is absent, open returns an ACTIVITY_ID
            // error.
            activityClass = Class.forName("mobi.oneway.sdk.AdShowActivity");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        if (null == activityClass) {
            Logger.error(" AdShowActivity null");
            return ApiResult.error(UnitError.ACTIVITY_ID, "AdshowActivity ID NULL");
        }

        if (null == activityId) {
            Logger.error(" activityId null");
            return ApiResult.error(UnitError.ACTIVITY_ID, "Activity ID NULL");
        }

        // Falls back to the application context when no activity is current.
        Context currentActivity = ContextProvider.getCurrentActivity();
        if (currentActivity == null) {
            Logger.error("activity null.");
            currentActivity = ContextProvider.getApplicationContext();
        }
        // Recorded before any later step can fail, so the id is updated even when open returns an
        // error.
        setCurrentActivityId(activityId);

        Intent intent = new Intent(currentActivity, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        //使用非activity启动activity时增加flag
        if (!(currentActivity instanceof Activity)) {
            // Android rejects startActivity from a non-Activity context unless this flag is set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        //设置Extra 信息
        intent.putExtra("activityId", activityId);
        intent.putExtra("views", JsonUtil.toStringArray(views));
        if (keyevents != null) {
            try {
                // The list is added only when given. A malformed list aborts open with
                // CORRUPTED_KEYEVENTLIST before anything starts.
                intent.putExtra("keyEvents", getKeyEventList(keyevents));
            } catch (Exception e) {
                e.printStackTrace();
                return ApiResult.error(UnitError.CORRUPTED_KEYEVENTLIST, keyevents, e.getMessage());
            }
        }
        intent.putExtra("systemUiVisibility", systemUiVisibility);
        intent.putExtra("orientation", orientation);
        intent.putExtra("app_url", appUrl);
        try {
            // A JSONException from either parser aborts with ILLEGAL_ARGUMENTS, echoing both
            // arrays.
            intent.putExtra("videoFrame", JsonUtil.parseVideoFrame(videoFrame));
            intent.putExtra("bgColor", JsonUtil.parseBgColor(bgColor));
        } catch (JSONException e) {
            return ApiResult.error(UnitError.ILLEGAL_ARGUMENTS, videoFrame, bgColor, e.getMessage());
        }
        intent.putExtra("fullScreen", false);

        try {
            // Any Throwable here becomes a GENERIC error. Success only means the start was
            // requested.
            currentActivity.startActivity(intent);
        } catch (Throwable t) {
            Logger.exception("Exception on startActivity.", t);
            return ApiResult.error(UnitError.GENERIC, "Exception on show AdActivity,", t);
        }
        Logger.info("open BaseAdShowActivity,views: " + views);
        return ApiResult.success();
    }

    /**
     * Example: videoFrame [0, 0, 100] has length 3 and is replaced by [-1, -1, -1, -1]. bgColor is
     * treated the same way with [0, 0, 0, 0]. appUrl is passed on as null.
     */
    @ApiMethod
    public static ApiResult open(Integer activityId, JSONArray views, Integer orientation, JSONArray keyevents,
                                 Integer systemUiVisibility, Boolean hardwareAcceleration, JSONArray videoFrame, JSONArray bgColor, Boolean animated) {
        // fall back to defaults when fewer than four values are given

        if (videoFrame == null || videoFrame.length() < 4) {
            try {
                // The fixed literal is always valid JSON, so the empty catch is not expected to
                // run.
                videoFrame = new JSONArray("[-1, -1, -1, -1]");
            } catch (JSONException e) {

            }
        }
        if (bgColor == null || bgColor.length() < 4) {
            try {
                bgColor = new JSONArray("[0, 0, 0, 0]");
            } catch (JSONException e) {

            }
        }
        return open(activityId, views, orientation, keyevents, systemUiVisibility, hardwareAcceleration, null, videoFrame, bgColor, animated);
    }

    /**
     * The registration every activity-bound call depends on. Setting null makes them return
     * ACTIVITY_NULL and skips runnables already posted.
     */
    public static void setAdShowActivity(AdBaseActivity adShowActivity) {
        Unit.adShowActivity = adShowActivity;
    }

    public static void setCurrentActivityId(int currentActivityId) {
        Unit.currentActivityId = currentActivityId;
    }

    @ApiMethod
    public static ApiResult setKeepScreenOn(final Boolean screenOn) {
        return activityInvoke(new Runnable() {
            @Override
            public void run() {
                getActAdShow().setKeepScreenOn(screenOn);
            }
        });
    }

    @ApiMethod
    public static ApiResult setKeyEventList(JSONArray jKeyEventList) {

        try {
            // Parsed before queuing, so a malformed list is reported synchronously and the success
            // result echoes the original JSON array.
            final ArrayList<Integer> keyeventlist = getKeyEventList(jKeyEventList);

            return activityInvoke(new Runnable() {
                @Override
                public void run() {
                    getActAdShow().setKeyEventList(keyeventlist);
                }
            }, jKeyEventList);

        } catch (JSONException e) {
            Logger.exception("Exception on setKeyEventList.", e);

            return ApiResult.error(UnitError.CORRUPTED_KEYEVENTLIST, jKeyEventList, e.getMessage());
        }
    }

    @ApiMethod
    public static ApiResult setOrientation(final Integer orientation) {
        return activityInvoke(new Runnable() {
            @Override
            public void run() {
                getActAdShow().setOrientation(orientation);
            }
        }, orientation);
    }

    @ApiMethod
    public static ApiResult setSystemUiVisibility(final Integer systemUiVisibility) {
        return activityInvoke(new Runnable() {
            @Override
            public void run() {
                getActAdShow().setSystemUiVisibility(systemUiVisibility);
            }
        }, systemUiVisibility);
    }

    @ApiMethod
    public static ApiResult setViews(JSONArray views) {
        try {
            // Any exception from the conversion is reported as CORRUPTED_VIEWLIST, and nothing is
            // posted.
            final String[] viewList = JsonUtil.toStringArray(views);

            return activityInvoke(new Runnable() {
                @Override
                public void run() {
                    getActAdShow().setViews(viewList);
                }
            }, views);

        } catch (Exception e) {
            Logger.exception("Exception on setViews.", e);

            return ApiResult.error(UnitError.CORRUPTED_VIEWLIST, views);
        }
    }
}
