/*
 * Shows one toggle button per slot of a day and keeps a selection list in step with the toggles.
 * getView checks a button when the selection holds a slot with the same day and time-range
 * strings. onCheckedChanged appends the tagged slot when a button is checked and removes the first
 * matching entry when it is unchecked.
 */
package com.sollezo.nativenetworking.availability;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.sollezo.R;

import java.util.ArrayList;

import unnamed.MeetingAvailability;

public class MeetingsAvailabilityGridViewAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private Context context;
    private ArrayList<MeetingAvailability> slots;
    /**
     * Replaced by the caller's list when one is given, so the toggles edit that list directly;
     * otherwise the adapter uses its own empty list.
     */
    private ArrayList<MeetingAvailability> selectedSlots = new ArrayList<>();

    MeetingsAvailabilityGridViewAdapter(Context context, ArrayList<MeetingAvailability> slots, ArrayList<MeetingAvailability> selectedSlots) {
        this.context = context;
        this.slots = slots;
        if(selectedSlots != null) {
            this.selectedSlots = selectedSlots;
        }
    }

    @Override
    public int getCount() {
        return slots.size();
    }

    @Override
    public Object getItem(int position) {
        // No item or id is exposed; each slot is reached through its button's tag instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View mainView;

        // A recycled view is reused as is, and only inflated when none is given.
        if (convertView == null) {

            mainView = View.inflate(context, R.layout.availability_toggle_button_layout, null);

        } else {

            mainView = convertView;
        }

        String slotTitle;
        MeetingAvailability slot = slots.get(position);
        slotTitle = slot.getTimeRange();
        ToggleButton toggleButton = (ToggleButton) mainView.findViewById(R.id.toggleButton);

        // Matching compares the day and time-range text rather than object identity, so a selected
        // entry built from separate data still checks its button.
        for(MeetingAvailability selectedSlot : selectedSlots){

            if(slot.getDay().equals(selectedSlot.getDay()) && selectedSlot.getTimeRange().equals(slot.getTimeRange())){
                toggleButton.setChecked(true);
                break;
            }
        }

        toggleButton.setText(slotTitle);
        toggleButton.setTextOff(slotTitle);
        toggleButton.setTextOn(slotTitle);
        // The slot is carried in the tag so that onCheckedChanged knows which slot changed.
        toggleButton.setTag(slot);
        toggleButton.setOnCheckedChangeListener(this);

        return mainView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        buttonView.setChecked(isChecked);
        MeetingAvailability slot = (MeetingAvailability) buttonView.getTag();

        // Unchecking removes only the first entry with the same day and time range. Checking
        // appends the tagged slot without checking for duplicates.
        if(!isChecked) {

            // Look for slot and remove it
            for(int i = 0; i < selectedSlots.size(); i++) {

                MeetingAvailability selectedSlot = selectedSlots.get(i);

                if(slot.getDay().equals(selectedSlot.getDay()) && selectedSlot.getTimeRange().equals(slot.getTimeRange())) {
                    selectedSlots.remove(i);
                    break;
                }
            }

        } else {
            selectedSlots.add(slot);
        }
    }
}
