package com.sollezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.EventsListActivity;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AssetLinksApi;
import stubs.server.AttendeeApiHandler;
import stubs.server.ContentApi;
import stubs.server.ContentStore;
import stubs.server.PrivateAssetsApi;
import stubs.server.StubMail;
import stubs.server.StubServer;

/**
 * The app as a user meets it in a test (with FreshApplication): the launcher from a first start,
 * with the bundled content unpacked, the server stand-ins on a free port of this machine (content,
 * push, and the attendee API with its sample attendees afresh for each first start; the content
 * naming the server's own address) and the unpacked content pointed at it as the sample
 * content points at the stand-in of the start. Activities the app starts are created as Android
 * would; taps, long presses, strokes and links go to the screen on top; waiting runs the main
 * looper while the app's background work goes on.
 */
public final class AppUser {

    private static final String SAMPLE_SERVER = "http://127.0.0.1:8085";
    /** The sample app's network at the attendee API (attendee_management.uuid). */
    public static final String NETWORK = "fd23dde5-44e7-4280-9687-eeaa2705934e";
    private static final long WAIT_MILLIS = 30000;
    /** A tall screen, so that a list shows all its rows. */
    private static final int HEIGHT = 2400;

    /** One server for the tests of a run (its content is built once, in some seconds). */
    private static HttpServer server;
    private static String serverUrl;
    private static final List<String> requests = new ArrayList<>();
    /** The attendee API's handlers by path prefix, with the sample attendees afresh for each first start. */
    private static final Map<String, HttpHandler> attendeeApis = new ConcurrentHashMap<>();
    /** Where the attendee API's mails of this first start go. */
    private static File mailFolder;

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private AppUser() {
    }

    /** The first start, with the content server stand-in. */
    public static AppUser firstStart() throws Exception {
        mailFolder = Files.createTempDirectory("stub-mail").toFile();
        attendeeApis.putAll(StubServer.attendeeApis(new File("src/main/content"), new StubMail(mailFolder)));
        startServer();
        synchronized (requests) {
            requests.clear();
        }
        AppUser user = new AppUser();

        // The bundled app content, pointed at this server before the launcher reads it; the
        // launcher then unpacks the events content as on a first start.
        EventsManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        if (!EventsManager.getInstance().extractAppContentPackageFromBundle()) {
            throw new AssertionError("The bundled app content was not unpacked");
        }
        user.pointContentAt(serverUrl);

        ActivityController<EventsListActivity> launcher = Robolectric.buildActivity(EventsListActivity.class).setup();
        user.activities.add(launcher);
        if (FreshApplication.waitForBundledEvent(launcher.get(), "summit") == null) {
            throw new AssertionError("The bundled events were not unpacked");
        }
        user.pointContentAt(serverUrl);
        user.idle();
        return user;
    }

    /** The first start, then the analytics consent given: the events list shows. */
    public static AppUser withConsent() throws Exception {
        AppUser user = firstStart();
        user.waitFor("the consent screen", () -> user.shows("Agree"));
        user.click("Agree");
        user.waitFor("the events list", () -> user.shows("Sample Summit 2027") && user.shows("Sample Expo 2027"));
        return user;
    }

    private static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        created.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "content-server-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        String url = "http://127.0.0.1:" + created.getAddress().getPort();
        ContentStore store = ContentStore.build(new File("src/main/content"), url);
        created.createContext(ContentApi.PATH, recorded(new ContentApi(store)));
        created.createContext(PrivateAssetsApi.PATH, recorded(new PrivateAssetsApi(store)));
        created.createContext(AssetLinksApi.PATH, recorded(new AssetLinksApi(store)));
        stubs.server.PushMessagesApi pushMessages = new stubs.server.PushMessagesApi(new File("src/main/content"), store.appApiKey);
        created.createContext(pushMessages.getPath(), recorded(pushMessages));
        created.createContext(stubs.server.SnsApi.PATH, recorded(new stubs.server.SnsApi(new File("src/main/assets/app_config.json"), pushMessages)));
        for (String prefix : attendeeApis.keySet()) {
            created.createContext(prefix, recorded(exchange -> attendeeApis.get(exchange.getHttpContext().getPath()).handle(exchange)));
        }
        created.start();
        server = created;
        serverUrl = url;
    }

    /** The text of the last mail of this kind (access_code, password_reset, verify_email, …) the attendee API sent to the address, or null. */
    public String mail(String kind, String to) throws java.io.IOException {
        String[] names = mailFolder.list((folder, name) -> name.endsWith("-" + kind + "-" + to + ".txt"));
        if (names == null || names.length == 0) {
            return null;
        }
        Arrays.sort(names);
        return new String(Files.readAllBytes(new File(mailFolder, names[names.length - 1]).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Another device of the attendee: logs in with the address and password and sends a request
     * to the attendee API (path below /v1/networks/{network}/); the answer's body, or the status
     * when it is not 2xx.
     */
    public String otherDevice(String email, String password, String method, String path, String json) throws Exception {
        String api = serverUrl + AttendeeApiHandler.PREFIX + NETWORK + "/";
        String login = http("POST", api + "auth/login", null, new JSONObject().put("email", email).put("password", password).toString());
        return http(method, api + path, new JSONObject(login).getString("session_token"), json);
    }

    /** A request as a browser or another device sends it: the answer's body, or the status when it is not 2xx. */
    public static String http(String method, String url, String token, String json) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-Session-Token", token);
        }
        if (json != null) {
            connection.setDoOutput(true);
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            return String.valueOf(status);
        }
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static com.sun.net.httpserver.HttpHandler recorded(com.sun.net.httpserver.HttpHandler handler) {
        return exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
            handler.handle(exchange);
        };
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /** The requests the server has had so far, as "GET /path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The server goes away: the app is pointed at an address where nothing answers. */
    public void serverDown() throws Exception {
        String nowhere;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            nowhere = "http://127.0.0.1:" + socket.getLocalPort();
        }
        pointContentAt(nowhere);
    }

    /**
     * Points the app configuration and the unpacked events' documents at serverUrl, where the
     * sample content names the stand-in of the start.
     */
    public void pointContentAt(String url) throws Exception {
        File configFile = new File(StorageUtils.getInstance().getAppConfigurationStoragePath(), "config.json");
        JSONObject config = FileUtils.getJSONObjectFromJSONFile(configFile);
        replaceAddresses(config, url);
        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write(config.toString());
        }
        EventsManager.getInstance().loadAllAppConfigurations();
        EventsManager.getInstance().loadDynamicAppConfiguration();

        File[] events = new File(StorageUtils.getInstance().getEventContentStoragePath()).listFiles();
        for (File event : events == null ? new File[0] : events) {
            File database = new File(event, "android_data/database.sqlite");
            if (!database.isFile()) {
                continue;
            }
            SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                db.execSQL("UPDATE DOCUMENT SET file_full_url = replace(replace(file_full_url, ?, ?), ?, ?)", new Object[] {SAMPLE_SERVER, url, serverUrl, url});
            } finally {
                db.close();
            }
        }
    }

    /** The sample server's or this server's address in every text of the JSON becomes url. */
    private void replaceAddresses(Object json, String url) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof String) {
                    object.put(key, ((String) value).replace(SAMPLE_SERVER, url).replace(serverUrl, url));
                } else {
                    replaceAddresses(value, url);
                }
            }
        } else if (json instanceof org.json.JSONArray) {
            org.json.JSONArray array = (org.json.JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                replaceAddresses(array.get(i), url);
            }
        }
    }

    /* SCREENS */

    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        throw new AssertionError("No activity is left: the app has finished");
    }

    /** The fragment in the activity's container with this id (R.id.fragment_container, …). */
    public Fragment fragment(int containerId) {
        return top().getFragmentManager().findFragmentById(containerId);
    }

    /** The screen in the top activity's fragment container. */
    public Fragment screen() {
        return fragment(R.id.fragment_container);
    }

    /** The dialog shown last that still shows (a message over a dialog uncovers that dialog). */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, HEIGHT);
        return root;
    }

    /** The root views of the windows shown over the activities and dialogs (popup menus). */
    private static List<View> popupWindows() {
        List<View> windows = new ArrayList<>();
        try {
            Class<?> globalType = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalType.getMethod("getInstance").invoke(null);
            String[] names = (String[]) globalType.getMethod("getViewRootNames").invoke(global);
            for (String name : names) {
                View window = (View) globalType.getMethod("getRootView", String.class).invoke(global, name);
                if (window != null && window.getClass().getName().contains("Popup")) {
                    windows.add(window);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return windows;
    }

    /** The texts on the screen (the dialog's while one shows). */
    public List<String> texts() {
        return texts(root());
    }

    /** The texts shown inside the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    public boolean shows(String text) {
        return find(root(), text) != null;
    }

    /** Taps the view that shows text (or is described so), as clicks of AppLauncher do, and lets the app answer. */
    public void click(String text) {
        click(root(), text);
    }

    /** Taps the view inside the given one that shows the text. */
    public void click(View within, String text) {
        View view = find(within, text);
        if (view == null) {
            // A menu popped up over the screen (an overflow menu) is a window of its own.
            for (View window : popupWindows()) {
                view = view != null ? view : find(window, text);
            }
        }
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
    public void type(String text) {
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

    /**
     * Types into the field on the screen that shows the hint (its own or its input layout's) or
     * the text, as the start's field: and type: steps do; a field on a page off the screen (a
     * pager's other tab) is not there to type into.
     */
    public void fill(String hintOrText, String text) {
        EditText field = findField(root(), hintOrText, true);
        if (field == null) {
            // A form that scrolls has its fields laid out beyond the window.
            field = findField(root(), hintOrText, false);
        }
        if (field == null) {
            throw new AssertionError("No text field on the screen shows \"" + hintOrText + "\": " + texts());
        }
        field.requestFocus();
        field.setText(text);
        idle();
    }

    private static EditText findField(View view, String shown, boolean onScreen) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof EditText && (!onScreen || view.getGlobalVisibleRect(new android.graphics.Rect()))) {
            CharSequence hint = ((EditText) view).getHint();
            for (android.view.ViewParent parent = view.getParent(); hint == null && parent != null; parent = parent.getParent()) {
                if (parent instanceof com.google.android.material.textfield.TextInputLayout) {
                    hint = ((com.google.android.material.textfield.TextInputLayout) parent).getHint();
                }
            }
            if (shown.equalsIgnoreCase(String.valueOf(hint).trim()) || shown.equals(((EditText) view).getText().toString())) {
                return (EditText) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findField(((ViewGroup) view).getChildAt(i), shown, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Signs in to the networking through its screens, in the event open: the attendee list asks
     * for it, the Login tab takes the address and password, and the list shows.
     */
    public void signIn(String email, String password) throws InterruptedException {
        open("meglink://networking/attendees/collection");
        waitFor("the sign-in", () -> top().findViewById(R.id.tabLayout) != null);
        click(top().findViewById(R.id.tabLayout), "Login");
        fill("E-mail", email);
        fill("Password", password);
        click("Log in");
        waitFor("the attendee list", () -> com.sollezo.nativenetworking.NetworkingManager.getInstance(top()).isAttendeeLogged()
                && fragment(R.id.fragment_container) instanceof com.sollezo.nativenetworking.list.AttendeesListFragment);
    }

    /**
     * A finger drawn down from the top of the pullable list on the screen (the events list's
     * SwipeRefreshLayout), far enough to refresh it.
     */
    public void pullToRefresh() {
        pullToRefresh(root(), this::idle);
    }

    /** The same pull on a screen that a test drives itself, with its own way of running the looper. */
    public static void pullToRefresh(View root, Runnable idle) {
        View list = findPullable(root);
        if (list == null) {
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            throw new AssertionError("Nothing on the screen can be pulled to refresh: " + texts);
        }
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + 40;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 12; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * i, MotionEvent.ACTION_MOVE, x, y + 50 * i, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * 13, MotionEvent.ACTION_UP, x, y + 600, 0));
        idle.run();
        // Robolectric plays a view animation without the view's onAnimationEnd, so the layout
        // never hears that its spinner reached its place; it is told here, as the end of that
        // animation tells it on a device (which then tells the refresh listener).
        View spinner = org.robolectric.util.ReflectionHelpers.getField(list, "mCircleView");
        if (((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) list).isRefreshing() && spinner.getAnimation() == null) {
            android.view.animation.Animation.AnimationListener arrived = org.robolectric.util.ReflectionHelpers.getField(list, "mRefreshListener");
            arrived.onAnimationEnd(null);
        }
        idle.run();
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

    /** The title bar's home button: opens the event's drawer menu. */
    public void openMenu() {
        top().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        idle();
    }

    /** A long press on the list row that shows text: a list with a selection mode starts it. */
    public void longClickRow(String text) {
        View view = find(root(), text);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                list.setItemChecked(list.getPositionForView(v), true);
                return;
            }
        }
        throw new AssertionError("No list row shows \"" + text + "\": " + texts());
    }

    /** A long press on the view with this id. */
    public void longClick(int viewId) {
        View view = root().findViewById(viewId);
        if (view == null || !view.performLongClick()) {
            throw new AssertionError("No view takes a long press: " + viewId);
        }
    }

    /** A quick stroke from right to left across the view (a page turn). */
    public void swipeLeft(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * 0.8f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
        for (int i = 1; i <= 6; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x - at[0] - i * view.getWidth() / 10f, y - at[1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 70, MotionEvent.ACTION_UP, x - at[0] - view.getWidth() * 0.6f, y - at[1], 0));
        idle();
    }

    /** A link, as the system delivers a VIEW intent of it (a meglink goes to the screen on top). */
    public void open(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        if (app.getPackageManager().resolveActivity(view, 0) != null) {
            start(view);
        } else {
            controllerOf(top()).newIntent(view);
        }
        idle();
    }

    /** The home key: the app goes to the background (the screen on top pauses and stops). */
    public void leaveApp() {
        controllerOf(top()).pause().stop();
        idle();
    }

    /** The back key, delivered to the window on top, as the start's back step does. */
    public void back() {
        View window = root();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /* TIME */

    /** Runs what is due on the main looper (and 100 ms of its clock), starting what the app asked to start. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drawFrame();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0) != null) {
                start(next);
            } else {
                outgoing.add(next);
            }
        }
    }

    private final List<Intent> outgoing = new ArrayList<>();
    private android.graphics.Bitmap frame;

    /** Draws the screen, as a device does on every frame: view animations go on only while drawn. */
    private void drawFrame() {
        if (activities.isEmpty()) {
            return;
        }
        Activity top;
        try {
            top = top();
        } catch (AssertionError finished) {
            return;
        }
        if (top.getWindow() == null) {
            return;
        }
        if (frame == null) {
            frame = android.graphics.Bitmap.createBitmap(720, HEIGHT, android.graphics.Bitmap.Config.ARGB_8888);
        }
        // Every window shown is drawn: the activity's under a dialog, too.
        View activityWindow = top.getWindow().getDecorView();
        activityWindow.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        activityWindow.layout(0, 0, 720, HEIGHT);
        activityWindow.draw(new android.graphics.Canvas(frame));
        if (dialog() != null) {
            root().draw(new android.graphics.Canvas(frame));
        }
    }

    /** The intents the app handed to other apps (share, view), oldest first. */
    public List<Intent> outgoing() {
        return outgoing;
    }

    /** Waits while the app works (main looper and background) until the condition holds. */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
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
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            intent.setClassName(app, info.activityInfo.name);
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("Not started here: " + activity);
    }

    private static View find(View view, String text) {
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
