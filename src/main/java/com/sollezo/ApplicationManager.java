/*
 * Holds the app configuration that the app_config.json asset supplies, exposed through getters,
 * and resolves launch images and preferences through a weakly held Context. getInstance lazily
 * creates one shared instance using double-checked locking. The constructor parses the JSON and
 * then starts a thread that loads the mupdf native library; canLoadPdfLibrary reports the outcome
 * through the loaded flag. An exception while parsing ends the constructor early, which leaves
 * later fields at their Java defaults and skips the library load.
 */
package com.sollezo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.sollezo.utils.Utils;
import com.getkeepsafe.relinker.ReLinker;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** Application manager provides information about the application configuration */
@Instrumented
public class ApplicationManager {

    /**
     * volatile so that a thread seeing a non-null value in the unsynchronized first check also
     * sees a fully constructed object.
     */
    private static volatile ApplicationManager instance;

    private String apiKey;
    private String applicationIdentifier;
    private String googleAnalyticsTrackingId;
    private String environment;
    private String branch;
    private String versionName;
    private String amazonSnsAppArn;
    private String amazonSnsTopicArn;
    private String assetsAuthorizationToken;
    private String fontStyle;
    /**
     * Set to -1 before parsing and kept at -1 unless loading_screen_background holds a colour.
     */
    private int startScreenBackgroundColor;
    private boolean externalStorageEnabled;

    /**
     * Context-based methods read the context fresh through get() each time.
     */
    private final WeakReference<Context> contextRef;

    /* Set by the loading thread once the mupdf library has been loaded */
    final boolean[] loaded = new boolean[]{false};

    /**
     * Only the context from the first call is used; later calls return the same instance, whatever
     * context they pass.
     */
    public static ApplicationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ApplicationManager.class) {
                if (instance == null) {
                    instance = new ApplicationManager(context);
                }
            }
        }

        return instance;
    }

    public ApplicationManager(Context context) {
        contextRef = new WeakReference<>(context);

        try {
            String jsonContents = getApplicationConfigJsonFromAssets("app_config.json");

            // Null only when the context has no AssetManager, in which case every field keeps its
            // Java default.
            if (jsonContents == null) {
                return;
            }

            JSONObject jsonObject = JSONObjectInstrumentation.init(jsonContents);
            // api_key and font_style are required: getString throws JSONException when they are
            // absent, and the catch below then leaves every later field unset.
            apiKey = jsonObject.getString("api_key");

            // Optional keys that are absent leave their fields null.
            if (jsonObject.has("app_identifier")) {
                applicationIdentifier = jsonObject.getString("app_identifier");
            }

            fontStyle = jsonObject.getString("font_style");

            googleAnalyticsTrackingId = null;
            if (jsonObject.has("google_analytics")) {
                JSONObject googleAnalytics = jsonObject.getJSONObject("google_analytics");
                if (googleAnalytics.has("tracking_id")) {
                    googleAnalyticsTrackingId = googleAnalytics.getString("tracking_id");
                }
            }

            // Defaults stand when the keys are absent.
            environment = "production";
            if (jsonObject.has("environment")) {
                environment = jsonObject.getString("environment");
            }

            branch = "v0.0.0";
            if (jsonObject.has("branch")) {
                branch = jsonObject.getString("branch");
            }

            versionName = "";

            if (jsonObject.has("version_name")) {
                // Trimmed so that a whitespace-only value becomes empty, which isVersionNameCustom
                // treats as not custom.
                versionName = jsonObject.getString("version_name").trim();
            }

            // isNull is true both for a missing key and for JSON null, so either case yields null.
            amazonSnsAppArn =
                    jsonObject.isNull("amazon_sns_app_arn") ? null
                            : jsonObject.getString("amazon_sns_app_arn");
            amazonSnsTopicArn =
                    jsonObject.isNull("amazon_sns_topic_arn") ? null
                            : jsonObject.getString("amazon_sns_topic_arn");
            assetsAuthorizationToken =
                    jsonObject.isNull("secret_asset_service_auth_token") ? null
                            : jsonObject.getString("secret_asset_service_auth_token");

            startScreenBackgroundColor = -1;
            if (jsonObject.has("loading_screen_background")) {
                // The literal string "null" also counts as unset. Otherwise Color.parseColor turns
                // "#FF0000" into 0xFFFF0000, and its IllegalArgumentException for a bad colour
                // lands in the catch below.
                if (jsonObject.getString("loading_screen_background") != null
                        && !jsonObject.getString("loading_screen_background").equalsIgnoreCase("null")) {
                    startScreenBackgroundColor = Color.parseColor(jsonObject.getString("loading_screen_background"));
                }
            }

            externalStorageEnabled = false;
            if (jsonObject.has("external_storage_enabled")) {
                // The flag becomes true only when the key holds true; false or an absent key
                // leaves it false.
                if (jsonObject.getBoolean("external_storage_enabled")
                        && !jsonObject.getString("external_storage_enabled").equalsIgnoreCase("null")) {
                    externalStorageEnabled = jsonObject.getBoolean("external_storage_enabled");
                }
            }

            // Runs last, so the library is requested only when all the parsing above succeeded.
            loadPdfLibrary();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public String getApplicationConfigJsonFromAssets(String fileName)
            throws IOException {
        String jsonFile;
        AssetManager assetManager = contextRef.get().getAssets();

        if (assetManager == null) {
            return null;
        }

        InputStream inputStream = assetManager.open(fileName);
        // Buffer sized from available(); the bytes are later decoded with the platform default
        // charset.
        int contentLength = inputStream.available();

        byte[] buffer = new byte[contentLength];
        inputStream.read(buffer);
        inputStream.close();

        jsonFile = new String(buffer);

        return jsonFile;
    }

    public Drawable getApplicationIcon() {
        return contextRef.get().getResources().getDrawable(R.drawable.icon);
    }


    public Drawable getApplicationRoundIcon() {
        return contextRef.get().getResources().getDrawable(R.drawable.round_icon);
    }


    /**
     * getIdentifier returns 0 when no drawable of that name exists in the package.
     */
    public boolean isLoadingBackgroundNicePatchAvailable() {
        int resourceId = contextRef.get().getResources().getIdentifier(
                "app_background",
                "drawable",
                contextRef.get().getPackageName());
        return resourceId != 0;
    }

    /**
     * The image is chosen in this order: custom app_background images first, then debug images
     * when the environment is debug, then the default loading images. The landscape flag picks the
     * _landscape variant. Returns null when the chosen resource does not exist.
     */
    public Drawable getStartScreenImage(boolean landscape) {
        int resourceId;
        Drawable resultDrawable = null;

        if (isLoadingBackgroundNicePatchAvailable()) {
            if (landscape) {
                resourceId = contextRef.get().getResources().getIdentifier(
                        "app_background_landscape",
                        "drawable",
                        contextRef.get().getPackageName());
            } else {
                resourceId = contextRef.get().getResources().getIdentifier(
                        "app_background",
                        "drawable",
                        contextRef.get().getPackageName());
            }
        } else if (getInstance(contextRef.get()).isInDebugMode()) {
            if (landscape) {
                resourceId = contextRef
                        .get()
                        .getResources()
                        .getIdentifier(
                                "debug_loading_background_landscape",
                                "drawable",
                                contextRef.get().getPackageName());
            } else {
                resourceId = contextRef
                        .get()
                        .getResources()
                        .getIdentifier("debug_loading_background",
                                "drawable",
                                contextRef.get().getPackageName());
            }
        } else {
            if (landscape) {
                resourceId =
                        contextRef.get()
                                .getResources()
                                .getIdentifier("loading_background_landscape",
                                        "drawable",
                                        contextRef.get().getPackageName());
            } else {
                resourceId = contextRef.get().getResources().getIdentifier(
                        "loading_background",
                        "drawable",
                        contextRef.get().getPackageName());
            }

        }

        if (resourceId == 0) {
            return resultDrawable;
        }

        Bitmap bitmap = Utils.getDecodedBitmapFromResources(contextRef.get(), resourceId);
        resultDrawable = new BitmapDrawable(contextRef.get().getResources(), bitmap);

        return resultDrawable;
    }

    /**
     * Goes through the application context so every caller gets the same appPreferences file,
     * whichever context it passed.
     */
    public SharedPreferences getAppSharedPreferences() {
        return (contextRef.get()).getApplicationContext().getSharedPreferences("appPreferences",
                Context.MODE_PRIVATE);
    }

    /**
     * When app_identifier is absent or empty, the last package segment is used instead; for
     * example, com.sollezo.demo gives demo.
     */
    public String getApplicationIdentifier() {
        String identifier = getConfiguredIdentifier();
        if (TextUtils.isEmpty(identifier)) {
            String packageName = MultiEventsApplication.getInstance().getApplicationPackage();
            return packageName.substring(packageName.lastIndexOf('.') + 1);
        }
        return identifier;
    }

    /**
     * For example, the identifier demo gives meg-demo.
     */
    public String getApplicationScheme() {
        return String.format("meg-%s", getApplicationIdentifier());
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApplicationBranch() {
        return branch;
    }

    public String getEnvironment() {
        return environment;
    }

    public int getStartScreenBackgroundColor() {
        return startScreenBackgroundColor;
    }

    public boolean isExternalStorageEnabled() {
        return externalStorageEnabled;
    }

    /**
     * True for debug or staging in any letter case; null counts as neither.
     */
    public boolean isInTestingMode() {
        return environment != null
                && (environment.equalsIgnoreCase("debug") || environment
                .equalsIgnoreCase("staging"));
    }

    public boolean isInDebugMode() {
        return environment != null && (environment.equalsIgnoreCase("debug"));
    }

    /**
     * Reads the flag written by the loading thread. It stays false on failure or if loading was
     * never requested.
     */
    public boolean canLoadPdfLibrary() {
        if (loaded == null) {
            return false;
        }
        // Locks the same array the loading thread locks when it sets the flag.
        synchronized (loaded) {
            return loaded[0];
        }
    }

    private void loadPdfLibrary() {
        // ReLinker's own loading thread reports only link errors to a listener; any other failure
        // (an app without an APK file to extract from, as on a test host) would reach the app's
        // crash handler. So the load runs on a thread of its own that catches every failure.
        final Context context = contextRef.get();
        new Thread(() -> {
            try {
                ReLinker.loadLibrary(context, "mupdf");
                System.out.print("success");
                synchronized (loaded) {
                    loaded[0] = true;
                }
            } catch (Throwable t) {
                System.out.print("failure");
                loaded[0] = false;
            }
        }).start();
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public String getAmazonSnsArn() {
        return amazonSnsAppArn;
    }

    public String getAmazonSnsTopicArn() {
        return amazonSnsTopicArn;
    }

    public String getAssetsAuthorizationToken() {
        return assetsAuthorizationToken;
    }

    private String getConfiguredIdentifier() {
        return applicationIdentifier;
    }

    public String getGoogleAnalyticsTrackingID() {
        return googleAnalyticsTrackingId;
    }

    /**
     * Empty, "null" and "0" count as not custom; for example, "2.1" is custom.
     */
    public boolean isVersionNameCustom() {
        return versionName != null && versionName.length() != 0 && !versionName.equals("")
                && !versionName.equals("null") && !versionName.equalsIgnoreCase("0");
    }

}
