package com.sollezo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.sollezo.eventsmanager.Event;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.meglinks.Meglink;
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
 * event's shell), for the tests of the content screens (lists, details, the map, search, sessions,
 * the timetable, favourites, notes and reminders): links as the app follows them, the drawer
 * menu's entries, the screen's texts, taps on the view that shows a text, a pick in a spinner's
 * drop-down, the intents handed to other apps. Tests using it run with @Config(application = FreshApplication.class).
 */
public final class ExpoShell {

    private static final int WIDTH = 720;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    /** A tall screen by default, so that every row of a list is laid out and can be read. */
    private int width = WIDTH;
    private int height = 8000;

    private ExpoShell(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static ExpoShell open() throws Exception {
        ActivityController<EventsListActivity> launcher = Robolectric.buildActivity(EventsListActivity.class).setup();
        Event expo = FreshApplication.waitForBundledEvent(launcher.get(), "expo");
        assertNotNull(expo);
        // As a tap on the event in the events list: the event's shell comes on top.
        FragmentUtils.launchEvent(expo, launcher.get(), null, null);
        Intent shell = shadowOf(launcher.get()).getNextStartedActivity();
        assertNotNull(shell);
        launcher.pause().stop();
        ExpoShell expoShell = new ExpoShell(Robolectric.buildActivity(MainActivity.class, shell).setup());
        expoShell.settle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return expoShell;
    }

    /** The size the screen is laid out at, e.g. a phone's 720 x 1280 for a list that scrolls. */
    public void setScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Follows a link as the app does (a menu entry, a row, a notification). */
    public void link(String meglink) throws InterruptedException {
        FragmentLauncher.handleMeglink(activity, new Meglink(meglink));
        settle();
    }

    /** Runs the main looper and the loaders' background work for a while, laying out as a device does. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            layout();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        layout();
    }

    /** Settles until the condition holds. */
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

    /** The screen on top (the last fragment of the activity's back stack). */
    public Fragment top() {
        return FragmentUtils.getLastFragmentFromStack(activity);
    }

    /** Taps the drawer menu's entry that shows the text. */
    public void openFromDrawer(String entry) throws InterruptedException {
        View menu = activity.getFragmentManager().findFragmentByTag("MenuFragment").getView();
        View view = find(menu, entry);
        if (view == null) {
            throw new AssertionError("The drawer menu has no entry \"" + entry + "\"");
        }
        tapRowOrView(view);
    }

    /** Taps the view that shows the text, in the dialog on top or else on the screen. */
    public void tap(String text) throws InterruptedException {
        View view = find(root(), text);
        if (view == null) {
            throw new AssertionError("Nothing on the screen shows \"" + text + "\": " + texts());
        }
        tapRowOrView(view);
    }

    /** Taps the list row the view is in, else the first clickable view around it. */
    private void tapRowOrView(View view) throws InterruptedException {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            if (v.isClickable() && v.performClick()) {
                settle();
                return;
            }
        }
        view.performClick();
        settle();
    }

    /** Picks the item that shows the text from the drop-down of a spinner on the screen. */
    public void select(String text) throws InterruptedException {
        List<Spinner> spinners = new ArrayList<>();
        collectSpinners(root(), spinners);
        for (Spinner spinner : spinners) {
            SpinnerAdapter adapter = spinner.getAdapter();
            for (int position = 0; adapter != null && position < adapter.getCount(); position++) {
                if (find(adapter.getDropDownView(position, null, spinner), text) != null) {
                    spinner.setSelection(position);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("No spinner on the screen offers \"" + text + "\"");
    }

    /** Taps the icon (a view without text) described as the text, as a screen reader tells it. */
    public void tapIcon(String description) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        root().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(view -> !view.isShown());
        if (found.isEmpty()) {
            throw new AssertionError("No icon on the screen is described as \"" + description + "\"");
        }
        found.get(0).performClick();
        settle();
    }

    /** Taps the view with the id in the list row whose title shows the text (the row's star, say). */
    public void tapInRow(String rowTitle, int viewId) throws InterruptedException {
        View row = findRow(root(), rowTitle);
        if (row == null) {
            throw new AssertionError("No row is titled \"" + rowTitle + "\": " + rowTitles());
        }
        View view = row.findViewById(viewId);
        assertNotNull(view);
        view.performClick();
        settle();
    }

    private static View findRow(View view, String rowTitle) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getParent() instanceof AdapterView) {
            TextView title = view.findViewById(R.id.rowTitle);
            return title != null && rowTitle.equals(title.getText().toString()) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), rowTitle);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public boolean shows(String text) {
        return find(root(), text) != null;
    }

    /** The texts shown on the screen (or in the dialog on top), in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(root(), texts);
        return texts;
    }

    /** The titles (R.id.rowTitle) of the list rows on the screen, in order. */
    public List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        collectRowTitles(root(), titles);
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
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    /** The shown TextView whose trimmed text is text (any case), or null; the other screen helpers use it too. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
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

    public static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void collectRowTitles(View view, List<String> titles) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == R.id.rowTitle && view instanceof TextView) {
            titles.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectRowTitles(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    private static void collectSpinners(View view, List<Spinner> spinners) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Spinner) {
            spinners.add((Spinner) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSpinners(((ViewGroup) view).getChildAt(i), spinners);
            }
        }
    }
}
