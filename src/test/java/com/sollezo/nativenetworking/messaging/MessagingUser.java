/*
 * Drives one signed-in user's app end to end for the messaging tests. The constructor prepares the
 * session in order: it starts the XMPP server and clears both users' archives, then signs Anna in
 * and writes the server's port into the app config. It then opens the expo's shell activity, logs
 * Tom in to build his XmppPeer, and finally connects Anna's messaging and waits for it. The other
 * methods work on the screen. settle and waitFor advance the Robolectric main looper and lay out
 * the current root: the latest showing dialog, or else the activity window. tap, send, shows,
 * texts and snackbar act on or read that root. close() disconnects both clients and stops the
 * sign-in server.
 */
package com.sollezo.nativenetworking.messaging;

import static com.sollezo.ExpoShell.collectTexts;
import static com.sollezo.ExpoShell.find;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.sollezo.SignedInStandIn;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppConfigConfiguration;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.FragmentUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.XmppServer;

/**
 * Anna signed in on the sample expo (the attendee API stand-in on a free port, the XMPP server
 * stand-in of this JVM), the expo's shell open, her app connected to the XMPP server as the
 * login's /me connects it; Tom, another attendee, signed in on her own device (an XmppPeer).
 * The screen as Anna sees and taps it.
 */
final class MessagingUser {

    /**
     * Tom's peer signs in with TOM as its XMPP user name; chats, elements and asserts address
     * these uuids.
     */
    static final String ANNA = "a1b2c3d4-0001-4a00-8000-000000000001";
    static final String TOM = "a1b2c3d4-0004-4a00-8000-000000000004";

    /**
     * Size in pixels at which layout() measures and lays out the current root, with EXACTLY specs,
     * on every settle and waitFor round.
     */
    private static final int WIDTH = 720;
    private static final int HEIGHT = 2400;

    final XmppServer xmpp;
    final SignedInStandIn standIn;
    final MainActivity activity;
    final XmppPeer tom;

    MessagingUser() throws Exception {
        // Started with port 0; the port it ends up on is read back from xmpp.port for the app
        // config and for Tom's peer.
        xmpp = XmppServer.start(0);
        assertNotNull("The XMPP server stand-in (Debian's ejabberd) did not start", xmpp);
        // The server is the JVM's: what earlier tests left in the archives goes.
        xmpp.removeArchive(ANNA);
        xmpp.removeArchive(TOM);
        // Signs Anna in and leaves the launcher activity in standIn.launcher, which the event
        // launch below starts from.
        standIn = new SignedInStandIn("anna.berg@example.com", "expo-anna");
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        // The private port field is set by reflection so the app connects to this server; it must
        // be set before connectToMessagingServerImmediate below.
        Field port = AppConfigConfiguration.class.getDeclaredField("networkXmppPort");
        port.setAccessible(true);
        port.set(configuration, xmpp.port);

        // As a tap on the event in the events list: the event's shell comes on top.
        Event expo = EventsManager.getInstance().getEventWithIdentifier("expo");
        FragmentUtils.launchEvent(expo, standIn.launcher.get(), null, null);
        // Under Robolectric the launch only records the intent. It is taken from the launcher's
        // shadow to build MainActivity, after the launcher is paused and stopped.
        Intent shell = shadowOf(standIn.launcher.get()).getNextStartedActivity();
        standIn.launcher.pause().stop();
        activity = Robolectric.buildActivity(MainActivity.class, shell).setup().get();
        settle();

        // Tom logs in over the same API; his session token becomes his peer's XMPP password.
        JSONObject login = new JSONObject(standIn.call("POST", "auth/login",
                new JSONObject().put("email", "tom.fischer@example.com").put("password", "expo-tom").toString()));
        tom = new XmppPeer(xmpp, TOM, login.getString("session_token"), "Tom Fischer");

        // The login's /me connects the messaging (MeRequest).
        NetworkingMessagingManager.getInstance(activity).connectToMessagingServerImmediate();
        // Waits, advancing the app's clock, until the manager reports both connected and
        // authenticated.
        waitFor("the messaging connection", () -> NetworkingMessagingManager.getInstance(activity).isConnectedAndAuthenticated());
    }

    /** Anna signs in again (after signing out): a new session, and the login's /me connects. */
    void signInAgain() throws Exception {
        // Restores what a login sets: a fresh session token, both success flags and Anna as logged
        // attendee, all before the connection starts; it then waits as the constructor does.
        JSONObject login = new JSONObject(standIn.call("POST", "auth/login",
                new JSONObject().put("email", "anna.berg@example.com").put("password", "expo-anna").toString()));
        NetworkingManager manager = NetworkingManager.getInstance(activity);
        manager.setSessionToken(login.getString("session_token"));
        manager.setAttendeeFullyAuthenticatedSuccessful(true);
        manager.setAttendeeLoggedInSuccessfully(true);
        manager.setLoggedAttendee(new Attendee(ANNA, null, null, null, null, null, null, null, null, null, false, false));
        NetworkingMessagingManager.getInstance(activity).connectToMessagingServerImmediate();
        waitFor("the messaging connection", () -> NetworkingMessagingManager.getInstance(activity).isConnectedAndAuthenticated());
    }

    void close() {
        // Both clients disconnect first, then the looper is idled so queued main-thread work runs
        // before the sign-in server stops.
        tom.disconnect();
        NetworkingMessagingManager.getInstance(activity).disconnect(true);
        idle();
        standIn.stop();
    }

    /**
     * Uuid of the current event, in the form XmppPeer.send and requestMeeting take as eventUuid.
     */
    static String eventUuid() {
        return EventsManager.getInstance().getCurrentEvent().getUuid();
    }

    void open(String link) throws InterruptedException {
        // Routes the link as the app would, then settles so the screen it opens is laid out.
        FragmentLauncher.handleMeglink(activity, new Meglink(link));
        settle();
    }

    Fragment top() {
        return FragmentUtils.getLastFragmentFromStack(activity);
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void settle() throws InterruptedException {
        // Five rounds, each moving the app's clock 100 ms, laying out and sleeping 20 ms of real
        // time, let posted work and background results land; a last idle and layout follow.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            layout();
            Thread.sleep(20);
        }
        idle();
        layout();
    }

    /**
     * Runs the main looper until the condition holds, up to 30 s; the app's clock goes 100 ms on
     * each round (the messaging retries its connection every 5 s).
     */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is wall time: at 20 ms of sleep per round, 30 s allows at most about 1500
        // rounds, up to 150 s on the app's clock.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            layout();
            if (condition.getAsBoolean()) {
                // Settling once the condition holds lets the screen catch up before the caller
                // looks at it.
                settle();
                return;
            }
            Thread.sleep(20);
        }
        // The failure lists every text on the screen, showing what was there instead.
        throw new AssertionError("timed out waiting for " + what + "; the screen shows " + texts());
    }

    void tap(String text) throws InterruptedException {
        // Finds the view showing the text, then walks up through its parents until one of them
        // takes the click.
        View view = find(root(), text);
        if (view == null) {
            throw new AssertionError("Nothing on the screen shows \"" + text + "\": " + texts());
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A row of an AdapterView is clicked as a list item, with its position and id, before
            // any clickability check; the list's item listener handles such taps.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            // Otherwise the first clickable view whose performClick reports handling is used.
            if (v.isClickable() && v.performClick()) {
                settle();
                return;
            }
        }
        // If no view on the way up took the click, the found view gets performClick itself.
        view.performClick();
        settle();
    }

    /** Types into the conversation's text field and taps Send. */
    void send(String text) throws InterruptedException {
        // Both views are looked up in the activity window, not in a dialog on top.
        TextView field = activity.findViewById(com.sollezo.R.id.edtTxtMessageToBeSent);
        View send = activity.findViewById(com.sollezo.R.id.btnSendMessage);
        // isShown needs the button and every ancestor visible; a hidden send bar fails with the
        // screen's texts instead of clicking nothing.
        if (!send.isShown()) {
            throw new AssertionError("The send bar is not shown: " + texts());
        }
        // Focus comes first, as a user's tap into the field would give it.
        field.requestFocus();
        field.setText(text);
        send.performClick();
        settle();
    }

    boolean shows(String text) {
        return find(root(), text) != null;
    }

    /** The text of the snackbar shown, or null. */
    String snackbar() {
        View found = findSnackbarText(activity.getWindow().getDecorView());
        return found == null ? null : ((TextView) found).getText().toString();
    }

    /**
     * Depth-first search down from the decor view; the first SnackbarLayout found yields its text
     * view, null if there is none.
     */
    private static View findSnackbarText(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return view.findViewById(com.google.android.material.R.id.snackbar_text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findSnackbarText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(root(), texts);
        return texts;
    }

    private View root() {
        // The latest dialog wins while it is showing, so find, texts and layout work on what lies
        // on top.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    private void layout() {
        View root = root();
        // EXACTLY specs force 720 by 2400, so every view gets a size and position.
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
    }
}
