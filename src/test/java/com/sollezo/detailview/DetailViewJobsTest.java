/*
 * Drives the sample expo through ExpoShell: each test opens the app, reaches a detail screen by
 * the drawer, a tap or a meglink, and checks either the order of the visible texts or the intents
 * the screen starts. Started intents are taken one at a time with nextStarted. A chooser is
 * unwrapped to the intent it carries. A permission request is answered by granting the permission
 * to the Robolectric application and handing a result back to the activity. The helpers settle the
 * shell after each synthetic click or result, so the screen has reacted before the next check.
 */
package com.sollezo.detailview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;

import com.sollezo.ExpoShell;
import com.sollezo.FreshApplication;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The detail screen of the sample expo's content as a user meets it: a row's tap opens it with the
 * sections the event's configuration orders; its actions (share, e-mail, add to contacts, add to
 * calendar) and its contact rows hand their intents to other apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class DetailViewJobsTest {

    /**
     * A new shell per test; its activity, its texts and its started intents are what each test
     * reads.
     */
    private ExpoShell screens;

    @Before
    public void setUp() throws Exception {
        screens = ExpoShell.open();
    }

    @Test
    public void aRowsTapOpensItsDetailWithTheSectionsInTheConfiguredOrder() throws Exception {
        // Waiting for a row further down the list makes sure the list has loaded before the tap.
        screens.openFromDrawer("Exhibitors");
        screens.waitFor(() -> screens.shows("Northwind Freight"));
        screens.tap("Acme Robotics");
        screens.waitFor(() -> screens.shows("Brands"));
        // The top of the shell is the detail fragment here.
        assertTrue(screens.top() instanceof DetailViewFragment);

        // section_order_company: header, locations, related_contact_person, contact_details,
        // company_portrait, description, related_documents, ..., related_products,
        // related_categories, related_brands
        assertInOrder(screens.texts(), "Acme Robotics", "Locations", "Hall A / A-101", "Contact person", "Greta Larsen",
                "Contact", "info@acme-robotics.example.com", "Company portrait", "Robots that work next to people.",
                "Description", "Documents", "Acme Robotics Company Profile", "Products", "RoboArm X2",
                "Categories", "Automation", "Brands", "Acme Home");

        // A session: date and time, and the survey buttons of its links.
        FragmentLauncher.handleMeglink(screens.activity, new Meglink("meglink://sessions/expo-ses-plenary1"));
        screens.waitFor(() -> screens.shows("Date and time"));
        // assertInOrder allows other texts between the expected ones.
        assertInOrder(screens.texts(), "Opening Keynote: The Next Decade of Trade Fairs", "Date and time", "Tuesday, Sep 14, 2027",
                "09:30 AM - 10:30 AM", "Locations", "Auditorium", "Description", "Take the survey", "Ask a question", "Vote",
                "Rate this session", "Documents", "Opening Keynote Slides");
    }

    @Test
    public void shareEmailContactsAndCalendarHandTheirIntentsToOtherApps() throws Exception {
        openAcme();

        // The actions sit under the floating plus; tapping it shows their labels, so they can be
        // tapped by text.
        tapPlus();
        screens.tap("Share");
        // Share may arrive wrapped in a chooser, and unwrap returns the intent inside.
        Intent share = unwrap(screens.nextStarted());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The name, the hall and the address are checked together, with the whole text as the
        // failure message.
        assertTrue(text, text.contains("Acme Robotics") && text.contains("Hall A") && text.contains("info@acme-robotics.example.com"));

        // Two addresses: the user picks one.
        screens.tap("E-mail");
        // The second tap picks one of the two addresses offered after the first.
        screens.tap("sales@acme-robotics.example.com");
        Intent mail = unwrap(screens.nextStarted());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"sales@acme-robotics.example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Sample Expo 2027: Acme Robotics", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Contacts need the permission: the app explains, asks, and goes on once it is allowed.
        screens.tap("Add to contacts");
        // OK closes the app's explanation, after which the permission request is started as an
        // intent.
        screens.tap("OK");
        Intent question = screens.nextStarted();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", question.getAction());
        // The grant and a result of 0 for the permission are handed back, and the app then starts
        // the contact insert.
        allow(question, Manifest.permission.WRITE_CONTACTS);
        Intent contact = screens.nextStarted();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, contact.getType());
        // The contact's data travels as a list of ContentValues rows; the phone and the sales
        // address are found in its string form.
        ArrayList<ContentValues> rows = contact.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertTrue(String.valueOf(rows), rows.toString().contains("+49 89 1234560") && rows.toString().contains("sales@acme-robotics.example.com"));

        // A session goes into the calendar with its times and its room.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        FragmentLauncher.handleMeglink(screens.activity, new Meglink("meglink://sessions/expo-ses-plenary1"));
        screens.waitFor(() -> screens.shows("Date and time"));
        // With WRITE_CALENDAR granted beforehand, the first intent started is the insert itself,
        // not a permission request.
        screens.tap("Add to calendar");
        Intent calendar = screens.nextStarted();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Opening Keynote: The Next Decade of Trade Fairs", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // Begin and end are epoch milliseconds and differ by 3600000, the hour of the 09:30 to
        // 10:30 slot.
        assertEquals(1820907000000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1820910600000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Auditorium", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void aContactRowsTapCallsMailsOrShowsTheAddress() throws Exception {
        openAcme();

        screens.tap("+49 89 1234560");
        Intent call = screens.nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The phone row dials the number with its spaces removed.
        assertEquals("tel:+49891234560", call.getDataString());

        screens.tap("info@acme-robotics.example.com");
        Intent mail = screens.nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@acme-robotics.example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The address row's text spans three lines, and its tap opens a geo query that starts with
        // the street.
        screens.tap("Industriestrasse 12\nMunich, 80331\nGermany");
        Intent map = screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=Industriestrasse"));
    }

    /**
     * Opens Acme's detail, then takes the next started intent off the shell and drops it, so later
     * calls see only the intents the actions start.
     */
    private void openAcme() throws Exception {
        screens.openFromDrawer("Exhibitors");
        screens.waitFor(() -> screens.shows("Northwind Freight"));
        screens.tap("Acme Robotics");
        screens.waitFor(() -> screens.shows("Brands"));
        screens.nextStarted();
    }

    /** The floating "+" of the detail, which shows the actions with their labels. */
    private void tapPlus() throws Exception {
        // The button is found by its content description "+", not by text, and the first match is
        // clicked.
        ArrayList<View> plus = new ArrayList<>();
        screens.activity.getWindow().getDecorView().findViewsWithText(plus, "+", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(plus.size() > 0);
        plus.get(0).performClick();
        screens.settle();
    }

    /** The system's permission question answered with Allow. */
    private void allow(Intent question, String permission) throws Exception {
        // The permission is granted first, so the app's check after the result passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The extras carry the permission names and results of a request answer, with 0 meaning
        // granted.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0});
        // The result is delivered to the activity for the question intent it started.
        shadowOf(screens.activity).receiveResult(question, Activity.RESULT_OK, answer);
        screens.settle();
    }

    /**
     * Fails on null; a chooser's target sits in EXTRA_INTENT, and any other intent is returned as
     * it is.
     */
    private static Intent unwrap(Intent intent) {
        assertNotNull(intent);
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            return intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return intent;
    }

    /**
     * Each expected text must appear after the one before it, so repeats and other texts in
     * between are allowed.
     */
    private static void assertInOrder(List<String> texts, String... expected) {
        int from = 0;
        for (String text : expected) {
            int at = texts.subList(from, texts.size()).indexOf(text);
            assertTrue("\"" + text + "\" after position " + from + " in " + texts, at >= 0);
            // The search resumes one past the last match: in [a, x, b], a is found at 0 and from
            // becomes 1, then b is found at 1 in the sublist and from becomes 3.
            from += at + 1;
        }
    }
}
