package com.sollezo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;

import java.lang.ref.WeakReference;

/**
 * A modal spinner in the event's primary colour over the screen, shown while a request runs. The
 * dialog is built on the first show and reused afterwards. It is not cancelable unless
 * setLoadingDialogCancelable(true) is called; then back or a tap outside closes it.
 */
public class MegProcessDialog {

    private final WeakReference<Activity> activityRef;
    private Dialog dialog;
    private boolean cancelable = false;

    public MegProcessDialog(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Applies to a dialog that is already showing as well as to later shows.
     */
    public void setLoadingDialogCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
        }
    }

    /**
     * Does nothing when the activity is gone or finishing (a window can no longer be added), or
     * when the dialog already shows.
     */
    public void showLoadingDialog() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (dialog == null) {
            dialog = createDialog(activity);
        }

        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Safe to call when nothing shows. A dialog whose activity window has already gone throws on
     * dismiss; that is swallowed, as there is nothing left on screen.
     */
    public void dismissLoadingDialog() {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }

        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public boolean isLoadingDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    private static Dialog createDialog(Activity activity) {
        Dialog loadingDialog = new Dialog(activity);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(CurrentEventConfigurationProvider.getEventPrimaryColor()));

        FrameLayout content = new FrameLayout(activity);
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        loadingDialog.setContentView(content);

        // Only the spinner shows: the window is transparent and the screen behind it dimmed.
        Window window = loadingDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return loadingDialog;
    }
}
