package com.sollezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app as Android would, with Robolectric as the host. It creates the
 * application and the manifest's launcher activity, then takes the steps given on the command
 * line one by one: a link (delivered as a VIEW intent), click:TEXT, type:TEXT, back. After each
 * step it writes a PNG of the screen and the visible texts into the output folder.
 * Not a test (no Test suffix): run through main, see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private File outDir;
    private int shot;
    private final List<String> outgoing = new ArrayList<>();

    public static void main(String[] args) {
        // The stand-in servers run beside the app, outside Robolectric's sandbox.
        try {
            new stubs.server.StubServer(stubs.server.StubServer.DEFAULT_PORT, new File("src/main/content")).start();
        } catch (Exception e) {
            System.out.println("Stand-in server not started here (" + e + "); one may be running already");
        }
        System.setProperty("launch.steps", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "launch"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String steps = System.getProperty("launch.steps");
        Assume.assumeNotNull(steps);
        outDir = new File(System.getProperty("launch.out", "target/start"));
        outDir.mkdirs();
        System.out.println("Screens and texts go to " + outDir.getAbsolutePath());

        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        start(main);
        settle();
        record("start");

        for (String step : steps.split("\n")) {
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("Step: " + step);
            if (step.startsWith("click:")) {
                click(step.substring("click:".length()));
            } else if (step.startsWith("type:")) {
                View focused = top().getWindow().getDecorView().findFocus();
                if (!(focused instanceof EditText)) {
                    throw new AssertionError("No text field has the focus for " + step);
                }
                ((EditText) focused).setText(step.substring("type:".length()));
            } else if (step.equals("back")) {
                top().onBackPressed();
            } else if (step.equals("home")) {
                tapHome();
            } else {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(step)).setPackage(app.getPackageName());
                if (app.getPackageManager().resolveActivity(view, 0) != null) {
                    start(view);
                } else {
                    activities.get(activities.size() - 1).newIntent(view);
                }
            }
            settle();
            record(step);
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("No activity in the manifest takes " + intent);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        intent.setClassName(app, info.activityInfo.name);
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    private Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        throw new AssertionError("No activity is left: the app has finished");
    }

    /** Runs the main looper and background work until the app is idle, starting what it asked to start. */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++) {
            // The app's clock moves on with the rounds, so that delayed posts (welcome screen,
            // splash) run as they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && app.getPackageManager().resolveActivity(next, 0) == null) {
                goesOut(next);
                continue;
            }
            if (next != null) {
                start(next);
                continue;
            }
            Thread.sleep(40);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // As on a device, a destroyed activity is let go (LeakCanary watches that it is).
        activities.removeIf(controller -> controller.get().isDestroyed());
    }

    /** The title bar's home button, as a tap on it: opens the drawer menu, or goes up. */
    private void tapHome() {
        top().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
    }

    /**
     * An intent that no activity of the app takes (share, mail, contacts, calendar, phone, map)
     * leaves the app: the system would hand it to another app. Its text goes into the step's output.
     */
    private void goesOut(Intent intent) {
        Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        StringBuilder text = new StringBuilder("intent out: ").append(shown.getAction());
        if (shown.getData() != null) {
            text.append(' ').append(shown.getData());
        }
        if (shown.getType() != null) {
            text.append(" type=").append(shown.getType());
        }
        if (shown.getExtras() != null) {
            for (String key : new java.util.TreeSet<>(shown.getExtras().keySet())) {
                Object value = shown.getExtras().get(key);
                text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(value instanceof String[] ? java.util.Arrays.toString((String[]) value) : String.valueOf(value).replace('\n', ' '));
            }
        }
        outgoing.add(text.toString());
    }

    private void click(String text) {
        View view = findByText(rootView(), text);
        if (view == null) {
            // An icon shows no text: it is tapped by its description (an action's title, the
            // toolbar's navigation button), as a screen reader tells it.
            view = findByDescription(rootView(), text);
        }
        if (view == null) {
            throw new AssertionError("Nothing on the screen shows \"" + text + "\"");
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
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

    private View rootView() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private static View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findByDescription(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.equalsIgnoreCase(String.valueOf(view.getContentDescription()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByDescription(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void record(String step) throws Exception {
        View root = rootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String name = String.format("%02d", shot++);
        try (FileOutputStream png = new FileOutputStream(new File(outDir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        try (PrintWriter out = new PrintWriter(new File(outDir, name + ".txt"), "UTF-8")) {
            out.println("step: " + step);
            out.println("activity: " + top().getClass().getName());
            texts.forEach(out::println);
            outgoing.forEach(out::println);
        }
        outgoing.forEach(line -> System.out.println(name + " " + line));
        outgoing.clear();
        System.out.println(name + " " + top().getClass().getSimpleName() + ": " + String.join(" | ", texts));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
