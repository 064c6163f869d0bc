package com.sollezo.main;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.tasks.CheckAndDownloadAppConfigurationTask;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;
import com.sollezo.nativenetworking.messaging.conversation.ConversationFragment;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.bumptech.glide.load.model.GlideUrl;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Common ground of the app's activities: theme and orientation, EventBus registration, the
 * visibility flag that the notification receivers read, the notification snackbars while the
 * activity is on screen, the floating actions menu, the title and the on-screen log.
 */
public class BaseActivity extends AppCompatActivity implements AsyncResponse {

	/**
	 * Set when this activity comes back from an activity it started (settings, camera, gallery),
	 * so the next resume does not repeat the work of a fresh start.
	 */
	public boolean returnFromAnotherActivity;

	private FirebaseAnalytics firebaseAnalytics;

	private BroadcastReceiver notificationsReceiver;

	private BroadcastReceiver connectivityReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be in place before any view is created, so before super.onCreate.
		setTheme(StylesAndThemesUtils.getApplicationStyle());

		super.onCreate(savedInstanceState);

		OrientationUtils.INSTANCE.configureApplicationOrientation(this);

		// Registered for the whole life of the activity, so results of background work that end
		// while another activity is on top still reach it.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MultiEventsApplication.getInstance().setActivityVisible(true);

		registerNotificationsReceiver();
		registerConnectivityReceiver();
	}

	@Override
	protected void onPause() {
		// The receivers only turn notifications into snackbars while this activity is shown. Once
		// no activity is visible, the receivers post system notifications instead.
		unregisterNotificationsReceiver();
		unregisterConnectivityReceiver();

		MultiEventsApplication.getInstance().setActivityVisible(false);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		super.onDestroy();
	}

	/**
	 * Shows the title in the app's font and size. A null title leaves the current one.
	 */
	@Override
	public void setTitle(CharSequence title) {
		if (title == null) {
			return;
		}

		CharSequence styledTitle = StylesAndThemesUtils.getToolBarTitle(this, title);
		if (TextUtils.isEmpty(styledTitle)) {
			styledTitle = title;
		}

		super.setTitle(styledTitle);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(styledTitle);
		}
	}

	/**
	 * Handles the in-process messages every activity reacts to. Subclasses override it, call
	 * super and add their own actions.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
		if (broadcastEvent == null) {
			return;
		}

		BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();
		if (action == null) {
			return;
		}

		// Only the activity on screen tells about new networking messages and meetings.
		if (!isActivityInForeground()) {
			return;
		}

		if (action == BroadcastEvent.BroadcastEventAction.NETWORKING_MESSAGE_RECEIVED) {
			Bundle bundle = broadcastEvent.getBundle();
			if (bundle == null) {
				return;
			}

			String attendeeUuid = bundle.getString("BROADCAST_PARAM");
			String eventUuid = bundle.getString("BROADCAST_SECOND_PARAM");

			// The open conversation with this attendee shows the message itself.
			Fragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
			if (lastFragment instanceof ConversationFragment
					&& ((ConversationFragment) lastFragment).getRemoteAttendee() != null
					&& TextUtils.equals(((ConversationFragment) lastFragment).getRemoteAttendee().getUuid(), attendeeUuid)) {
				return;
			}

			new MegDialogManager(this).showNetworkingMessageSnackbarNotification(attendeeUuid, eventUuid, isCurrentEventUuid(eventUuid));
		} else if (action == BroadcastEvent.BroadcastEventAction.NETWORKING_MEETING_RECEIVED) {
			Bundle bundle = broadcastEvent.getBundle();
			if (bundle == null) {
				return;
			}

			String meetingUuid = bundle.getString("BROADCAST_PARAM");
			int meetingStatus = bundle.getInt("BROADCAST_SECOND_PARAM");
			String eventUuid = bundle.getString("BROADCAST_THIRD_PARAM");

			new MegDialogManager(this).showNetworkingMeetingMessageSnackbarNotification(meetingUuid, meetingStatus, eventUuid, isCurrentEventUuid(eventUuid));
		}
	}

	/* FLOATING CONTROLS AND SNACKBARS */

	public CustomFloatingActionsMenu getFloatingActionsMenu() {
		return (CustomFloatingActionsMenu) findViewById(R.id.floating_action_menu);
	}

	/**
	 * The CoordinatorLayout of the activity's layout, which moves the floating controls out of a
	 * snackbar's way. Null for layouts without one.
	 */
	public View getSnackBarCoordinatorLayout() {
		return findViewById(R.id.coordinatorLayout);
	}

	/* TITLE AND ACTION BAR */

	/**
	 * Refreshes the activity after its fragments changed. Subclasses add their bars.
	 */
	public void updateActivity() {
		configureActionBar();
	}

	/**
	 * Sets the title from the fragment on top: the sub container's fragment first, then the main
	 * container's. A screen without a title of its own here (lists, detail views, the map keep
	 * theirs in their own field) has set the activity's title itself, and that title stays. With
	 * no screen the event or app title is shown.
	 */
	public void configureActionBar() {
		if (getSupportActionBar() == null) {
			return;
		}

		Fragment subFragment = getFragmentManager().findFragmentById(R.id.sub_fragment_container);
		Fragment mainFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

		String title = getFragmentTitle(subFragment);
		if (TextUtils.isEmpty(title)) {
			title = getFragmentTitle(mainFragment);
		}
		if (TextUtils.isEmpty(title)) {
			if (subFragment instanceof BaseFragment || mainFragment instanceof BaseFragment) {
				return;
			}
			title = MainUtils.getApplicationOrEventTitle(this);
		}

		setTitle(title);
	}

	private static String getFragmentTitle(Fragment fragment) {
		if (!(fragment instanceof BaseFragment)) {
			return null;
		}
		return ((BaseFragment) fragment).getTitle();
	}

	/* ON-SCREEN LOG */

	/**
	 * Shows the whole log text in the log sheet at the bottom of the screen. Logcat text and the
	 * app's own log each have their own field. Called from any thread; layouts without the sheet
	 * ignore it.
	 */
	public void updateLogger(final String text, final boolean isLogcat) {
		runOnUiThread(() -> showLogText(text, isLogcat));
	}

	private void showLogText(String text, boolean isLogcat) {
		View loggerView = findViewById(R.id.on_screen_logger);
		if (loggerView == null) {
			return;
		}

		TextView logTextView = (TextView) findViewById(isLogcat ? R.id.on_screen_logcat_text : R.id.on_screen_log_text);
		if (logTextView == null) {
			return;
		}

		logTextView.setText(text);
		logTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		loggerView.setVisibility(View.VISIBLE);
	}

	/* APP CONTENT */

	/**
	 * Starts a check of the app content (app configuration and events list) on the server.
	 * Returns true only when a check was started; its end is told by the
	 * CHECK_AND_DOWNLOAD_APP_CONFIGURATION_* broadcasts. No check starts while one runs, while the
	 * bundled content or an event's content is being unpacked (the events are prepared again after
	 * the check), or when the connection does not allow it (the wifi-only setting holds back the
	 * checks not asked for by the user). A check asked for that cannot start is told as failed.
	 */
	public boolean performAppContentUpdate(boolean forceUpdate, boolean showToasts) {
		if (CheckAndDownloadAppConfigurationTask.isRunning()) {
			return false;
		}

		boolean contentBeingUnpacked = (this instanceof EventsListActivity && ((EventsListActivity) this).isPerformingAppContentUpdate())
				|| EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted();
		if (contentBeingUnpacked) {
			return false;
		}

		if (!MainUtils.canPerformContentUpdate(this, forceUpdate)) {
			if (forceUpdate) {
				CheckAndDownloadAppConfigurationTask.tellFailure(this, true);
			}
			return false;
		}

		return new CheckAndDownloadAppConfigurationTask(this, forceUpdate, showToasts).start();
	}

	/* ANALYTICS */

	/**
	 * Created on first use, and only while the user agreed to analytics. Null when analytics is
	 * off or Firebase is not available on the device.
	 */
	public FirebaseAnalytics getFirebaseAnalytics() {
		if (firebaseAnalytics != null && EventsManager.getInstance().isAnalyticsEnabled()) {
			return firebaseAnalytics;
		}

		if (!EventsManager.getInstance().isAnalyticsEnabled()) {
			return null;
		}

		try {
			firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		} catch (Exception e) {
			e.printStackTrace();
			firebaseAnalytics = null;
		}

		return firebaseAnalytics;
	}

	/* ASYNC RESPONSE */

	@Override
	public void onAsyncResponseProcessFinish() {
		// Nothing of the activity waits for the task: the fragment that started it shows its own
		// progress.
	}

	/**
	 * Downloads the document at its resolved address into the device's downloads folder, named
	 * after the address.
	 *
	 * @param output   the final address after all redirects
	 * @param fileName the address or file name the task started from
	 */
	@Override
	public void processAsyncResponseFinish(String output, String fileName) {
		if (TextUtils.isEmpty(output) || !URLUtil.isNetworkUrl(output)) {
			Toast.makeText(this, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
			return;
		}

		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadManager == null) {
			return;
		}

		String downloadFileName = URLUtil.guessFileName(output, null, null);

		try {
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(output));
			// A file on the private asset server takes the asset service's token, as the app's own
			// downloads do.
			GlideUrl urlWithHeaders = DocumentUtils.getUrlWithHeaders(this, output);
			if (urlWithHeaders != null) {
				for (java.util.Map.Entry<String, String> header : urlWithHeaders.getHeaders().entrySet()) {
					request.addRequestHeader(header.getKey(), header.getValue());
				}
			}
			request.setTitle(downloadFileName);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName);
			downloadManager.enqueue(request);

			Toast.makeText(this, LocalizationManager.getString("documents_downloading"), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
		}
	}

	/* SYSTEM BROADCASTS */

	/**
	 * The connectivity state the screens show (NetworkStateManager, which broadcasts
	 * NETWORK_STATE_CHANGED) follows the system's connectivity broadcasts while this activity is
	 * shown. The state is read once at registration, as the sticky broadcast tells it on a device.
	 */
	private void registerConnectivityReceiver() {
		if (connectivityReceiver == null) {
			connectivityReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					NetworkStateManager.NetworkState previous = NetworkStateManager.getInstance().getCurrentNetworkState();
					NetworkStateManager.NetworkState current = NetworkStateManager.getInstance().updateNetworkState(intent, context);
					// Back online: the messaging connects again (it gives up while offline).
					if (previous == NetworkStateManager.NetworkState.Offline && current == NetworkStateManager.NetworkState.Online
							&& NetworkingManager.getInstance(context).isAttendeeLogged()) {
						NetworkingMessagingManager.getInstance(context).connectToMessagingServerImmediate();
					}
				}
			};
		}

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(connectivityReceiver, filter);
		}
		NetworkStateManager.getInstance().updateNetworkState(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), this);
	}

	private void unregisterConnectivityReceiver() {
		if (connectivityReceiver == null) {
			return;
		}

		try {
			unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void registerNotificationsReceiver() {
		if (notificationsReceiver != null) {
			return;
		}

		notificationsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleNotificationIntent(intent);
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("PUSH_NOTIFICATION_INTENT_ACTION");
		filter.addAction("SESSION_NOTIFICATION_INTENT_ACTION");
		filter.addAction("BROADCAST_BEACON_EVENT");

		// The broadcasts come from the app's own receivers, so the receiver is not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(notificationsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(notificationsReceiver, filter);
		}
	}

	private void unregisterNotificationsReceiver() {
		if (notificationsReceiver == null) {
			return;
		}

		try {
			unregisterReceiver(notificationsReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		notificationsReceiver = null;
	}

	private void handleNotificationIntent(Intent intent) {
		if (intent == null || intent.getAction() == null || isFinishing()) {
			return;
		}

		MegDialogManager megDialogManager = new MegDialogManager(this);

		switch (intent.getAction()) {
			case "PUSH_NOTIFICATION_INTENT_ACTION": {
				String message = intent.getStringExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA");
				String meglink = intent.getStringExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA");
				String eventUuid = intent.getStringExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA");

				if (TextUtils.isEmpty(message)) {
					return;
				}

				megDialogManager.showPushNotificationSnackbar(message, getNotificationMeglink(meglink, eventUuid));
				break;
			}
			case "SESSION_NOTIFICATION_INTENT_ACTION": {
				String message = intent.getStringExtra(Intent.EXTRA_TEXT);
				String sessionUuid = intent.getStringExtra("NOTIFICATION_SESSION_UUID");
				String eventIdentifier = intent.getStringExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER");

				if (TextUtils.isEmpty(message)) {
					return;
				}

				megDialogManager.showSessionReminderSnackbarNotification(message, sessionUuid, eventIdentifier);
				break;
			}
			case "BROADCAST_BEACON_EVENT": {
				String title = intent.getStringExtra("BROADCAST_PARAM_MESSAGE_TITLE");
				String content = intent.getStringExtra("BROADCAST_PARAM_MESSAGE_CONTENT");
				String meglink = intent.getStringExtra("BROADCAST_PARAM_MESSAGE_URL");

				// The content is the message; a beacon without content shows its title.
				String message = TextUtils.isEmpty(content) ? title : content;
				if (TextUtils.isEmpty(message)) {
					return;
				}

				megDialogManager.showBeaconSnackBarNotification(message, meglink);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * A push link without an event segment belongs to the event the push was sent for, when the
	 * push names one; otherwise to the current event.
	 */
	private static String getNotificationMeglink(String meglink, String eventUuid) {
		if (TextUtils.isEmpty(meglink)) {
			return meglink;
		}

		Event event = EventsManager.getInstance().getEventWithUuid(eventUuid);
		if (event != null && meglink.startsWith(MeglinkUtils.MEGLINK) && !meglink.startsWith(MeglinkUtils.MEGLINK_EVENTS_LIST)) {
			return meglink.replace(MeglinkUtils.MEGLINK, MeglinkUtils.MEGLINK + "events/" + event.getIdentifier() + "/");
		}

		return MeglinkUtils.constructMeglinkWithEventIdentifier(meglink);
	}

	private static boolean isCurrentEventUuid(String eventUuid) {
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent == null) {
			return false;
		}
		// A message without an event belongs to the event it arrives in.
		return TextUtils.isEmpty(eventUuid) || eventUuid.equalsIgnoreCase(currentEvent.getUuid());
	}

	/**
	 * True between onResume and onPause.
	 */
	protected boolean isActivityInForeground() {
		return notificationsReceiver != null;
	}
}
