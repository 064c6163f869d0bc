package com.sollezo.nativenetworking.meeting;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.MeetingQueries;

import org.json.JSONObject;

/**
 * One meeting of the logged attendee: the other attendee, the state, time and place, read from the
 * user database (MeetingLoader) and refreshed from the server (GetMeetingRequest) when the screen
 * opens. Opening it marks the meeting read.
 *
 * The answers follow the meeting's state: a pending meeting the other attendee asked for can be
 * accepted or declined, a pending meeting the logged attendee asked for can be withdrawn, and an
 * accepted meeting can be cancelled by either side. A tap on the other attendee opens their
 * profile.
 *
 * Reached by meglink://networking/meetings?meeting_uuid={uuid}.
 */
public class MeetingDetailViewFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final int MEETING_LOADER_ID = 0;

    private String meetingUuid;
    private Meeting meeting;
    private Attendee remoteAttendee;

    private boolean meetingRequestFinished;
    private boolean stateRequestPending;

    private View mainLayout;
    private TextView emptyText;
    private View progressBar;
    private Button acceptButton;
    private Button declineButton;
    private Button cancelButton;

    public static MeetingDetailViewFragment getInstance(String meetingUuid) {
        MeetingDetailViewFragment fragment = new MeetingDetailViewFragment();
        fragment.meetingUuid = meetingUuid;
        return fragment;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(LocalizationManager.getString(TextUtils.isEmpty(title) ? "meeting_details_title" : title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getTitle() == null) {
            setTitle(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nn_meeting_detail_fragment, container, false);

        mainLayout = view.findViewById(R.id.main_meeting_layout);
        emptyText = (TextView) view.findViewById(R.id.emptyText);
        progressBar = view.findViewById(R.id.progress_bar);

        view.findViewById(R.id.layoutRemoteAttendee).setOnClickListener(this);

        acceptButton = (Button) view.findViewById(R.id.btnMeetingAccept);
        acceptButton.setText(LocalizationManager.getString("meeting_accept"));
        acceptButton.setOnClickListener(this);

        declineButton = (Button) view.findViewById(R.id.btnMeetingDecline);
        declineButton.setText(LocalizationManager.getString("meeting_decline"));
        declineButton.setOnClickListener(this);

        cancelButton = (Button) view.findViewById(R.id.btnMeetingCancel);
        cancelButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindMeeting();
        getLoaderManager().restartLoader(MEETING_LOADER_ID, null, this);
        requestMeeting();
    }

    /* LOADING */

    private void requestMeeting() {
        if (TextUtils.isEmpty(meetingUuid) || getVolleyNetworkQueue() == null) {
            meetingRequestFinished = true;
            return;
        }

        GetMeetingRequest request = GetMeetingRequest.createRequest(getActivity(), meetingUuid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onMeetingRequestFinished();
                MeetingDetailViewFragment.this.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMeetingRequestFinished();
                MeetingDetailViewFragment.this.onErrorResponse(error);
            }
        });
        if (request == null) {
            meetingRequestFinished = true;
            return;
        }

        meetingRequestFinished = false;
        getVolleyNetworkQueue().sendJSONRequest(request);
        bindMeeting();
    }

    private void onMeetingRequestFinished() {
        meetingRequestFinished = true;
        bindMeeting();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new MeetingLoader(getActivity(), meetingUuid, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        meeting = null;
        remoteAttendee = null;

        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            ContentValues contentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
            meeting = Meeting.fromCursor(cursor);
            // Without a stored remote attendee, the join gives no name and the row shows as opted out.
            remoteAttendee = Attendee.attendeeFromContentValues(contentValues);
        }

        if (meeting != null && !meeting.isRead()) {
            MeetingQueries.getInstance(getActivity()).markMeetingAsRead(meeting.getUuid());
        }

        bindMeeting();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /* BINDING */

    private void bindMeeting() {
        View view = getView();
        if (view == null) {
            return;
        }

        boolean loading = !meetingRequestFinished || stateRequestPending;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

        if (meeting == null) {
            mainLayout.setVisibility(View.GONE);
            emptyText.setVisibility(loading ? View.GONE : View.VISIBLE);
            emptyText.setText(LocalizationManager.getString("meeting_not_found"));
            return;
        }

        emptyText.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);

        MeetingsAdapter.bindView(getActivity(), view, remoteAttendee, meeting, false);

        boolean attendeeShown = remoteAttendee != null && !remoteAttendee.isOptedOut();
        setOptionalText((TextView) view.findViewById(R.id.txtRemoteAttendeePosition), attendeeShown ? remoteAttendee.getPosition() : null);
        setOptionalText((TextView) view.findViewById(R.id.txtRemoteAttendeeCompany), attendeeShown ? remoteAttendee.getCompany() : null);

        bindActions();
    }

    private static void setOptionalText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Pending and asked by the other attendee: accept or decline. Pending and asked by the logged
     * attendee: withdraw. Accepted: cancel. Declined and cancelled meetings can't be answered.
     */
    private void bindActions() {
        boolean pending = meeting.getStatus() == MeetingsManager.statusToInt(MeetingsManager.STATUS_PENDING);
        boolean accepted = meeting.getStatus() == MeetingsManager.statusToInt(MeetingsManager.STATUS_ACCEPTED);
        boolean invited = pending && meeting.isInitiatedByRemoteAttendee();

        acceptButton.setVisibility(invited ? View.VISIBLE : View.GONE);
        declineButton.setVisibility(invited ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility((pending && !invited) || accepted ? View.VISIBLE : View.GONE);
        cancelButton.setText(LocalizationManager.getString(accepted ? "meeting_cancel" : "meeting_withdraw"));

        acceptButton.setEnabled(!stateRequestPending);
        declineButton.setEnabled(!stateRequestPending);
        cancelButton.setEnabled(!stateRequestPending);
    }

    /* ACTIONS */

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == null || meeting == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.layoutRemoteAttendee) {
            openRemoteAttendee();
        } else if (id == R.id.btnMeetingAccept) {
            sendState(MeetingsManager.STATUS_ACCEPTED);
        } else if (id == R.id.btnMeetingDecline) {
            confirmAndSendState(MeetingsManager.STATUS_REJECTED, "meeting_decline_confirmation");
        } else if (id == R.id.btnMeetingCancel) {
            confirmAndSendState(MeetingsManager.STATUS_CANCELLED, "meeting_cancel_confirmation");
        }
    }

    private void openRemoteAttendee() {
        if (remoteAttendee == null || remoteAttendee.isOptedOut() || TextUtils.isEmpty(meeting.getRemoteAttendeeUuid())) {
            return;
        }

        String link = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, meeting.getRemoteAttendeeUuid());
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink(link));
        bundle.putParcelable("REDIRECT_MEGLINK", new Meglink(link));
        FragmentLauncher.handleMeglink(getActivity(), bundle);
    }

    private void confirmAndSendState(final String state, String messageKey) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(LocalizationManager.getString(messageKey))
                .setPositiveButton(LocalizationManager.getString("ok"), (dialog, which) -> sendState(state))
                .setNegativeButton(LocalizationManager.getString("cancel"), null)
                .create()
                .show();
    }

    private void sendState(final String state) {
        if (stateRequestPending || getVolleyNetworkQueue() == null) {
            return;
        }

        UpdateMeetingStateRequest request = UpdateMeetingStateRequest.createRequest(getActivity(), meeting.getUuid(), state,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onStateSent(state, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onStateFailed(error);
                    }
                });
        if (request == null) {
            return;
        }

        stateRequestPending = true;
        bindMeeting();
        getVolleyNetworkQueue().sendJSONRequest(request);
    }

    private void onStateSent(String state, JSONObject response) {
        stateRequestPending = false;
        onResponse(response);
        bindMeeting();

        if (getActivity() == null) {
            return;
        }
        String messageKey;
        if (MeetingsManager.STATUS_ACCEPTED.equals(state)) {
            messageKey = "meeting_accepted_message";
        } else if (MeetingsManager.STATUS_REJECTED.equals(state)) {
            messageKey = "meeting_declined_message";
        } else {
            messageKey = "meeting_cancelled_message";
        }
        Toast.makeText(getActivity(), LocalizationManager.getString(messageKey), Toast.LENGTH_SHORT).show();
    }

    private void onStateFailed(VolleyError error) {
        stateRequestPending = false;
        onErrorResponse(error);
        bindMeeting();

        if (getActivity() == null) {
            return;
        }

        // 422: the meeting changed meanwhile (the other side answered first); its state is fetched
        // again.
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 422) {
            Toast.makeText(getActivity(), LocalizationManager.getString("meeting_state_change_not_allowed"), Toast.LENGTH_LONG).show();
            requestMeeting();
        } else {
            Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
        }
    }
}
