/*
 * Overlay that shows either a spinner or a gray error message, centered, and tracks which one with
 * a LoadingState and two flags. showLoading and showError swap their children so that at most one
 * of the two is attached, reusing views that are created lazily. hide only sets the state to ok
 * and the visibility to GONE, leaving the current child attached. A click reaches the listener
 * only while the error text is shown.
 */
package mobi.oneway.sdk.common.webview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebLoadingView extends RelativeLayout implements View.OnClickListener {
    private RelativeLayout container;

    /**
     * Starts as ok while hidden. OWebView reads it to decide whether to hide the overlay or to
     * retry.
     */
    private LoadingState state = LoadingState.ok;

    private ProgressBar progressBar;
    /**
     * Text used by showDefaultError and as the first text of the lazily built TextView.
     */
    private String errorMessage = "加载失败，请检查网络后点击重试!";
    private TextView errorMessageView;

    /**
     * These flags, not the view hierarchy, decide what showError and showLoading add or remove.
     */
    private boolean loadingShown;
    private boolean errorShown;

    private ErrorClickListener errorClickListener;

    public WebLoadingView(Context context) {
        super(context);

        setOnClickListener(this);

        container = new RelativeLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(container, params);

        setVisibility(View.GONE);
    }

    private RelativeLayout.LayoutParams createCenteredParams() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    public void showDefaultError() {
        showError(errorMessage);
    }

    public void showError(String message) {
        state = LoadingState.error;
        // A second showError while the error is already shown only updates the state and
        // visibility; the new message is not applied.
        if (!errorShown) {
            if (loadingShown) {
                removeView(progressBar);
                loadingShown = false;
            }

            // The same TextView is reused across calls, so it is re-added rather than rebuilt.
            TextView tvErrMsg = getTvErrMsg();
            tvErrMsg.setText(message);

            LayoutParams p = createCenteredParams();

            addView(tvErrMsg, p);

            errorShown = true;
        }
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }


    }

    public void showLoading() {
        state = LoadingState.loading;
        // For example, showLoading, then hide, then showLoading: loadingShown is still true, so
        // only the visibility is restored and no second spinner is added.
        if (!loadingShown) {
            if (errorShown) {
                removeView(errorMessageView);
                errorShown = false;
            }

            LayoutParams p = createCenteredParams();

            addView(getPbLoading(), p);

            loadingShown = true;
        }
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }


    }

    public void hide() {
        state = LoadingState.ok;
        setVisibility(GONE);
    }

    public void reset() {
        // Leaves the state and both flags as they are.
        removeAllViews();
        setOnErrMsgClickListener(null);
    }

    public ProgressBar getPbLoading() {
        if (progressBar != null) {
            return progressBar;
        } else {
            progressBar = new ProgressBar(getContext());

            return progressBar;
        }
    }

    public LoadingState getState() {
        return state;
    }

    public TextView getTvErrMsg() {
        if (errorMessageView != null) {
            return errorMessageView;
        } else {
            errorMessageView = new TextView(getContext());
            errorMessageView.setText(errorMessage);
            errorMessageView.setTextColor(Color.GRAY);

            return errorMessageView;
        }
    }


    @Override
    public void onClick(View v) {
        // Taps while the spinner shows, or nothing shows, are ignored.
        if (errorShown && errorClickListener != null) {
            errorClickListener.onErrorClick();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setOnErrMsgClickListener(ErrorClickListener errorClickListener) {
        this.errorClickListener = errorClickListener;
    }

    public enum LoadingState {
        ok, error, loading
    }


    public interface ErrorClickListener {
        void onErrorClick();
    }
}
