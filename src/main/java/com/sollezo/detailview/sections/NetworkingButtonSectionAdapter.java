/*
 * Shows one configurable networking action button as a single list item, and runs the matching
 * action when it is tapped. The setters choose the text key, icon, button type and connected state
 * before display. getView inflates a fresh view, reads the Attendee from the cursor's first row
 * and styles the button from those settings. onClick reads the button type back from the view tag
 * and sends it to a dialog, a screen, a data download or the meeting listener.
 */
package com.sollezo.detailview.sections;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.interfaces.OnMeetingRequestListener;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.MegTextView;

public class NetworkingButtonSectionAdapter extends MegCursorAdapter implements View.OnClickListener {

    // VAR
    Context context;
    /**
     * The layout resource inflated on every getView.
     */
    int layoutResId;
    private String buttonText;
    private String buttonType;
    private boolean connected;
    private int imageResId;
    private boolean showAsSubFragment;

    // EXTERNAL
    private OnMeetingRequestListener meetingRequestListener;
    private Attendee attendee;
    
    public NetworkingButtonSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layoutResId = layout;
    }

    // -------------------------------------------------------------------------------------------- //
    // OVERRIDE
    
    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        // Any open cursor with rows becomes exactly one button item.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;

        // A new view is inflated on every call, and convertView is not reused.
        v = View.inflate(context, layoutResId, null);

        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            // When the cursor has no readable row, attendee keeps its previous value, possibly
            // null. The message and meeting actions use this value.
            attendee = Attendee.attendeeFromCursor(cursor);
        }

        bindButton(v);

        return v;
    }

    public boolean isShowAsSubFragment() {
        return showAsSubFragment;
    }

    public void setShowAsSubFragment(boolean showAsSubFragment) {
        this.showAsSubFragment = showAsSubFragment;
    }

    // -------------------------------------------------------------------------------------------- //
    // UI

    private void bindButton(View v) {

        int eventColor = CurrentEventConfigurationProvider.getEventPrimaryColor();

        View touchItem = v.findViewById(R.id.button_layout);
        // The button type is stored on the view so that onClick can tell which action to run. When
        // an icon is set or the button is connected, buttonType must be non-null, because
        // equalsIgnoreCase is called on it below.
        touchItem.setTag(buttonType);

        // A button that is not connected is drawn in its pressed state with no listener, so taps
        // do nothing. Its text also uses the header color below.
        if (connected) {
            touchItem.setOnClickListener(NetworkingButtonSectionAdapter.this);
        } else {
            touchItem.setPressed(true);
            touchItem.setOnClickListener(null);
        }
        touchItem.setVisibility(View.VISIBLE);

        ImageView icon = (ImageView) v.findViewById(R.id.button_icon);
        icon.setVisibility(View.GONE);

        // An imageResId of 0 means no icon, so the icon stays hidden.
        if (imageResId != 0) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(imageResId);

            // COLOR
            if (buttonType.equalsIgnoreCase("delete")) {
                // The red color is chosen by a case-insensitive match on "delete", while onClick
                // matches tags case-sensitively.
                icon.setColorFilter(context.getResources().getColor(android.R.color.holo_red_dark));
            } else {
                icon.setColorFilter(eventColor);
            }
        }

        MegTextView buttonTv = (MegTextView) touchItem.findViewById(R.id.button_text);
        // buttonText is a localization key that is looked up here, not the text shown on screen.
        buttonTv.setText(LocalizationManager.getString(buttonText));

        if (connected) {
            if (buttonType.equalsIgnoreCase("delete")) {
                buttonTv.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            } else {
                buttonTv.setTextColor(eventColor);
            }
        } else {
            buttonTv.setTextColor(context.getResources().getColor((R.color.detail_view_header_color)));
        }
    }

    
    // -------------------------------------------------------------------------------------------- //
    // LISTENERS
    
    @Override
    public void onClick(View view) {

        // A view without a tag triggers nothing, and unknown tags fall through all the branches
        // without any action.
        if (view.getTag() == null) return;

        final MegDialogManager megDialogManager = new MegDialogManager(context);

        // LOGOUT

        if (view.getTag().equals("logout")) {

            megDialogManager.showLogoutDialog();

            // DOWNLOAD

        } else if (view.getTag().equals("download")) {

            NetworkingManager.getInstance(context).downloadAttendeeDataTask();

            // DELETE

        } else if (view.getTag().equals("delete")) {

            megDialogManager.showDeleteUserDialog();

            // EDIT

        } else if (view.getTag().equals("edit")) {

            NetworkingFragmentUtils.openEditProfileScreen((Activity) context, null);

            // MESSAGE

        } else if (view.getTag().equals("message")) {
            // Opens the conversation for the attendee read during the last getView. The
            // showAsSubFragment flag is passed along to the screen.
            NetworkingFragmentUtils.openConversationScreen((Activity) context, attendee, showAsSubFragment);

            // AVAILABILITY

        } else if (view.getTag().equals("availability")) {

            NetworkingFragmentUtils.openAvailabilityScreen((Activity) context, null);

            // MEETING REQUEST

        } else if (view.getTag().equals("meeting")) {

            // Meeting requests do nothing unless a listener was set, and the listener receives the
            // attendee from the last bind.
            if(meetingRequestListener != null) {
                meetingRequestListener.onMeetingRequest(attendee);
            }

        } else if (view.getTag().equals("change_password")) {

            NetworkingFragmentUtils.openChangePasswordScreen((Activity) context);

        }
    }

    // -------------------------------------------------------------------------------------------- //
    // ARGUMENT

    public void setImageID(int id) {
        this.imageResId = id;
    }

    public void setButtonText(String text) {
        this.buttonText = text;
    }

    public void setButtonType(String type) {
        this.buttonType = type;
    }

    /**
     * Read only while binding, so a change takes effect the next time getView runs.
     */
    public void setIsConnected(boolean connected) {
        this.connected = connected;
    }

    public void setMeetingRequestListener(OnMeetingRequestListener meetingRequestListener) {
        this.meetingRequestListener = meetingRequestListener;
    }
}
