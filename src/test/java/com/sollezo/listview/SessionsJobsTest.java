package com.sollezo.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sollezo.ExpoShell;
import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.scheduleview.EventRect;
import com.sollezo.scheduleview.ScheduleViewEvent;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The sessions of the sample expo as a visitor browses them: by day, time and track, the upcoming
 * ones and only the starred among them, and the timetable the list turns into in landscape, whose
 * sessions open on a tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class SessionsJobsTest {

    private static final String KEYNOTE_DAY_1 = "Opening Keynote: The Next Decade of Trade Fairs";
    private static final String LOGISTICS = "Smart Logistics in Practice";
    private static final String WORKSHOP = "Hands-on Workshop: Digital Booth Design";

    private ExpoShell expo;

    @Before
    public void setUp() throws Exception {
        expo = ExpoShell.open();
    }

    @Test
    public void sessionsAreBrowsedByDayTimeAndTrack() throws Exception {
        // A phone's screen, on which the first day's sessions do not all fit.
        expo.setScreenSize(720, 900);
        openSessions("meglink://sessions/collection");
        expo.waitFor(() -> expo.rowTitles().contains(KEYNOTE_DAY_1));
        assertTrue(expo.rowTitles().contains(KEYNOTE_DAY_1));

        // The afternoon: the list scrolls to the sessions starting at 2 pm.
        expo.select("02:00 PM");
        assertTrue(expo.rowTitles().contains(WORKSHOP));
        assertFalse(expo.rowTitles().contains(KEYNOTE_DAY_1));

        expo.setScreenSize(720, 8000);
        expo.select("Sep 15, 2027");
        List<String> secondDay = expo.rowTitles();
        assertTrue(secondDay.contains("Keynote: Building Communities around Products"));
        assertTrue(secondDay.contains("Live Demo: Indoor Navigation"));
        assertFalse(secondDay.contains(LOGISTICS));

        expo.select("Business Forum");
        assertEquals(Arrays.asList("Financing Start-ups at Trade Shows", "Guided Expo Tour", "Closing Session and Awards"), expo.rowTitles());
    }

    @Test
    public void upcomingSessionsShowOnlyTheStarredOnesWithTheFavouritesFilter() throws Exception {
        openSessions("meglink://sessions/collection");
        expo.tapInRow(LOGISTICS, R.id.favoriteIndicator);

        expo.link("meglink://sessions/upcoming");
        // The sample expo lies ahead: the upcoming sessions are those of its first day.
        List<String> upcoming = expo.rowTitles();
        assertTrue(upcoming.containsAll(Arrays.asList(KEYNOTE_DAY_1, LOGISTICS, WORKSHOP)));
        assertFalse(upcoming.contains("Closing Session and Awards"));

        expo.select(LocalizationManager.getString("favorites_filter_on"));
        assertEquals(Arrays.asList(LOGISTICS), expo.rowTitles());

        expo.select(LocalizationManager.getString("favorites_filter_off"));
        assertTrue(expo.rowTitles().contains(KEYNOTE_DAY_1));
    }

    @Test
    public void theUpcomingSessionsOfAListStartOnTheFirstDayOfThatList() throws Exception {
        // The list holds sessions of the second day only; its upcoming sessions are theirs.
        expo.link("meglink://lists/expo-lst-day2/upcoming");

        assertEquals(Arrays.asList("Keynote: Building Communities around Products", "Financing Start-ups at Trade Shows", "Closing Session and Awards"),
                expo.rowTitles());
    }

    @Test
    public void theTimetableInLandscapeOpensTheTappedSession() throws Exception {
        openSessions("meglink://sessions/collection");

        SessionsScheduleViewFragment timetable = turnToLandscape();
        ScheduleViewEvent logistics = event(timetable, "expo-ses-logistics");
        EventRect rect = rectOf(logistics);
        tap(timetable.getView().findViewById(R.id.scheduleView), (rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2);

        expo.waitFor(() -> expo.top() instanceof DetailViewFragment);
        Fragment detail = expo.top();
        assertTrue(String.valueOf(detail), detail instanceof DetailViewFragment);
        assertEquals("meglink://sessions/expo-ses-logistics", ((DetailViewFragment) detail).getMegLink().getLink());
    }

    /**
     * With all sessions, the workshop and its two parts share Room 1.1: the parts, one after the
     * other, take the first row; the workshop, running during both, the second. A session that
     * overlaps nothing in its room takes the room's full height.
     */
    @Test
    public void overlappingSessionsOfARoomTakeRowsOfTheirOwn() throws Exception {
        openSessions("meglink://sessions/collection?all=true");

        SessionsScheduleViewFragment timetable = turnToLandscape();
        EventRect part1 = rectOf(event(timetable, "expo-ses-ws1"));
        EventRect part2 = rectOf(event(timetable, "expo-ses-ws2"));
        EventRect workshop = rectOf(event(timetable, "expo-ses-workshop"));
        EventRect logistics = rectOf(event(timetable, "expo-ses-logistics"));

        assertEquals(part1.top, part2.top, 0.01);
        assertTrue(workshop.top > part1.bottom);
        assertTrue(part1.right <= part2.left);
        assertTrue(workshop.left <= part1.left && workshop.right >= part2.right);
        // The room's full height, more than the workshop's row.
        assertEquals(part1.top, logistics.top, 0.01);
        assertTrue(logistics.bottom - logistics.top > workshop.bottom - workshop.top);
        assertTrue(logistics.bottom >= workshop.bottom);
    }

    /**
     * The timetable of a list narrowed by a query (a track's sessions) keeps leaving out the
     * sub-sessions: the list's query narrows the timetable's own, which has the parent filter.
     */
    @Test
    public void theTimetableOfANarrowedListLeavesOutSubSessions() throws Exception {
        openSessions("meglink://sessions/collection");
        SessionsScheduleViewFragment timetable = SessionsScheduleViewFragment.newInstance("SESSION.track_uuid = 'expo-trk-innov'", null);
        timetable.show(((SessionsListViewFragment) expo.top()).getChildFragmentManager().beginTransaction(), "SessionsTimetableFragment");
        expo.waitFor(() -> timetable.scheduleViewEvents != null && !timetable.scheduleViewEvents.isEmpty());

        assertNotNull(event(timetable, "expo-ses-workshop"));
        for (ScheduleViewEvent event : timetable.scheduleViewEvents) {
            assertFalse(event.getId(), Arrays.asList("expo-ses-ws1", "expo-ses-ws2", "expo-ses-logistics").contains(event.getId()));
        }
    }

    /** Opens a sessions list and, as a first-time visitor, taps away the hint over it. */
    private void openSessions(String meglink) throws Exception {
        expo.link(meglink);
        assertTrue(expo.top() instanceof SessionsListViewFragment);
        String hint = LocalizationManager.getString("sessions_overlay_text");
        if (expo.shows(hint)) {
            expo.tap(hint);
        }
        expo.waitFor(() -> !expo.rowTitles().isEmpty());
    }

    /** The device turns; the sessions list shows the timetable, drawn once as the screen does. */
    private SessionsScheduleViewFragment turnToLandscape() throws Exception {
        SessionsListViewFragment list = (SessionsListViewFragment) expo.top();
        RuntimeEnvironment.setQualifiers("+land");
        expo.controller.configurationChange();
        expo.setScreenSize(1280, 720);
        expo.settle();

        SessionsScheduleViewFragment timetable = (SessionsScheduleViewFragment) list.getChildFragmentManager().findFragmentByTag("SessionsTimetableFragment");
        assertNotNull(timetable);
        expo.waitFor(() -> timetable.scheduleViewEvents != null && !timetable.scheduleViewEvents.isEmpty());
        View decor = timetable.getDialog().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1280, 720);
        decor.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
        return timetable;
    }

    private static ScheduleViewEvent event(SessionsScheduleViewFragment timetable, String uuid) {
        for (ScheduleViewEvent event : timetable.scheduleViewEvents) {
            if (uuid.equals(event.getId())) {
                return event;
            }
        }
        throw new AssertionError(uuid + " is not in the timetable");
    }

    /** Where the timetable drew the session (and takes taps for it). */
    private static EventRect rectOf(ScheduleViewEvent event) throws Exception {
        Method getEventRect = ScheduleViewEvent.class.getDeclaredMethod("getEventRect");
        getEventRect.setAccessible(true);
        EventRect rect = (EventRect) getEventRect.invoke(event);
        assertNotNull(event.getId() + " was not drawn", rect);
        return rect;
    }

    /** A finger down and up at the point; the tap counts once no second tap can follow. */
    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
