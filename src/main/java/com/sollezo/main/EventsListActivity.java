package com.sollezo.main;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.app.Fragment;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.sollezo.ApplicationManager;
import com.sollezo.ApplicationUtils;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.fragments.WelcomeScreenFragment;
import com.sollezo.logging.inapp.OnScreenLogging;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.notifications.NotificationLauncher;
import com.sollezo.push.amazon.AWSMobileClient;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.AndroidPermissionsUtils;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher. It unpacks the bundled content on the first start, loads the app configuration
 * and the events, installs the content permissions, asks for the analytics consent once, and then
 * shows the events list or opens the single event. Links that reach the app from outside (deep
 * links, notifications, a restart after a crash, a switch of event) arrive here and are sent on
 * to their event.
 */
public class EventsListActivity extends BaseActivity {

	/**
	 * The bundled events content is extracted once per process at most, whichever launcher
	 * instance started it.
	 */
	private static final AtomicBoolean extractingBundledEventsContent = new AtomicBoolean(false);

	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events_list);

		// EventsManager, its PackageManager and the logged attendee need a context before anything
		// else reads them.
		EventsManager.getInstance().setContext(this);

		if (!prepareContent()) {
			return;
		}

		setupToolbar();

		// Registers the device for push (SNS endpoint and the app's topic) once its content is there.
		AWSMobileClient.initializeMobileClientIfNecessary(this);

		// Content lives on external storage only when the app is configured so.
		if (ApplicationManager.getInstance(this).isExternalStorageEnabled()) {
			AndroidPermissionsUtils.isWriteStoragePermissionGranted(this);
		}

		// A restored activity has its fragments back already; the intent was handled before.
		if (savedInstanceState != null) {
			return;
		}

		if (!ApplicationUtils.isWelcomeScreenDisplayed(this)) {
			showWelcomeScreen(getIntent());
			return;
		}

		openEventsListOrEvent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		// Until the user answered the consent screen, nothing else opens.
		if (!ApplicationUtils.isWelcomeScreenDisplayed(this)) {
			return;
		}

		openEventsListOrEvent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		configureActionBar();
	}

	@Override
	public void updateActivity() {
		super.updateActivity();
		FragmentUtils.updateLastFragment(this);
	}

	/**
	 * The title of the screen on top, else the app's title: the list belongs to no event, even
	 * while the event left last is still the current one.
	 */
	@Override
	public void configureActionBar() {
		if (getSupportActionBar() == null) {
			return;
		}

		Fragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
		String title = lastFragment instanceof BaseFragment ? ((BaseFragment) lastFragment).getTitle() : null;
		setTitle(TextUtils.isEmpty(title) ? MainUtils.getAppTitle() : title);
	}

	/**
	 * The up arrow, shown by the screens stacked on the list, goes back.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// The screen on top may consume back itself, e.g. a web page going back in its history.
		Fragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
		if (lastFragment instanceof BaseFragment
				&& ((BaseFragment) lastFragment).onKey(lastFragment.getView(), KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))) {
			return;
		}

		if (getFragmentManager().getBackStackEntryCount() > 0) {
			FragmentUtils.removeLastFragmentFromStack(this);

			if (getFragmentManager().findFragmentById(R.id.sub_fragment_container) == null) {
				FragmentUtils.hideSubFragmentContainer(this);
			}

			FragmentUtils.updateLastFragment(this);
			configureActionBar();
			return;
		}

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Settings may have changed the language, the analytics consent or the login; the list
		// and its title are refreshed.
		if (requestCode == 1234) {
			updateActivity();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Requests made without a fragment come back here. The screen on top asked for it and
		// gets the answer.
		Fragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
		if (lastFragment != null && requestCode != AndroidPermissionsUtils.Constants.REQUEST_CODE_ASK_WRITE_STORAGE_PERMISSIONS) {
			lastFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * True while the app content is changing: the bundled events content is being unpacked.
	 * Event downloads wait until it is over.
	 */
	public boolean isPerformingAppContentUpdate() {
		return extractingBundledEventsContent.get();
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
		super.handleBroadcastEvent(broadcastEvent);

		if (broadcastEvent == null) {
			return;
		}

		BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();
		if (action == null) {
			return;
		}

		switch (action) {
			case WELCOME_SCREEN_DISPLAYED: {
				onWelcomeScreenAnswered(broadcastEvent.getMeglink());
				break;
			}
			// The package manager tells about the bundle it unpacks; the events list listens for
			// the prebundled events content.
			case EXTRACT_BUNDLE_PROGRESS_INFO: {
				BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EXTRACT_PREBUNDLED_EVENTS_PROGRESS_INFO, broadcastEvent.getBundle());
				break;
			}
			case EXTRACT_BUNDLE_FINISHED: {
				extractingBundledEventsContent.set(false);
				ApplicationUtils.setApplicationLaunchedForFirstTime(this, false);
				EventsManager.getInstance().updateEventsContentStatusFlag();
				BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.EXTRACT_PREBUNDLED_EVENTS_FINISHED);
				break;
			}
			case EXTRACT_BUNDLE_FAILED: {
				// The first-start flag stays set, so the next start unpacks the bundle again.
				extractingBundledEventsContent.set(false);
				new MegDialogManager(this).showExtractionCrashDialog((dialog, which) -> dialog.dismiss());
				BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.EXTRACT_PREBUNDLED_EVENTS_FAILED);
				break;
			}
			case COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED: {
				// The app ships no events content; the events are downloaded when opened.
				extractingBundledEventsContent.set(false);
				ApplicationUtils.setApplicationLaunchedForFirstTime(this, false);
				break;
			}
			case MULTI_EVENT_LAUNCH_EVENTS_LIST: {
				// A link of an event reached the list (e.g. once the event's content was
				// downloaded). While an event is open, its shell asks the user instead.
				if (EventsManager.getInstance().getCurrentEvent() == null && broadcastEvent.getMeglink() != null) {
					MeglinkUtils.redirectToMeglink(this, broadcastEvent.getMeglink().getLink());
				}
				break;
			}
			default:
				break;
		}
	}

	/* START */

	/**
	 * Unpacks the bundled app content on the first start, loads the app configurations and the
	 * events and installs the content permissions. The events content is unpacked in the
	 * background. Returns false when the app content could not be unpacked.
	 */
	private boolean prepareContent() {
		boolean firstStart = ApplicationUtils.isApplicationLaunchedForFirstTime(this) || !isAppContentOnDevice();

		if (firstStart && !isAppContentOnDevice()) {
			if (!EventsManager.getInstance().extractAppContentPackageFromBundle()) {
				OnScreenLogging.logOnScreen(this, "Error extracting the bundled app content.");
				// Without the app content there is nothing to show.
				new MegDialogManager(this).showExtractionCrashDialog((dialog, which) -> finish());
				return false;
			}
		}

		EventsManager.getInstance().loadAllAppConfigurations();
		EventsManager.getInstance().prepareEvents();

		// The bundled permissions are installed on the first start (installPermissions(false) takes
		// the bundled asset while no permissions are stored; true would create the empty stored
		// files first and install no permissions at all). Later starts use those stored: the
		// server's default permissions while nobody is logged in, else the attendee's own.
		boolean sessionTokenMissing = TextUtils.isEmpty(NetworkingManager.getInstance(this).getSessionToken());
		PermissionsManager.getInstance(this).installPermissions(!firstStart && sessionTokenMissing);

		if (AppConfigurationProvider.isBeaconsEnabled()
				&& MultiEventsApplication.getInstance().getDalronorBootstrapper() == null) {
			MultiEventsApplication.getInstance().initializeDalronorBeacons();
		}

		if (firstStart) {
			extractBundledEventsContent();
		} else {
			EventsManager.getInstance().updateEventsContentStatusFlag();
		}

		return true;
	}

	private static boolean isAppContentOnDevice() {
		return new File(StorageUtils.getInstance().getAppConfigurationStoragePath(), "config.json").exists();
	}

	/**
	 * The bundle may be large, so it is unpacked off the main thread. Its end is told by the
	 * package manager's EXTRACT_BUNDLE_* broadcasts, or COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED.
	 */
	private void extractBundledEventsContent() {
		if (!extractingBundledEventsContent.compareAndSet(false, true)) {
			return;
		}

		new ExtractBundledEventsContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class ExtractBundledEventsContentTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				EventsManager.getInstance().extractBundledEventsContentPackages();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Also when no launcher is left to receive the end of the extraction.
				extractingBundledEventsContent.set(false);
			}
			return null;
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar == null) {
			return;
		}

		toolbar.setBackgroundColor(AppConfigurationProvider.getTitlebarColor());
		toolbar.setTitleTextColor(AppConfigurationProvider.getTitlebarForegroundColor());
		setSupportActionBar(toolbar);

		getFragmentManager().addOnBackStackChangedListener(this::configureActionBar);
	}

	/* WELCOME SCREEN */

	/**
	 * The analytics consent screen. The link the app was opened with waits in it and is followed
	 * once the user answered.
	 */
	private void showWelcomeScreen(Intent intent) {
		if (getFragmentManager().findFragmentByTag("WelcomeScreenFragment") != null) {
			return;
		}

		String link = getIntentMeglink(intent);
		Meglink meglink = TextUtils.isEmpty(link) ? null : new Meglink(link);

		WelcomeScreenFragment welcomeScreenFragment = WelcomeScreenFragment.newInstance(meglink);
		welcomeScreenFragment.show(getFragmentManager(), "WelcomeScreenFragment");
		ApplicationUtils.setWelcomeScreenVisible(this, true);
	}

	private void onWelcomeScreenAnswered(Meglink meglink) {
		// The answer is recorded first: dismissing the screen without it ends the app.
		ApplicationManager.getInstance(this).getAppSharedPreferences().edit()
				.putBoolean("SHARED_PREFERENCE_WELCOME_SCREEN_DISPLAYED", true).apply();

		FragmentUtils.removeWelcomeScreen(this);

		FragmentUtils.openEventsListOrDefaultEvent(this, meglink);

		// With the list shown, the link still has to be opened in its event.
		if (AppConfigurationProvider.isEventsListEnabled() && meglink != null && !TextUtils.isEmpty(meglink.getLink())) {
			afterEventsListResumed(() -> MeglinkUtils.redirectToMeglink(this, meglink.getLink()));
		}
	}

	/* INTENTS */

	/**
	 * Shows the events list and opens what the intent asks for on top of it. Without a list, the
	 * intent's link opens its event, or else the single event opens.
	 */
	private void openEventsListOrEvent(Intent intent) {
		if (AppConfigurationProvider.isEventsListEnabled()) {
			addCurrentEventToLink(intent);
			FragmentUtils.openEventsListOrDefaultEvent(this);
			afterEventsListResumed(() -> handleIntent(intent));
		} else if (!handleIntent(intent)) {
			FragmentUtils.openEventsListOrDefaultEvent(this);
		}
	}

	/**
	 * A link that names no event is for the current event, the one the user was in
	 * (MeglinkUtils.constructMeglinkWithEventIdentifier): the crashed screen's (stored without its
	 * event), or a deep link such as the verification mail's
	 * meg-…://networking/email_verification_successful. The list makes no event current once it
	 * resumes, so the event goes into the link before.
	 */
	private void addCurrentEventToLink(Intent intent) {
		if ("APP_CRASHED_INTENT_ACTION".equals(intent.getAction())) {
			intent.putExtra("APP_CRASHED_MEGLINK_EXTRA", MeglinkUtils.constructMeglinkWithEventIdentifier(intent.getStringExtra("APP_CRASHED_MEGLINK_EXTRA")));
		}
		Uri uri = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
		if (uri != null && ApplicationManager.getInstance(this).getApplicationScheme().equalsIgnoreCase(uri.getScheme())
				&& uri.getQueryParameter("service") == null) {
			intent.setData(Uri.parse(MeglinkUtils.constructMeglinkWithEventIdentifier(uri.toString())));
		}
	}

	/**
	 * The events list makes no event the current one whenever it resumes (EventsListFragment), and
	 * the event shell needs its event set when it starts. A link that opens an event is therefore
	 * followed once the list has resumed: on a device and here alike, a post from onCreate or
	 * onNewIntent runs after onResume.
	 */
	private void afterEventsListResumed(Runnable openLink) {
		handler.post(() -> {
			if (!isFinishing() && !isDestroyed()) {
				openLink.run();
			}
		});
	}

	/**
	 * Returns true when the intent's link or event was sent on.
	 */
	private boolean handleIntent(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return false;
		}

		switch (intent.getAction()) {
			case "APP_CRASHED_INTENT_ACTION":
				return reopenEventAfterCrash(intent);
			case "OPEN_EVENTS_LIST_FROM_MAIN_ACTIVITY_INTENT_ACTION":
				// The list itself is what was asked for.
				return false;
			case Intent.ACTION_VIEW:
				return handleDeepLink(intent.getData());
			default: {
				String link = getIntentMeglink(intent);
				if (TextUtils.isEmpty(link)) {
					return false;
				}
				redirectToMeglink(link);
				return true;
			}
		}
	}

	/**
	 * The link an intent asks to open: the link of a switch of event, of a tapped notification,
	 * or a deep link. Null for other intents. A notification is taken from the application once,
	 * so this is called once per intent.
	 */
	private String getIntentMeglink(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return null;
		}

		switch (intent.getAction()) {
			case "SWITCH_EVENT":
				return intent.getStringExtra("SWITCH_EVENT_MEGLINK");
			case "NOTIFICATION_INTENT": {
				// A tapped group summary opens the group's list (the inbox); a single
				// notification opens its own link.
				String groupMeglink = intent.getStringExtra("PUSH_NOTIFICATION_GROUP_MEGLINK");
				if (!TextUtils.isEmpty(groupMeglink)) {
					MultiEventsApplication.getInstance().setNotificationMessage(null);
					return MeglinkUtils.constructMeglinkWithEventIdentifier(groupMeglink);
				}

				if (MultiEventsApplication.getInstance().getNotificationMessage() == null
						&& intent.getParcelableExtra("BROADCAST_PARAM_NOTIFICATION_MESSAGE") != null) {
					MultiEventsApplication.getInstance().setNotificationMessage(intent.getParcelableExtra("BROADCAST_PARAM_NOTIFICATION_MESSAGE"));
				}
				// The list has made no event current, so the link of an event's push opens in the
				// push's event.
				Event pushEvent = MultiEventsApplication.getInstance().getNotificationMessage() != null
						? MultiEventsApplication.getInstance().getNotificationMessage().getNotificationEvent() : null;
				String notificationLink = new NotificationLauncher(this).launchNotification();
				if (pushEvent != null && notificationLink != null && notificationLink.startsWith(MeglinkUtils.MEGLINK)
						&& !notificationLink.startsWith(MeglinkUtils.MEGLINK_EVENTS_LIST)) {
					notificationLink = notificationLink.replace(MeglinkUtils.MEGLINK, MeglinkUtils.MEGLINK_EVENTS_LIST + "/" + pushEvent.getIdentifier() + "/");
				}
				return notificationLink;
			}
			case Intent.ACTION_VIEW: {
				Uri uri = intent.getData();
				if (uri == null || uri.getQueryParameter("service") != null) {
					return null;
				}
				return uri.toString();
			}
			default:
				return null;
		}
	}

	/**
	 * Deep links come with the app's scheme (meg-&lt;app identifier&gt;://…) or as meglinks. A
	 * link that carries a "service" is the answer of a social login and goes to the login
	 * screens; any other link opens in its event.
	 */
	private boolean handleDeepLink(Uri uri) {
		if (uri == null || uri.getScheme() == null) {
			return false;
		}

		String scheme = uri.getScheme();
		if (!scheme.equalsIgnoreCase(ApplicationManager.getInstance(this).getApplicationScheme())
				&& !scheme.equalsIgnoreCase("meglink")) {
			return false;
		}

		if (uri.getQueryParameter("service") != null) {
			FragmentLauncher.handleMeglink(this, new Meglink(MeglinkUtils.reconstructMeglinkWithSocialParametersFromUri(uri)));
			return true;
		}

		String link = MeglinkUtils.constructMeglinkWithEventIdentifier(uri.toString());
		if (TextUtils.isEmpty(link) || new Meglink(link).isEventsListMeglink()) {
			// The events list is what was asked for.
			return false;
		}

		// An event whose content is not on the device yet is downloaded and unpacked first; the
		// link opens when that is done (DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED).
		Event event = new Meglink(link).getEvent();
		if (event != null && (event.getContentStatus() == Event.EventContentStatus.ContentNotOnDevice
				|| event.getContentStatus() == Event.EventContentStatus.Undefined)) {
			event.downloadAndExtractEventContent(this, new Meglink(link));
			return true;
		}

		redirectToMeglink(link);
		return true;
	}

	/**
	 * Sends the link on to its event, which opens in a new shell. A shell still open ends first:
	 * opening the event closes the database that its screens read from.
	 */
	private void redirectToMeglink(String link) {
		EventBus.getDefault().post(new MainActivity.EventLaunch());
		MeglinkUtils.redirectToMeglink(this, link);
	}

	/**
	 * After a crash the app restarts here and reopens the event of the last screen; the event
	 * shell then opens that screen again.
	 */
	private boolean reopenEventAfterCrash(Intent intent) {
		String crashedMeglink = intent.getStringExtra("APP_CRASHED_MEGLINK_EXTRA");

		Event event = null;
		if (!TextUtils.isEmpty(crashedMeglink)) {
			event = new Meglink(MeglinkUtils.constructMeglinkWithEventIdentifier(crashedMeglink)).getEvent();
		}
		if (event == null) {
			event = EventsManager.getInstance().getCurrentEvent();
		}
		if (event == null) {
			event = EventsManager.getInstance().getDefaultEvent();
		}

		// Without a known event with its content on the device, the list stays.
		if (event == null || event.getContentStatus() != Event.EventContentStatus.ContentOnDevice) {
			return false;
		}

		FragmentUtils.launchEvent(event, this, new Meglink(""), intent);
		return true;
	}
}
