package com.sollezo.listview;

import static com.sollezo.ExpoShell.collectTexts;
import static com.sollezo.ExpoShell.find;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollezo.FreshApplication;
import com.sollezo.eventsmanager.Event;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.MainActivity;
import com.sollezo.utils.FragmentUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sample expo opened as a user opens it (the events list's launch of the event, then the
 * event's shell), and the screen as the user sees and taps it: texts of the laid-out screen or
 * dialog, a tap on the view that shows a text, the drawer menu's entries. For the tests of the
 * content screens (lists, details, search); they use @Config(application = FreshApplication.class).
 */
public final class ExpoScreens {

    private static final int WIDTH = 720;
    /** A tall screen, so that every row of a list is laid out and can be read and tapped. */
    private static final int HEIGHT = 8000;

    public final MainActivity activity;

    private ExpoScreens(MainActivity activity) {
        this.activity = activity;
    }

    public static ExpoScreens open() throws Exception {
        ActivityController<EventsListActivity> launcher = Robolectric.buildActivity(EventsListActivity.class).setup();
        Event expo = FreshApplication.waitForBundledEvent(launcher.get(), "expo");
        assertNotNull(expo);
        // As a tap on the event in the events list: the event's shell comes on top.
        FragmentUtils.launchEvent(expo, launcher.get(), null, null);
        Intent shell = shadowOf(launcher.get()).getNextStartedActivity();
        assertNotNull(shell);
        launcher.pause().stop();
        ExpoScreens screens = new ExpoScreens(Robolectric.buildActivity(MainActivity.class, shell).setup().get());
        screens.settle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return screens;
    }

    /** Runs the main looper and the loaders' background work for a while, drawing as a device does. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            layout();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        layout();
    }

    /** Settles until the condition holds (loaders deliver on the main looper from a background thread). */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Real time, not turns: a busy machine loads more slowly.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            layout();
            Thread.sleep(20);
        }
        settle();
    }

    /** The screen on top (the fragment of the activity's back stack). */
    public Fragment top() {
        return FragmentUtils.getLastFragmentFromStack(activity);
    }

    /** Taps the drawer menu's entry that shows the text. */
    public void openFromDrawer(String entry) throws InterruptedException {
        View menu = activity.getFragmentManager().findFragmentByTag("MenuFragment").getView();
        tap(menu, entry);
        settle();
    }

    /** Taps the view that shows the text, in the dialog on top or else on the screen. */
    public void tap(String text) throws InterruptedException {
        tap(root(), text);
        settle();
    }

    private void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("Nothing on the screen shows \"" + text + "\": " + texts(root));
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof android.widget.Spinner)) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable() && v.performClick()) {
                return;
            }
        }
        view.performClick();
    }

    /** The texts shown on the screen (or in the dialog on top), in layout order. */
    public List<String> texts() {
        return texts(root());
    }

    public boolean shows(String text) {
        return find(root(), text) != null;
    }

    /** The rows' titles of the list on the screen. */
    public List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        ListView list = ((ListViewFragment) top()).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(com.sollezo.R.id.rowTitle);
            if (title != null && title.isShown()) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The next intent the app started (outside the app: share, mail, contacts ...), or null. */
    public Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    private void layout() {
        View root = root();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

}
