package com.sollezo.nativenetworking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.FreshApplication;
import com.sollezo.SignedInStandIn;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.main.MainActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.list.AttendeesSyncManager;
import com.sollezo.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * An attendee's detail as a signed-in attendee opens it from its link in the event's shell,
 * against the attendee API stand-in: the profile comes from the server, and the detail's meeting
 * button sends a meeting request that the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class AttendeeDetailJobsTest {

    /**
     * The attendee opened in both tests; meetingsWith also looks for this uuid in the meetings
     * JSON.
     */
    private static final String MARCO = "b1b2c3d4-0002-4b00-8000-000000000002";

    private SignedInStandIn standIn;
    /**
     * Stays null until open runs, which is why tearDown checks it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        NetworkingTestSupport.resetSingletons(AttendeesSyncManager.class);
        standIn = new SignedInStandIn("lukas.braun@example.com", "Sample-2027");
    }

    @After
    public void tearDown() {
        // Destroyed, the screens leave the event bus for the next test.
        if (main != null) {
            main.pause().stop().destroy();
        }
        standIn.launcher.pause().stop().destroy();
        standIn.stop();
        SyncManager.getInstance(RuntimeEnvironment.getApplication()).stopSyncTaskWithTimer();
    }

    @Test
    public void anAttendeesDetailShowsTheProfileFromTheServer() throws Exception {
        open("meglink://networking/attendees/" + MARCO);

        // The test waits for the company name first; the other fields are then checked on the same
        // screen, with the screen's texts as the failure message.
        SignedInStandIn.runUntil("the profile", () -> texts().contains("Aurora Robotics"));
        assertTrue(texts().toString(), texts().contains("Marco Rossi"));
        assertTrue(texts().toString(), texts().contains("https://aurora-robotics.example.com"));
    }

    @Test
    public void theMeetingButtonOfTheDetailAsksForAMeeting() throws Exception {
        open("meglink://networking/attendees/" + MARCO);
        SignedInStandIn.runUntil("the meeting button", () -> texts().contains("Request a meeting"));

        // The count is taken before the click, so the wait below can look for exactly one more
        // meeting.
        int before = meetingsWith(MARCO);

        click("Request a meeting");
        // The app asks before it sends the request.
        android.app.AlertDialog confirmation = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirmation.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

        // meetingsWith throws checked exceptions, which this condition wraps as unchecked.
        SignedInStandIn.runUntil("the request on the server", () -> {
            try {
                return meetingsWith(MARCO) == before + 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The answer tells the time as the meetings list shows it: the first free slot of the
        // event's meeting times, 10:00 in the event's time zone (whatever the device's zone).
        SignedInStandIn.runUntil("the answer", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != confirmation);
        // The message is read from the newest dialog, the one that replaced the confirmation.
        String answer = org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        org.junit.Assert.assertTrue(answer, answer.contains("Sep. 14 at 10:00"));
    }

    // --- helpers -------------------------------------------------------------------------------

    private void open(String link) {
        // The launch starts an activity from the launcher; the next line takes that Intent from
        // the launcher's shadow and runs MainActivity through setup with it.
        FragmentUtils.launchEvent(EventsManager.getInstance().getCurrentEvent(), standIn.launcher.get(), new Meglink(link), null);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(standIn.launcher.get()).getNextStartedActivity()).setup();
    }

    /** The meetings of the event that the server keeps for the attendee with the other one. */
    private int meetingsWith(String attendeeUuid) throws Exception {
        JSONArray meetings = new JSONArray(standIn.call("GET", "meetings?event_uuid=" + SignedInStandIn.EXPO, null));
        int count = 0;
        for (int i = 0; i < meetings.length(); i++) {
            if (meetings.getJSONObject(i).toString().contains(attendeeUuid)) {
                count++;
            }
        }
        return count;
    }

    private void click(String text) {
        View view = find(main.get().getWindow().getDecorView(), text);
        assertTrue("nothing shows " + text, view != null);
        // Climbs to the nearest clickable ancestor, since the matched text view may not take
        // clicks itself; the climb stops at the root.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        SignedInStandIn.idle();
    }

    /**
     * A depth-first search for the first visible TextView whose text equals the given text
     * exactly; hidden views are skipped together with all their children.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts on the screen, laid out as a device draws it (a list makes its rows then). */
    private List<String> texts() {
        View root = main.get().getWindow().getDecorView();
        // Lays out at a fixed 720 by 2400 on every call, so lists have made their rows before the
        // texts are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2400);
        List<String> texts = new ArrayList<>();
        collect(main.get().getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Walks the tree in the same order as find and collects every non-empty text of the visible
     * views.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
