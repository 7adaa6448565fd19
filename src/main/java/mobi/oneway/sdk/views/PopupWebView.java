/*
 * Stores its settings at construction and builds nothing until show. show posts the work to the
 * main thread, where a vertical layout gives the web view all spare height, adds the store button
 * below it when asked, and puts both in a new Dialog. Set the dismiss and cancel listeners before
 * that posted task runs, since they are read only then.
 */
package mobi.oneway.sdk.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import mobi.oneway.sdk.common.util.AppUtils;
import mobi.oneway.sdk.common.util.TaskRunner;
import mobi.oneway.sdk.webview.WebDownloadView;

/**
 * A dialog over the activity with the page in an OWebView and, when asked, a button to the app
 * store page of appStorePackageName. It may be built on any thread; show() works on the main one.
 */
public class PopupWebView extends WebDownloadView {

    private final Activity activity;
    private final boolean showStoreButton;
    private final String appStorePackageName;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;
    /**
     * Null until the posted show task has run. Each show creates a new dialog and replaces this
     * reference.
     */
    private Dialog dialog;

    public PopupWebView(Activity activity, String url, boolean showStoreButton, String appStorePackageName) {
        super(activity, url);
        this.activity = activity;
        this.showStoreButton = showStoreButton;
        this.appStorePackageName = appStorePackageName;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void show() {
        TaskRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                // Height 0 with weight 1 lets the web view fill whatever space the button leaves.
                content.addView(createWebView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                if (showStoreButton) {
                    Button storeButton = new Button(activity);
                    storeButton.setText("应用商店");
                    storeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each click asks AppUtils to open the details page for
                            // appStorePackageName through a market URI.
                            AppUtils.handleUrl(activity, "market://details?id=" + appStorePackageName);
                        }
                    });
                    content.addView(storeButton);
                }
                dialog = new Dialog(activity);
                dialog.setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // A null listener is allowed and means nothing is called.
                dialog.setOnDismissListener(onDismissListener);
                dialog.setOnCancelListener(onCancelListener);
                dialog.show();
            }
        });
    }

    public Dialog getDialog() {
        return dialog;
    }
}
