package com.sollezo.favorites.sync;

import static org.junit.Assert.assertTrue;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.main.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The favourites sync as a signed-in attendee of the sample expo meets it, against the sync of
 * the attendee API stand-in: the sign-in brings the star another device of hers left on the
 * server, and a star given here reaches the server when the favourites are pulled to refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class FavouritesSyncJobTest {

    private static final String EXPO = "27b6905e-d6df-49ef-a028-de09a420bc45";
    private static final String KEYNOTE = "expo-ses-plenary1";
    private static final String LOGISTICS = "expo-ses-logistics";

    @After
    public void tearDown() {
        // A star starts the sync timer, which would go off in a later test.
        SyncManager.getInstance(RuntimeEnvironment.getApplication()).stopSyncTaskWithTimer();
    }

    @Test
    public void theOtherDevicesStarComesWithTheSignInAndAStarHereReachesTheServer() throws Exception {
        AppUser user = AppUser.firstStart();
        user.otherDevice("anna.berg@example.com", "expo-anna", "PUT", "me/sync?event_uuid=" + EXPO, new JSONObject()
                .put("favorites", new JSONObject().put("sessions", new JSONObject().put(LOGISTICS, new JSONObject()
                        .put("timestamp", System.currentTimeMillis() / 1000).put("favorited", true)))).toString());
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.shows("Latest news"));

        user.signIn("anna.berg@example.com", "expo-anna");
        FavoritesManager favorites = FavoritesManager.getInstance(user.top());
        user.waitFor("the other device's star", () -> favorites.isFavorited(DatabaseEntityAliases.SESSION, LOGISTICS));

        user.open("meglink://sessions/" + KEYNOTE);
        user.waitFor("the keynote", () -> user.shows(LocalizationManager.getString("favorite")));
        user.click(LocalizationManager.getString("favorite"));
        user.open("meglink://favorites_only/collection");
        user.waitFor("the favourites", () -> user.shows("Sessions"));
        user.pullToRefresh();
        user.waitFor("the star on the server", () -> {
            try {
                JSONObject sessions = new JSONObject(user.otherDevice("anna.berg@example.com", "expo-anna", "GET", "me/sync?event_uuid=" + EXPO, null))
                        .getJSONObject("favorites").optJSONObject("sessions");
                return sessions != null && sessions.has(KEYNOTE) && sessions.getJSONObject(KEYNOTE).getBoolean("favorited");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(favorites.isFavorited(DatabaseEntityAliases.SESSION, KEYNOTE));
    }
}
