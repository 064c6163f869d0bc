package com.sollezo.interfaces;

import com.sollezo.nativenetworking.database.Attendee;

/**
 * Told when the user asks for a meeting with an attendee.
 */
public interface OnMeetingRequestListener {

    void onMeetingRequest(Attendee attendee);
}
