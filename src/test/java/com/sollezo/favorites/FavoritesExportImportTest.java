package com.sollezo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.eventsmanager.Event;
import com.sollezo.main.EventsListActivity;
import com.sollezo.utils.FragmentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Exporting the favourites of an entity that has none, in the sample expo: no mail goes out and
 * the user is told (FavouritesNotesRemindersJobsTest takes the export and the import through the
 * screens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class FavoritesExportImportTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ActivityController<EventsListActivity> launcher = Robolectric.buildActivity(EventsListActivity.class).setup();
        activity = launcher.get();
        Event expo = FreshApplication.waitForBundledEvent(launcher.get(), "expo");
        assertNotNull(expo);
        // Opens the event as a tap on it in the events list does.
        FragmentUtils.launchEvent(expo, activity, null, null);
        // The event's shell comes on top; the events list, which has no current event, goes to
        // the background.
        launcher.pause().stop();
        idle();
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void withoutFavouritesNoMailGoesOut() throws Exception {
        new ExportFavoritesTask(activity, DatabaseEntityAliases.BOOTH).execute();
        for (int i = 0; i < 750 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(LocalizationManager.getString("export_favorites_empty"), ShadowToast.getTextOfLatestToast());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
