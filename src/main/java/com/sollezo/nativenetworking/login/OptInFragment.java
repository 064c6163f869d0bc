/*
 * Reads the redirect meglink from its arguments and enables the opt-in button only while online. A
 * click sends an updated copy of the logged attendee through the base class's update call. The
 * outcome returns as an ATTENDEE_DETAILS_UPDATE_FINISHED broadcast: success replaces this screen
 * with the redirect target, and Invalid drops the session token so that the session check leads to
 * login. Without a logged attendee, the click goes straight to the session check and sends
 * nothing.
 */
package com.sollezo.nativenetworking.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shown instead of a networking screen while the logged attendee has opted out of networking.
 * Opting in sends the profile with the opt-out cleared; once the API took it, messaging connects
 * again and the screen the attendee wanted (the redirect meglink) opens.
 */
public class OptInFragment extends NetworkingBaseFragment implements View.OnClickListener {

    /**
     * The redirect link is kept in the arguments so it survives fragment recreation.
     */
    public static OptInFragment newInstance(Meglink redirectMeglink) {
        // The link may be null; handleBroadcastEvent falls back to the attendee collection then.
        Bundle args = new Bundle();
        args.putParcelable(REDIRECT_MEGLINK, redirectMeglink);

        OptInFragment fragment = new OptInFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private MegTextView messageText;
    private MegButton optInButton;

    /**
     * Set once in onCreateView; stays null without arguments or without a stored link.
     */
    private Meglink redirectMeglink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = View.inflate(getActivity(), R.layout.nn_opt_in_fragment, null);

        if (getArguments() != null) {
            redirectMeglink = getArguments().getParcelable(REDIRECT_MEGLINK);
        }

        messageText = (MegTextView) rootView.findViewById(R.id.txtVwOptInMessage);
        optInButton = (MegButton) rootView.findViewById(R.id.btnOptIn);

        optInButton.setTextColor(getResources().getColor(R.color.button_text));
        optInButton.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
        optInButton.setOnClickListener(this);

        messageText.setText(LocalizationManager.getString("label_opt_in"));
        optInButton.setText(LocalizationManager.getString("button_label_opt_in"));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        configureDrawerIndicatorVisibility(!(getActivity() instanceof EventsListActivity)
                || AppConfigurationProvider.isAppLevelLoginEnabled());

        if (!TextUtils.isEmpty(getTitle()) && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }

        // Sets the initial state; afterwards handledNetworkStateChange keeps it in step with
        // connectivity.
        optInButton.setEnabled(NetworkUtils.isInternetActivated(getActivity()));
    }

    @Override
    public void handledNetworkStateChange() {
        super.handledNetworkStateChange();

        // The button is null before onCreateView, when network changes can already arrive.
        if (optInButton != null) {
            optInButton.setEnabled(NetworkUtils.isInternetActivated(getActivity()));
        }
    }

    @Override
    public void onClick(View view) {
        if (view != optInButton) {
            return;
        }

        Attendee loggedAttendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        // Nothing can be updated without a logged attendee, so the session check takes over.
        if (loggedAttendee == null) {
            checkSessionTokenExists();
            return;
        }

        // The updated attendee, not the logged one, is what gets sent.
        Attendee optedInAttendee = NetworkingManager.getInstance(getActivity()).getUpdatedOptInOutAttendee(loggedAttendee, false);
        sendAttendeeDetailsUpdateToServer(optedInAttendee, null, false, true);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {
        // Base handling runs first for every event, including the ones this screen ignores.
        super.handleBroadcastEvent(event);

        if (event == null || event.getBroadcastEventAction() != BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED) {
            return;
        }

        // Dismissed before the bundle checks, so a broadcast without data still closes the dialog.
        dismissProgressDialog();

        Bundle bundle = event.getBundle();
        Activity activity = getActivity();
        if (bundle == null || activity == null) {
            return;
        }

        NetworkResult networkResult = (NetworkResult) bundle.getSerializable("BROADCAST_PARAM");
        // Compared with ==, so a null result matches neither branch and the screen just stays.
        if (networkResult == NetworkResult.Succeeded) {
            // Reconnects networking for the now opted-in attendee before anything is opened.
            NetworkingLogoutUtils.handleNetworkingOptIn(activity);

            Meglink redirect = redirectMeglink;
            // A link containing "opt_in" would lead back here, so it is replaced like a missing
            // one; for example, a null redirect opens the attendee collection.
            if (redirect == null || TextUtils.isEmpty(redirect.getLink()) || redirect.getLink().contains("opt_in")) {
                redirect = new Meglink(MeglinkUtils.MEGLINK_ATTENDEE_COLLECTION);
            }

            // Removed before the meglink opens, so going back does not return to the opt-in
            // screen.
            FragmentUtils.removeLastFragmentFromStack(activity);

            Bundle meglinkData = new Bundle();
            // The same meglink is passed under both keys that FragmentLauncher reads.
            meglinkData.putParcelable("MEGLINK_BUNDLE", redirect);
            meglinkData.putParcelable("REDIRECT_MEGLINK", redirect);
            FragmentLauncher.handleMeglink(activity, meglinkData);

        } else if (networkResult == NetworkResult.Invalid) {
            // The API no longer accepts the session: logout and login.
            NetworkingManager.getInstance(activity).setSessionToken(null);
            // With the token cleared, this check sends the attendee to login.
            checkSessionTokenExists();
        }
        // A failed request was told by the task; the screen stays for another try.
    }
}
