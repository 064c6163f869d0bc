/*
 * Application object that installs MultiDex and, on creation, wires StrictMode and LeakCanary, the
 * crash handler, the content provider URI, the storage context, and a static weak reference to the
 * application context that other classes use for resources. It also keeps app-wide state: a
 * single-thread executor for map navigation, a per-code cache of Analytics trackers, the beacon
 * bootstrapper, and holders for the pending notification, activity visibility and last visited
 * meglink.
 */
package com.sollezo;

import android.content.Context;
import android.net.Uri;
import android.os.StrictMode;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.sollezo.beacons.DalronorBeaconsBootstrapper;
import com.sollezo.crashmanager.CrashHandler;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.notifications.NotificationMessage;
import com.sollezo.provider.MultiEventContentProvider;
import com.sollezo.utils.StorageUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dalronor.sdk.bootstrapper.BackgroundDetector;
import com.dalronor.sdk.bootstrapper.DalronorApplicationBootstrapper;
import com.squareup.leakcanary.LeakCanary;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiEventsApplication extends MultiDexApplication {
	private static MultiEventsApplication instance;
	/**
	 * Holds the application context, set in onCreate; LocalizationManager resolves string
	 * resources through it.
	 */
	public static WeakReference<Context> mActivityRef;
	public NotificationMessage notificationMessage;
	private DalronorApplicationBootstrapper dalronorBootstrapper;
	ExecutorService mainExecutor;
	ExecutorService mapNavigationExecutor;


	private String lastVisitedMeglink;

	private boolean activityVisible;

	HashMap<String, Tracker> trackers = new HashMap<>();

	/**
	 * Returns the instance stored by onCreate; a call before that creates and stores a new object,
	 * which onCreate then replaces.
	 */
	public static MultiEventsApplication getInstance() {
		if (instance == null) {
			instance = new MultiEventsApplication();
		}
		return instance;
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing MultiDex right after the base context is attached lets classes from secondary
		// dex files load before onCreate runs.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {

		// StrictMode is set before super.onCreate so the thread policy also covers the rest of
		// startup.
		setupStrictMode();

		super.onCreate();

		setupLeakCanary();

		instance = this;
		mActivityRef = new WeakReference<>(getApplicationContext());

		// Setup handler for uncaught exceptions.
		if (!ApplicationManager.getInstance(getApplicationContext()).isInTestingMode()) {
			CrashHandler.INSTANCE.setupCrashHandler(this);
		}

		// Add content provider URI
		MultiEventContentProvider.addContentProviderURI();

		// Set application to StorageUtils class
		StorageUtils.getInstance().setContext(getApplicationContext());

		// Single-thread executor, so map navigation tasks run one at a time in submission order.
		mapNavigationExecutor = Executors.newSingleThreadExecutor();

	}

	private void setupLeakCanary() {
		if (LeakCanary.isInAnalyzerProcess(this)) {

			// This process is dedicated to LeakCanary for heap analysis.

			// You should not init your app in this process.

			return;
		}

		LeakCanary.install(this);
	}

	public String getContentProvider() {
		return getInstance().getApplicationPackage() + ".provider.ContentProvider";
	}

	public Uri getContentURI() {
		return Uri.parse("content://" + getContentProvider());
	}

	public String getApplicationPackage() {
		if (getApplicationContext() == null)
			return "";

		return getApplicationContext().getPackageName();
	}

	private void setupStrictMode() {
		if (getApplicationContext() == null) {
			return;
		}

		// Only debug mode enables StrictMode: every thread violation is logged, and a leaked
		// SQLite object or unclosed closable is logged and then kills the process.
		if (!ApplicationManager.getInstance(getApplicationContext()).isInDebugMode()) {
			return;
		}

		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads()
				.detectDiskWrites()
				.detectNetwork()   // or .detectAll() for all detectable problems
				.detectAll()
				.penaltyLog()
				.build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects()
				.detectLeakedClosableObjects()
				.penaltyLog()
				.penaltyDeath()
				.build());
	}

	public ExecutorService getMapNavigationExecutorService() {
		if (mapNavigationExecutor == null) {
			mapNavigationExecutor = Executors.newSingleThreadExecutor();
		}

		return mapNavigationExecutor;
	}

	public void shutdownNowMapNavigationExecutorService() {
		if (mapNavigationExecutor != null && !mapNavigationExecutor.isShutdown()) {
			// shutdownNow interrupts running tasks and drops queued ones.
			mapNavigationExecutor.shutdownNow();
		}
	}

	public void shutdownMainExecutorService() {
		if (mainExecutor != null && !mainExecutor.isShutdown()) {
			mainExecutor.shutdownNow();
		}
	}

	/**
	 * Synchronized so concurrent callers share one tracker per tracking code; the first call for a
	 * code creates it and later calls return the cached one.
	 */
	public synchronized Tracker getTracker(String trackingCode) {
		if (!trackers.containsKey(trackingCode)) {
			Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(trackingCode);
			trackers.put(trackingCode, tracker);
		}

		return trackers.get(trackingCode);
	}

	/**
	 * Activates the beacon service with the configured API key, marks the app as in the
	 * foreground, and registers a BackgroundDetector so later activity lifecycle changes reach the
	 * bootstrapper. Each call builds a new bootstrapper and registers another detector.
	 */
	public void initializeDalronorBeacons() {
		String beaconApiKey = AppConfigurationProvider.getBeaconApiKey();
		dalronorBootstrapper = new DalronorBeaconsBootstrapper(this);
		dalronorBootstrapper.activateService(beaconApiKey);
		dalronorBootstrapper.hostApplicationInForeground();
		registerActivityLifecycleCallbacks(new BackgroundDetector(dalronorBootstrapper));
	}

	public DalronorApplicationBootstrapper getDalronorBootstrapper() {
		return dalronorBootstrapper;
	}

	public NotificationMessage getNotificationMessage() {
		return notificationMessage;
	}

	public void setNotificationMessage(NotificationMessage notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public boolean isActivityVisible() {
		return activityVisible;
	}

	/**
	 * Plain flag set by callers; nothing here updates it from the lifecycle.
	 */
	public void setActivityVisible(boolean activityVisible) {
		this.activityVisible = activityVisible;
	}

	public void setLastVisitedMeglink(String meglink) {
		this.lastVisitedMeglink = meglink;
	}

	public String getLastVisitedMeglink() {
		return this.lastVisitedMeglink;
	}
}
