package com.sollezo.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new user of the app in a test (with FreshApplication): the app is started from the manifest's
 * launcher as on a first start, with its servers at an address of this machine where nothing
 * answers, so that no stand-in server of another run changes what the test sees. Activities the
 * app starts are created as Android would; taps, typing and the back key go to the window on top
 * (the dialog, while one shows), as the steps of the start (AppLauncher) do.
 */
final class NewUser {

    private static final String SAMPLE_SERVER = "http://127.0.0.1:8085";
    private static final long WAIT_MILLIS = 30000;
    private static final int WIDTH = 720;
    /** A tall screen, so that lists and the drawer show all their rows. */
    private static final int HEIGHT = 2400;

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Canvas frame = new Canvas(Bitmap.createBitmap(WIDTH, 64, Bitmap.Config.ARGB_8888));

    private NewUser() {
    }

    /**
     * The first start: the launcher, until it has unpacked the bundled events content.
     */
    static NewUser firstStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The bundled app content, unpacked as the launcher would and pointed at nowhere before the
        // launcher reads it; the launcher then finds it and goes on as on a first start.
        EventsManager.getInstance().setContext(app);
        if (!EventsManager.getInstance().extractAppContentPackageFromBundle()) {
            throw new AssertionError("The bundled app content was not unpacked");
        }
        pointServersAtNowhere();

        NewUser user = new NewUser();
        user.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        EventsListActivity launcher = (EventsListActivity) user.top();
        if (FreshApplication.waitForBundledEvent(launcher, "summit") == null) {
            throw new AssertionError("The bundled events were not unpacked");
        }
        user.idle();
        return user;
    }

    /**
     * The first start, then the analytics consent given: the events list shows.
     */
    static NewUser withConsent() throws Exception {
        NewUser user = firstStart();
        user.waitFor("the consent screen", () -> user.shows("Agree"));
        user.click("Agree");
        user.waitFor("the events list", () -> user.shows("Sample Summit 2027") && user.shows("Sample Expo 2027"));
        return user;
    }

    private static void pointServersAtNowhere() throws Exception {
        String nowhere;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            nowhere = "http://127.0.0.1:" + socket.getLocalPort();
        }
        File configFile = new File(StorageUtils.getInstance().getAppConfigurationStoragePath(), "config.json");
        String config = FileUtils.getJSONObjectFromJSONFile(configFile).toString().replace(SAMPLE_SERVER, nowhere);
        new JSONObject(config);
        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write(config);
        }
    }

    /* SCREENS */

    Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        throw new AssertionError("No activity is left: the app has finished");
    }

    ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("Not started here: " + activity);
    }

    /** The screen in the top activity's fragment container. */
    Fragment screen() {
        return top().getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The dialog shown last that still shows (a message over a dialog uncovers that dialog). */
    Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    View root() {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        return root;
    }

    List<String> texts() {
        return texts(root());
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    boolean shows(String text) {
        return find(root(), text) != null;
    }

    /* ACTIONS */

    /** Taps the view that shows the text, or an icon described so. */
    void click(String text) {
        click(root(), text);
    }

    /** Taps the view inside the given one that shows the text. */
    void click(View within, String text) {
        View view = find(within, text);
        if (view == null) {
            throw new AssertionError("Nothing on the screen shows \"" + text + "\": " + texts());
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            if (v.isClickable() && v.performClick()) {
                idle();
                return;
            }
        }
        view.performClick();
        idle();
    }

    /** Types into the field that has the focus (the window's first field when none has it). */
    void type(String text) {
        View root = root();
        View focused = root.findFocus();
        if (focused == null) {
            root.restoreDefaultFocus();
            focused = root.findFocus();
        }
        if (!(focused instanceof EditText)) {
            throw new AssertionError("No text field has the focus: " + texts());
        }
        ((EditText) focused).setText(text);
        idle();
    }

    /** The back key, delivered to the window on top. */
    void back() {
        View window = root();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** A link from outside, as the system delivers a VIEW intent; a meglink goes to the screen on top. */
    void open(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        if (app.getPackageManager().resolveActivity(view, 0) != null) {
            start(view);
        } else {
            controllerOf(top()).newIntent(view);
        }
        idle();
    }

    /* TIME */

    /**
     * Runs what is due on the main looper (and 100 ms of its clock), starting the activities asked
     * for, and draws a frame of the windows shown: the drawer and other views that move do so
     * while they are drawn.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(next);
        }
        if (!activities.isEmpty() && !allFinished()) {
            // Every window shown is drawn: the activity's under a dialog, too.
            View activityWindow = top().getWindow().getDecorView();
            activityWindow.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            activityWindow.layout(0, 0, WIDTH, HEIGHT);
            activityWindow.draw(frame);
            if (dialog() != null) {
                root().draw(frame);
            }
        }
    }

    private boolean allFinished() {
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isFinishing() && !controller.get().isDestroyed()) {
                return false;
            }
        }
        return true;
    }

    /** Waits while the app works (main looper and background) until the condition holds. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Waited in vain for " + what + "; the screen shows " + texts());
            }
            Thread.sleep(20);
        }
    }

    /* HELPERS */

    private void start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("No activity of the manifest takes " + intent);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            intent.setClassName(app, info.activityInfo.name);
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (text.equalsIgnoreCase(String.valueOf(view.getContentDescription()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
