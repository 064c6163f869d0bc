/*
 * Turns a Meglink carried in a Bundle into the screen it names and pushes that screen onto the
 * activity's fragment back stack. handleMeglink is the entry point: it drops restricted,
 * inaccessible or other-event links, then createFragmentFromBundle picks a builder by link kind
 * (networking, website, map, favorites, legal, lists, single entity and more). Some link kinds
 * start an action instead, such as a phone call, an email, a document viewer, the settings screen
 * or a restart, and their builders return null so nothing is pushed. Builders may write into the
 * same parameters Bundle that handleMeglink later attaches to the fragment with setParameters, so
 * keys added during creation reach the screen. Every member is static and takes the Activity on
 * each call.
 */
package com.sollezo.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.LegalManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.beacons.BeaconsManager;
import com.sollezo.beacons.BeaconsSettingsFragment;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.detailview.sections.ProfileImage;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoriteEntity;
import com.sollezo.favorites.FavoriteEntityUtils;
import com.sollezo.favorites.FavoritesFilterItem;
import com.sollezo.favorites.FavoritesListViewFragment;
import com.sollezo.favorites.FavoritesUtils;
import com.sollezo.fragments.HomeScreenFragment;
import com.sollezo.fragments.ImprintFragment;
import com.sollezo.fragments.MoreTabFragment;
import com.sollezo.fragments.NoteFragment;
import com.sollezo.fragments.VideoFragment;
import com.sollezo.fragments.WebviewFragment;
import com.sollezo.inbox.InboxFragment;
import com.sollezo.inbox.MessageDetailViewFragment;
import com.sollezo.listview.CategoriesListViewFragment;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewFragmentFactory;
import com.sollezo.listview.SessionsListViewFragment;
import com.sollezo.listview.UpcomingSessionsListViewFragment;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.map.AnnotationWrapper;
import com.sollezo.map.MapParentViewFragment;
import com.sollezo.map.MapUtils;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.meglinks.RestrictedItem;
import com.sollezo.menu.MenuFragment;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.availability.MeetingsAvailabilityFragment;
import com.sollezo.nativenetworking.editprofile.EditProfileFragment;
import com.sollezo.nativenetworking.list.AttendeesListFragment;
import com.sollezo.nativenetworking.login.AccessCodeAuthenticationFragment;
import com.sollezo.nativenetworking.login.ChangePasswordFragment;
import com.sollezo.nativenetworking.login.EmailAuthenticationFragment;
import com.sollezo.nativenetworking.login.LoginFragment;
import com.sollezo.nativenetworking.login.OptInFragment;
import com.sollezo.nativenetworking.login.ResendCredentialsFragment;
import com.sollezo.nativenetworking.login.SignUpLoginParentFragment;
import com.sollezo.nativenetworking.meeting.MeetingDetailViewFragment;
import com.sollezo.nativenetworking.meeting.MeetingsListFragment;
import com.sollezo.nativenetworking.messaging.conversation.ConversationFragment;
import com.sollezo.nativenetworking.profile.EditProfileHeaderBackgroundFragment;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.scan.detail.ScanDetailViewFragment;
import com.sollezo.scan.list.ScansListFragment;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.ShareUtils;

import java.util.List;
import java.util.Locale;

/**
 * Holds no fields; every call reads its state from the Activity, the Bundle and the manager
 * singletons it consults.
 */
public class FragmentLauncher {

	/* MAIN METHOD */

	public static BaseFragment handleMeglink(Activity activity, Meglink meglink) {
		// Wraps a bare Meglink under the MEGLINK_BUNDLE key and defers to the Bundle overload, so
		// both entry points run the same checks. A null activity or link returns null before the
		// drawer is touched.
		if (activity == null) {
			return null;
		}
		if (meglink == null) {
			return null;
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable("MEGLINK_BUNDLE", meglink);
		return handleMeglink(activity, bundle);
	}

	/**
	 * Runs its gates in a fixed order, and each one can end the call with null: missing link,
	 * restricted uuid, restricted item, events-list link, event content not yet on the device,
	 * inaccessible link, and a link for another event. Only after all of them pass is a fragment
	 * built, decorated with the title, drawer and sub-container flags from the bundle, and pushed.
	 * A fragment built with ADD_TO_BACKSTACK set to false is returned without being pushed.
	 */
	public static BaseFragment handleMeglink(Activity activity, Bundle parametersBundle) {
		if (activity == null) {
			return null;
		}

		// The drawer is closed before the null-bundle check, so even a call with no link to handle
		// dismisses it.
		MainUtils.closeNavigationDrawer(activity);

		// There isn't a new Meglink to be handled
		if (parametersBundle == null) {
			return null;
		}

		// The Meglink is read from MEGLINK_BUNDLE, the key that the Meglink overload and
		// createAuthenticationFragment both write.
		Meglink meglink = parametersBundle.getParcelable("MEGLINK_BUNDLE");

		if (meglink == null || meglink.getLink() == null) {
			return null;
		}

		// A restricted link uuid is dropped silently. A restricted item, handled below, is instead
		// passed to FragmentUtils.handleRestrictedItem together with the title.
		if (PermissionsManager.getInstance(activity).isRestricted(meglink.getUuid())) {
			return null;
		}

		String title = parametersBundle.getString("TITLE_BUNDLE");
		RestrictedItem restrictedItem = meglink.getRestrictedItem();

		if (restrictedItem != null) {
			// The item's restricted flag is refreshed from PermissionsManager before it is read,
			// so a value carried in the parcel does not decide the outcome.
			restrictedItem.setRestricted(PermissionsManager.getInstance(activity).isRestricted(restrictedItem.getUuid()));
			if (restrictedItem.isRestricted()) {
				FragmentUtils.handleRestrictedItem(activity, meglink, restrictedItem, title);
				return null;
			}
		}

		// An events-list link never produces a fragment. It restarts the application when the
		// events list is enabled, and otherwise finishes this activity.
		if (meglink.isEventsListMeglink()) {
			if (AppConfigurationProvider.isEventsListEnabled()) {
				MainUtils.restartApplication(activity);
			} else {
				activity.finish();
			}

			return null;
		}

		// If the linked event's content status is Undefined or ContentNotOnDevice, the event
		// downloads and extracts its content with this link passed along, and the call returns
		// null. Any other status falls through to normal handling.
		if (meglink.getEvent() != null) {
			Event event = meglink.getEvent();
			switch (event.getContentStatus()) {
				case Undefined:
				case ContentNotOnDevice: {
					event.downloadAndExtractEventContent(activity, meglink);
					return null;
				}
				default:
					break;
			}
		}

		if (!MeglinkUtils.isMeglinkAccessible(activity, meglink)) {
			return null;
		}

		// Meglinks that don't belong to the current event are handed over to the events list
		if ((!meglink.isCurrentEventMeglink() && AppConfigurationProvider.isAppLevelLoginEnabled() && NetworkingManager.getInstance(activity).isAttendeeLogged()) ||
				(!meglink.isCurrentEventMeglink() && !AppConfigurationProvider.isAppLevelLoginEnabled())) {
			// The condition above reduces to this: the link is not for the current event, and
			// either app-level login is off or an attendee is logged in. With app-level login on
			// and nobody logged in, a link for another event continues into fragment creation
			// instead.
			BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.MULTI_EVENT_LAUNCH_EVENTS_LIST, meglink));
			return null;
		}

		// Creation may itself start an action (call, email, document, settings) and return null,
		// in which case nothing is decorated or pushed.
		BaseFragment fragment = createFragmentFromBundle(activity, parametersBundle);
		if (fragment == null) {
			return null;
		}
		// Attaching the whole bundle hands the screen any keys the builders added, such as the map
		// focus values written by createMapFragment.
		fragment.setParameters(parametersBundle);

		// The drawer flag from the bundle is applied only when the key is present. When it is
		// absent, builders that set the indicator themselves keep their choice: the legal webview
		// sets false and more-tab detail views set true.
		if (parametersBundle.containsKey("DRAWER_INDICATOR_VISIBLE")) {
			fragment.setDrawerIndicatorVisible(parametersBundle.getBoolean("DRAWER_INDICATOR_VISIBLE"));
		}
		// The bundle title is used as a localization key and overwrites any title a builder set.
		// An empty or missing one leaves the builder's title in place.
		if (!TextUtils.isEmpty(title)) {
			fragment.setTitle(LocalizationManager.getString(title));
		}

		// CLEAN_SUB_BACKSTACK is forwarded only when present, so the fragment's own default holds
		// otherwise.
		if (parametersBundle.containsKey("CLEAN_SUB_BACKSTACK")) {
			fragment.setClearSubContainer(parametersBundle.getBoolean("CLEAN_SUB_BACKSTACK"));
		}

		// Networking screens ignore ADD_TO_BACKSTACK and are always pushed. Inside this branch the
		// second operand of the flag is already true, so the last argument reduces to "app-level
		// login is off"; with app-level login on, the screen is pushed without a back-stack entry.
		// Other screens get an entry unless the bundle holds ADD_TO_BACKSTACK set to false, in
		// which case the fragment is returned but never pushed.
		if (NetworkingFragmentUtils.isNetworkingFragment(fragment)) {
			// If app level login is enabled, networking screens should NOT be added to the backstack
			addFragmentToBackStack(activity, fragment, meglink, !(AppConfigurationProvider.isAppLevelLoginEnabled() && NetworkingFragmentUtils.isNetworkingFragment(fragment)));
		} else if (!parametersBundle.containsKey("ADD_TO_BACKSTACK") || parametersBundle.getBoolean("ADD_TO_BACKSTACK")) {
			addFragmentToBackStack(activity, fragment, meglink, true);
		}

		return fragment;
	}

	/* BUNDLE FRAGMENT CREATION */

	private static BaseFragment createFragmentFromBundle(Activity activity, Bundle parametersBundle) {
		// This check uses TextUtils.isEmpty, so an empty link string is rejected here as well as a
		// null one.
		if (parametersBundle == null) {
			return null;
		}

		Meglink meglink = parametersBundle.getParcelable("MEGLINK_BUNDLE");
		if (meglink == null || TextUtils.isEmpty(meglink.getLink())) return null;

		// A link that carries a service parameter is an authentication request and takes
		// precedence over every other kind. REDIRECT_MEGLINK from the bundle, which may be null,
		// is passed on as the redirect.
		if (meglink.hasServiceAsParameter()) {
			Meglink redirectMeglink = parametersBundle.getParcelable("REDIRECT_MEGLINK");
			String service = meglink.getMeglinkParameterValue("service");
			return createAuthenticationFragment(activity, meglink, redirectMeglink, service);
		}

		// Networking links go to openNetworkingScreen, which rereads the same bundle. Every other
		// kind is resolved in the branch below.
		if (meglink.isNetworkingMeglink()) {
			return openNetworkingScreen(activity, parametersBundle);
		} else {
			String title = parametersBundle.getString("TITLE_BUNDLE");
			Meglink redirectMeglink = parametersBundle.getParcelable("REDIRECT_MEGLINK");
			// Without a bundle title, the application or event title from MainUtils becomes
			// fragmentTitle. It labels emails, videos, documents and several list screens.
			String fragmentTitle = TextUtils.isEmpty(title) ? MainUtils.getApplicationOrEventTitle(activity) : title;
			BaseFragment fragment = null;

			// Telephone and mail links act at once with the substructed link's string and return
			// null, so no screen is pushed. They are tested before the screen chain, so they win
			// over any screen kind.
			if (meglink.isTelephone() && meglink.getSubstructedMeglink() != null) {
				ShareUtils.callPhone(activity, meglink.getSubstructedMeglink().getLink());
				return null;
			}

			if (meglink.isMail() && meglink.getSubstructedMeglink() != null) {
				ShareUtils.sendEmail(activity, meglink.getSubstructedMeglink().getLink(), fragmentTitle);
				return null;
			}

			// The chain below is first-match: a link that answers true to several predicates takes
			// the earliest branch. HTML links get an untitled webview loaded from the link's HTML
			// string.
			if (meglink.isHtml()) {
				fragment = WebviewFragment.newInstance(null);
				((WebviewFragment) fragment).setHtmlString(meglink.getHtml());
			} else if (meglink.isVideo()) {
				fragment = VideoFragment.newInstance(fragmentTitle);
				((VideoFragment) fragment).setVideoPath(meglink.getLink());
				((VideoFragment) fragment).setUrl(meglink.getUrl());
				((VideoFragment) fragment).setUuid(meglink.getUuid());
				((VideoFragment) fragment).setWelcomeVideo(false);
			} else if (meglink.isPDF()) {
				// The document is logged as a navigation event, then opened through DocumentUtils.
				// It shows in the sub container unless the link asks for full screen, and the link
				// string is passed for two arguments. DocumentUtils handles the display, so the
				// call returns null.
				LoggingUtils.logEvent(activity, null, "navigation", "switch_to_screen", meglink.getLink());
				DocumentUtils.openDocument(activity, !meglink.showAsFullScreen(), meglink, fragmentTitle, meglink.getLink(), meglink.getLink(), meglink.getUuid());
				return null;
			} else if (meglink.isWebsite()) {
				// Only the website branch attaches the redirect link from the bundle to the
				// fragment. Social-login websites are flagged on the webview.
				fragment = WebviewFragment.newInstance(fragmentTitle);
				((WebviewFragment) fragment).setIsSocialLoginWebsite(meglink.isSocialLoginWebsite());
				((WebviewFragment) fragment).setLink(meglink);
				fragment.setRedirectMeglink(redirectMeglink);
			} else if (meglink.isHome()) {
				fragment = new HomeScreenFragment();
			} else if (meglink.isBeaconMeglink() && BeaconsManager.getInstance(activity).isBeaconServiceAvailable()) {
				// A beacon link opens beacon settings only when the beacon service is available.
				// Otherwise it falls through to the map, favorites, legal and substructed-link
				// branches.
				fragment = BeaconsSettingsFragment.newInstance();
			} else if (meglink.isMapMeglink()) {
				// The map builder may write focus keys into parametersBundle, which handleMeglink
				// later attaches to the fragment.
				fragment = createMapFragment(activity, meglink, parametersBundle);
			} else if (meglink.isFavoriteMeglink()) {
				fragment = createFavoritesFragment(activity, meglink, fragmentTitle);
			} else if (meglink.isLegalMeglink()) {
                // A substructed link equal to legal, ignoring case, opens the legal screen through
                // FragmentUtils and returns null. Any other value names a legal text: its action
                // is both the LegalManager key and the localization key for the webview title.
                Meglink substructedMeglink = meglink.getSubstructedMeglink();
                if(substructedMeglink.getLink().equalsIgnoreCase("legal")){
                    FragmentUtils.openLegalFragment(activity);
                    return null;
                }
                String html = HtmlUtils.getDescriptionToSupportedHtmlFormat(activity, LegalManager.getLegal(activity, substructedMeglink.getAction()));
                fragment = WebviewFragment.newInstance(LocalizationManager.getString(substructedMeglink.getAction()));
                ((WebviewFragment) fragment).setLegalWebsite(meglink.isLegalMeglink());
                ((WebviewFragment) fragment).setHtmlString(html);
				// The legal webview hides the drawer indicator. handleMeglink overrides this only
				// when the bundle carries DRAWER_INDICATOR_VISIBLE.
				fragment.setDrawerIndicatorVisible(false);
			} else {
				// The remaining kinds are tested on the substructed link first (flexible list,
				// inbox, upcoming, preview), then on the full link (message, collection, general).
				// Anything left over is treated as a single entity.
				Meglink substructedMeglink = meglink.getSubstructedMeglink();
				if (substructedMeglink.isFlexibleList()) {
					// SUB_SCREEN reads as false when absent, which is the default of
					// Bundle.getBoolean.
					fragment = createFlexibleListFragment(activity, meglink, parametersBundle.getBoolean("SUB_SCREEN"));
				} else if (substructedMeglink.isInbox()) {
					fragment = InboxFragment.newInstance(meglink);
					fragment.setEntity(DatabaseEntityAliases.Inbox);
				} else if (substructedMeglink.isUpcoming()) {
					// Upcoming sessions get no query here. The all-sessions flag comes from the
					// substructed link.
					fragment = UpcomingSessionsListViewFragment.newInstance(meglink, null, fragmentTitle);
					((SessionsListViewFragment) fragment).setAllSessionsEnabled(substructedMeglink.isAllEnabled());
				} else if (substructedMeglink.isPreview()) {
					fragment = createPreviewFragment(activity, meglink, fragmentTitle);
				} else if (meglink.isMessageMeglink()) {
					fragment = MessageDetailViewFragment.newInstance(meglink);
				} else if (meglink.isCollection()) {
					// A collection needs at least one path piece, and the first piece names the
					// database entity to list. No query is passed, so createListFragment supplies
					// any entity-specific filter.
					if (substructedMeglink.getPathPieces() == null || substructedMeglink.getPathPieces().length == 0) {
						return null;
					}
					fragment = createListFragment(activity, null, meglink, DatabaseEntityHelper.resolveToDatabaseEntity(substructedMeglink.getPathPieces()[0]), fragmentTitle);
				} else if (meglink.isGeneral()) {
					// General links use path piece 1 to pick a special screen, such as imprint,
					// welcome video, update, settings or legal.
					fragment = createSpecialScreenFragment(activity, parametersBundle, fragmentTitle, meglink);
				} else {
					// The fallback reads an optional ListQueryProvider from QUERY_PROVIDER_BUNDLE.
					// Only the product-category case of createEntityFragment uses it.
					fragment = createEntityFragment(activity, meglink, parametersBundle.getParcelable("QUERY_PROVIDER_BUNDLE"), fragmentTitle);
				}
			}

			if (fragment != null) {
				// Each built fragment is told whether to appear in the sub container; full-screen
				// links set false. Null results, including those that started an action, skip this
				// step.
				fragment.setShowSubFragment(!meglink.showAsFullScreen());
			}

			return fragment;
		}
	}

	/* NETWORKING METHODS */

	private static BaseFragment openNetworkingScreen(Activity activity, Bundle parametersBundle) {
		// Checks run in this order: logout and credential-resend links first, then the
		// registration flow, and only when no registration step applies and an attendee is logged
		// in, a concrete networking screen chosen by substrings of the link.
		if (activity == null) {
			return null;
		}

		MainUtils.closeNavigationDrawer(activity);

		if (parametersBundle == null) {
			return null;
		}

		Meglink redirectMeglink = parametersBundle.getParcelable("REDIRECT_MEGLINK");
		String title = parametersBundle.getString("TITLE_BUNDLE");

		// CLOSED_NETWORKING_BUNDLE selects the access-code-only path in
		// createNetworkingRegistrationFragment. A missing key counts as false.
		boolean isClosedNetworkingEnabled = parametersBundle.containsKey("CLOSED_NETWORKING_BUNDLE") && parametersBundle.getBoolean("CLOSED_NETWORKING_BUNDLE");
		Meglink meglink = parametersBundle.getParcelable("MEGLINK_BUNDLE");
		if (meglink == null || TextUtils.isEmpty(meglink.getLink())) {
			return null;
		}

		BaseFragment fragment = null;

		// Matching is by substring on the whole link, so any link containing logout is a logout.
		// In testing mode the logout task starts without asking; otherwise a confirmation dialog
		// is shown. Both paths return null.
		if (meglink.getLink().contains("logout")) {
			if (ApplicationManager.getInstance(activity).isInTestingMode()) {
				NetworkingLogoutUtils.startLogoutTask(activity);
				return null;
			} else {
				MegDialogManager megDialogManager = new MegDialogManager(activity);
				megDialogManager.showLogoutDialog();
				return null;
			}
		}

		// access_code_resend is tested before password_resend. Each resend screen receives only
		// the redirect link's string, or null when there is no redirect.
		if (meglink.getLink().contains("access_code_resend")) {
			String redirectMeglinkFromBundle = null;
			if (redirectMeglink != null) {
				redirectMeglinkFromBundle = redirectMeglink.getLink();
			}
			fragment = ResendCredentialsFragment.newInstance(ResendCredentialsFragment.ResendCredentialsType.ACCESS_CODE, redirectMeglinkFromBundle);
		} else if (meglink.getLink().contains("password_resend")) {
			String redirectMeglinkFromBundle = null;
			if (redirectMeglink != null) {
				redirectMeglinkFromBundle = redirectMeglink.getLink();
			}
			fragment = ResendCredentialsFragment.newInstance(ResendCredentialsFragment.ResendCredentialsType.PASSWORD, redirectMeglinkFromBundle);
		} else {
			// With a redirect link present, that link is given this link's parameters and the
			// registration flow is built around it. Values such as access_code and redirectScreen
			// therefore still reach createNetworkingRegistrationFragment.
			if (redirectMeglink != null) {
				redirectMeglink.setParameters(meglink.getParameters());
				fragment = createNetworkingRegistrationFragment(activity, redirectMeglink, isClosedNetworkingEnabled);
			} else {
				fragment = createNetworkingRegistrationFragment(activity, meglink, isClosedNetworkingEnabled);
			}
			// Registration steps set their own localized title, so the bundle title is cleared
			// here and not applied further down.
			title = "";
		}

		// A null fragment here means no registration step applies. Permission updates are
		// requested before the logged-in screens are chosen.
		if (fragment == null) {
			PermissionsManager.getInstance(activity).checkForPermissionsUpdates();
		}

		// Logged-in routing depends on the host activity. In EventsListActivity, only
		// app-level-login or events-list links act, opening the events list or the default event
		// and returning null. In MainActivity, link substrings pick the screen. Any other activity
		// gets null.
		if (fragment == null && NetworkingManager.getInstance(activity).isAttendeeLogged()) {
			if (activity instanceof EventsListActivity) {
				if (AppConfigurationProvider.isAppLevelLoginEnabled() || meglink.isEventsListMeglink()) {
					FragmentUtils.openEventsListOrDefaultEvent(activity, redirectMeglink);
					return null;
				}
			} else if (activity instanceof MainActivity) {
				// The substring tests are first-match, so order matters: for example, edit_profile
				// is tested before edit_header_background. The my_profile branch opens the profile
				// through NetworkingFragmentUtils and leaves fragment null, so this method returns
				// null for it.
				if (meglink.getLink().contains("my_profile")) {
					NetworkingFragmentUtils.openMyProfileScreen(activity);
				} else if (meglink.getLink().contains("conversation")) {
					// Each conversation flag is true only when its parameter text parses as true
					// under Boolean.parseBoolean; a missing parameter gives false. The attendee
					// uuid goes both into the arguments bundle under REMOTE_PARTICIPANT_UUID and
					// onto the fragment itself.
					String attendeeUuid = meglink.getMeglinkParameterValue("attendee_uuid");
					String attendeeOptedOutAsString = meglink.getMeglinkParameterValue("attendee_opted_out");
					boolean attendeeOptedOut = attendeeOptedOutAsString != null && Boolean.parseBoolean(attendeeOptedOutAsString);
					String attendeeHiddenAsString = meglink.getMeglinkParameterValue("attendee_hidden");
					boolean attendeeHidden = attendeeHiddenAsString != null && Boolean.parseBoolean(attendeeHiddenAsString);

					Bundle conversationFragmentBundle = new Bundle();
					conversationFragmentBundle.putString("REMOTE_PARTICIPANT_UUID", attendeeUuid);
					fragment = ConversationFragment.newInstance();
					((ConversationFragment)fragment).setRemoteAttendeeOptedOut(attendeeOptedOut);
					((ConversationFragment)fragment).setRemoteAttendeeHidden(attendeeHidden);
					((ConversationFragment)fragment).setRemoteAttendeeUuid(attendeeUuid);
					fragment.setArguments(conversationFragmentBundle);
				} else if (meglink.isInbox()) {
					fragment = InboxFragment.newInstance(meglink);
					fragment.setEntity(DatabaseEntityAliases.Inbox);
				} else if (meglink.getLink().contains("meetings")) {
					// A non-empty meeting_uuid opens that meeting's detail. Without one, the
					// meetings list is shown for the Meeting entity.
					String meetingUuid = meglink.getMeglinkParameterValue("meeting_uuid");
					if (!TextUtils.isEmpty(meetingUuid)) {
						fragment = MeetingDetailViewFragment.getInstance(meetingUuid);
					} else {
						fragment = new MeetingsListFragment();
						fragment.setEntity(DatabaseEntityAliases.Meeting);
					}
				} else if (meglink.getLink().contains("edit_profile")) {
					fragment = EditProfileFragment.newInstance(activity, redirectMeglink);
				} else if (meglink.getLink().contains("edit_header_background")) {
					// The preselected header image comes from EXTRA_BUNDLE in the incoming bundle
					// and may be null.
					ProfileImage image = parametersBundle.getParcelable("EXTRA_BUNDLE");
					fragment = EditProfileHeaderBackgroundFragment.newInstance(activity, redirectMeglink);
					((EditProfileHeaderBackgroundFragment) fragment).setPreSelectedProfileImage(image);
				} else if (meglink.getLink().contains("availability")) {
					fragment = MeetingsAvailabilityFragment.newInstance(activity, redirectMeglink);
				} else if (meglink.getLink().contains("change_password")) {
					fragment = ChangePasswordFragment.newInstance();
				} else if (meglink.getLink().contains("scans") && !meglink.getLink().contains("scans/collection")) {
					// A link containing scans but not scans/collection opens a single scan. Links
					// with scans/collection reach the list branch. Attendee links below follow the
					// same pattern with attendees.
					fragment = ScanDetailViewFragment.getInstance(meglink);
				} else if (meglink.getLink().contains("scans") && meglink.getLink().contains("scans/collection") || meglink.getLink().contains("scans") && meglink.getLink().contains("collection")) {
					fragment = new ScansListFragment();
					fragment.setEntity(DatabaseEntityAliases.SCAN);
				} else if (meglink.getLink().contains("attendees") && !meglink.getLink().contains("attendees/collection")) {
					fragment = DetailViewFragment.getInstance(meglink);
				} else if (meglink.getLink().contains("attendees") && meglink.getLink().contains("attendees/collection") || meglink.getLink().contains("attendees") && meglink.getLink().contains("collection")) {
					fragment = new AttendeesListFragment();
					fragment.setEntity(DatabaseEntityAliases.ATTENDEES);
				}
			}
		}

		if (fragment == null) {
			return null;
		}

		// Link data is written when the fragment is not the instance already held by the sub
		// container. When the sub container is empty, the same check is repeated against the main
		// container. A fragment held by neither receives the redirect link, the link, its
		// parameters and any non-empty title.
		Fragment subFragment = activity.getFragmentManager().findFragmentById(R.id.sub_fragment_container);
		if (subFragment == null || !subFragment.equals(fragment)) {
			fragment.setRedirectMeglink(redirectMeglink);
			fragment.setMeglink(meglink);
			fragment.setMegLinkParameters(meglink.getParameters());
			if (!TextUtils.isEmpty(title)) {
				fragment.setTitle(title);
			}
		}

		if (subFragment == null) {
			Fragment mainFragment = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
			if (mainFragment == null || !mainFragment.equals(fragment)) {
				fragment.setRedirectMeglink(redirectMeglink);
				fragment.setMeglink(meglink);
				fragment.setMegLinkParameters(meglink.getParameters());
				if (!TextUtils.isEmpty(title)) {
					fragment.setTitle(title);
				}
			}
		}

		// The sub-container flag is set after the container checks, so it applies even to a
		// fragment that already sits in a container.
		fragment.setShowSubFragment(!meglink.showAsFullScreen());

		return fragment;
	}

	/* BACK STACK CREATION */

	public static void addFragmentToBackStack(Activity activity, BaseFragment fragment, Meglink meglink, boolean addToBackStack) {
		// The link and its parameters are stamped on the fragment before FragmentUtils pushes it;
		// a null link still goes through with parameters left unset. Any exception from the
		// stamping or the transaction is caught and printed, so the caller cannot tell whether the
		// push happened.
		try {
			fragment.setMeglink(meglink);
			if (meglink != null) {
				fragment.setMegLinkParameters(meglink.getParameters());
			}

			FragmentUtils.pushFragmentToBackStack(activity, fragment, meglink, addToBackStack);
		} catch (Exception e) {
			// Something went wrong with the transaction
			e.printStackTrace();
		}
	}

	/* FRAGMENT CREATION */

	private static BaseFragment createEntityFragment(Activity activity, Meglink meglink, ListQueryProvider queryProvider, String title) {
		// Resolves a single-entity link. Notes open an editor, documents download, product
		// categories and more-tab items get their own screens, NONE yields null, and every other
		// entity opens a detail view.
		BaseFragment fragment = null;

		// A null remaining path or an unresolved entity alias ends the call with null.
		String remainingPath = meglink.getSubstructedMeglink().getLink();
		if (remainingPath == null) {
			return null;
		}

		DatabaseEntityAliases entityAlias = meglink.getEntity();
		if (entityAlias == null) {
			return null;
		}

		String uuid = meglink.getUuid();

		// Notes are checked before the entity switch, so a note link never reaches the document or
		// detail branches.
		if (meglink.isNote()) {
			return NoteFragment.newNotesEditor(uuid, entityAlias);
		}

		switch (entityAlias) {
			case DOCUMENT: {
				// The document is fetched by uuid and shown by DocumentUtils. fragment stays null,
				// so nothing is pushed.
				DocumentUtils.downloadDocumentFromUuid(activity, !meglink.showAsFullScreen(), meglink, uuid, title);
				break;
			}
			case PRODUCT_CATEGORY: {
				// The BOOTHS column of the category's first row becomes the list header; an empty
				// cursor leaves the header null. The cursor is closed whether or not a row was
				// read, and the title is localized as a key.
				String queryProviderQuery = queryProvider != null ? queryProvider.query : null;
				Cursor categoriesCursor = DBQueriesProvider.getProductCategoriesQuery(activity, uuid).toCursor(activity);

				String headerList = null;
				if (categoriesCursor != null && categoriesCursor.moveToFirst()) {
					headerList = categoriesCursor.getString(categoriesCursor.getColumnIndex(EntityColumns.PRODUCT_CATEGORY.BOOTHS));
				}
				if (categoriesCursor != null) {
					categoriesCursor.close();
				}

				fragment = CategoriesListViewFragment.newInstance(null, queryProviderQuery, uuid, headerList);
				fragment.setTitle(LocalizationManager.getString(title));
				break;
			}
			case MORE_TAB: {
				// Because this link's string is non-empty, createMoreTabFragment looks up the item
				// by this link's uuid rather than by title.
				fragment = createMoreTabFragment(activity, (String) null, null, meglink);
				break;
			}
			case NONE: {
				break;
			}
			default: {
				// The detail view is keyed by a link generated from the alias and uuid, not by the
				// incoming link.
				Meglink detailViewMeglink = new Meglink(MeglinkUtils.getDetailViewMeglink(entityAlias, uuid));
				fragment = DetailViewFragment.getInstance(detailViewMeglink);
				break;
			}
		}

		return fragment;
	}

	/**
	 * Path piece 1 selects the screen, and fewer than two pieces gives null. "sollezo" and "globit"
	 * always use ImprintFragment. "meg" and "about_this_app" show the event's imprint HTML and
	 * fall back to ImprintFragment when it is missing or empty.
	 */
	private static BaseFragment createSpecialScreenFragment(Activity activity, Bundle parametersBundle, String title, Meglink meglink) {
		BaseFragment fragment = null;

		if (activity == null) {
			return null;
		}

		Meglink substructedMeglink = meglink.getSubstructedMeglink();
		// Path piece 0 is not inspected. For example, a link whose pieces are [x, welcome_video]
		// selects the welcome video.
		String identifier = substructedMeglink.getPathPieces().length > 1 ? substructedMeglink.getPathPieces()[1] : null;
		if (identifier == null) {
			return null;
		}

		switch (identifier) {
			case "sollezo":
			case "meg":
			case "about_this_app":
			case "globit": {
				boolean showErrorFragment = true;

				// For the two identifiers that show event imprint HTML, the text comes from the
				// event's ContentValues held by EventsManager. It is converted to supported HTML
				// and shown in an untitled webview, which is then given the caller's title.
				if (!identifier.equals("sollezo") && !identifier.equals("globit")) {
					ContentValues eventContentValues = EventsManager.getInstance().getEventContentValues(activity);
					if (eventContentValues != null) {
						String imprint = eventContentValues.getAsString(EntityColumns.IMPRINT);
						if (!TextUtils.isEmpty(imprint)) {
							String htmlText = HtmlUtils.getDescriptionToSupportedHtmlFormat(activity, imprint);
							fragment = WebviewFragment.newInstance(null);
							((WebviewFragment) fragment).setHtmlString(htmlText);
							fragment.setTitle(title);
							showErrorFragment = false;
						}
					}
				} else {
					fragment = new ImprintFragment();
					// ImprintFragment reads the identifier and title from the shared
					// parametersBundle. When the call comes from handleMeglink, those keys are
					// also attached to the final fragment.
					parametersBundle.putString(ImprintFragment.IDENTIFIER_BUNDLE_KEY, identifier);
					parametersBundle.putString(ImprintFragment.TITLE_BUNDLE_KEY, title);
					((ImprintFragment) fragment).initFragment(parametersBundle);
					showErrorFragment = false;
				}

				if (showErrorFragment) {
					fragment = new ImprintFragment();
					parametersBundle.putString(ImprintFragment.IDENTIFIER_BUNDLE_KEY, identifier);
					parametersBundle.putString(ImprintFragment.TITLE_BUNDLE_KEY, title);
					((ImprintFragment) fragment).initFragment(parametersBundle);
				}
				break;
			}
			case "welcome_video": {
				// The welcome video takes its path from the current event configuration and is
				// marked as the welcome video; link videos are marked false.
				fragment = new VideoFragment();
				((VideoFragment) fragment).setVideoPath(CurrentEventConfigurationProvider.getWelcomeVideoFilePath());
				((VideoFragment) fragment).setWelcomeVideo(true);
				break;
			}
			case "update": {
				// update broadcasts UPDATE_ALL but leaves fragment null, so nothing is pushed.
				// settings, support and legal start their own screens and return null directly.
				BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_ALL);
				break;
			}
			case "settings":
			case "support": {
				FragmentUtils.startSettingsActivity(activity);
				return null;
			}
			case "legal": {
                FragmentUtils.openLegalFragment(activity);
                return null;
			}
			default: {
				// Any other identifier goes to createMoreTabFragment as its query, with the title
				// as the fallback title. That method matches by title only when the link string is
				// empty, and by the link's uuid otherwise.
				fragment = createMoreTabFragment(activity, identifier, title, meglink);
			}
		}

		return fragment;
	}

	/**
	 * Builds a list for the entity named by path piece 0 of the substructed link. A missing
	 * substructed link, an empty piece array or an unknown entity gives null.
	 */
	private static BaseFragment createPreviewFragment(Activity activity, Meglink meglink, String title) {
		Meglink substructedMeglink = meglink.getSubstructedMeglink();
		if (substructedMeglink == null) {
			return null;
		}

		if (substructedMeglink.getPathPieces() != null && substructedMeglink.getPathPieces().length == 0) {
			return null;
		}

		DatabaseEntityAliases entityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(substructedMeglink.getPathPieces()[0]);
		if (entityAlias == null) {
			return null;
		}
		String emptyScreenString = LocalizationManager.getString("empty_table_view_text");

		String query = null;
		// Sessions get their own empty text and the preview sessions query. Unless all is enabled,
		// the parent and sub-session flags narrow the query. Parent only passes true, false; sub
		// only passes false, true; both or neither pass false, false.
		if (entityAlias == DatabaseEntityAliases.SESSION) {
			emptyScreenString = LocalizationManager.getString("empty_table_view_text_sessions");
			query = DBQueriesProvider.getPreviewSessionsQuery(null);
			if (!meglink.isAllEnabled()) {
				boolean parentMeglink = MeglinkUtils.isMeglinkParentSessionEnabled(meglink);
				boolean subMeglink = MeglinkUtils.isMeglinkSubSessionEnabled(meglink);
				query = DBQueriesProvider.getPreviewSessionsQuery(null, false, parentMeglink && !subMeglink, !parentMeglink && subMeglink);
			}
		}

		BaseFragment fragment = ListViewFragmentFactory.getListViewFragment(activity, entityAlias, query, true, meglink);
		if (fragment == null) {
			return null;
		}

		fragment.setEmptyListText(emptyScreenString);

		// The title is localized as a key when given. A null title leaves whatever title the
		// fragment already had.
		if (title != null) {
			fragment.setTitle(LocalizationManager.getString(title));
		}

		// Session lists are flagged as preview, and they take the all-sessions flag from the full
		// link, whereas the upcoming branch reads it from the substructed link.
		if (fragment instanceof SessionsListViewFragment){
			((SessionsListViewFragment) fragment).setPreviewList(true);
			((SessionsListViewFragment) fragment).setAllSessionsEnabled(meglink.isAllEnabled());
		}

		return fragment;
	}

	/**
	 * Adds an entity-specific SQL filter and empty-list text, then asks ListViewFragmentFactory
	 * for the list. Product categories and top sponsors replace the incoming query. Tracks and
	 * news fill it only when it is null. Speakers, sessions and documents extend it through
	 * DBQueriesProvider. Other entities pass it through unchanged. The all flag comes from the
	 * substructed link.
	 */
	private static BaseFragment createListFragment(Activity activity, String query, Meglink meglink, DatabaseEntityAliases entityAlias, String title) {
		Meglink substructedMeglink = meglink.getSubstructedMeglink();

		boolean all = substructedMeglink.isAllEnabled();
		String emptyScreenString = LocalizationManager.getString("empty_table_view_text");
		switch (entityAlias) {
			case PRODUCT_CATEGORY: {
				// Only top-level categories are listed, meaning rows whose parent uuid is null or
				// empty. Any query passed in is discarded.
				query = " (" + EntityColumns.PARENT_UUID + " is NULL or " + EntityColumns.PARENT_UUID + " is '' )";
				emptyScreenString = LocalizationManager.getString("empty_table_view_text_categories");
				break;
			}
			case PERSON: // fallthrough
			case PEOPLE: {
				emptyScreenString = LocalizationManager.getString("empty_table_view_text_speakers");
				break;
			}
			case SPEAKER: {
				// A link containing lists skips the speakers collection filter and uses the query
				// as given.
				if (!meglink.getLink().contains("lists")) {
					query = DBQueriesProvider.getSpeakersCollectionQuery(query);
				}
				emptyScreenString = LocalizationManager.getString("empty_table_view_text_speakers");
				break;
			}
			case TOP_SPONSOR: {
				query = " (" + EntityColumns.TOP_SPONSOR + " = 1) ";
				emptyScreenString = LocalizationManager.getString("empty_table_view_text_top_sponsors");
				break;
			}
			case TRACK: // fallthrough
			case EVENT_NEWS: {
				// The query needs to retrieve data where Meg Links are not targetted to more tab items
				if (query == null) {
					// The newsfeed branch of createMoreTabFragment passes its own more-tab filter,
					// so this default applies only when a caller passes no query.
					query = EntityColumns.MORE_TAB_UUID + " is null or " + EntityColumns.MORE_TAB_UUID + " is ''";
				}
				emptyScreenString = LocalizationManager.getString("empty_table_view_text_news");
				break;
			}
			case LISTS: {
				emptyScreenString = LocalizationManager.getString("empty_table_view_text");
				break;
			}
			case SESSION: {
				// Flexible session lists keep their query unchanged. Otherwise a session query S
				// is built from the incoming query q and combined with it as q and S(q); with no
				// query the result is just S(null). The parent and sub flags narrow S as in
				// createPreviewFragment.
				if (!substructedMeglink.isFlexibleList()) {
					String sessionQuery = DBQueriesProvider.getSessionsQuery(query);
					if (!all) {
						boolean parentMeglink = MeglinkUtils.isMeglinkParentSessionEnabled(meglink);
						boolean subMeglink = MeglinkUtils.isMeglinkSubSessionEnabled(meglink);
						sessionQuery = DBQueriesProvider.getSessionsQuery(query, false, parentMeglink && !subMeglink, !parentMeglink && subMeglink);
					}
					query = query != null ? query + " and " + sessionQuery : sessionQuery;
				}
				emptyScreenString = LocalizationManager.getString("empty_table_view_text_sessions");
				break;
			}
			case PRODUCT: {
				emptyScreenString = LocalizationManager.getString("empty_table_view_text_products");
				break;
			}
			case BOOTH: {
				emptyScreenString = LocalizationManager.getString("empty_table_view_text_companies");
				break;
			}
			case BRAND: {
				emptyScreenString = LocalizationManager.getString("empty_table_view_text_brands");
				break;
			}
			case DOCUMENT: {
				// The documents collection filter applies only when all is off and the link does
				// not contain lists.
				if (!all && !meglink.getLink().contains("lists")) {
					query = DBQueriesProvider.getDocumentsCollectionQuery(query, activity);
				}

				emptyScreenString = LocalizationManager.getString("empty_table_view_text_documents");
				break;
			}
		}

		// A null from the factory yields null. Unlike the preview builder, the title is localized
		// here without a null check.
		BaseFragment fragment = ListViewFragmentFactory.getListViewFragment(activity, entityAlias, query, true, meglink);
		if (fragment == null) {
			return null;
		}
		fragment.setEmptyListText(emptyScreenString);

		fragment.setTitle(LocalizationManager.getString(title));

		if (fragment instanceof SessionsListViewFragment){
			((SessionsListViewFragment) fragment).setAllSessionsEnabled(all);
		}

		return fragment;
	}

	/**
	 * Looks up one more-tab row and turns it into a screen. The row is found by the link's uuid
	 * when the link string is non-empty, or by the URI-decoded query as its title otherwise, and
	 * only the first row is used. The row's TYPE and LINK columns then choose between a detail
	 * view, a newsfeed list, a nested link, a phone call, a document or the default
	 * MoreTabFragment.
	 */
	private static BaseFragment createMoreTabFragment(Activity activity, String query, String fragmentTitle, Meglink meglink) {
		if (meglink == null) {
			return null;
		}

		String meglinkUuid = meglink.getUuid();

		Cursor categoryItemsCursor;
		if (!TextUtils.isEmpty(meglink.getLink())) {
			categoryItemsCursor = DBQueriesProvider.getMoreTabQuery(activity, EntityColumns.UUID, meglinkUuid, null, true, true).toCursor(activity);
		} else {
			categoryItemsCursor = DBQueriesProvider.getMoreTabQuery(activity, EntityColumns.TITLE, Uri.decode(query), null, true, true).toCursor(activity);
		}

		BaseFragment fragment;
		// A null cursor or one with no rows gives null. The row is copied into ContentValues and
		// the cursor closed before any further work, so later branches read only the copy.
		if (categoryItemsCursor == null) {
			return null;
		} else if (!categoryItemsCursor.moveToFirst() || categoryItemsCursor.getCount() == 0) {
			categoryItemsCursor.close();
			return null;
		} else {
			ContentValues moreTabItemContentValues = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(categoryItemsCursor, moreTabItemContentValues);
			categoryItemsCursor.close();

			fragment = new MoreTabFragment();
			// A row title found in MenuFragment.moreTabItemsBlackList is replaced by the localized
			// fragmentTitle. Any other row title is shown as stored.
			String itemTitle = MenuFragment.moreTabItemsBlackList.contains(moreTabItemContentValues.getAsString(EntityColumns.TITLE)) ?
					LocalizationManager.getString(fragmentTitle) :
					moreTabItemContentValues.getAsString(EntityColumns.TITLE);
			((MoreTabFragment) fragment).setValues(itemTitle, moreTabItemContentValues);
			// When the incoming link had no uuid, the row's own uuid takes its place; the newsfeed
			// filter below uses this value.
			if (meglinkUuid == null) {
				meglinkUuid = moreTabItemContentValues.getAsString(EntityColumns.MORE_TAB.UUID);
			}

			String link = moreTabItemContentValues.getAsString(EntityColumns.MORE_TAB.LINK);
			Meglink linkMeglink = new Meglink(link);

			String type = moreTabItemContentValues.getAsString(EntityColumns.MORE_TAB.TYPE);
			String description = moreTabItemContentValues.getAsString(EntityColumns.MORE_TAB.DESCRIPTION);
			String phone = moreTabItemContentValues.getAsString(EntityColumns.MORE_TAB.PHONE);
			String emailAddress = moreTabItemContentValues.getAsString(EntityColumns.MORE_TAB.EMAIL);
			String webUrl = moreTabItemContentValues.getAsString(EntityColumns.MORE_TAB.WEBSITE);

			// With an empty LINK column, only a detail-type row that has a phone number, website
			// or email gets a new screen: a detail view keyed by the row's uuid. Otherwise the
			// MoreTabFragment built above is returned.
			if (TextUtils.isEmpty(linkMeglink.getLink())) {
				if (type != null && type.equalsIgnoreCase("detail") && (!TextUtils.isEmpty(phone) || !TextUtils.isEmpty(webUrl) || !TextUtils.isEmpty(emailAddress))) {
					linkMeglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.MORE_TAB, moreTabItemContentValues.getAsString(EntityColumns.UUID)));
					fragment = DetailViewFragment.getInstance(linkMeglink);
					((DetailViewFragment) fragment).setTitle(itemTitle);
				}
			} else {
				// A PDF row with a description shows a detail view when its type is detail, and
				// keeps the MoreTabFragment otherwise. A PDF row without a description opens the
				// document directly and logs the switch under the incoming link; the
				// MoreTabFragment is still returned.
				if (linkMeglink.isPDF()) {
					if (description != null && !TextUtils.isEmpty(description)) {
						if (type != null && type.equalsIgnoreCase("detail")) {
							linkMeglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.MORE_TAB, moreTabItemContentValues.getAsString(EntityColumns.UUID)));
							fragment = DetailViewFragment.getInstance(linkMeglink);
							((DetailViewFragment) fragment).setTitle(itemTitle);
						}
					} else {
						LoggingUtils.logEvent(activity, null, "navigation", "switch_to_screen", meglink.getLink());
						DocumentUtils.openDocument(activity, !meglink.showAsFullScreen(), meglink, itemTitle, linkMeglink.getLink(), linkMeglink.getLink(), linkMeglink.getUuid());
					}
				} else {
					// A non-PDF row without a type yields null. Type names are compared ignoring
					// case, and an unknown type keeps the MoreTabFragment.
					if (type == null) {
						return null;
					}

					if ((type.equalsIgnoreCase("newsfeed"))) {
						// The filter wraps the uuid and the target link in single quotes. For uuid
						// u and link l it reads MORE_TAB_UUID = 'u' and MORE_TAB_LINK = 'l'.
						// createListFragment keeps it as the EVENT_NEWS query because it is not
						// null.
						String moreTabUuidEqual = EntityColumns.MORE_TAB_UUID + " = '" + meglinkUuid + "'";
						String targetLink = EntityColumns.MORE_TAB_LINK + " = '" + linkMeglink.getLink() + "'";

						String newsfeedQuery = moreTabUuidEqual + " and " + targetLink;
						fragment = createListFragment(activity, newsfeedQuery, meglink, DatabaseEntityAliases.EVENT_NEWS, fragmentTitle);
					} else if ((type.equalsIgnoreCase("link"))) {
						// A link-type row is resolved recursively through
						// createFragmentFromBundle, using a fresh bundle that holds only the title
						// and the row's link. Keys written by builders there therefore do not
						// reach the bundle that handleMeglink attaches.
						Bundle bundle = new Bundle();
						bundle.putString("TITLE_BUNDLE", fragmentTitle);
						bundle.putParcelable("MEGLINK_BUNDLE", linkMeglink);
						fragment = createFragmentFromBundle(activity, bundle);
					} else if ((type.equalsIgnoreCase("phone"))) {
						ShareUtils.callPhone(activity, linkMeglink.getLink());
						return null;
					} else if ((type.equalsIgnoreCase("detail"))) {
						linkMeglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.MORE_TAB, moreTabItemContentValues.getAsString(EntityColumns.UUID)));
						fragment = DetailViewFragment.getInstance(linkMeglink);
						((DetailViewFragment) fragment).setTitle(itemTitle);
					}
				}
			}

			if (fragment == null) {
				return null;
			}

			// Detail views reached from a more-tab row show the drawer indicator.
			if (fragment instanceof DetailViewFragment) {
				fragment.setDrawerIndicatorVisible(true);
			}
		}

		return fragment;
	}

	/**
	 * Reads the list definition named by path piece 1 of the substructed link, or by null when
	 * that piece is absent. The first row supplies the entity type, items and title. The entity
	 * type is lower-cased with the default locale before it is resolved, while
	 * getFlexibleListsQuery receives it unchanged.
	 */
	private static BaseFragment createFlexibleListFragment(Activity activity, Meglink meglink, boolean isSubScreen) {
		Meglink substructedMeglink = meglink.getSubstructedMeglink();
		String queryArgument = substructedMeglink.getPathPieces().length > 1 ? substructedMeglink.getPathPieces()[1] : null;
		Cursor cursor = DBQueriesProvider.getListsQuery(activity, queryArgument).toCursor(activity);

		// An empty result closes the cursor and returns null.
		if (cursor == null) {
			return null;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		String entityLabel = cursor.getString(cursor.getColumnIndex(EntityColumns.LISTS.ENTITY_TYPE));
		DatabaseEntityAliases entityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(entityLabel.toLowerCase(Locale.getDefault()));
		String items = cursor.getString(cursor.getColumnIndex(EntityColumns.LISTS.ITEMS));
		String query = DBQueriesProvider.getFlexibleListsQuery(entityLabel, items);
		String title = cursor.getString(cursor.getColumnIndex(EntityColumns.LISTS.TITLE));
		ContentValues flexibleListValues = new ContentValues();
		DatabaseUtils.copyCursorToContentValues(cursor, flexibleListValues);
		cursor.close();

		BaseFragment fragment;
		if (substructedMeglink.isUpcoming()) {
			fragment = UpcomingSessionsListViewFragment.newInstance(meglink, query, title);
			((SessionsListViewFragment) fragment).setAllSessionsEnabled(substructedMeglink.isAllEnabled());
		} else {
			fragment = createListFragment(activity, query, meglink, entityAlias, title);
			if (fragment instanceof SessionsListViewFragment){
				((SessionsListViewFragment) fragment).setIsFlexibleList(true);
				((SessionsListViewFragment) fragment).setIsSubFlexibleList(isSubScreen);
			}
		}

		return fragment;
	}

	/**
	 * Picks a map screen from the link. A map link with parameters uses exactly one focus source, in
	 * this priority: open_annotation, open_floor, open_company, then the link's own uuid; a
	 * navigation link's parameters are its origin and destination. The bundle is
	 * filled with the map mode, focus and detail flag, and the meglink is put back in. Without
	 * parameters, a "maps" link resolves its location but does not write KEY_MAP_MODE.
	 */
	private static BaseFragment createMapFragment(Activity activity, Meglink meglink, Bundle parametersBundle) {
		if (meglink == null) {
			return null;
		}

		AnnotationWrapper annotationWrapper = null;
		String location = null;
		boolean mapDetailView = false;
		// Navigation links are excluded here even when they have parameters, so they reach the
		// navigation branches below. For open_company, the booth's annotation uuid is looked up
		// and resolved to a wrapper; a missing booth row leaves no focus.
		if (meglink.hasParameters() && !meglink.getLink().contains("navigation")) {
			if (meglink.hasParameter(MeglinkUtils.MeglinkParams.open_annotation.name())) {
				annotationWrapper = MapUtils.getAnnotationWrapperFromUuid(activity, meglink.getMeglinkParameterValue(MeglinkUtils.MeglinkParams.open_annotation.name()));
			} else if (meglink.hasParameter(MeglinkUtils.MeglinkParams.open_floor.name())) {
				location = meglink.getMeglinkParameterValue(MeglinkUtils.MeglinkParams.open_floor.name());
				mapDetailView = true;
			} else if (meglink.hasParameter(MeglinkUtils.MeglinkParams.open_company.name())) {
				String boothUuid = meglink.getMeglinkParameterValue(MeglinkUtils.MeglinkParams.open_company.name());
				ContentValues boothContentValues = DBQueriesProvider.getBoothAnnotationQueryFromBoothUuid(boothUuid).toContentValues(activity);
				if (boothContentValues != null) {
					annotationWrapper = MapUtils.getAnnotationWrapperFromUuid(activity, boothContentValues.getAsString(EntityColumns.ANNOTATION));
				}
			} else if (meglink.getUuid() != null && !meglink.isCollection()) {
				// The link's uuid stays as the focus only if that location's first row has
				// DISPLAY_AS_MAP equal to the string 1. Otherwise the focus is cleared and the map
				// opens without one.
				location = meglink.getUuid();

				ContentValues locationValues = DBQueriesProvider.getLocationFirstRowQuery(activity, location, EntityColumns.UUID, true).toContentValues(activity);
				if (locationValues != null && locationValues.containsKey(EntityColumns.DISPLAY_AS_MAP) && locationValues.get(EntityColumns.DISPLAY_AS_MAP).equals("1")) {
					mapDetailView = true;
				} else {
					location = null;
				}
			}

			parametersBundle.putString(MapUtils.KEY_MAP_MODE, MapParentViewFragment.MapMode.MAP_VIEW.name());
			if (annotationWrapper != null) {
				parametersBundle.putParcelable(MapUtils.KEY_FOCUSING_ANNOTATION, annotationWrapper);
			}
			// An empty location string is not written, so only a non-empty focus reaches the map.
			if (!TextUtils.isEmpty(location)) {
				parametersBundle.putString(MapUtils.KEY_FOCUSING_LOCATION, location);
			}
			parametersBundle.putBoolean(MapUtils.KEY_MAP_DETAIL_VIEW, mapDetailView);
			parametersBundle.putParcelable("MEGLINK_BUNDLE", meglink);
			return new MapParentViewFragment();
		} else if (meglink.getLink().contains("maps")) {
			// A parameterless maps link focuses on one of these, in order: the location's
			// annotation, the location itself when it is shown as a map, or its parent when the
			// parent is shown as a map; only one parent level is checked. A collection link or one
			// without a uuid opens the map with no focus keys.
			if (meglink.getUuid() != null && !meglink.isCollection()) {
				location = meglink.getUuid();

				ContentValues locationValues = DBQueriesProvider.getLocationFirstRowQuery(activity, location, EntityColumns.UUID, true).toContentValues(activity);
				if (locationValues != null && locationValues.containsKey(EntityColumns.ANNOTATION) && !TextUtils.isEmpty(locationValues.getAsString(EntityColumns.ANNOTATION))) {
					annotationWrapper = MapUtils.getAnnotationWrapperFromUuid(activity, locationValues.getAsString(EntityColumns.ANNOTATION));
					mapDetailView = true;
				} else if (locationValues != null && locationValues.containsKey(EntityColumns.DISPLAY_AS_MAP) && locationValues.get(EntityColumns.DISPLAY_AS_MAP).equals("1")) {
					mapDetailView = true;
				} else if (locationValues != null && locationValues.containsKey(EntityColumns.PARENT_UUID) && !TextUtils.isEmpty(locationValues.getAsString(EntityColumns.PARENT_UUID))) {
					location = locationValues.getAsString(EntityColumns.PARENT_UUID);
					locationValues = DBQueriesProvider.getLocationFirstRowQuery(activity, location, EntityColumns.UUID, true).toContentValues(activity);
					if (locationValues != null && locationValues.containsKey(EntityColumns.DISPLAY_AS_MAP) && locationValues.get(EntityColumns.DISPLAY_AS_MAP).equals("1")) {
						mapDetailView = true;
					} else {
						location = null;
					}
				} else {
					location = null;
				}

				if (annotationWrapper != null) {
					parametersBundle.putParcelable(MapUtils.KEY_FOCUSING_ANNOTATION, annotationWrapper);
				}

				// In the annotation case the location keeps the link's uuid, so both the
				// annotation and the location are written, together with the detail flag.
				if (!TextUtils.isEmpty(location)) {
					parametersBundle.putString(MapUtils.KEY_FOCUSING_LOCATION, location);
					parametersBundle.putBoolean(MapUtils.KEY_MAP_DETAIL_VIEW, mapDetailView);
				}
			}

			return new MapParentViewFragment();
		} else if (meglink.getLink().contains("map_halls_list")) {
			// The halls list reuses the booth collection list, with a fixed collection link and
			// the localized exhibitor title.
			BaseFragment fragment = ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityAliases.BOOTH, null, true, "meglink://booths/collection");
			fragment.setTitle(LocalizationManager.getString("menu_section_your_event_exhibitors"));
			return fragment;
		} else if (meglink.getLink().contains("favorites_navigation")) {
			// The text after the last | in the link is passed to favorites navigation, so a link
			// ending in |abc passes abc. A link without | passes the whole link, because
			// lastIndexOf returns -1 and the substring starts at 0.
			return MapUtils.openMapAndStartFavoritesNavigation(activity, meglink.getLink().substring(meglink.getLink().lastIndexOf("|") + 1, meglink.getLink().length()));
		} else if (meglink.getLink().contains("navigation")) {
			// Origin and destination come from link parameters and may be null.
			String origin = meglink.getMeglinkParameterValue("origin");
			String destination = meglink.getMeglinkParameterValue("destination");
			return MapUtils.openMapAndStartNavigation(activity, origin, destination);
		}

		return null;
	}

	private static BaseFragment createFavoritesFragment(Activity activity, Meglink meglink, String title) {
		BaseFragment fragment = null;

		if (meglink == null) {
			return null;
		}

		if (meglink.getLink() == null) {
			return null;
		}

		// The list kind is picked by substring, and the first match wins: any favorites-only
		// spelling, then favorites or favorites_and_notes, then any notes spelling. Because plain
		// favorites is tested before notes, a link such as favorites_notes gives
		// FAVORITES_AND_NOTES. A link matching none keeps the FAVORITES_AND_NOTES default.
		DatabaseEntityAliases listFavoritesEntity = DatabaseEntityAliases.FAVORITES_AND_NOTES;
		if (meglink.getLink().contains("favorites_only")
				|| meglink.getLink().contains("favoritesOnly")
				|| meglink.getLink().contains("favoritesonly")) {
			listFavoritesEntity = DatabaseEntityAliases.FAVORITES_ONLY;
		} else if (meglink.getLink().contains("favorites_and_notes")
				|| meglink.getLink().contains("favorites")
				|| meglink.getLink().contains("favoritesAndNotes")) {
			listFavoritesEntity = DatabaseEntityAliases.FAVORITES_AND_NOTES;
		} else if (meglink.getLink().contains("notes_only")
				|| meglink.getLink().contains("notes")
				|| meglink.getLink().contains("notesOnly")
				|| meglink.getLink().contains("notesonly")) {
			listFavoritesEntity = DatabaseEntityAliases.NOTES_ONLY;
		}

		// A non-collection link names an entity after its last slash. For a link ending /x, x is
		// resolved to an alias, its favorites are counted, and a favorites list is opened with a
		// detail link built from the list kind and the alias name.
		if (!meglink.getLink().contains("collection")) {
			String entityAliasString = meglink.getLink().substring(meglink.getLink().lastIndexOf("/") + 1, meglink.getLink().length());
			DatabaseEntityAliases entityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(entityAliasString);
			int count = FavoriteEntityUtils.getCountForEntity(activity, entityAlias, listFavoritesEntity);
			FavoriteEntity entity = new FavoriteEntity(entityAlias, title, count);
			String detailViewMeglink = MeglinkUtils.getDetailViewMeglink(listFavoritesEntity, entity.getDatabaseEntityAlias().name().toLowerCase(Locale.getDefault()));

			List<FavoritesFilterItem> filterItemList = FavoritesUtils.getFavoritesFilterListForEntity(activity, entity.getDatabaseEntityAlias());
			// The entity's first filter type sorts the list; an entity with no filter items falls
			// back to alphabetical order.
			FavoritesFilterItem.FavoritesFilterType filterType = filterItemList.size() > 0 ? filterItemList.get(0).getFilterType() : FavoritesFilterItem.FavoritesFilterType.ALPHABETICALLY;

			fragment = ListViewFragmentFactory.getFavoritesListFragment(activity, entity, detailViewMeglink, filterType, listFavoritesEntity);
		}

		// Collections, and entities for which the factory returns null, fall back to a plain
		// FavoritesListViewFragment. The title always comes from MeglinkUtils.getTitleForEntity
		// with the incoming title.
		if (fragment == null) {
			fragment = new FavoritesListViewFragment();
		}

		fragment.setTitle(MeglinkUtils.getTitleForEntity(listFavoritesEntity, title));

		if (fragment instanceof FavoritesListViewFragment) {
			((FavoritesListViewFragment) fragment).setFavoriteListEntity(listFavoritesEntity);
		}

		return fragment;
	}

	/* AUTHENTICATION SPECIFIC METHODS */

	private static BaseFragment createAuthenticationFragment(Activity activity, Meglink meglink, Meglink redirectMeglink, String service) {
		// Accepts only the four NetworkingAuthenticationService names tested below, compared
		// ignoring case. Any other service, or null, gives null.
		if (activity == null) {
			return null;
		}

		if (service == null) {
			return null;
		}

		if (!service.equalsIgnoreCase(NetworkingManager.NetworkingAuthenticationService.XING.name()) &&
				!service.equalsIgnoreCase(NetworkingManager.NetworkingAuthenticationService.LINKEDIN.name()) &&
				!service.equalsIgnoreCase(NetworkingManager.NetworkingAuthenticationService.FACEBOOK.name()) &&
				!service.equalsIgnoreCase(NetworkingManager.NetworkingAuthenticationService.SOLLEZO.name())) {
			return null;
		}

		// The authentication-in-progress preference is written as soon as the service is accepted,
		// ahead of the event checks.
		ApplicationManager.getInstance(activity).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", true).apply();

		// Event permissions are checked here only when app-level login is off. A restricted event
		// is handed to FragmentUtils.handleRestrictedEvent, and an inaccessible one ends silently
		// with null.
		if (!AppConfigurationProvider.isAppLevelLoginEnabled() && meglink != null && meglink.getEvent() != null) {
			if (PermissionsManager.getInstance(activity).isEventRestricted(meglink.getEvent())) {
				FragmentUtils.handleRestrictedEvent(meglink.getEvent(), activity, meglink);
				return null;
			} else if (!PermissionsManager.getInstance(activity).isEventAccessible(meglink.getEvent())) {
				return null;
			}
		}

		// The redirect is chosen in this order: the bundle's redirect link, then a
		// REDIRECT_MEGLINK link parameter, then the link itself.
		if (redirectMeglink == null) {
			String redirectMeglinkString = meglink.getMeglinkParameterValue("REDIRECT_MEGLINK");
			if (TextUtils.isEmpty(redirectMeglinkString)) {
				redirectMeglink = meglink;
			} else {
				redirectMeglink = new Meglink(redirectMeglinkString);
			}
		}

		// A fresh bundle carries only the link and the redirect into openNetworkingScreen, so the
		// caller's title and closed-networking flag are not seen there.
		Bundle bundle = new Bundle();
		bundle.putParcelable("MEGLINK_BUNDLE", meglink);
		bundle.putParcelable("REDIRECT_MEGLINK", redirectMeglink);
		return openNetworkingScreen(activity, bundle);
	}

	/**
	 * Chooses the next registration step from NetworkingManager state. The checks run in sequence,
	 * and each later match overwrites the fragment and title, so the last applicable step wins:
	 * access code, then sign-up or login tab, then login, then email verification, then opt-in.
	 * Null means no step applies.
	 */
	private static BaseFragment createNetworkingRegistrationFragment(Activity activity, Meglink meglink, boolean isClosedNetworkingEnabled) {
		String sessionToken = NetworkingManager.getInstance(activity).getSessionToken();

		// These flags are written into NetworkingManager before any of them is read. For the app
		// variant tested first, both the access-code and sign-up steps count as passed. Open
		// registration without closed networking skips only the access-code step.
		if (AppConfigurationProvider.isGlobitApp()) {
			NetworkingManager.getInstance(activity).setAccessCodeAuthenticationSuccessful(true);
			NetworkingManager.getInstance(activity).setAttendeeSignedUpSuccessfully(true);
		}

		if (AppConfigurationProvider.isNetworkingRegistrationOpen() && !isClosedNetworkingEnabled) {
			NetworkingManager.getInstance(activity).setAccessCodeAuthenticationSuccessful(true);
		}

		BaseFragment fragment = null;
		String title = null;

		// With closed networking, the access-code screen stands alone; otherwise the sign-up/login
		// parent opens on its access-code tab. An access_code link parameter is prefilled in
		// either case.
		if (!NetworkingManager.getInstance(activity).isAccessCodeAuthenticationSuccessful()) {
			title = LocalizationManager.getString("screen_title_access_code");
			if (isClosedNetworkingEnabled) {
				fragment = AccessCodeAuthenticationFragment.newInstance(meglink, isClosedNetworkingEnabled);
				if (meglink.hasParameter("access_code")) {
					((AccessCodeAuthenticationFragment) fragment).setPredefinedAccessCode(meglink.getMeglinkParameterValue("access_code"));
				}
			} else {
				fragment = SignUpLoginParentFragment.newInstance(meglink, SignUpLoginParentFragment.NetworkingRegisterTab.ACCESS_CODE);
				((SignUpLoginParentFragment) fragment).setIsClosedNetworking(isClosedNetworkingEnabled);
				if (meglink.hasParameter("access_code")) {
					((SignUpLoginParentFragment) fragment).setPredefinedAccessCode(meglink.getMeglinkParameterValue("access_code"));
				}
			}
		}

		// After the access code but before sign-up, the login tab is shown, unless redirectScreen
		// names one of the three sign-up types (compared ignoring case), which opens the sign-up
		// tab instead.
		if (NetworkingManager.getInstance(activity).isAccessCodeAuthenticationSuccessful() && !NetworkingManager.getInstance(activity).isAttendeeSignedUpSuccessfully()) {
			title = LocalizationManager.getString("screen_title_sign_up");
			fragment = SignUpLoginParentFragment.newInstance(meglink, SignUpLoginParentFragment.NetworkingRegisterTab.LOGIN);
			if (meglink != null && meglink.hasParameter("redirectScreen")) {
				String redirectScreen = meglink.getMeglinkParameterValue("redirectScreen");
				if (!TextUtils.isEmpty(redirectScreen)) {
					if (redirectScreen.equalsIgnoreCase(NetworkingManager.NetworkingAuthenticationType.OPEN_SIGNUP.name()) ||
							redirectScreen.equalsIgnoreCase(NetworkingManager.NetworkingAuthenticationType.CLOSED_SIGNUP.name()) ||
							redirectScreen.equalsIgnoreCase(NetworkingManager.NetworkingAuthenticationType.DYNAMIC_SIGN_UP.name())) {
						fragment = SignUpLoginParentFragment.newInstance(meglink, SignUpLoginParentFragment.NetworkingRegisterTab.SIGN_UP);
					}
				}
			}
		}

		// Being signed up without a session token means login is needed. The app variant tested at
		// the top uses a standalone LoginFragment.
		if (NetworkingManager.getInstance(activity).isAttendeeSignedUpSuccessfully() && TextUtils.isEmpty(sessionToken)) {
			title = LocalizationManager.getString("screen_title_login");
			if (AppConfigurationProvider.isGlobitApp()) {
				fragment = LoginFragment.newInstance(meglink);
			} else {
				fragment = SignUpLoginParentFragment.newInstance(meglink, SignUpLoginParentFragment.NetworkingRegisterTab.LOGIN);
			}
		}

		// Email verification applies only when a session token exists, the email is not yet
		// verified and an authentication email is stored.
		String authenticationEmail = NetworkingManager.getInstance(activity).getLoggedAttendeeAuthenticationEmail();
		if (NetworkingManager.getInstance(activity).isAttendeeSignedUpSuccessfully() && !TextUtils.isEmpty(sessionToken) && !NetworkingManager.getInstance(activity).isAttendeeEmailAuthenticatedSuccessfully() && !TextUtils.isEmpty(authenticationEmail)) {
			title = LocalizationManager.getString("screen_title_email_verification");
			fragment = EmailAuthenticationFragment.newInstance(meglink);
		}

		// Opt-in is checked last, so it overrides every earlier step for a logged-in attendee who
		// opted out, provided NetworkingManager says this link should show the opt-out screen.
		if (NetworkingManager.getInstance(activity).isAttendeeLogged() && NetworkingManager.getInstance(activity).isLoggedAttendeeOptedOut() && NetworkingManager.getInstance(activity).displayOptOutScreen(meglink.getLink())) {
			title = LocalizationManager.getString("screen_title_opt_in");
			fragment = OptInFragment.newInstance(meglink);
		}

		// The step's localized title is applied only when a step was chosen.
		if (fragment != null && !TextUtils.isEmpty(title)) {
			fragment.setTitle(title);
		}

		return fragment;
	}
}
