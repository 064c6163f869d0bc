/*
 * Shows a full-screen dialog that asks the user to opt in or out of analytics. onCreateDialog
 * builds a titleless, full-screen window with a transparent background. onCreateView reads the
 * meglink argument and bindViews fills in colours, texts and click listeners. Agree or disagree
 * sets the analytics flag in EventsManager, logs the choice and broadcasts
 * WELCOME_SCREEN_DISPLAYED with the meglink. Closing the dialog, including with Back, also
 * finishes the host activity while ApplicationUtils still reports the welcome screen as not
 * displayed.
 */
package com.sollezo.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollezo.ApplicationUtils;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.widget.MegButton;

public class WelcomeScreenFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreateView and sent unchanged in the broadcast; it stays null
     * when no meglink was passed.
     */
    Meglink meglink;

    public static WelcomeScreenFragment newInstance(Meglink meglink) {
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_MEGLINK, meglink);
        WelcomeScreenFragment fragment = new WelcomeScreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);

        if (dialog.getWindow() == null) {
            return dialog;
        }

        // Full-screen flags, a transparent background and match-parent size make the layout's own
        // colours fill the screen edge to edge.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.welcome_screen_layout, container, false);

        if (getArguments() != null) {
            meglink = (Meglink) getArguments().getParcelable(BUNDLE_MEGLINK);
        }

        bindViews(rootView);

        return rootView;
    }

    @Override
    public void dismiss() {

        super.dismiss();

        // Closing the dialog before the welcome screen is recorded as displayed also finishes the
        // host activity.
        if (!ApplicationUtils.isWelcomeScreenDisplayed(getActivity())) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set in onResume because getDialog has a dialog by then; the lambda only forwards to
        // handleDialogKey.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> handleDialogKey(dialog, keyCode, event));
    }

    private boolean handleDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        // Consuming the Back key-up stops the dialog's own back handling from cancelling it, so
        // the overridden dismiss and its finish check run instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dismiss();
            return true;
        }

        return false;
    }

    private void bindViews(View rootView) {

        int backgroundColor = ColorUtils.getPrimaryColor();
        rootView.findViewById(R.id.scroll_welcome_screen).setBackgroundColor(backgroundColor);
        rootView.findViewById(R.id.welcome_screen_layout).setBackgroundColor(backgroundColor);

        // The foreground colour is chosen to contrast with the primary background and is used for
        // the title, icon and agreement text.
        int foregroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(backgroundColor);

        TextView appTitle = (TextView) rootView.findViewById(R.id.app_title);
        appTitle.setText(MainUtils.getAppTitle());
        appTitle.setTextColor(foregroundColor);

        ImageView analyticsImage = (ImageView) rootView.findViewById(R.id.analytics_image);

        // mutate gives this view its own drawable state, so the colour filter does not tint other
        // uses of the same resource.
        Drawable analyticsDrawable = getActivity().getResources().getDrawable(R.drawable.analytics).mutate();
        analyticsDrawable.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
        analyticsImage.setBackground(analyticsDrawable);

        TextView agreeText = (TextView) rootView.findViewById(R.id.agree_text);
        agreeText.setText(LocalizationManager.getString("analytics_agreement_text"));
        agreeText.setTextColor(foregroundColor);

        MegButton agreeButton = (MegButton) rootView.findViewById(R.id.agree_button);
        // The agree button shows the primary colour as text on the networking selector background,
        // while disagree and the reminder text use the disabled colour.
        agreeButton.setTextColor(backgroundColor);
        agreeButton.setOnClickListener(this);
        agreeButton.setText(LocalizationManager.getString("analytics_agreement_agree"));
        agreeButton.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(),
                getResources().getColor(R.color.button_text)));

        MegButton disagreeButton = (MegButton) rootView.findViewById(R.id.disagree_button);
        disagreeButton.setTextColor(getResources().getColor(R.color.disabled_button_background));
        disagreeButton.setText(LocalizationManager.getString("analytics_agreement_disagree"));
        disagreeButton.setOnClickListener(this);

        TextView settingsText = (TextView) rootView.findViewById(R.id.settings_text);
        settingsText.setText(LocalizationManager.getString("analytics_agreement_settings_reminder"));
        settingsText.setTextColor(getResources().getColor(R.color.disabled_button_background));
    }

    @Override
    public void onClick(View view) {

        super.onClick(view);

        // Only the agree and disagree buttons lead to the broadcast; other clicks are passed to
        // the base class alone.
        boolean viewHandled = false;

        if (view.getId() == R.id.agree_button) {
            EventsManager.getInstance().setAnalyticsEnabled(true);
            LoggingUtils.logEvent(getActivity(), null, "settings", "opt_in_analytics", null);
            viewHandled = true;
        } else if (view.getId() == R.id.disagree_button) {
            LoggingUtils.logEvent(getActivity(), null, "settings", "opt_out_analytics", null);
            EventsManager.getInstance().setAnalyticsEnabled(false);
            viewHandled = true;
        }

        if (viewHandled) {
            // Receivers get the meglink from the arguments with the event, and it can be null.
            BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.WELCOME_SCREEN_DISPLAYED,
                    meglink));
        }
    }
}
