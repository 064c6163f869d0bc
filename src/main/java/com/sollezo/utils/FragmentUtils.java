/*
 * Routes the app's screens through the activity's FragmentManager, which holds a primary container
 * and, on landscape tablets with two-pane mode on, a sub container whose back stack entries are
 * named "sub_fragment_container". Navigation calls push a fragment into one of the two containers
 * or pop entries. The sub container's visibility and list background icon are then brought back in
 * line, in places after a delay posted to the main looper. Launching an event sets it current,
 * reopens its database and reloads permissions and favorites in a fixed order before starting the
 * main activity. Other helpers decide edit mode, read-mode support, title bar visibility and the
 * handling of restricted events and menu items.
 */
package com.sollezo.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFFragment;
import com.sollezo.ApplicationUtils;
import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.PDFActivity;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoriteEntityListViewFragment;
import com.sollezo.favorites.FavoritesListViewFragment;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.SessionFavoriteListViewFragment;
import com.sollezo.fragments.SollezoLoginWebviewFragment;
import com.sollezo.fragments.SollezoSignUpWebviewFragment;
import com.sollezo.fragments.HomeScreenFragment;
import com.sollezo.fragments.NoteFragment;
import com.sollezo.fragments.VideoFragment;
import com.sollezo.fragments.WebviewFragment;
import com.sollezo.fragments.WelcomeScreenFragment;
import com.sollezo.inbox.InboxFragment;
import com.sollezo.licenses.LicenseFragment;
import com.sollezo.listview.EventsListFragment;
import com.sollezo.listview.ListViewFragment;
import com.sollezo.listview.SessionsListViewFragment;
import com.sollezo.listview.SessionsScheduleViewFragment;
import com.sollezo.listview.UpcomingSessionsListViewFragment;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.map.MapParentViewFragment;
import com.sollezo.map.MapViewFragment;
import com.sollezo.map.navigation.NavigationUtils;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkParameter;
import com.sollezo.meglinks.MeglinkParameterUtils;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.meglinks.RestrictedItem;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.availability.MeetingsAvailabilityFragment;
import com.sollezo.nativenetworking.editprofile.EditProfileFragment;
import com.sollezo.nativenetworking.list.AttendeesListFragment;
import com.sollezo.nativenetworking.login.LoginFragment;
import com.sollezo.nativenetworking.login.ResendCredentialsFragment;
import com.sollezo.nativenetworking.login.SignUpLoginParentFragment;
import com.sollezo.nativenetworking.login.SignupFragment;
import com.sollezo.nativenetworking.meeting.MeetingsListFragment;
import com.sollezo.nativenetworking.messaging.conversation.ConversationFragment;
import com.sollezo.nativenetworking.profile.EditProfileHeaderBackgroundFragment;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.provider.MultiEventContentProvider;
import com.sollezo.scan.list.ScansListFragment;
import com.sollezo.settings.BasePreferenceFragment;
import com.sollezo.settings.DeveloperOptionsFragment;
import com.sollezo.settings.LegalFragment;
import com.sollezo.settings.SettingsActivity;
import com.sollezo.settings.SupportFragment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * utility class for fragment handling
 */
public class FragmentUtils {

    /**
     * method for removing the whole sub fragment container from the backstack
     *
     * @param context
     */
    public static void removeSubContainerAndUpdateViews(final Context context) {
        // Passes GONE, so once the delayed update runs, the sub container and its background image
        // are hidden, or kept hidden.
        removeSubContainerAndUpdateViews(context, View.GONE);
    }

    /**
     * method for removing the whole sub fragment container from the backstack
     *
     * @param context
     * @param visibility
     */
    public static void removeSubContainerAndUpdateViews(final Context context, final int visibility) {
        // The named sub container entries are popped synchronously first, so the delayed update
        // below reads the fragment that is left after the pop.
        clearSubFragmentBackStack(context);

        // update the sub container views delayed
        final Handler handler = new Handler(Looper.getMainLooper());
        // The update runs 500 ms later on the main thread, and the runnable holds the context
        // until then.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The visibility given to the outer call is passed on unchanged.
                updateSubContainerViews(context, visibility);
            }
        }, 500);
    }

    /**
     * update sub container views
     */
    private static void updateSubContainerViews(Context context, int visibility) {
        // The sub container is read first, with the primary one as fallback, so the fragment
        // passed on is the one left on top after the pop.
        Fragment activeFragment = getLastFragmentFromStack(context);
        showSubFragmentContainer(context, activeFragment, visibility);
        MainUtils.updateActivities(context);
    }

    /**
     * Refreshes whichever fragment getLastFragmentFromStack returns and does nothing when none is
     * found. A preference fragment gets its content and title refreshed. A BaseFragment also gets
     * its drawer indicator and sub container visibility restored from its own stored flags.
     */
    public static void updateLastFragment(Context context) {
        Fragment fragment = getLastFragmentFromStack(context);
        if (fragment == null) {
            return;
        }
        if (fragment instanceof BasePreferenceFragment) {
            BasePreferenceFragment baseFragment = (BasePreferenceFragment) fragment;
            baseFragment.updateFragment();
            baseFragment.updateTitle();
        }
        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) fragment;

            baseFragment.updateFragment();
            baseFragment.updateTitle();
            // Re-applies the fragment's stored drawer flag, so after a pop the indicator matches
            // the fragment now on top.
            baseFragment.configureDrawerIndicatorVisibility(baseFragment.isDrawerIndicatorVisible());


            // Example: a fragment whose showSubFragment is true asks for VISIBLE and one with
            // false asks for GONE. showSubFragmentContainer still hides the container whenever
            // multi-pane mode is off.
            showSubFragmentContainer(context, fragment, baseFragment.showSubFragment ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * check if activity should be opened in multi pane mode
     *
     * @param context
     * @return
     */
    public static boolean isMultiPaneEnabled(final Context context) {
        // Three checks must all pass: tablet, landscape and the twoPaneMode boolean resource. A
        // phone in landscape or a tablet in portrait returns false without reading the resource.
        if (!OrientationUtils.INSTANCE.isTablet(context)) {
            return false;
        }
        if (!OrientationUtils.INSTANCE.isInLandscapeMode(context)) {
            return false;
        }
        return context.getResources().getBoolean(R.bool.twoPaneMode);
    }

    /**
     * method for checking if a fragment is a list fragment or not
     *
     * @param baseFragment
     * @return
     */
    public static boolean isListFragment(BaseFragment baseFragment) {
        // Null is not counted as a list.
        if (baseFragment == null) {
            return false;
        }

        // check if fragment is single entity list
        if (baseFragment instanceof ListViewFragment || baseFragment instanceof InboxFragment
                || baseFragment instanceof ScansListFragment || baseFragment instanceof MeetingsListFragment
                || baseFragment instanceof AttendeesListFragment) {
            // The list-type fragments count as lists, except when their meglink is a flexible list
            // and their entity name equals LISTS, ignoring case; those return false. A list-type
            // fragment without a meglink returns true.
            if (baseFragment.getMegLink() != null) {
                boolean isExternalList = baseFragment.getMegLink().isFlexibleList()
                        && baseFragment.getEntity() != null
                        && DatabaseEntityHelper.DatabaseEntityAliases.LISTS.name().equalsIgnoreCase(baseFragment.getEntity().name());
                if (isExternalList) {
                    return false;
                }
            }

            return true;
        }

        // Any other fragment type, including detail screens, is not a list.
        return false;
    }

    /**
     * push a fragment to the backstack
     *
     * @param context           activity context
     * @param baseFragment      target fragment
     * @param megLink           meglink description
     * @param clearBackStackTop indicates whether the transaction is added to the backstack or not
     */
    public static void pushFragmentToBackStack(final Context context, final BaseFragment baseFragment, final Meglink megLink, final boolean clearBackStackTop) {
        // A null context returns before anything is logged or changed. A non-null context must be
        // an Activity, because it is cast below.
        if (context == null) {
            return;
        }

        if (megLink != null) {
            // The meglink's link is logged under navigation/switch_to_screen as both label and
            // value; nothing is logged when megLink is null.
            LoggingUtils.logEvent(context, megLink.getLink(), "navigation", "switch_to_screen", megLink.getLink());
        }

        final FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        BaseFragment fragment = baseFragment;
        if (fragment == null) {
            // A null target falls back to a new HomeScreenFragment. The else branch is skipped for
            // it, so no meglink is set and the last visited meglink stays as it was.
            fragment = new HomeScreenFragment();
        } else {
            // apply meglink to fragment
            fragment.setMeglink(megLink);

            // set last visited meglink
            if (context.getApplicationContext() instanceof MultiEventsApplication && megLink != null) {
                ((MultiEventsApplication) context.getApplicationContext()).setLastVisitedMeglink(megLink.getLink());
            }
        }

        // fragment has already been added
        if (fragment.isAdded()) {
            // A fragment that is already attached is not added again. By this point the log entry
            // has been written and, for a non-null target, the meglink set on it.
            return;
        }

        // The sub container is used only when multi-pane mode is on and the fragment asks for it.
        // Otherwise even a fragment flagged for the sub container goes to the primary container,
        // and its flag is reset below.
        final boolean showSubFragment = isMultiPaneEnabled(context) && fragment.isShowSubFragment();

        // show fragment in a sub container for tablets in landscape mode
        if (showSubFragment) {
            // A fragment placed in the sub container keeps the flag set to true and has its drawer
            // indicator hidden.
            fragment.setShowSubFragment(true);
            fragment.setDrawerIndicatorVisible(false);

            // clear sub fragment container
            if (fragment.isClearSubContainer()) {
                // Earlier sub screens are popped before the new one replaces the sub container, so
                // it does not stack on them.
                clearSubFragmentBackStack(context);
            }

            // show sub fragment container
            fragment.showSubFragmentContainer(context);

            // all fragments are replaced in sub container, ignore primary container
            transaction.replace(R.id.sub_fragment_container, fragment, "sub_fragment_container");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (clearBackStackTop) {
                // Only when clearBackStackTop is true is the transaction recorded under the name
                // that clearSubFragmentBackStack pops. Otherwise Back does not undo it, and a
                // later clear-by-name does not reach it.
                transaction.addToBackStack("sub_fragment_container");
            }
            // commitAllowingStateLoss commits even after the activity has saved its state; in that
            // case the change can be lost when the activity is restored.
            transaction.commitAllowingStateLoss();
        } else {
            final boolean isListFragment = isListFragment(fragment);

            // In the primary container the flag is overwritten with the list check. A list
            // fragment is marked to have the sub container beside it, and every other fragment is
            // marked false.
            fragment.setShowSubFragment(isListFragment);

            // clear sub fragment container
            if (fragment.isClearSubContainer()) {
                clearSubFragmentBackStack(context);
            }

            // show sub fragment container
            fragment.showSubFragmentContainer(context);

            // add fragment to primary container
            transaction.replace(R.id.fragment_container, fragment, "fragment_container");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (clearBackStackTop) {
                // Same rule as the sub branch, but under the primary container's name.
                // clearSubFragmentBackStack pops by the sub name, so it only reaches these entries
                // when they were recorded after a sub entry.
                transaction.addToBackStack("fragment_container");
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * launch event
     *
     * @param event
     * @param context
     */
    public static void launchEvent(final Event event, Context context, final Meglink meglink, final Intent intent) {
        // if the event is null, ignore clicked event
        if (event == null) {
            // A null event is ignored before any permission check, so nothing changes and no
            // activity starts.
            return;
        }

        // check for event restriction
        if (PermissionsManager.getInstance(context).isEventRestricted(event)) {
            // A restricted event goes to handleRestrictedEvent, which shows a toast or a login
            // dialog. The current event and database stay untouched.
            handleRestrictedEvent(event, context, meglink);
            return;
        }

        // check if user can access non-restricted event
        if (!PermissionsManager.getInstance(context).isEventAccessible(event)) {
            // Accessibility is checked separately from restriction, and an inaccessible event
            // returns without any message.
            return;
        }

        // The event current before this one: map navigation is reset when it is another one.
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        // set current event
        EventsManager.getInstance().setCurrentEvent(event);

        // log open-event meglink
        LoggingUtils.logEvent(context, null, "navigation", "open_event", "meglink://events/" + event.getIdentifier());

        // close database of previous event
        MultiEventContentProvider.closeDatabase();

        // open database
        MultiEventContentProvider.openDatabase(context);

        // load permissions
        PermissionsManager.getInstance(context).applyContentPermissionsToCurrentEvent();

        // load all favorites
        FavoritesManager.getInstance(context).loadAllFavoritesAndNotesOfCurrentEvent();

        // copy loaded favorites and notes
        FavoritesManager.getInstance(context).copyFavoritesAndNotes();

        // Map navigation is set up once the new event is current, with its database open and its
        // favorites loaded. When no event was current before, isNewEvent is false.
        if (CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
            // Example: switching from event A to event B gives true, and relaunching A while A is
            // current gives false.
            boolean isNewEvent = currentEvent != null && !currentEvent.equals(event);
            NavigationUtils.initializeMapNavigation(context, isNewEvent);
        }

        // open main activity
        Intent mainActivityIntent = new Intent(context, MainActivity.class);

        // pass crash information on to the main activity
        if (intent != null && intent.getExtras() != null && intent.getAction() != null && intent.getAction().equals("APP_CRASHED_INTENT_ACTION")) {

            // Crash data is forwarded only for the crash action with extras present. A missing
            // restart flag becomes false, and a missing exception is forwarded as null.
            boolean isRestarted = intent.getBooleanExtra("APP_CRASHED_RESTARTED_EXTRA", false);
            Serializable lastExceptionThrown = intent.getSerializableExtra("APP_CRASHED_LAST_EXCEPTION_EXTRA");

            // sent the data to the main Activity
            mainActivityIntent.putExtra("APP_CRASHED_RESTARTED_EXTRA", isRestarted);
            mainActivityIntent.putExtra("APP_CRASHED_LAST_EXCEPTION_EXTRA", lastExceptionThrown);

            if (meglink != null && TextUtils.isEmpty(meglink.getLink())) {
                // An empty link on the given meglink is replaced by the link stored with the
                // crash. The next block then forwards it as SWITCH_EVENT_MEGLINK. A null meglink
                // skips this.
                meglink.setLink(intent.getStringExtra("APP_CRASHED_MEGLINK_EXTRA"));
            }

        }

        // pass meglink on to the main activity
        if (meglink != null && !TextUtils.isEmpty(meglink.getLink())) {
            // The action and extra are set only for a non-empty link; otherwise the main activity
            // starts with no action.
            mainActivityIntent.setAction("SWITCH_EVENT");
            mainActivityIntent.putExtra("SWITCH_EVENT_MEGLINK", meglink.getLink());
        }

        // events list is disabled, do not allow to switch events manually
        if (!AppConfigurationProvider.isEventsListEnabled()) {
            // With the events list disabled, the calling activity is finished and setFlags
            // replaces the intent's flags with CLEAR_TOP, so the caller is not left below the main
            // activity.
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ((Activity) context).finish();
        }

        // make sure, that welcome screen has been removed
        removeWelcomeScreen((Activity) context);

        // Starts the main activity last. The welcome screen removal was posted just before and
        // runs 500 ms later. The casts above require the context to be an Activity.
        context.startActivity(mainActivityIntent);
    }

    /**
     * launch default event
     *
     * @param activity android activity
     * @param meglink  optional meglink
     */
    public static void launchDefaultEvent(Activity activity, Meglink meglink, Intent intent) {
        // Whatever getDefaultEvent returns goes to launchEvent, which returns quietly for null.
        Event firstEvent = EventsManager.getInstance().getDefaultEvent();
        launchEvent(firstEvent, activity, meglink, intent);
    }

    /**
     * method for switching between events from any fragment
     *
     * @param context
     * @param meglink
     */
    public static void launchEventsList(Context context, Meglink meglink) {
        // A null context returns before the current event is touched.
        if (context == null) {
            return;
        }

        if (context instanceof MainActivity) {
            // Only from the main activity is the current event cleared and that activity finished
            // before the events list starts; other callers keep the current event.
            EventsManager.getInstance().setCurrentEvent(null);
            ((BaseActivity) context).finish();
        }

        Intent intent = new Intent(context, EventsListActivity.class);
        // The action is set in every case, but the meglink extra only for a non-empty link.
        intent.setAction("SWITCH_EVENT");
        if (meglink != null && !TextUtils.isEmpty(meglink.getLink())) {
            intent.putExtra("SWITCH_EVENT_MEGLINK", meglink.getLink());
        }
        context.startActivity(intent);
    }

    /**
     * open events list or default event
     *
     * @param activity
     */
    public static void openEventsListOrDefaultEvent(Activity activity) {
        // Delegates with a null meglink, so the launched event or list gets no link to switch to.
        openEventsListOrDefaultEvent(activity, null);
    }

    /**
     * open events list or default event
     *
     * @param activity
     * @param meglink
     */
    public static void openEventsListOrDefaultEvent(Activity activity, Meglink meglink) {
        // With the events list enabled, the list fragment replaces the primary container unless it
        // is already on top. Otherwise the current or default event is checked and launched
        // directly.
        if (AppConfigurationProvider.isEventsListEnabled()) {

            try {
                Fragment fragment = FragmentUtils.getLastFragmentFromStack(activity);

                // Skips the replace when the top fragment is already the events list, so repeated
                // calls do not rebuild it or post another welcome screen removal.
                if (!(fragment instanceof EventsListFragment)) {
                    showEventsListFragment(activity);

                    // make sure, that welcome screen has been removed
                    removeWelcomeScreen(activity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            try {
                // Blocks the calling thread for one second before reading the current event; an
                // interrupt only ends the wait early.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (currentEvent == null) {
                // With no current event, the default event is made current before access is
                // checked, and it stays current even if access is then denied.
                currentEvent = EventsManager.getInstance().getDefaultEvent();
                EventsManager.getInstance().setCurrentEvent(currentEvent);
            }

            // Access starts as "not restricted". A null currentEvent also reaches this call.
            boolean eventAccessible = !PermissionsManager.getInstance(activity).isEventRestricted(currentEvent);

            if (AppConfigurationProvider.isAppLevelLoginEnabled()
                    && AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()
                    && currentEvent != null) {
                // Only when app-level login and attendee management are both enabled, and an event
                // exists, does the accessibility check replace the restriction result.
                eventAccessible = PermissionsManager.getInstance(activity).isEventAccessible(currentEvent);
            }

            if (!eventAccessible) {
                // When access is denied, a toast is shown, the attendee is logged out and the
                // login screen opens for the attendee collection meglink; no event is launched.
                Toast.makeText(activity, LocalizationManager.getString("event_not_accessible"), Toast.LENGTH_LONG).show();

                // log out attendee
                NetworkingLogoutUtils.logoutUser(activity);

                // switch back to global login screen
                NetworkingFragmentUtils.openLoginScreen(activity, new Meglink(MeglinkUtils.MEGLINK_ATTENDEE_COLLECTION));
            } else {

                // finish this activity before launching the event
                activity.finish();

                // This branch runs only with the events list disabled, so launchEvent also sets
                // CLEAR_TOP and calls finish on this same activity.
                launchEvent(currentEvent, activity, meglink, null);
            }
        }
    }

    /**
     * show event list fragment
     *
     * @param activity
     */
    public static void showEventsListFragment(Activity activity) {
        // Replaces the primary container with a new list without a back stack entry, so Back does
        // not return to the screen it replaced. Errors are only printed.
        if (activity == null) {
            return;
        }
        try {
            activity.getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new EventsListFragment())
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * method for clearing the fragment backstack
     *
     * @param activity
     */
    public static void clearFragmentBackStack(Activity activity) {
        // A null activity or manager leaves the back stack untouched.
        if (activity == null) {
            return;
        }

        final FragmentManager manager = activity.getFragmentManager();
        if (manager == null) {
            return;
        }

        // Pops one entry at a time, synchronously, until the back stack is empty. An exception is
        // printed and ends the loop.
        while (manager.getBackStackEntryCount() > 0) {
            try {
                manager.popBackStackImmediate();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Pops one entry when any exist, then runs pending transactions and broadcasts
     * LAST_FRAGMENT_REMOVED; the broadcast is sent even when the stack was empty. Any exception,
     * including one from a null activity, is printed and skips the remaining steps.
     */
    public static void removeLastFragmentFromStack(Activity activity) {
        try {
            FragmentManager fragmentManager = activity.getFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
            fragmentManager.executePendingTransactions();
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.LAST_FRAGMENT_REMOVED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get last pushed fragment from stack
     *
     * @return last pushed fragment from stack
     */
    public static Fragment getLastFragmentFromStack(Context context) {
        // Returns null for a null context or one that is not an Activity, so callers must handle
        // null.
        if (context == null) {
            return null;
        }

        if (!(context instanceof Activity)) {
            return null;
        }

        Activity activity = (Activity) context;

        if (activity.getFragmentManager() == null) {
            return null;
        }

        // A fragment in the sub container takes precedence. The primary container is read only
        // when the sub container is empty or missing from the layout.
        final Fragment activeFragment = activity.getFragmentManager().findFragmentById(R.id.sub_fragment_container);
        if (activeFragment != null) {
            return activeFragment;
        }

        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * method for clearing the sub fragment backstack
     */
    private static void clearSubFragmentBackStack(Context context) {
        if (context == null) {
            return;
        }

        // The context is cast without a type check, so it must be an Activity.
        final FragmentManager manager = ((Activity) context).getFragmentManager();
        if (manager == null) {
            return;
        }

        final Fragment activeFragment = manager.findFragmentById(R.id.sub_fragment_container);

        // Nothing is popped when the sub container holds no fragment, even if entries with the sub
        // name remain on the stack.
        if (activeFragment == null) {
            return;
        }

        try {
            // Pops back to the entry named sub_fragment_container and removes that entry too,
            // together with any primary entries recorded after it. Failures are only printed.
            manager.popBackStackImmediate("sub_fragment_container", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when either container holds a profile, availability or header background editor, or an
     * inbox, list or scans fragment that reports edit mode. Both containers are tested by the same
     * rules, and the activity must not be null.
     */
    public static boolean isEditModeEnabled(Activity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        Fragment subFragment = activity.getFragmentManager().findFragmentById(R.id.sub_fragment_container);
        return (fragment instanceof EditProfileFragment || fragment instanceof MeetingsAvailabilityFragment || fragment instanceof EditProfileHeaderBackgroundFragment)
                || (fragment instanceof InboxFragment && ((InboxFragment) fragment).isInEditMode())
                || (fragment instanceof ListViewFragment && ((ListViewFragment) fragment).isInEditMode())
                || (fragment instanceof ScansListFragment && ((ScansListFragment) fragment).isInEditMode())
                || (subFragment instanceof EditProfileFragment || subFragment instanceof MeetingsAvailabilityFragment || subFragment instanceof EditProfileHeaderBackgroundFragment)
                || (subFragment instanceof InboxFragment && ((InboxFragment) subFragment).isInEditMode())
                || (subFragment instanceof ListViewFragment && ((ListViewFragment) subFragment).isInEditMode())
                || (subFragment instanceof ScansListFragment && ((ScansListFragment) subFragment).isInEditMode());
    }

    /**
     * check if the fragment supports read mode
     *
     * @param baseFragment
     * @return
     */
    public static boolean supportsReadMode(BaseFragment baseFragment) {
        // A plain type check that accepts subclasses of the listed types. Null yields false,
        // because instanceof fails for it.
        return baseFragment instanceof EventsListFragment
                || baseFragment instanceof ListViewFragment
                || baseFragment instanceof AttendeesListFragment
                || baseFragment instanceof DetailViewFragment
                || baseFragment instanceof MeetingsListFragment
                || baseFragment instanceof EditProfileFragment
                || baseFragment instanceof MeetingsAvailabilityFragment
                || baseFragment instanceof InboxFragment
                || baseFragment instanceof FavoritesListViewFragment
                || baseFragment instanceof FavoriteEntityListViewFragment
                || baseFragment instanceof SessionFavoriteListViewFragment
                || baseFragment instanceof SessionsListViewFragment
                || baseFragment instanceof UpcomingSessionsListViewFragment
                || baseFragment instanceof ScansListFragment;
    }

    /**
     * method for opening the settings activity
     *
     * @param activity
     */
    public static void startSettingsActivity(Activity activity) {
        // The log entry uses the settings meglink as both label and value, under the settings
        // category instead of navigation.
        LoggingUtils.logEvent(activity, MeglinkUtils.MEGLINK_SETTINGS, "settings", "switch_to_screen", MeglinkUtils.MEGLINK_SETTINGS);
        Intent settingsIntent = new Intent(activity, SettingsActivity.class);
        // Only an events list activity caller marks the settings as opened at app level through
        // the intent action.
        if (activity instanceof EventsListActivity) {
            settingsIntent.setAction("OPEN_EVENTS_SETTINGS_FROM_APP_LEVEL_INTENT_ACTION");
        }
        // The result comes back to the caller under request code 1234.
        activity.startActivityForResult(settingsIntent, 1234);
    }

    /**
     * method for opening the pdf activity
     *
     * @param activity
     */
    public static void startPDFActivity(Activity activity, Meglink meglink, String pdfPath, String title, String document, int pageNumber) {
        LoggingUtils.logEvent(activity, MeglinkUtils.MEGLINK_PDF, "navigation", "switch_to_screen", MeglinkUtils.MEGLINK_PDF);
        Intent pdfIntent = new Intent(activity, PDFActivity.class);
        // The extras map the parameters as follows: pdfPath to path, title to uuid and document to
        // url. The page number is passed as given, with no range check.
        pdfIntent.putExtra("path", pdfPath);
        pdfIntent.putExtra("uuid", title);
        pdfIntent.putExtra("url", document);
        pdfIntent.putExtra("page_number", pageNumber);

        // check if actions can be shown
        pdfIntent.putExtra("can_show_actions", MeglinkUtils.canShowActions(meglink));

        // detail view meglink of the document
        final Meglink megLink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, title));
        // The same title serves as the document identifier in the detail view meglink passed to
        // the viewer.
        pdfIntent.putExtra("meglink", megLink);
        // The result comes back under request code 12345, separate from the settings code 1234.
        activity.startActivityForResult(pdfIntent, 12345);
    }

    /**
     * method for opening a pdf document in a fragment
     */
    static void openMuPDFFragment(final Activity activity, final Meglink meglink, final String documentName, final String title, final String document, final String description, final boolean isNested) {

        LoggingUtils.logEvent(activity, MeglinkUtils.MEGLINK_PDF, "navigation", "switch_to_screen", MeglinkUtils.MEGLINK_PDF);

        // doNothing is passed as the callback, so anything the fragment triggers through it has no
        // effect here.
        MuPDFFragment fragment = MuPDFFragment.newInstance(activity, FragmentUtils::doNothing, documentName, document, title);
        fragment.setTitle(description);
        fragment.setMeglink(meglink);
        // isNested sets both flags: the fragment asks for the sub container and asks for that
        // container to be cleared first.
        fragment.setShowSubFragment(isNested);
        fragment.setClearSubContainer(isNested);

        FragmentLauncher.addFragmentToBackStack(activity, fragment, meglink, true);
    }

    /**
     * Empty body; it serves only as the method reference given to MuPDFFragment.newInstance.
     */
    private static void doNothing() {
        // do nothing
    }

    /**
     * method for hiding the sub fragment container view
     *
     * @param context
     */
    public static void hideSubFragmentContainer(final Context context) {
        // The context is cast without a null check, so it must be a non-null Activity. Layouts
        // without a sub container return before anything changes.
        Activity activity = (Activity) context;
        View subFragmentContainer = activity.findViewById(R.id.sub_fragment_container);
        if (subFragmentContainer == null) {
            return;
        }

        subFragmentContainer.setVisibility(View.GONE);

        ImageView backgroundImageView = (ImageView) activity.findViewById(R.id.sub_fragment_container_image);
        if (backgroundImageView == null) {
            return;
        }
        // The drawable is cleared as well as the view hidden, so no icon remains for the next time
        // the container is shown.
        backgroundImageView.setImageDrawable(null);
        backgroundImageView.setVisibility(View.GONE);
    }

    /**
     * method for initializing and showing sub fragment container views
     *
     * @param context
     * @param fragment
     * @param visibility
     */
    public static void showSubFragmentContainer(final Context context, final Fragment fragment, final int visibility) {
        // A null context returns before any view is looked up.
        if (context == null) {
            return;
        }

        Activity activity = (Activity) context;
        View subFragmentContainer = activity.findViewById(R.id.sub_fragment_container);
        if (subFragmentContainer == null) {
            return;
        }

        // over ride current visibility, if multi-pane mode is disabled for current
        if (!isMultiPaneEnabled(context)) {
            // Outside multi-pane mode, any requested visibility is overridden by hiding.
            hideSubFragmentContainer(context);
            return;
        }

        // INVISIBLE is treated like GONE: anything other than VISIBLE hides both the container and
        // the image.
        if (visibility != View.VISIBLE) {
            hideSubFragmentContainer(context);
            return;
        }

        // container has already been shown and initialized
        if (((ViewGroup) subFragmentContainer).getChildCount() > 1) {
            // A child count above one is taken to mean the container is already set up, so only
            // its visibility is restored and the icon is not reloaded.
            subFragmentContainer.setVisibility(View.VISIBLE);
            return;
        }

        if (context instanceof SettingsActivity) {
            // A settings activity shows the container at once. Other activities wait for the
            // delayed call at the end and stay hidden if any check in between returns early.
            subFragmentContainer.setVisibility(View.VISIBLE);
        }

        ImageView backgroundImageView = (ImageView) activity.findViewById(R.id.sub_fragment_container_image);

        if (backgroundImageView == null) {
            return;
        }

        if (!(fragment instanceof BaseFragment)) {
            return;
        }

        BaseFragment baseFragment = (BaseFragment) fragment;

        // Only list fragments get a background icon. For others the method ends here, and outside
        // the settings activity the container is not shown.
        if (!isListFragment(baseFragment)) {
            return;
        }

        int back = ImageUtils.getIconIdForAlias(baseFragment.getEntity());

        if (back == 0) {
            // A resource id of zero means the entity has no icon, so the method ends without
            // showing the container.
            return;
        }

        Drawable backgroundImage = context.getResources().getDrawable(back);
        // mutate gives this drawable its own state, so the alpha and tint below do not affect
        // other users of the same resource.
        backgroundImage.mutate();
        // 125 of 255 is about half opacity.
        backgroundImage.setAlpha(125);
        // SRC_IN keeps the icon's shape and fills it with the primary color.
        backgroundImage.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        ImageUtils.loadImage(context, null, backgroundImage, backgroundImageView);

        // show the container views delayed
        Handler handler = new Handler(Looper.getMainLooper());
        // Both views are made visible 300 ms later on the main thread, after the image load has
        // been started.
        handler.postDelayed(() -> showContainerViews(subFragmentContainer, backgroundImageView), 300);
    }

    /**
     * show container view
     *
     * @param subFragmentContainer
     * @param backgroundImageView
     */
    private static void showContainerViews(View subFragmentContainer, ImageView backgroundImageView) {
        subFragmentContainer.setVisibility(View.VISIBLE);
        backgroundImageView.setVisibility(View.VISIBLE);
    }

    /**
     * method for opening the licenses fragment
     *
     * @param activity
     */
    public static void openLicensesFragment(final Activity activity, final boolean isNested) {
        LoggingUtils.logEvent(activity, MeglinkUtils.MEGLINK_LICENCES, "navigation", "switch_to_screen", MeglinkUtils.MEGLINK_LICENCES);
        // The sub stack is cleared before a container is chosen, so an earlier nested screen is
        // popped even when the license screen goes to the primary container.
        clearSubFragmentBackStack(activity);
        LicenseFragment licenseFragment = new LicenseFragment();
        licenseFragment.setShowSubFragment(isNested);

        // An activity without a primary container gets the fragment placed over
        // android.R.id.content, with an unnamed back stack entry.
        if (activity.findViewById(R.id.fragment_container) != null) {
            if (isMultiPaneEnabled(activity) && isNested) {
                // When nested in multi-pane mode, the container is prepared first. The fragment
                // then replaces it under the sub name, so clearSubFragmentBackStack can pop it
                // later.
                showSubFragmentContainer(activity, licenseFragment, View.VISIBLE);
                activity.getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.sub_fragment_container, licenseFragment, "sub_fragment_container")
                        .addToBackStack("sub_fragment_container")
                        .commitAllowingStateLoss();
            } else {
                activity.getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, licenseFragment, "fragment_container")
                        .addToBackStack("fragment_container")
                        .commitAllowingStateLoss();
            }

        } else {
            activity.getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, licenseFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * method for opening the support fragment
     *
     * @param activity
     */
    public static void openSupportFragment(final Activity activity, final boolean isAppLevel, final boolean isNested) {
        LoggingUtils.logEvent(activity, MeglinkUtils.MEGLINK_SUPPORT, "navigation", "switch_to_screen", MeglinkUtils.MEGLINK_SUPPORT);
        clearSubFragmentBackStack(activity);
        SupportFragment supportFragment = new SupportFragment();
        // isAppLevel only configures the fragment; the choice of container depends on isNested and
        // multi-pane mode.
        supportFragment.setAppLevel(isAppLevel);
        // Hides the sub container first. It is shown again below only for a nested open in
        // multi-pane mode.
        showSubFragmentContainer(activity, supportFragment, View.GONE);

        if (activity.findViewById(R.id.fragment_container) != null) {
            if (isMultiPaneEnabled(activity) && isNested) {
                showSubFragmentContainer(activity, supportFragment, View.VISIBLE);
                activity.getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.sub_fragment_container, supportFragment, "sub_fragment_container")
                        .addToBackStack("sub_fragment_container")
                        .commitAllowingStateLoss();
            } else {
                activity.getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, supportFragment, "fragment_container")
                        .addToBackStack("fragment_container")
                        .commitAllowingStateLoss();
            }

        } else {
            activity.getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, supportFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * method for opening the legal fragment
     *
     * @param activity
     */
    public static void openLegalFragment(final Activity activity) {
        LoggingUtils.logEvent(activity, MeglinkUtils.MEGLINK_LEGAL, "navigation", "switch_to_screen", MeglinkUtils.MEGLINK_LEGAL);
        // Unlike the other openers, this one uses the delayed variant, so the sub container views
        // are refreshed 500 ms later. The legal screen itself always goes to the primary container
        // or the content root.
        removeSubContainerAndUpdateViews(activity);

        LegalFragment legalFragment = new LegalFragment();

        if (activity.findViewById(R.id.fragment_container) != null) {
            activity.getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, legalFragment, "fragment_container")
                    .addToBackStack("fragment_container")
                    .commitAllowingStateLoss();
        } else {
            activity.getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, legalFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * method for opening the developer options fragment
     *
     * @param activity
     */
    public static void openDeveloperOptionsFragment(final Activity activity, final boolean isNested) {
        LoggingUtils.logEvent(activity, MeglinkUtils.MEGLINK_DEVELOPER_OPTIONS, "navigation", "switch_to_screen", MeglinkUtils.MEGLINK_DEVELOPER_OPTIONS);
        clearSubFragmentBackStack(activity);

        DeveloperOptionsFragment developerOptionsFragment = new DeveloperOptionsFragment();

        // Same sequence as the support screen: hide first, then show again only for a nested open
        // in multi-pane mode.
        showSubFragmentContainer(activity, developerOptionsFragment, View.GONE);

        if (activity.findViewById(R.id.fragment_container) != null) {

            if (isMultiPaneEnabled(activity) && isNested) {
                showSubFragmentContainer(activity, developerOptionsFragment, View.VISIBLE);
                activity.getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.sub_fragment_container, developerOptionsFragment, "sub_fragment_container")
                        .addToBackStack("sub_fragment_container")
                        .commitAllowingStateLoss();
            } else {
                activity.getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, developerOptionsFragment, "fragment_container")
                        .addToBackStack("fragment_container")
                        .commitAllowingStateLoss();
            }

        } else {
            activity.getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, developerOptionsFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * method for removing welcome screen
     * the removal is delayed
     *
     * @param activity
     */
    public static void removeWelcomeScreen(Activity activity) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The welcome fragment is looked up only when the 500 ms delay ends, so one added during
        // the delay is dismissed as well.
        handler.postDelayed(() -> dismissWelcomeScreen(activity), 500);
    }

    private static void dismissWelcomeScreen(Activity activity) {
        if (activity == null)
            return;

        // The fragment is found by the tag WelcomeScreenFragment. A missing fragment, or one of
        // another type, leaves the visibility flag unchanged.
        Fragment welcomeFragment = activity.getFragmentManager().findFragmentByTag("WelcomeScreenFragment");

        if (welcomeFragment instanceof WelcomeScreenFragment) {
            ApplicationUtils.setWelcomeScreenVisible(activity, false);
            ((WelcomeScreenFragment) welcomeFragment).dismiss();
        }
    }

    /**
     * method for handling access of restricted events
     *
     * @param event
     * @param context
     */
    public static void handleRestrictedEvent(final Event event, final Context context, final Meglink meglink) {
        // A null event returns without any message.
        if (event == null) {
            return;
        }

        // check if user is currently logged
        if (NetworkingManager.getInstance(context).isAttendeeLogged()) {
            // A logged-in attendee only gets a toast. Otherwise the restricted-event dialog
            // receives the meglink, which launchEvent may pass on as null.
            Toast.makeText(context, LocalizationManager.getString("restricted_event_no_access_message"), Toast.LENGTH_SHORT).show();
        } else {
            final MegDialogManager megDialogManager = new MegDialogManager(context);
            megDialogManager.showRestrictedEventDialog(meglink);
        }
    }

    /**
     * method for handling restriction of shortcut, main menu items or group
     * when attendee is not currently logged, a login dialog will be shown
     * when attendee is currently logged, the restricted item's location is opened or a toast will be shown
     *
     * @param context
     * @param meglink
     * @param restrictedItem
     * @param preferenceKey
     */
    public static void handleRestrictedItem(Context context, Meglink meglink, RestrictedItem restrictedItem, String preferenceKey) {
        // A null item returns without a dialog or toast.
        if (restrictedItem == null) {
            return;
        }

        // check if user is currently logged
        if (!NetworkingManager.getInstance(context).isAttendeeLogged()) {
            // When not logged in, the dialog uses the localized title and the item's own message,
            // or the default message when the item's message is empty or the literal text "null".
            final String RESTRICTED_SYNCMANAGER_TITLE = LocalizationManager.getString("restricted_menu_login_title");
            final String RESTRICTED_SYNCMANAGER_MESSAGE = LocalizationManager.getString("restricted_menu_login_message");
            String restrictionMessage = restrictedItem.getMessage();
            if (TextUtils.isEmpty(restrictionMessage) || restrictionMessage.equalsIgnoreCase("null")) {
                restrictionMessage = RESTRICTED_SYNCMANAGER_MESSAGE;
            }
            final MegDialogManager megDialogManager = new MegDialogManager(context);
            // meglink must not be null here; it carries the restricted item into the dialog.
            meglink.setRestrictedItem(restrictedItem);
            megDialogManager.showRestrictedMenuSectionOrItemDialog(meglink, RESTRICTED_SYNCMANAGER_TITLE, restrictionMessage);
        } else {

            if (TextUtils.isEmpty(restrictedItem.getLocation()) || restrictedItem.getLocation().equalsIgnoreCase("null")) {
                // When logged in but the item has no location (empty or the literal "null"), the
                // shortcut selection reverts to the preselected one before the menu and shortcuts
                // are redrawn.
                ShortcutsManager.getInstance(context).setShortcutSelected(ShortcutsManager.getInstance(context).getShortcutMeglinkPreSelected());

                // update menu and shortcuts
                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);

                Toast.makeText(context, LocalizationManager.getString("restricted_menu_no_access_message"), Toast.LENGTH_LONG).show();
            } else {
                final Bundle extras = new Bundle();
                // When logged in with a location, the location becomes a new meglink, and the
                // title is localized from preferenceKey. Both go in a bundle to
                // FragmentLauncher.handleMeglink, which requires the context to be an Activity.
                extras.putParcelable("MEGLINK_BUNDLE", new Meglink(restrictedItem.getLocation()));
                extras.putString("TITLE_BUNDLE", LocalizationManager.getString(preferenceKey));
                FragmentLauncher.handleMeglink((Activity) context, extras);
            }
        }
    }

    /**
     * indicates if title should be hidden not
     *
     * @param fragment
     * @return
     */
    public static boolean isTitlebarHiddenForFragment(Fragment fragment) {
        if (!(fragment instanceof BaseFragment)) {
            // A non-BaseFragment, including null, returns true, so such screens get no title bar.
            return true;
        }

        BaseFragment target = (BaseFragment) fragment;

        // nested fragments have no titlebar
        if (target.isNestedFragment()) {
            return true;
        }

        // always hide title for some fragments
        boolean hideTitle = fragment instanceof HomeScreenFragment
                || fragment instanceof ConversationFragment
                || fragment instanceof MapViewFragment
                || fragment instanceof MapParentViewFragment
                || fragment instanceof WebviewFragment
                || fragment instanceof SollezoLoginWebviewFragment
                || fragment instanceof SollezoSignUpWebviewFragment
                || fragment instanceof LicenseFragment
                || fragment instanceof LoginFragment
                || fragment instanceof MuPDFFragment
                || fragment instanceof NoteFragment
                || fragment instanceof ResendCredentialsFragment
                || fragment instanceof SessionsScheduleViewFragment
                || fragment instanceof SignupFragment
                || fragment instanceof SignUpLoginParentFragment
                || fragment instanceof VideoFragment;

        if (hideTitle) {
            return true;
        }

        // hide title, if entity is considered as hidden
        DatabaseEntityHelper.DatabaseEntityAliases entity = target.getEntity();
        Meglink megLink = target.getMegLink();
        ArrayList<DatabaseEntityHelper.DatabaseEntityAliases> hiddenEntityTypes = CurrentEventConfigurationProvider.getHiddenEntityTypesList();
        boolean entityHidden = false;

        // Four candidates are compared: the fragment's entity resolved again by name, the
        // meglink's action and uuid resolved to entities, and the meglink's own entity. A match on
        // any one of them marks the title hidden.
        DatabaseEntityHelper.DatabaseEntityAliases entityAlias = entity != null ? DatabaseEntityHelper.resolveToEntity(entity.name()) : null;
        DatabaseEntityHelper.DatabaseEntityAliases actionAlias = megLink != null ? DatabaseEntityHelper.resolveToEntity(megLink.getAction()) : null;
        DatabaseEntityHelper.DatabaseEntityAliases uuidAlias = megLink != null ? DatabaseEntityHelper.resolveToEntity(megLink.getUuid()) : null;
        DatabaseEntityHelper.DatabaseEntityAliases meglinkEntityAlias = megLink != null ? megLink.getEntity() : null;

        // A null or empty hidden list leaves entityHidden false.
        if (hiddenEntityTypes != null && hiddenEntityTypes.size() > 0) {
            entityHidden = hiddenEntityTypes.contains(entityAlias)
                    || hiddenEntityTypes.contains(meglinkEntityAlias)
                    || hiddenEntityTypes.contains(actionAlias)
                    || hiddenEntityTypes.contains(uuidAlias);
        }

        // the show_title_banner parameter overrides the hidden entity state
        final ArrayList<MeglinkParameter> meglinkParametersFromFragmentTag = target.getMegLinkParameters();

        if (meglinkParametersFromFragmentTag != null
                && MeglinkParameterUtils.hasParameter(meglinkParametersFromFragmentTag, MeglinkUtils.MeglinkParams.show_title_banner.name())) {
            String showBanner = MeglinkParameterUtils.getParameter(meglinkParametersFromFragmentTag, MeglinkUtils.MeglinkParams.show_title_banner.name());
            // When the parameter is present it decides the result. Example: show_title_banner=true
            // returns false, so the title is shown even for a hidden entity. Any other value, such
            // as false, empty or null, returns true.
            return !Boolean.parseBoolean(showBanner);
        }

        // Without the parameter, the title is hidden only when one of the four entity candidates
        // is in the hidden list.
        return entityHidden;
    }
}
