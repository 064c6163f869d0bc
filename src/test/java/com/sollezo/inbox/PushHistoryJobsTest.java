package com.sollezo.inbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.main.MainActivity;
import com.sollezo.nativenetworking.database.MessageQueries;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The push history as a user meets it: the messages the content server stand-in sent to the app's
 * topic and to the expo's topic while the app was away reach the inbox of the expo, newest first;
 * one opens with its details and is read then.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class PushHistoryJobsTest {

    @Test
    public void theMessagesSentWhileTheAppWasAwayReachTheInbox() throws Exception {
        AppUser user = AppUser.firstStart();
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.shows("Latest news"));

        user.open("meglink://general/inbox");
        user.waitFor("the history in the inbox", () -> user.shows("The afternoon keynote moves") && user.shows("Welcome to Sample Events"));
        List<String> texts = user.texts();
        assertTrue(texts.indexOf("The afternoon keynote moves") < texts.indexOf("Doors open at 9:00"));
        assertTrue(texts.indexOf("Doors open at 9:00") < texts.indexOf("Welcome to Sample Events"));
        // Sent to the summit's topic, which this device is not subscribed to.
        assertFalse(user.shows("Badges ready"));

        user.click("The afternoon keynote moves");
        user.waitFor("the message's details", () -> user.shows("The afternoon keynote starts half an hour later, at 14:30, on the main stage."));
        assertTrue(MessageQueries.getInstance(RuntimeEnvironment.getApplication()).isMessageRead("push-expo-plenary"));
        assertFalse(MessageQueries.getInstance(RuntimeEnvironment.getApplication()).isMessageRead("push-expo-doors"));
    }
}
