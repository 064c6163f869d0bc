package com.sollezo.nativenetworking;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The meetings list as a signed-in attendee of the sample expo meets it, against the attendee API
 * of the stand-in: a meeting another attendee asked for is listed and opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class MeetingsListJobTest {

    private static final String EXPO = "27b6905e-d6df-49ef-a028-de09a420bc45";
    private static final String ANNA = "a1b2c3d4-0001-4a00-8000-000000000001";

    private AppUser user;

    @Test
    public void aMeetingAnotherAttendeeAskedForIsListedAndOpens() throws Exception {
        // Lukas asks Anna for a meeting from his device.
        user = AppUser.firstStart();
        user.otherDevice("lukas.braun@example.com", "Sample-2027", "POST", "meetings/speed",
                "{\"event_uuid\":\"" + EXPO + "\",\"invitee_uuid\":\"" + ANNA + "\"}");
        openTheExpoAndSignIn();

        user.open("meglink://networking/meetings");
        user.waitFor("the meeting", () -> user.shows("Lukas Braun"));
        user.click("Lukas Braun");
        user.waitFor("the meeting's screen", () -> user.top().findViewById(R.id.btnMeetingAccept) != null
                && user.top().findViewById(R.id.btnMeetingAccept).getVisibility() == View.VISIBLE);
        assertTrue(user.texts().toString(), user.shows("Lukas Braun"));
    }

    private void openTheExpoAndSignIn() throws Exception {
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.shows("Latest news"));
        user.signIn("anna.berg@example.com", "expo-anna");
    }
}
