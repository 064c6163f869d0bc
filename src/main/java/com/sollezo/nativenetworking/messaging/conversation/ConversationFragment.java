/*
 * Shows one conversation with a remote attendee: a header with that attendee's picture, name,
 * position and company, a message list fed by a cursor loader over the local database, and a text
 * box with a send button. Each finished load refreshes the adapter and, if no request is pending,
 * sends a request for the attendee's details. A success or a 404 from that request updates
 * remoteAttendee, the header and the status bars. Network-state and messaging-connection callbacks
 * (the latter registered from onResume to onPause) re-run redirectToEmailAuthentication so the
 * bars follow the connection. newInstance sets no uuid, so callers supply it through
 * setRemoteAttendeeUuid; the header, loader and sent messages all key on it.
 */
package com.sollezo.nativenetworking.messaging.conversation;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.interfaces.EditTextImeBackListener;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.ShortcutsManager;
import com.sollezo.widget.MegEditText;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnClickListener, View.OnTouchListener, EditTextImeBackListener, NetworkingMessagingManager.OnXMPPConnectionListener {
    View rootView;

    private TextView fullNameView;

    private TextView positionView;

    private TextView companyView;

    private ListView messagesListView;

    private TextView noMessagesView;

    private MegEditText messageEditText;

    private Button sendButton;

    private ImageView attendeeImageView;

    /**
     * Read once in onCreate; redirectToEmailAuthentication calls isOptedOut on it, so it is
     * assumed non-null.
     */
    private Attendee loggedAttendee;

    /**
     * Holds the database row for remoteAttendeeUuid or, when none is found or a 404 arrives, the
     * placeholder from getDefaultCredentialsErrorMessage.
     */
    private Attendee remoteAttendee;

    /**
     * Set by redirectToLogin and cleared by both response handlers, so at most one details request
     * is pending at a time.
     */
    private boolean detailViewRequestSent;

    private String remoteAttendeeUuid;

    /**
     * This flag and the next feed only the placeholder attendee; a database-loaded remoteAttendee
     * keeps its own values.
     */
    private boolean remoteAttendeeOptedOut;

    private boolean remoteAttendeeHidden;

    private TextView notConnectedView;

    /**
     * Built in onCreate and kept across view recreation, which is why it is cleared in
     * onViewCreated and onDestroyView.
     */
    private ConversationAdapter adapter;

    public static ConversationFragment newInstance() {
        return new ConversationFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list exists only after onCreateView, while the adapter already exists from onCreate,
        // so the two are joined here.
        messagesListView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Empties rows left from an earlier view and restarts loader 1. onCreateLoader ignores the
        // time extra, so only the restart forces a fresh cursor.
        adapter.clear();
        Bundle queryBundle = new Bundle();
        queryBundle.putLong("time", System.currentTimeMillis());
        getLoaderManager().restartLoader(1, queryBundle, this);
    }

    @Override
    public void handleNetworkStateChange(boolean wasDeviceOffline, boolean userLoggedIn) {
        super.handleNetworkStateChange(wasDeviceOffline, userLoggedIn);
        // Reapplies send-bar and status-bar visibility for the new connectivity.
        redirectToEmailAuthentication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.messaging_fragment, container, false);
        messagesListView = rootView.findViewById(R.id.lstVwMessages);
        noMessagesView = rootView.findViewById(R.id.txtVwNoMessages);
        noMessagesView.setText(LocalizationManager.getString("no_messages"));
        messageEditText = rootView.findViewById(R.id.edtTxtMessageToBeSent);
        messageEditText.addTextChangedListener(this);
        messageEditText.setOnEditTextImeBackListener(this);
        messageEditText.setOnTouchListener(this);
        messageEditText.setOnKeyListener(this);
        messageEditText.setHint(LocalizationManager.getString("conversation_message_textbox_hint"));
        // handleEditorAction returns true for every action, so the edit text never handles its own
        // editor actions.
        messageEditText.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(v, actionId, event));
        sendButton = rootView.findViewById(R.id.btnSendMessage);
        sendButton.setText(LocalizationManager.getString("send"));
        sendButton.setOnClickListener(this);
        messagesListView.setEmptyView(noMessagesView);
        attendeeImageView = rootView.findViewById(R.id.image);
        fullNameView = rootView.findViewById(R.id.txtRemoteAttendeeFullName);
        positionView = rootView.findViewById(R.id.txtRemoteAttendeePosition);
        companyView = rootView.findViewById(R.id.txtRemoteAttendeeCompany);
        // redirectToEmailAuthentication later removes or restores this listener, depending on
        // whether the attendee counts as deleted.
        rootView.findViewById(R.id.layoutRemoteAttendee).setOnClickListener(this);
        rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
        notConnectedView = rootView.findViewById(R.id.txt_not_connected);
        return rootView;
    }

    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        // Masking with 0xff keeps only the action bits, so IME_ACTION_DONE still matches when flag
        // bits are set in the upper bits.
        if ((actionId & 0xff) == EditorInfo.IME_ACTION_DONE) {
            if (messageEditText != null) {
                hideKeyBoard(messageEditText.getWindowToken());
            }
            if (getView() != null) {
                // Restores the header that onTouch and onTextChanged hide while the user types.
                getView().findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The header is hidden when the finger lifts from the text box; returning false lets the
        // edit text still process the touch.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        configureDrawerIndicatorVisibility(false);
        // The shortcuts bar is hidden only on phones.
        if (!OrientationUtils.INSTANCE.isTablet(getActivity())) {
            ShortcutsManager.getInstance(getActivity()).hideShortcutsBar();
        }
        setMarginsToFragmentContainer(false);
        getActivity().setTitle(LocalizationManager.getString("screen_title_conversation"));
        // Fills the header and bars from the current state before registering for connection
        // callbacks, which onPause removes.
        redirectToAccessCodeScreen();
        redirectToEmailAuthentication();
        rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
        NetworkingMessagingManager.getInstance(getActivity()).registerXMPPConnectionListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard and restores the header so the next resume starts in the same layout.
        hideKeyBoard(messageEditText.getWindowToken());
        rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
        NetworkingMessagingManager.getInstance(getActivity()).unRegisterXMPPConnectionListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both attendees are resolved before the adapter is built, because the adapter receives
        // them.
        loggedAttendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        setRemoteAttendee(remoteAttendeeUuid);
        adapter = new ConversationAdapter(getActivity(), loggedAttendee, getRemoteAttendee());
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onDestroyView() {
        // The header and bar helpers null-check these fields, so clearing them makes those helpers
        // skip the views once the view is gone.
        fullNameView = null;
        positionView = null;
        companyView = null;
        messagesListView = null;
        noMessagesView = null;
        messageEditText = null;
        sendButton = null;
        attendeeImageView = null;
        // Loader 1 is destroyed before super, so no cursor is delivered to a torn-down list.
        getLoaderManager().destroyLoader(1);
        super.onDestroyView();
        // The adapter outlives the view, so it is emptied and its observers notified here.
        adapter.clear();
        MainUtils.notifyAdapters(getActivity(), Arrays.asList(new Object[]{adapter}));
    }

    @Override
    public void onClick(View v) {
        // redirectToOptOutScreen sends the box text and ignores blank input; the box is cleared in
        // both cases.
        if (v == sendButton) {
            redirectToOptOutScreen();
            messageEditText.setText("");
            return;
        }
        // Builds a detail-view link for remoteAttendeeUuid and passes it to the launcher under
        // both bundle keys.
        if (v.getId() == R.id.layoutRemoteAttendee) {
            String attendeeUuid = remoteAttendeeUuid;
            String url = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, attendeeUuid);
            Bundle megLinkBundle = new Bundle();
            megLinkBundle.putParcelable("MEGLINK_BUNDLE", new Meglink(url));
            megLinkBundle.putParcelable("REDIRECT_MEGLINK", new Meglink(url));
            FragmentLauncher.handleMeglink(getActivity(), megLinkBundle);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (getActivity() != null) {
            getActivity().setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
        }
        // Opening the drawer hides the keyboard and brings back the header.
        hideKeyBoard(messageEditText.getWindowToken());
        rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit hides the header, as a touch on the box does.
        rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onImeBack(MegEditText ctrl, String text) {
        // Backing out of the keyboard hides it and shows the header again.
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
        if (rootView != null) {
            rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onXMPPConnected() {
        // On connect the bars are refreshed and the manager is asked for older messages.
        redirectToEmailAuthentication();
        NetworkingMessagingManager.getInstance(getActivity()).getOldMessages();
    }

    @Override
    public void onXMPPDisconnected(Exception connectionException) {
        redirectToEmailAuthentication();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // id and args are ignored; the loader is keyed only by remoteAttendeeUuid at the moment it
        // is created.
        return new ConversationLoader(getActivity(), remoteAttendeeUuid);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each load swaps the cursor in, marks the conversation read on a background thread,
        // refreshes the shortcuts adapter and then calls redirectToLogin.
        adapter.setCursor(data);
        MainUtils.notifyAdapters(getActivity(), Arrays.asList(new Object[]{adapter}));
        retryAccessCodeAuthentication();
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        redirectToLogin();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // The base class handles the error; the adapter is renotified so its rows redraw.
        MainUtils.notifyAdapters(getActivity(), Arrays.asList(new Object[]{adapter}));
    }

    @Override
    public void onResponse(Object response) {
        super.onResponse(response);
        MainUtils.notifyAdapters(getActivity(), Arrays.asList(new Object[]{adapter}));
    }
    private void redirectToLogin() {
        // A pending request blocks a new one; the flag is cleared only in
        // onAttendeeDetailsResponse or onMeProfileError.
        if (detailViewRequestSent) {
            return;
        }
        detailViewRequestSent = true;
        String attendeeUuid;
        String attendeeEtag;
        // With an attendee object, its uuid and etag are sent; otherwise the bare uuid is sent
        // with no etag.
        if (getRemoteAttendee() != null) {
            attendeeUuid = getRemoteAttendee().getUuid();
            attendeeEtag = getRemoteAttendee().getEtag();
        } else {
            attendeeUuid = remoteAttendeeUuid;
            attendeeEtag = null;
        }
        AttendeeDetailsRequest request = AttendeeDetailsRequest.newRequest(
                getActivity(),
                attendeeUuid,
                attendeeEtag,
                response -> onAttendeeDetailsResponse(response),
                error -> onMeProfileError(error));
        getVolleyNetworkQueue().sendJSONRequest(request);
    }
    private void onAttendeeDetailsResponse(Object response) {
        // This calls the base class directly, not this class's override, so the adapter is not
        // renotified here.
        super.onResponse(response);
        // Clearing the flag lets the next finished load send another details request.
        setDetailViewRequestSent(false);
        try {
            // An empty JSON object, such as {}, leaves the attendee, header and bars as they were.
            if (((JSONObject) response).length() == 0) {
                return;
            }
            Attendee attendee = Attendee.attendeeFromJSON((JSONObject) response);
            if (attendee != null) {
                // Mirrors the server's favorited state for this attendee into the favorites store.
                FavoritesManager.getInstance(getActivity()).updateFavoriteState(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, attendee.getUuid(), 0L, attendee.isFavorited());
                setRemoteAttendeeUuid(attendee.getUuid());
                // This re-reads the attendee from the database by uuid instead of using the parsed
                // object. The opted-out and hidden flags are set only after it, so a placeholder
                // built in this call carries the earlier flag values.
                setRemoteAttendee(attendee.getUuid());
                setRemoteAttendeeOptedOut(attendee.isOptedOut());
                setRemoteAttendeeHidden(attendee.isHidden());
            }
            redirectToAccessCodeScreen();
            redirectToEmailAuthentication();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onMeProfileError(VolleyError error) {
        super.onErrorResponse(error);
        setDetailViewRequestSent(false);
        NetworkResponse response = error.networkResponse;
        // Only a 404 changes state; any other error just clears the request flag.
        if (response != null && response.statusCode == 404) {
            setRemoteAttendeeOptedOut(true);
            setRemoteAttendeeHidden(true);
            // The flags are set first because the placeholder is built from them.
            remoteAttendee = getDefaultCredentialsErrorMessage();
            if (rootView != null && rootView.findViewById(R.id.layoutRemoteAttendee) != null) {
                rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
            }
            if (messageEditText != null) {
                hideKeyBoard(messageEditText.getWindowToken());
            }
            // Uses the placeholder's uuid, taken from remoteAttendeeUuid, to mark that attendee's
            // incoming conversations as deleted.
            MessageQueries.getInstance(getActivity()).markAllIncomingConversationsAsDeleted(remoteAttendee.getUuid());
            redirectToAccessCodeScreen();
            redirectToEmailAuthentication();
        }
    }

    private void redirectToAccessCodeScreen() {
        Attendee remoteAttendee = getRemoteAttendee();
        // A missing attendee or one that has opted out gets the generic header instead of its own
        // details.
        if (remoteAttendee == null) {
            redirectToAccessCodeScreenWithLink();
        } else {
            if (remoteAttendee.isOptedOut()) {
                redirectToAccessCodeScreenWithLink();
            } else {
                String imageUrl = remoteAttendee.getTableImageUrl();
                NetworkingUtils.setupItemImageUrlWithPlaceHolder(getActivity(), attendeeImageView, remoteAttendee.getInitials(), imageUrl, 19);
                // A field with empty text is skipped, so the view keeps its previous text rather
                // than being cleared.
                if (fullNameView != null && !TextUtils.isEmpty(remoteAttendee.getFullName())) {
                    fullNameView.setText(remoteAttendee.getFullName());
                }
                if (positionView != null && !TextUtils.isEmpty(remoteAttendee.getPosition())) {
                    positionView.setText(remoteAttendee.getPosition());
                }
                if (companyView != null  && !TextUtils.isEmpty(remoteAttendee.getCompany())) {
                    companyView.setText(remoteAttendee.getCompany());
                }
            }
        }
    }

    private void redirectToAccessCodeScreenWithLink() {
        // The old image and background are cleared before the logged-out bitmap is applied with
        // empty initials.
        if (attendeeImageView != null) {
            attendeeImageView.setBackground(null);
            attendeeImageView.setImageBitmap(null);
            attendeeImageView.setBackground(null);
        }
        Bitmap defaultImage = NetworkingUtils.getLoggedOutAttendeeBitmap(getActivity());
        NetworkingUtils.setupItemImageBitmapWithPlaceHolder(getActivity(), defaultImage, attendeeImageView, "", 19);

        if (fullNameView != null) {
            // Shows the localized opted-out text as the name and blanks position and company.
            fullNameView.setText(LocalizationManager.getString("opted_out_attendee_message"));
        }
        if (positionView != null) {
            positionView.setText("");
        }
        if (companyView != null) {
            companyView.setText("");
        }
    }

    private void redirectToEmailAuthentication() {
        boolean networkOnline = NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Online;
        boolean xmppConnected = NetworkingMessagingManager.getInstance(getActivity()).isConnected();
        boolean xmppConnectedAndAuthenticated = NetworkingMessagingManager.getInstance(getActivity()).isConnectedAndAuthenticated();
        boolean networkingMessagesEnabled = CurrentEventConfigurationProvider.isNetworkingMessagesEnabled();
        // A deleted attendee here means the logged attendee opted out, or the remote attendee is
        // missing or opted out.
        boolean remoteAttendeeDeleted = loggedAttendee.isOptedOut() || remoteAttendee == null || remoteAttendee.isOptedOut();
        // The send bar is VISIBLE only when the device is online, messaging is enabled, the
        // connection is authenticated and the attendee is not deleted. INVISIBLE keeps its space
        // in the layout.
        int visibilityView = (networkOnline && networkingMessagesEnabled && xmppConnectedAndAuthenticated && !remoteAttendeeDeleted) ? View.VISIBLE : View.INVISIBLE;
        // The status bar is GONE when online and authenticated, or when online, not authenticated
        // and the attendee is deleted. For example, online and connected but not authenticated
        // with an active attendee gives a VISIBLE status bar and an INVISIBLE send bar.
        int visibilityMessageBar = (networkOnline && xmppConnectedAndAuthenticated) || (remoteAttendeeDeleted && networkOnline && !xmppConnectedAndAuthenticated) ? View.GONE : View.VISIBLE;
        if (getView() != null) {
            getView().findViewById(R.id.layout_not_connected).setVisibility(visibilityMessageBar);
            getView().findViewById(R.id.layoutSendMessage).setVisibility(visibilityView);
        }
        if (remoteAttendeeDeleted) {
            // Header taps are disabled for a deleted attendee so no detail link opens.
            rootView.findViewById(R.id.layoutRemoteAttendee).setOnClickListener(null);
        } else {
            rootView.findViewById(R.id.layoutRemoteAttendee).setOnClickListener(this);
        }
        notConnectedView.setVisibility(visibilityMessageBar);
        // Offline wins over server state. Not connected and connected-but-unauthenticated show the
        // same text, and when authenticated the text is left unchanged while the bar is GONE.
        if (!networkOnline) {
            notConnectedView.setText(LocalizationManager.getString("no_internet_connection"));
        } else if (!xmppConnected) {
            notConnectedView.setText(LocalizationManager.getString("no_connection_to_message_server_bar_title"));
        } else if (!xmppConnectedAndAuthenticated) {
            notConnectedView.setText(LocalizationManager.getString("no_connection_to_message_server_bar_title"));
        }
    }

    private void redirectToOptOutScreen() {
        // The trimmed text is used, so input of only spaces sends nothing.
        String text = messageEditText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return ;
        }
        // Falls back to device time when the manager has no server time.
        Date dateTime = NetworkingMessagingManager.getInstance(getActivity()).getServerTime();
        if (dateTime == null) {
            dateTime = new Date(System.currentTimeMillis());
        }
        Event event = EventsManager.getInstance().getCurrentEvent();
        boolean eventUuidAvailable = (event != null);
        NetworkingMessage message = new NetworkingMessage();
        message.setText(text);
        message.setRemoteParticipantUuid(remoteAttendeeUuid);
        message.setDateTime(dateTime);
        message.setIncoming(false);
        message.setEventUuidAvailable(eventUuidAvailable);
        // The event is attached only when a current event exists; eventUuidAvailable records
        // whether it does.
        if (event != null) {
            message.setEvent(NetworkingManager.getMessageOrMeetingEvent(event.getUuid(), null, eventUuidAvailable));
        }
        // Stored as outgoing, unsent and already read.
        message.setSent(false);
        message.setRead(true);
        NetworkingMessagingManager.getInstance(getActivity()).sendConversation(getActivity(), message);
        // Restarting the loader refreshes the list after the send.
        getLoaderManager().restartLoader(1, null, this);
    }

    private void retryAccessCodeAuthentication() {
        final Activity activity = getActivity();
        // The activity is captured in a final local so the thread does not depend on getActivity
        // after the fragment detaches.
        if (activity != null && remoteAttendeeUuid != null) {
            new Thread() {
                @Override
                public void run() {
                    MessageQueries.getInstance(activity).markAllConversationsAsRead(remoteAttendeeUuid);
                }
            }.start();
        }
    }

    public void setDetailViewRequestSent(boolean detailViewRequestSent) {
        this.detailViewRequestSent = detailViewRequestSent;
    }

    public Attendee getRemoteAttendee() {
        return remoteAttendee;
    }

    public void setRemoteAttendeeOptedOut(boolean remoteAttendeeOptedOut) {
        this.remoteAttendeeOptedOut = remoteAttendeeOptedOut;
    }

    public void setRemoteAttendeeUuid(String remoteAttendeeUuid) {
        this.remoteAttendeeUuid = remoteAttendeeUuid;
    }

    public void setRemoteAttendeeHidden(boolean remoteAttendeeHidden) {
        this.remoteAttendeeHidden = remoteAttendeeHidden;
    }

    public void setRemoteAttendee(String attendeeUuid) {
        Attendee attendee = AttendeeQueries.getInstance(getActivity()).retrieveAttendeeWithDetails(attendeeUuid);
        // A uuid with no stored row, including a null uuid, gets the placeholder, so after this
        // call remoteAttendee is not null.
        if (attendee == null) {
            remoteAttendee = getDefaultCredentialsErrorMessage();
        } else {
            remoteAttendee = attendee;
        }
    }

    private Attendee getDefaultCredentialsErrorMessage() {
        // Only uuid, opted-out and hidden come from fields; every other constructor argument is
        // null.
        return new Attendee(remoteAttendeeUuid, null, null, null, null, null, null, null, null, null, remoteAttendeeOptedOut, remoteAttendeeHidden);
    }
}
