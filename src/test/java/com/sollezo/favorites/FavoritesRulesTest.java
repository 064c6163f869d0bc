package com.sollezo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.sollezo.FreshApplication;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.eventsmanager.Event;
import com.sollezo.main.EventsListActivity;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.FragmentUtils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The rules under the favourites of the sample expo: a favourite's state goes by the time it was
 * set, and a starred session's reminder goes off the configured minutes before it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class FavoritesRulesTest {

    /** Smart Logistics in Practice starts on 14 September 2027 at 11:00 in Hamburg. */
    private static final long LOGISTICS_START = 1_820_912_400_000L;

    private Activity activity;
    private FavoritesManager favorites;

    @Before
    public void setUp() throws Exception {
        ActivityController<EventsListActivity> launcher = Robolectric.buildActivity(EventsListActivity.class).setup();
        activity = launcher.get();
        Event expo = FreshApplication.waitForBundledEvent(launcher.get(), "expo");
        assertNotNull(expo);
        // Opens the event as a tap on it in the events list does: its favourites are loaded.
        FragmentUtils.launchEvent(expo, activity, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        favorites = FavoritesManager.getInstance(activity);
    }

    @Test
    public void theNewerStateOfAFavouriteWins() throws Exception {
        favorites.updateFavoriteState(DatabaseEntityAliases.SESSION, "expo-ses-panel", 2_000L, true);

        // An older removal (another device's, say) does not undo it; a newer one does.
        favorites.updateFavoriteState(DatabaseEntityAliases.SESSION, "expo-ses-panel", 1_000L, false);
        assertTrue(favorites.isFavorited(DatabaseEntityAliases.SESSION, "expo-ses-panel"));
        favorites.updateFavoriteState(DatabaseEntityAliases.SESSION, "expo-ses-panel", 3_000L, false);
        assertFalse(favorites.isFavorited(DatabaseEntityAliases.SESSION, "expo-ses-panel"));

        // At the same time the state given last wins.
        favorites.updateFavoriteState(DatabaseEntityAliases.SESSION, "expo-ses-panel", 3_000L, true);
        assertTrue(favorites.isFavorited(DatabaseEntityAliases.SESSION, "expo-ses-panel"));

        // A state without a time (0) never replaces one set here.
        favorites.addItemToFavorites(DatabaseEntityAliases.SESSION, "expo-ses-logistics");
        favorites.updateFavoriteState(DatabaseEntityAliases.SESSION, "expo-ses-logistics", 0L, false);
        assertTrue(favorites.isFavorited(DatabaseEntityAliases.SESSION, "expo-ses-logistics"));
    }

    @Test
    public void anUnstarredFavouriteIsKeptWithTheTimeOfItsRemoval() throws Exception {
        favorites.addItemToFavorites(DatabaseEntityAliases.SESSION, "expo-ses-logistics");
        favorites.addItemToFavorites(DatabaseEntityAliases.SESSION, "expo-ses-panel");
        long beforeRemoval = System.currentTimeMillis();
        favorites.removeItemFromFavorites(DatabaseEntityAliases.SESSION, "expo-ses-logistics");

        assertEquals(Arrays.asList("expo-ses-panel"), favorites.getFavoriteUuidsForEntity(DatabaseEntityAliases.SESSION));
        assertEquals(1, favorites.getFavoritesCountForEntity(DatabaseEntityAliases.SESSION));

        JSONObject stored = FileUtils.getJSONObjectFromJSONFile(new File(FavoritesManager.getCurrentEventDirectory(), "SESSION_favorites.json"));
        JSONObject removed = stored.getJSONObject("expo-ses-logistics");
        assertFalse(removed.getBoolean(FavoritesManager.KEY_FAVORITED));
        assertTrue(removed.getLong(FavoritesManager.KEY_TIMESTAMP) >= beforeRemoval);

        // Starred again, it counts once.
        favorites.addItemToFavorites(DatabaseEntityAliases.SESSION, "expo-ses-logistics");
        assertEquals(2, favorites.getFavoritesCountForEntity(DatabaseEntityAliases.SESSION));
    }

    @Test
    public void theReminderGoesOffTheConfiguredMinutesBeforeTheSessionAndGoesWithTheStar() throws Exception {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        favorites.updateFavoriteState(DatabaseEntityAliases.SESSION, "expo-ses-logistics", System.currentTimeMillis(), true);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The sample expo reminds 15 minutes ahead (android_sessions_screen reminders_interval).
        assertEquals(LOGISTICS_START - 15 * 60 * 1000L, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        favorites.updateFavoriteState(DatabaseEntityAliases.SESSION, "expo-ses-logistics", System.currentTimeMillis() + 1, false);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }
}
