/*
 * Full-screen host for an ad. onCreate reads the window mode, background, orientation, UI flags,
 * key codes, a video frame and a list of view names from the launching Intent, registers the
 * activity through Unit.setAdShowActivity, and builds a RelativeLayout from the names. setViews
 * can be called again later to rebuild the layout. Listed key presses, and shakes while the
 * activity is resumed, go to EventReporter as UNIT events. onDestroy releases the web view it
 * created, the video player it registered with Player, and its Unit registration, each only if it
 * is still its own.
 */
package mobi.oneway.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import mobi.oneway.sdk.common.types.ActionType;
import mobi.oneway.sdk.common.util.ShakeDetector;
import mobi.oneway.sdk.common.util.ViewUtils;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.port.Player;
import mobi.oneway.sdk.port.Unit;
import mobi.oneway.sdk.views.VideoPlayerView;
import mobi.oneway.sdk.webview.EventReporter;

/**
 * The ad screen: shows the views that Unit.open names and reports listed keys and shakes.
 */
public class AdBaseActivity extends Activity {

    /**
     * Events sent with ActionType.UNIT: KEY_DOWN carries the key code, SHAKE carries the shake
     * force.
     */
    public enum UnitEvent {
        KEY_DOWN, SHAKE
    }

    private RelativeLayout layout;
    /**
     * Starts as an empty array, so getViews never returns null, even before onCreate runs
     * setViews.
     */
    private String[] views = new String[0];
    /**
     * Key codes that are consumed and reported instead of being handled by the activity; null
     * means that no key is intercepted.
     */
    private ArrayList<Integer> keyEventList;
    /**
     * x, y, width and height for the video player, taken from the "videoFrame" extra; may be null.
     */
    private int[] videoFrame;
    /**
     * Web view created here for an app_url; onDestroy destroys only this one.
     */
    private OWebView ownWebView;
    private VideoPlayerView videoPlayerView;
    /**
     * True between onResume and onPause.
     */
    private boolean showing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // requestWindowFeature must run before setContentView, so the full-screen check comes
        // first.
        if (intent.getBooleanExtra("fullScreen", false)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Registered before the layout is built; onDestroy clears the registration only if Unit
        // still points to this activity.
        Unit.setAdShowActivity(this);

        layout = new RelativeLayout(this);
        int[] bgColor = intent.getIntArrayExtra("bgColor");
        // bgColor is read as alpha, red, green and blue, in that order; with no extra the layout
        // keeps its default background.
        if (bgColor != null) {
            layout.setBackgroundColor(Color.argb(bgColor[0], bgColor[1], bgColor[2], bgColor[3]));
        }
        setContentView(layout);

        setOrientation(intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        setSystemUiVisibility(intent.getIntExtra("systemUiVisibility", 0));
        // Null when the extra is absent, so no key is intercepted until setKeyEventList supplies a
        // list.
        keyEventList = intent.getIntegerArrayListExtra("keyEvents");
        videoFrame = intent.getIntArrayExtra("videoFrame");
        // Runs last, after videoFrame is read, because the video player's layout params are built
        // from it.
        setViews(intent.getStringArrayExtra("views"));
    }

    public Activity getActivity() {
        return this;
    }

    public String[] getViews() {
        return views;
    }

    /**
     * Removes every child and adds views back in the order of names, so later names draw on top.
     * Names other than "webview" and "videoplayer" are ignored, and a null array leaves an empty
     * layout.
     */
    public void setViews(String[] names) {
        layout.removeAllViews();
        views = names == null ? new String[0] : names;
        for (String name : views) {
            if ("webview".equals(name)) {
                View webView = getWebView();
                if (webView != null) {
                    // Detached first because addView throws when the child already has a parent,
                    // as the shared core web view may have.
                    ViewUtils.removeFromParent(webView);
                    layout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                }
            } else if ("videoplayer".equals(name)) {
                // The player is created once per activity and registered with Player; later
                // setViews calls add the same view again.
                if (videoPlayerView == null) {
                    videoPlayerView = new VideoPlayerView(this);
                    Player.setVideoPlayerView(videoPlayerView);
                }
                layout.addView(videoPlayerView, videoFrameParams());
            }
        }
    }

    /**
     * An OWebView on app_url when one was given, else the SDK's core web view.
     */
    private View getWebView() {
        // Read on each call, but the OWebView is built and loaded only on the first call that
        // finds a non-empty app_url.
        String appUrl = getIntent().getStringExtra("app_url");
        if (TextUtils.isEmpty(appUrl)) {
            EventReporter reporter = EventReporter.getInstance();
            // With no reporter instance there is no web view, and "webview" adds nothing to the
            // layout.
            return reporter == null ? null : reporter.getWebView();
        }
        if (ownWebView == null) {
            ownWebView = new OWebView(this);
            ownWebView.loadUrl(appUrl);
        }
        return ownWebView;
    }

    /**
     * x, y, width and height from videoFrame; -1 (or no frame) fills the screen.
     */
    private RelativeLayout.LayoutParams videoFrameParams() {
        // Example: frame {10, 20, 300, -1} gives width 300, height MATCH_PARENT, left margin 10
        // and top margin 20; a negative x or y becomes a margin of 0. videoFrame must hold at
        // least four entries.
        int[] frame = videoFrame != null ? videoFrame : new int[]{-1, -1, -1, -1};
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                frame[2] < 0 ? RelativeLayout.LayoutParams.MATCH_PARENT : frame[2],
                frame[3] < 0 ? RelativeLayout.LayoutParams.MATCH_PARENT : frame[3]);
        params.leftMargin = Math.max(frame[0], 0);
        params.topMargin = Math.max(frame[1], 0);
        return params;
    }

    public void setOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    public void setSystemUiVisibility(int systemUiVisibility) {
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    public void setKeepScreenOn(boolean screenOn) {
        if (screenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void setKeyEventList(ArrayList<Integer> keyEventList) {
        this.keyEventList = keyEventList;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes a listed key, so the default handling of the activity never sees
        // it; unlisted keys go to super.
        if (keyEventList != null && keyEventList.contains(keyCode)) {
            EventReporter.report(ActionType.UNIT, UnitEvent.KEY_DOWN, keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    protected void onResume() {
        super.onResume();
        showing = true;
        // A new listener is started on each resume and stopped in onPause, so shakes are reported
        // only while the activity is in front.
        ShakeDetector.getInstance().start(this, new ShakeDetector.ShakeListener() {
            @Override
            public void onShake(float force) {
                EventReporter.report(ActionType.UNIT, UnitEvent.SHAKE, force);
            }
        });
    }

    @Override
    protected void onPause() {
        showing = false;
        ShakeDetector.getInstance().stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Children are removed first, so a shared web view from EventReporter is only detached,
        // never destroyed, and can be placed elsewhere.
        layout.removeAllViews();
        if (ownWebView != null) {
            ownWebView.destroy();
        }
        // By now Player may hold the player of a newer ad screen; in that case it is left alone.
        if (videoPlayerView != null && Player.getVideoPlayerView() == videoPlayerView) {
            videoPlayerView.stop();
            Player.setVideoPlayerView(null);
        }
        // Clears the registration only if no newer AdBaseActivity has replaced it.
        if (Unit.getActAdShow() == this) {
            Unit.setAdShowActivity(null);
        }
        super.onDestroy();
    }
}
