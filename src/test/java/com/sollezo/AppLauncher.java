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
import android.view.KeyEvent;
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
    private Bitmap frame;
    private final List<String> outgoing = new ArrayList<>();
    // The browser's page for browse: (its address and text).
    private java.net.URL browserUrl;
    private String browserPage;
    /** The app's last permission request, which the system would ask the user about. */
    private Intent permissionRequest;

    public static void main(String[] args) {
        // The stand-in servers run beside the app, outside Robolectric's sandbox.
        stubs.server.XmppServer.start(stubs.server.XmppServer.DEFAULT_PORT);
        try {
            stubs.server.StubServer standIn = new stubs.server.StubServer(stubs.server.StubServer.DEFAULT_PORT, new File("src/main/content"));
            standIn.start();
            // For the step server:stop, which runs in Robolectric's sandbox (other class loader).
            System.getProperties().put("launch.standIn", standIn);
        } catch (Exception e) {
            System.out.println("Stand-in server not started here (" + e + "); one may be running already");
        }
        // Android's runtime has a default handler for exceptions nobody catches: it reports the
        // crash and ends the process. The app's crash handler (CrashHandler) hands over to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.println("FATAL EXCEPTION: " + thread.getName());
            error.printStackTrace();
            System.exit(10);
        });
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
        declareBackCamera(app);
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
                View focused = rootView().findFocus();
                if (focused == null) {
                    // A window shown gives the focus to its first field on a device (its first
                    // traversal); under Robolectric no window has the focus until asked.
                    rootView().restoreDefaultFocus();
                    focused = rootView().findFocus();
                }
                if (!(focused instanceof EditText)) {
                    throw new AssertionError("No text field has the focus for " + step);
                }
                ((EditText) focused).setText(step.substring("type:".length()));
            } else if (step.equals("back")) {
                pressBack();
            } else if (step.equals("server:stop")) {
                stopStandIn();
            } else if (step.equals("away")) {
                leaveAndComeBack();
            } else if (step.startsWith("taps:")) {
                tapRepeatedly(step.substring("taps:".length()));
            } else if (step.equals("crash")) {
                crash();
            } else if (step.equals("home")) {
                tapHome();
            } else if (step.startsWith("icon:")) {
                tapIcon(step.substring("icon:".length()));
            } else if (step.equals("pull")) {
                pullToRefresh();
            } else if (step.startsWith("swipe:")) {
                swipe(step.substring("swipe:".length()));
            } else if (step.startsWith("longclick:")) {
                longClick(step.substring("longclick:".length()));
            } else if (step.startsWith("field:")) {
                focusField(step.substring("field:".length()));
            } else if (step.startsWith("scan:")) {
                showCodeToCamera(step.substring("scan:".length()));
            } else if (step.startsWith("beacon:")) {
                beaconNear(step.substring("beacon:".length()));
            } else if (step.startsWith("notification:")) {
                tapNotification(step.substring("notification:".length()));
            } else if (step.startsWith("select:")) {
                selectInSpinner(step.substring("select:".length()));
            } else if (step.startsWith("rotate:")) {
                rotate(step.substring("rotate:".length()));
            } else if (step.startsWith("language:")) {
                switchDeviceLanguage(step.substring("language:".length()));
            } else if (step.equals("alarm") || step.equals("alarm:away")) {
                fireNextAlarm(step.equals("alarm:away"));
            } else if (step.equals("allow")) {
                allowAskedPermissions();
            } else if (step.startsWith("tap:")) {
                tapAt(step.substring("tap:".length()));
            } else if (step.equals("toast")) {
                readLatestToast();
            } else if (step.startsWith("browse:")) {
                browse(step.substring("browse:".length()));
            } else if (step.startsWith("xmpp:")) {
                xmppStep(step.substring("xmpp:".length()));
            } else if (step.startsWith("push:")) {
                receivePush(step.substring("push:".length()));
            } else if (step.equals("offline")) {
                goOffline();
            } else if (step.equals("sns")) {
                showSnsState();
            } else if (step.startsWith("sync:")) {
                otherDeviceSync(step.substring("sync:".length()));
            } else if (step.startsWith("publish:")) {
                publishToTopic(step.substring("publish:".length()));
            } else if (step.equals("notifications:off") || step.equals("notifications:on")) {
                // The user switches the app's notifications in the system settings.
                shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                        .setNotificationsEnabled(step.equals("notifications:on"));
            } else if (step.startsWith("menu:")) {
                tapInPoppedUpMenu(step.substring("menu:".length()));
            } else {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(step)).setPackage(app.getPackageName());
                if (app.getPackageManager().resolveActivity(view, 0) != null) {
                    start(view);
                } else {
                    // To the activity on top: one that finished (back) is no longer there.
                    Activity shown = top();
                    activities.stream().filter(controller -> controller.get() == shown).findFirst().get().newIntent(view);
                }
            }
            settle();
            record(step);
        }
    }

    /** The device has a back camera, which the user has let the app use, and Bluetooth LE (beacons). */
    private static void declareBackCamera(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
    }

    /** field:HINT focuses the empty text field that shows HINT, as a tap on it does, for type:. */
    private void focusField(String hint) {
        View field = findByHint(rootView(), hint);
        if (field == null || !field.requestFocus()) {
            throw new AssertionError("No text field on the screen shows the hint \"" + hint + "\"");
        }
    }

    private static View findByHint(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A field in a TextInputLayout shows the layout's hint; one on a page off the screen (a
        // pager's other tab) is not there to tap.
        CharSequence shown = view instanceof com.google.android.material.textfield.TextInputLayout
                ? ((com.google.android.material.textfield.TextInputLayout) view).getHint()
                : view instanceof EditText ? ((EditText) view).getHint() : null;
        if (shown != null && hint.equalsIgnoreCase(shown.toString().trim()) && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return view instanceof EditText ? view : ((com.google.android.material.textfield.TextInputLayout) view).getEditText();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * scan:CODE holds a QR code of CODE before the camera of the scanner on the screen
     * (stubs.camera.CameraFrames). A scanner that takes it finishes; then, as the system does, the
     * screen below comes back to the front with the scanner's result.
     */
    private void showCodeToCamera(String code) throws Exception {
        Activity scanner = top();
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        boolean shown = false;
        for (int i = 0; i < 200 && !shown; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = stubs.camera.CameraFrames.showCode(scanner, code);
            Thread.sleep(shown ? 0 : 20);
        }
        if (!shown) {
            throw new AssertionError("No scanner with an open camera is on the screen for scan:" + code);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!scanner.isFinishing()) {
            // A refused code: the scanner says why in a toast and goes on scanning.
            reportToastsFrom(toasts);
            return;
        }
        ActivityController<? extends Activity> scannerController = null;
        ActivityController<? extends Activity> below = null;
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == scanner) {
                scannerController = controller;
            } else if (scannerController == null && !controller.get().isFinishing()) {
                below = controller;
            }
        }
        scannerController.pause().stop().destroy();
        if (below != null) {
            below.pause().stop().restart();
            shadowOf(below.get()).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            below.resume();
        }
    }

    /**
     * beacon:TITLE|TEXT|LINK: a beacon whose campaign holds this message comes near (the beacon
     * SDK's stand-in, com.dalronor.sdk); a LINK of http(s) makes it a website message.
     */
    private void beaconNear(String message) {
        String[] parts = message.split("\\|", 3);
        if (parts.length < 3) {
            throw new AssertionError("beacon:TITLE|TEXT|LINK, not beacon:" + message);
        }
        String uuid = "beacon-" + Integer.toHexString(message.hashCode());
        com.dalronor.sdk.action.Action action = parts[2].startsWith("http")
                ? new com.dalronor.sdk.action.VisitWebsiteAction(uuid, parts[0], parts[1], Uri.parse(parts[2]))
                : new com.dalronor.sdk.action.UriMessageAction(uuid, parts[0], parts[1], parts[2]);
        if (!com.dalronor.sdk.bootstrapper.DalronorApplicationBootstrapper.beaconNear(action)) {
            outgoing.add("beacon: nothing delivered, the beacon service is off");
        }
    }

    /**
     * select:TEXT picks the item that shows TEXT from the drop-down of a spinner on the screen, as
     * a tap on the spinner and then on the item does.
     */
    private void selectInSpinner(String text) {
        ArrayList<android.widget.Spinner> spinners = new ArrayList<>();
        collectSpinners(rootView(), spinners);
        for (android.widget.Spinner spinner : spinners) {
            android.widget.SpinnerAdapter adapter = spinner.getAdapter();
            for (int position = 0; adapter != null && position < adapter.getCount(); position++) {
                if (findByText(adapter.getDropDownView(position, null, spinner), text) != null) {
                    spinner.setSelection(position);
                    return;
                }
            }
        }
        throw new AssertionError("No spinner on the screen offers \"" + text + "\"");
    }

    private static void collectSpinners(View view, List<android.widget.Spinner> spinners) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.Spinner) {
            spinners.add((android.widget.Spinner) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSpinners(((ViewGroup) view).getChildAt(i), spinners);
            }
        }
    }

    /**
     * rotate:landscape or rotate:portrait turns the device; the activity on the screen takes the
     * new configuration (the app's activities handle orientation changes themselves).
     */
    private void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers(orientation.startsWith("land") ? "+land" : "+port");
        Activity shown = top();
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == shown) {
                controller.configurationChange();
            }
        }
    }

    /**
     * language:de (or en, …) switches the device's language; the activity on the screen takes the
     * new configuration (the system creates it again).
     */
    private void switchDeviceLanguage(String language) {
        RuntimeEnvironment.setQualifiers(language);
        java.util.Locale locale = new java.util.Locale(language);
        java.util.Locale.setDefault(locale);
        android.os.LocaleList.setDefault(new android.os.LocaleList(locale));
        Activity shown = top();
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == shown) {
                controller.configurationChange();
            }
        }
    }

    /**
     * tap:X,Y taps the screen at that point of the step's PNG (views that draw what they show,
     * such as the timetable, have no text to click).
     */
    private void tapAt(String point) {
        String[] xy = point.split(",");
        float x = Float.parseFloat(xy[0].trim());
        float y = Float.parseFloat(xy[1].trim());
        View root = rootView();
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * alarm: the clock reaches the next alarm the app set, which goes off (Robolectric's alarm
     * manager delivers it). alarm:away: the user has left the app (the home key) before, so the
     * screen stops and stays in the background. The notifications then showing are printed with
     * the step.
     */
    private void fireNextAlarm(boolean away) throws Exception {
        if (away) {
            Activity shown = top();
            for (ActivityController<? extends Activity> controller : activities) {
                if (controller.get() == shown) {
                    controller.pause().stop();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        if (alarm == null) {
            throw new AssertionError("The app has set no alarm");
        }
        System.out.println("alarm: goes off at " + new java.util.Date(alarm.getTriggerAtMs()));
        shadowOf(alarmManager).fireAlarm(alarm);
        settle();
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
    }

    /**
     * push:JSON: an FCM data message of the app's project with these keys (title, message,
     * meglink, uuid, event_uuid, silent, …) reaches the device (stubs.firebase); push:away:JSON:
     * the user has left the app (the home key) before, so the screen stops and the push arrives in
     * the background. The notifications then showing are printed with the step.
     */
    private void receivePush(String payload) throws Exception {
        if (payload.startsWith("away:")) {
            payload = payload.substring("away:".length());
            Activity shown = top();
            activities.stream().filter(c -> c.get() == shown).findFirst().get().pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!com.sollezo.push.PushHost.receive(payload)) {
            outgoing.add("push: nothing delivered, the app has no FCM token yet");
        }
        // A snackbar stays for some seconds only: what it says goes into the step's output now.
        View snackbarText = rootView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (snackbarText instanceof TextView && snackbarText.isShown()) {
            outgoing.add("snackbar: " + ((TextView) snackbarText).getText());
        }
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            outgoing.add("notification: " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
    }

    /** sns: what the SNS stand-in (stubs.server.SnsApi) keeps: endpoints, topics and their subscribers. */
    private void showSnsState() throws Exception {
        java.net.URL url = new java.net.URL("http://127.0.0.1:" + stubs.server.StubServer.DEFAULT_PORT + stubs.server.SnsApi.PATH);
        outgoing.add("sns: " + new String(url.openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * sync:EMAIL:PASSWORD[:JSON]: another device of that attendee signs in at the attendee API
     * stand-in and reads (with JSON: first writes, as a PUT me/sync of {favorites, notes}) the
     * favourites and notes the sync stand-in (stubs.server.ScansAndSyncApiHandler) keeps for the
     * current event; what the server then keeps goes into the step's output.
     */
    private void otherDeviceSync(String step) throws Exception {
        String[] parts = step.split(":", 3);
        String token = signInAtAttendeeApi(parts[0], parts[1]).getString("session_token");
        java.net.HttpURLConnection sync = (java.net.HttpURLConnection) new java.net.URL(attendeeApi() + "/me/sync?event_uuid="
                + com.sollezo.eventsmanager.EventsManager.getInstance().getCurrentEvent().getUuid()).openConnection();
        sync.setRequestProperty("X-Session-Token", token);
        if (parts.length > 2) {
            sync.setRequestMethod("PUT");
            sync.setDoOutput(true);
            sync.setRequestProperty("Content-Type", "application/json");
            sync.getOutputStream().write(parts[2].getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        outgoing.add("sync: " + new String(sync.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * publish:TOPIC|JSON: the maker's backend publishes a push (FCM data JSON) to the SNS topic
     * TOPIC (its name, e.g. sample-expo) of the SNS stand-in; the device's FCM connection
     * (stubs.firebase) then brings it, if the device is subscribed.
     */
    private void publishToTopic(String message) throws Exception {
        String[] parts = message.split("\\|", 2);
        String topic = "arn:aws:sns:eu-central-1:000000000000:" + parts[0];
        String gcm = new org.json.JSONObject().put("data", new org.json.JSONObject(parts[1])).toString();
        String structure = new org.json.JSONObject().put("default", parts[1]).put("GCM", gcm).toString();
        String form = "Action=Publish&Version=2010-03-31&MessageStructure=json&TopicArn=" + java.net.URLEncoder.encode(topic, "UTF-8")
                + "&Message=" + java.net.URLEncoder.encode(structure, "UTF-8");
        String sns = "http://127.0.0.1:" + stubs.server.StubServer.DEFAULT_PORT + stubs.server.SnsApi.PATH;
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(sns).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        outgoing.add("sns: publish " + connection.getResponseCode());
        int delivered = stubs.firebase.FirebaseMessagingDevice.deliverPublished(RuntimeEnvironment.getApplication(), sns);
        for (int i = 0; i < delivered; i++) {
            com.sollezo.push.PushHost.runStartedService(5000);
        }
        outgoing.add("fcm: " + delivered + " delivered");
    }

    /** offline: the device loses its network (no active network any more), as in flight mode. */
    private void goOffline() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        outgoing.add("device: offline");
    }

    /** notification:TITLE taps the posted notification with that title. */
    private void tapNotification(String title) throws Exception {
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                notification.contentIntent.send();
                return;
            }
        }
        throw new AssertionError("No notification is titled \"" + title + "\"");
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
            drawFrame();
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

    /**
     * Draws the screen once, as a device does on every frame: views that move by scrolling (the
     * drawer opening or closing) go on only while they are drawn.
     */
    private void drawFrame() {
        if (activities.isEmpty() || top().getWindow() == null) {
            return;
        }
        View root = rootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        if (frame == null) {
            frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(frame));
    }

    /** The web view shown on the screen, or null. */
    private static android.webkit.WebView findWebView(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * crash: the app crashes, as an exception nobody catches on its main thread makes it crash.
     * The system hands the exception to the app's default handler; when that ends the process, the
     * process's activities are gone, and the system starts the activity the app asked for last in
     * a new process (here the same JVM: the app's static state stays, its activities do not).
     */
    private void crash() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        // The JVM has to go on as the host: the process's end is caught at System.exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkPermission(java.security.Permission permission, Object context) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("The process ends with status " + code);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("A crash on purpose"));
        } catch (SecurityException ended) {
            // the process ends here
        } finally {
            System.setSecurityManager(before);
        }
        outgoing.add("crash: the process " + (status[0] == -1 ? "goes on" : "ends with status " + status[0]));
        if (status[0] == -1) {
            return;
        }
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                try {
                    controller.pause().stop().destroy();
                } catch (RuntimeException gone) {
                    // an activity of the ended process that cannot step through its end
                }
            }
        }
        activities.removeIf(controller -> controller.get().isDestroyed());
    }

    /**
     * taps:N:TARGET taps N times in quick succession (within a second) on the view that shows
     * TARGET, or on the view with the id TARGET given as #name: a finger down and up on the screen
     * at its middle each time, so that the views under the finger see every touch.
     */
    private void tapRepeatedly(String target) {
        String[] parts = target.split(":", 2);
        int times = Integer.parseInt(parts[0]);
        View root = rootView();
        View view = parts[1].startsWith("#")
                ? root.findViewById(top().getResources().getIdentifier(parts[1].substring(1), "id", top().getPackageName()))
                : findByText(root, parts[1]);
        if (view == null || !view.isShown()) {
            throw new AssertionError("Nothing on the screen shows \"" + parts[1] + "\"");
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        for (int i = 0; i < times; i++) {
            long down = android.os.SystemClock.uptimeMillis();
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 40, android.view.MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60));
        }
    }

    /**
     * toast: the texts of the toasts the app showed since those a step last gave (toasts are not
     * drawn into the PNGs) go into the step's output; a toast with a view of its own gives the
     * view's texts.
     */
    private void readLatestToast() throws ReflectiveOperationException {
        if (!reportToastsFrom(toastsRead)) {
            outgoing.add("toast: none shown");
        }
    }

    private int toastsRead;

    /**
     * The texts of the toasts shown from the index on go into the step's output; whether there
     * were any. A toast shown later (LeakCanary's) can't hide the app's.
     */
    private boolean reportToastsFrom(int from) throws ReflectiveOperationException {
        List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        java.lang.reflect.Field text = org.robolectric.shadows.ShadowToast.class.getDeclaredField("text");
        text.setAccessible(true);
        for (android.widget.Toast toast : shown.subList(from, shown.size())) {
            List<String> texts = new ArrayList<>();
            if (toast.getView() != null) {
                collectTexts(toast.getView(), texts);
            } else {
                texts.add(String.valueOf(text.get(org.robolectric.shadow.api.Shadow.extract(toast))));
            }
            outgoing.add("toast: " + String.join(" ", texts));
        }
        toastsRead = shown.size();
        return shown.size() > from;
    }

    /**
     * away: the user leaves the app (the home key) and comes back to it; the activity on the
     * screen stops and starts again. A toast it shows on its return goes into the step's output.
     */
    private void leaveAndComeBack() throws Exception {
        Activity shown = top();
        ActivityController<? extends Activity> controller = activities.stream().filter(c -> c.get() == shown).findFirst().get();
        controller.pause().stop();
        // Not drawn while away: a stopped screen has let its cursors go.
        shadowOf(Looper.getMainLooper()).idle();
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        controller.restart().resume();
        settle();
        reportToastsFrom(toasts);
    }

    /**
     * server:stop stops the stand-in server this run started, as a server that goes down: the
     * app's calls to it fail from then on. A run whose port another run holds has none to stop.
     */
    /** Other attendees' devices on the XMPP server stand-in (xmpp: steps), by e-mail. */
    private final java.util.Map<String, com.sollezo.nativenetworking.messaging.XmppPeer> xmppPeers = new java.util.HashMap<>();

    /**
     * xmpp: steps play another attendee's device and the XMPP server stand-in:
     * xmpp:send:EMAIL:PASSWORD:TEXT (that attendee signs in at the attendee API stand-in and
     * sends TEXT to the attendee signed in on the app), xmpp:meeting:EMAIL:PASSWORD (a meeting
     * request of theirs arrives as a meeting notice, tomorrow at 10:00 UTC for 30 minutes),
     * xmpp:received:EMAIL:PASSWORD (what their device received), xmpp:stop and xmpp:start
     * (the server goes down and comes back).
     */
    private void xmppStep(String step) throws Exception {
        stubs.server.XmppServer server = stubs.server.XmppServer.running();
        if (server == null) {
            outgoing.add("xmpp: no XMPP server stand-in runs (is ejabberd installed?)");
            return;
        }
        if (step.equals("stop") || step.equals("start")) {
            if (step.equals("stop")) {
                server.stop();
            } else {
                server.restart();
                for (com.sollezo.nativenetworking.messaging.XmppPeer peer : xmppPeers.values()) {
                    peer.reconnect();
                }
            }
            outgoing.add("xmpp: server " + (step.equals("stop") ? "stopped" : "started"));
            return;
        }
        String[] parts = step.split(":", 4);
        com.sollezo.nativenetworking.messaging.XmppPeer peer = xmppPeer(server, parts[1], parts[2]);
        Application app = RuntimeEnvironment.getApplication();
        String me = com.sollezo.nativenetworking.NetworkingManager.getInstance(app).getLoggedAttendee().getUuid();
        com.sollezo.eventsmanager.Event event = com.sollezo.eventsmanager.EventsManager.getInstance().getCurrentEvent();
        String eventUuid = event == null ? null : event.getUuid();
        if (parts[0].equals("send")) {
            peer.send(me, parts[3], eventUuid);
        } else if (parts[0].equals("meeting")) {
            long start = (System.currentTimeMillis() / 86400000L + 1) * 86400L + 10 * 3600;
            peer.requestMeeting(me, java.util.UUID.randomUUID().toString(), start, start + 1800, "Meeting point, Hall A", eventUuid);
        } else if (parts[0].equals("received")) {
            // What waited for them on the server comes within a moment of signing in.
            for (int i = 0; i < 30 && peer.receivedTexts().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(100);
            }
            outgoing.add("xmpp: " + parts[1] + " received " + peer.receivedTexts());
            return;
        }
        // The app hears of it within a moment; a snackbar stays for some seconds only.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            View snackbarText = rootView().findViewById(com.google.android.material.R.id.snackbar_text);
            if (snackbarText instanceof TextView && snackbarText.isShown()) {
                outgoing.add("snackbar: " + ((TextView) snackbarText).getText());
                break;
            }
            Thread.sleep(40);
        }
    }

    private com.sollezo.nativenetworking.messaging.XmppPeer xmppPeer(stubs.server.XmppServer server, String email, String password) throws Exception {
        com.sollezo.nativenetworking.messaging.XmppPeer peer = xmppPeers.get(email);
        if (peer == null) {
            org.json.JSONObject session = signInAtAttendeeApi(email, password);
            java.net.URLConnection me = new java.net.URL(attendeeApi() + "/me").openConnection();
            me.setRequestProperty("X-Session-Token", session.getString("session_token"));
            org.json.JSONObject attendee = new org.json.JSONObject(new String(me.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getJSONObject("attendee");
            String fullName = (attendee.optString("first_name") + " " + attendee.optString("last_name")).trim();
            peer = new com.sollezo.nativenetworking.messaging.XmppPeer(server, session.getString("attendee_uuid"), session.getString("session_token"), fullName);
            xmppPeers.put(email, peer);
        }
        return peer;
    }

    /** The network's base of the attendee API (the stand-in on this machine). */
    private static String attendeeApi() {
        return com.sollezo.eventsmanager.AppConfigurationProvider.getNetworkApiHost()
                + "/v1/networks/" + com.sollezo.eventsmanager.AppConfigurationProvider.getNetworkApiKey();
    }

    /** Another device of the attendee signs in at the attendee API; its session (session_token, attendee_uuid). */
    private static org.json.JSONObject signInAtAttendeeApi(String email, String password) throws Exception {
        java.net.HttpURLConnection login = (java.net.HttpURLConnection) new java.net.URL(attendeeApi() + "/auth/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/json");
        login.getOutputStream().write(new org.json.JSONObject().put("email", email).put("password", password).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new org.json.JSONObject(new String(login.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }

    private void stopStandIn() throws Exception {
        Object standIn = System.getProperties().get("launch.standIn");
        if (standIn == null) {
            outgoing.add("server: this run holds no stand-in server, another run's answers");
            return;
        }
        standIn.getClass().getMethod("stop").invoke(standIn);
        System.getProperties().remove("launch.standIn");
        outgoing.add("server: stopped");
    }

    /**
     * browse: plays the browser, as Robolectric's web view loads nothing. browse:mail:KIND opens the
     * link of the newest mail of KIND that the stand-in wrote (target/stub-mail, as the user opens
     * it in the phone's browser). browse:LABEL or browse:LABEL?name=value&... follows, on the page of
     * the web view on the screen (else on the browser's page), the link LABEL or submits the form
     * with the button LABEL (its hidden fields and the values given). Redirects are followed; a
     * link of another scheme (meg-..., meglink:) goes to the web view's client, as a navigation
     * does, else to the system as a VIEW intent; a page at the end goes into the step's output.
     */
    private void browse(String target) throws Exception {
        android.webkit.WebView webView = target.startsWith("mail:") ? null : findWebView(rootView());
        java.net.URL url;
        String body = null;
        if (target.startsWith("mail:")) {
            File[] mails = new File(System.getProperty("stubs.mail.dir", "target/stub-mail")).listFiles((dir, name) -> name.contains("-" + target.substring(5) + "-"));
            java.util.Arrays.sort(mails == null ? new File[0] : mails);
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("https?://\\S+").matcher(mails == null || mails.length == 0 ? ""
                    : new String(java.nio.file.Files.readAllBytes(mails[mails.length - 1].toPath()), java.nio.charset.StandardCharsets.UTF_8));
            if (!link.find()) {
                throw new AssertionError("No mail with a link for browse:" + target);
            }
            url = new java.net.URL(link.group());
        } else {
            if (webView != null && shadowOf(webView).getLastLoadedUrl() != null) {
                browserUrl = new java.net.URL(shadowOf(webView).getLastLoadedUrl());
                browserPage = new String(browserUrl.openConnection().getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            } else if (browserPage == null) {
                throw new AssertionError("No web page is shown for browse:" + target);
            }
            int query = target.indexOf('?');
            String label = java.util.regex.Pattern.quote(query < 0 ? target : target.substring(0, query));
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("<a href=\"([^\"]*)\">\\s*" + label + "\\s*</a>").matcher(browserPage);
            java.util.regex.Matcher form = java.util.regex.Pattern.compile("<form method=\"post\" action=\"([^\"]*)\">(.*?)<button[^>]*>\\s*" + label + "\\s*</button>", java.util.regex.Pattern.DOTALL).matcher(browserPage);
            if (link.find()) {
                String href = unescapeHtml(link.group(1));
                url = href.matches("(?i)https?:.*|[^:]*") ? new java.net.URL(browserUrl, href) : null;
                if (url == null) {
                    openAppLink(webView, href);
                    return;
                }
            } else if (form.find()) {
                url = new java.net.URL(browserUrl, unescapeHtml(form.group(1)));
                StringBuilder fields = new StringBuilder(query < 0 ? "" : target.substring(query + 1));
                java.util.regex.Matcher hidden = java.util.regex.Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(form.group(2));
                while (hidden.find()) {
                    fields.append(fields.length() > 0 ? "&" : "").append(hidden.group(1)).append('=')
                            .append(java.net.URLEncoder.encode(unescapeHtml(hidden.group(2)), "UTF-8"));
                }
                body = fields.toString();
            } else {
                throw new AssertionError("The web page shows no link or button \"" + target + "\": " + browserPage.replaceAll("<[^>]*>", " "));
            }
        }
        for (int hop = 0; hop < 10; hop++) {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                body = null;
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status / 100 != 3 || location == null) {
                java.io.InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                browserUrl = url;
                browserPage = in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                outgoing.add("web page " + status + ": " + unescapeHtml(browserPage.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()));
                return;
            }
            if (!location.matches("(?i)https?:.*|[^:]*")) {
                openAppLink(webView, location);
                return;
            }
            url = new java.net.URL(url, location);
        }
        throw new AssertionError("Too many redirects for browse:" + target);
    }

    /** A link of the app's scheme that the browser reached: to the web view's client, else to the system. */
    private void openAppLink(android.webkit.WebView webView, String link) throws Exception {
        outgoing.add("web: to " + link);
        android.webkit.WebViewClient client = webView == null ? null : shadowOf(webView).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(webView, link)) {
            Application app = RuntimeEnvironment.getApplication();
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
            if (app.getPackageManager().resolveActivity(view, 0) != null) {
                start(view);
            } else {
                Activity shown = top();
                activities.stream().filter(controller -> controller.get() == shown).findFirst().get().newIntent(view);
            }
        }
    }

    private static String unescapeHtml(String text) {
        return text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** The title bar's home button, as a tap on it: opens the drawer menu, or goes up. */
    private void tapHome() {
        top().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
    }

    /**
     * menu:TEXT taps the item that shows TEXT in a menu popped up over the screen (the overflow
     * menu that "More options" opens), which is a window of its own.
     */
    private void tapInPoppedUpMenu(String text) throws Exception {
        Class<?> globalType = Class.forName("android.view.WindowManagerGlobal");
        Object global = globalType.getMethod("getInstance").invoke(null);
        for (String name : (String[]) globalType.getMethod("getViewRootNames").invoke(global)) {
            View window = (View) globalType.getMethod("getRootView", String.class).invoke(global, name);
            View item = window != null && window.getClass().getName().contains("Popup") ? findByText(window, text) : null;
            for (View v = item; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
        }
        throw new AssertionError("No menu popped up over the screen offers \"" + text + "\"");
    }

    /** Taps the icon (a view without text, such as the title bar's search) that is described as NAME. */
    private void tapIcon(String name) {
        ArrayList<View> found = new ArrayList<>();
        rootView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(view -> !view.isShown());
        if (found.isEmpty()) {
            throw new AssertionError("No icon on the screen is described as \"" + name + "\"");
        }
        found.get(0).performClick();
    }

    /**
     * An intent that no activity of the app takes (share, mail, contacts, calendar, phone, map)
     * leaves the app: the system would hand it to another app. Its text goes into the step's output.
     */
    private void goesOut(Intent intent) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            permissionRequest = intent;
        }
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

    /**
     * allow: the user answers the system's permission question with Allow; the screen that asked
     * gets the result, as from the system's dialog.
     */
    private void allowAskedPermissions() {
        if (permissionRequest == null) {
            throw new AssertionError("The app has asked for no permission");
        }
        Intent request = permissionRequest;
        permissionRequest = null;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Intent result = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]);
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, result);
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
            if (v instanceof android.widget.CompoundButton) {
                // A switch or check box toggles itself on a click and reports it as unhandled
                // when it has no click listener: one click only.
                v.performClick();
                return;
            }
            if (v.isClickable() && v.performClick()) {
                return;
            }
        }
        view.performClick();
    }

    /**
     * A finger drawn down from the top of the pullable list on the screen (a SwipeRefreshLayout),
     * far enough to refresh it.
     */
    private void pullToRefresh() {
        View root = rootView();
        View list = findPullable(root);
        if (list == null) {
            throw new AssertionError("Nothing on the screen can be pulled to refresh");
        }
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + list.getHeight() / 8f;
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 12; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 16 * i, android.view.MotionEvent.ACTION_MOVE, x, y + 50 * i, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 16 * 13, android.view.MotionEvent.ACTION_UP, x, y + 600, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // Robolectric plays a view animation without the view's onAnimationEnd, so the layout
        // never hears that its spinner reached its place; it is told here, as the end of that
        // animation tells it on a device (which then tells the refresh listener).
        View spinner = org.robolectric.util.ReflectionHelpers.getField(list, "mCircleView");
        if (((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) list).isRefreshing() && spinner.getAnimation() == null) {
            android.view.animation.Animation.AnimationListener arrived = org.robolectric.util.ReflectionHelpers.getField(list, "mRefreshListener");
            arrived.onAnimationEnd(null);
        }
    }

    /**
     * A quick finger stroke across the middle of the screen towards left, right, up or down (a
     * page turn, say).
     */
    private void swipe(String direction) {
        float dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
        float dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
        if (dx == 0 && dy == 0) {
            throw new AssertionError("swipe:left, swipe:right, swipe:up or swipe:down");
        }
        View root = rootView();
        float x = WIDTH / 2f - dx * WIDTH / 3f;
        float y = HEIGHT / 2f - dy * HEIGHT / 4f;
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 6; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 10 * i, android.view.MotionEvent.ACTION_MOVE,
                    x + dx * i * WIDTH / 9f, y + dy * i * HEIGHT / 12f, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 70, android.view.MotionEvent.ACTION_UP,
                x + dx * 2 * WIDTH / 3f, y + dy * HEIGHT / 2f, 0));
    }

    private static View findPullable(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout && view.isEnabled()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findPullable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A long press on the view that shows TEXT (a list row: the list's long press), or on the view
     * with the id TEXT given as #name (an image without text, such as #home_screen_event_logo).
     */
    private void longClick(String target) {
        View root = rootView();
        View view = target.startsWith("#")
                ? root.findViewById(top().getResources().getIdentifier(target.substring(1), "id", top().getPackageName()))
                : findByText(root, target);
        if (view == null || view.getVisibility() != View.VISIBLE) {
            throw new AssertionError("Nothing on the screen shows \"" + target + "\"");
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (list instanceof android.widget.AbsListView
                        && ((android.widget.AbsListView) list).getChoiceMode() == android.widget.AbsListView.CHOICE_MODE_MULTIPLE_MODAL) {
                    // A list with a selection mode starts it with the long-pressed row checked.
                    ((android.widget.AbsListView) list).setItemChecked(position, true);
                    return;
                }
                if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                }
                return;
            }
            if (v.isLongClickable() && v.performLongClick()) {
                return;
            }
        }
    }

    /**
     * The back key, as the system delivers it: to the dialog on top, else to the activity's
     * window, where an open search or drawer closes first and the activity goes back last.
     */
    private void pressBack() {
        android.app.Dialog dialog = topDialog();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        View window = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        window.dispatchKeyEvent(down);
        window.dispatchKeyEvent(up);
    }

    private View rootView() {
        android.app.Dialog dialog = topDialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    /**
     * The dialog shown last that still shows: closing a message over a dialog (a wrong password)
     * uncovers the dialog under it.
     */
    private static android.app.Dialog topDialog() {
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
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
