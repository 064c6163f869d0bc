package com.sollezo.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.main.MainActivity;
import com.sollezo.nativenetworking.database.MessageQueries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The inbox as a user meets it in the expo: it lists the messages, one opens and is read then (the
 * menu's inbox badge drops by one), and two go in the edit mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class InboxJobsTest {

    @Test
    public void theInboxOpensAMessageMarksItReadAndDeletesTwoInEditMode() throws Exception {
        AppUser user = AppUser.firstStart();
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.shows("Latest news"));

        user.open("meglink://general/inbox");
        user.waitFor("the messages", () -> user.shows("The afternoon keynote moves") && user.shows("Doors open at 9:00") && user.shows("Welcome to Sample Events"));
        assertEquals("3", inboxBadge(user));

        user.click("Doors open at 9:00");
        user.waitFor("the message", () -> user.shows("Sample Expo 2027 opens its halls at 9:00. Registration and badge pick-up are in the entrance hall; the cloakroom is next to it."));
        assertTrue(MessageQueries.getInstance(RuntimeEnvironment.getApplication()).isMessageRead("push-expo-doors"));
        user.back();
        user.waitFor("the inbox again", () -> user.shows("Welcome to Sample Events"));
        assertEquals("2", inboxBadge(user));

        // The edit mode: a long press selects the first row, a tap the second, Delete removes both.
        ListView list = (ListView) user.top().findViewById(R.id.lstVwMessages);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        user.idle();
        user.click("Welcome to Sample Events");
        user.idle();
        user.click("Delete");
        user.waitFor("the inbox without them", () -> !user.shows("Welcome to Sample Events") && !user.shows("The afternoon keynote moves"));
        assertTrue(user.shows("Doors open at 9:00"));
        assertTrue(MessageQueries.getInstance(RuntimeEnvironment.getApplication()).isMessageDeleted("push-app-welcome"));
        assertFalse(MessageQueries.getInstance(RuntimeEnvironment.getApplication()).isMessageDeleted("push-expo-doors"));
        assertEquals(null, inboxBadge(user));
    }

    /** The badge of the Inbox row of the drawer menu, or null when it shows none. */
    private static String inboxBadge(AppUser user) throws Exception {
        // The drawer opens, and closes again, before the test goes on (the home button closes
        // only a drawer that is open, and a back key would close it instead of the screen).
        androidx.drawerlayout.widget.DrawerLayout drawer = user.top().findViewById(R.id.drawerLayout);
        user.openMenu();
        user.waitFor("the drawer open", () -> drawer.isDrawerOpen(androidx.core.view.GravityCompat.START));
        android.widget.ExpandableListView menu = (android.widget.ExpandableListView) user.top().findViewById(R.id.menu_list);
        String badge = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            TextView title = row.findViewById(android.R.id.title);
            TextView badgeText = row.findViewById(R.id.badgeText);
            if (title != null && "Inbox".contentEquals(title.getText()) && badgeText != null && badgeText.getVisibility() == View.VISIBLE) {
                badge = badgeText.getText().toString();
            }
        }
        user.openMenu();
        user.waitFor("the drawer closed", () -> !drawer.isDrawerVisible(androidx.core.view.GravityCompat.START));
        return badge;
    }
}
