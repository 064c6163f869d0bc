/*
 * Shows one switch that lets an attendee opt in to or out of networking, and reports each request
 * to a registered listener. The attendee and the connection state must be set before getView runs:
 * without an attendee the row is blank, and while disconnected the switch cannot be clicked.
 * Switching on reports an opt-in at once. Switching off first asks for confirmation in a dialog,
 * and only "yes" reports the opt-out.
 */
package com.sollezo.detailview.sections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.ColorUtils;

public class OptInOutSectionAdapter extends MegCursorAdapter implements CompoundButton.OnCheckedChangeListener {

    Context context;
    int layoutResId;

    private Switch switchView;
    private Attendee attendee;
    private boolean connected;
    private OnNetworkingOptInOutListener listener;

    public OptInOutSectionAdapter(Context context, int layoutResId, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layoutResId, cursor, from, to, flags);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {

        Cursor cursor = getCursor();

        // One row when the cursor is open and has data, otherwise none; the row's content comes
        // from the attendee field, not from the cursor.
        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
            return 0;
        }

        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // A new view is inflated on every call and the recycled row is ignored, so switchView
        // always points at the most recently built switch.
        View view = View.inflate(context, layoutResId, null);

        if (attendee == null) {
            return view;
        }

        switchView = (Switch) view.findViewById(R.id.swtOptInOut);
        switchView.setText(LocalizationManager.getString("opt_in_opt_out_message"));
        // Checked means the attendee has not opted out.
        switchView.setChecked(!attendee.isOptedOut());
        updateSwitchColors(!attendee.isOptedOut());
        switchView.setClickable(connected);
        switchView.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        updateSwitchColors(isChecked);
        switchView.setChecked(isChecked);

        // The attendee is replaced by an updated copy whose opt-out flag is the inverse of the
        // switch, before either branch runs.
        attendee = NetworkingManager.getInstance(mContext).getUpdatedOptInOutAttendee(attendee, !isChecked);

        if (isChecked) {
            notifyOptInOut(attendee, false);
        } else {
            // The context must be an Activity here, because the cast would fail otherwise.
            showOptOutDialog((Activity) context, attendee, isChecked);
        }
    }

    private void updateSwitchColors(boolean isChecked) {

        if (switchView == null) {
            return;
        }

        if (switchView.getThumbDrawable() != null) {
            // Thumb is the primary color when on and light gray when off; track is dark gray when
            // on and the primary color when off. MULTIPLY tints the existing drawables rather than
            // replacing them.
            switchView.getThumbDrawable().setColorFilter(isChecked ? ColorUtils.getPrimaryColor() : Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        }
        if (switchView.getTrackDrawable() != null) {
            switchView.getTrackDrawable().setColorFilter(isChecked ? Color.DKGRAY : ColorUtils.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setIsConnected(boolean connected) {
        this.connected = connected;
    }

    public void setAttendee(Attendee a) {
        this.attendee = a;
    }

    public void setNetworkingOptInOutListener(OnNetworkingOptInOutListener l) {
        listener = l;
    }

    /**
     * Returns without a dialog for a null activity. The dialog is only shown while the activity is
     * not finishing.
     */
    public void showOptOutDialog(final Activity context, final Attendee attendee, final boolean isChecked) {

        if (context == null) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(LocalizationManager.getString("opt_out_alert_message")).setPositiveButton(LocalizationManager.getString("yes"), (dialog1, which) -> onOptOutConfirmed(attendee, dialog1, which)).setNegativeButton(LocalizationManager.getString("cancel"), (dialog1, which) -> onOptOutCancelled(isChecked, dialog1, which)).create();

        if (dialog != null && !dialog.isShowing() && !context.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The listener receives true for an opt-out request.
     */
    private void onOptOutConfirmed(Attendee attendee, DialogInterface dialog, int which) {
        notifyOptInOut(attendee, true);
    }

    private void onOptOutCancelled(boolean isChecked, DialogInterface dialog, int which) {
        // Turns the switch back on; the listener is still attached, so this change calls
        // onCheckedChanged again with true.
        switchView.setChecked(!isChecked);
    }

    /**
     * Without a registered listener, requests are dropped silently.
     */
    private void notifyOptInOut(Attendee attendee, boolean isOptInOut) {
        if (listener != null) {
            listener.onOptInOutRequest(attendee, isOptInOut);
        }
    }

    public interface OnNetworkingOptInOutListener {
        void onOptInOutRequest(Attendee a, boolean isOptInOut);
    }

}
