/*
 * Static helpers shared across the app's activities: device and version details, opening system
 * settings and web pages, restarting into the events list, deciding whether a content update may
 * run, and refreshing list adapters. The methods don't call each other, except the adapter refresh
 * path. There, notifyAdapters checks that the context is an Activity and moves to the UI thread,
 * then notifyListAdapters calls notifyDataSetChanged on each adapter by type.
 * canPerformContentUpdate combines NetworkUtils connectivity checks with the events manager's
 * wifi-only setting. Several helpers return early on a null Activity or Context;
 * restartApplication and openInBrowser do not.
 */
package com.sollezo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.adapters.ContactDetailAdapter;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.DetailViewAdapter;
import com.sollezo.adapters.DetailViewWrapperExpandableListAdapter;
import com.sollezo.adapters.MEGBaseAdapter;
import com.sollezo.adapters.MegCardViewAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.adapters.SearchAdapter;
import com.sollezo.detailview.sections.CategoryGridViewAdapter;
import com.sollezo.detailview.sections.CompanyPortraitSectionAdapter;
import com.sollezo.detailview.sections.NetworkingButtonSectionAdapter;
import com.sollezo.detailview.sections.NewsHeaderSectionAdapter;
import com.sollezo.detailview.sections.OptInOutSectionAdapter;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesListViewAdapter;
import com.sollezo.inbox.InboxAdapter;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.MainActivity;
import com.sollezo.menu.MenuAdapter;
import com.sollezo.nativenetworking.availability.MeetingsAvailabilityAdapter;
import com.sollezo.nativenetworking.availability.MeetingsAvailabilityGridViewSectionAdapter;
import com.sollezo.nativenetworking.list.AttendeeSectionAdapter;
import com.sollezo.nativenetworking.meeting.MeetingsAdapter;
import com.sollezo.nativenetworking.messaging.conversation.ConversationAdapter;
import com.sollezo.scan.list.ScansAdapter;
import com.sollezo.settings.SettingsActivity;

import java.util.List;

public class MainUtils {

    /**
     * Avoids naming the maker twice: manufacturer "Google" with model "Pixel 7" gives "Google
     * Pixel 7", while model "Google Pixel" is returned unchanged. The startsWith check is
     * case-sensitive, so "samsung" does not match a model starting with "SAMSUNG".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Only the first matching instanceof branch runs, and a context of any other type is ignored
     * without error, so a new activity needing a refresh has to be added here explicitly.
     */
    public static void updateActivities(Context context) {
        if(context instanceof SettingsActivity){
            ((SettingsActivity)context).updateActivity();
        }

        else if(context instanceof EventsListActivity){
            ((EventsListActivity)context).updateActivity();
        }

        else if(context instanceof MainActivity){
            ((MainActivity)context).updateActivity();
        }
    }

    public static void openSystemSettings(Activity activity){
        if(activity==null){
            return;
        }
        // The package comes from the application object rather than from the activity. NEW_TASK
        // opens the settings page in its own task, NO_HISTORY drops it once the user leaves, and
        // EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        Uri uri = Uri.fromParts("package", MultiEventsApplication.getInstance().getApplicationPackage(), null);
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    public static void openDeviceNotificationSettings(Context context) {

        if (context == null) {
            return;
        }

        Intent intent = new Intent();

        String appPackage = MultiEventsApplication.getInstance().getApplicationPackage();
        // This package URI is used only by the KitKat branch below.
        Uri uri = Uri.fromParts("package", appPackage, null);

        // Above N_MR1 (API 26 and later) the platform EXTRA_APP_PACKAGE extra is used. API 21 to
        // 25 instead read the "app_package" and "app_uid" extras. On KitKat, which has no per-app
        // notification screen, it falls back to the app details page.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, appPackage);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", appPackage);
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(uri);
        }

        // The flags match openSystemSettings, so the settings screen stays out of history and
        // recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        ((Activity) context).startActivityForResult(intent,0);
    }

    /**
     * Returns 0 when the package lookup fails, so callers cannot tell a failed lookup from a real
     * version code of 0.
     */
    public static int currentVersionCode(Context context){
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 );
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Drops the first two characters of versionName and parses the rest as a number. For example,
     * "1.234" becomes "234", which parses to 234. Only NameNotFoundException is caught. A
     * remainder that isn't a plain integer, such as "2.3" from "1.2.3", makes parseLong throw
     * NumberFormatException out of this method. Values beyond int range are truncated by the cast.
     */
    public static int currentVersionName(Context context){
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 );
            String versionName = packageInfo.versionName;
            versionName = versionName.substring(2);
            return (int) Long.parseLong(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean inMainThread(){
        // A thread without a Looper gets null from myLooper(), so this returns false on plain
        // worker threads.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isAnyActivityVisible(Context context){
        if(context==null){
            return false;
        }

        // The application context is cast to MultiEventsApplication, so a context from another
        // Application class would throw ClassCastException; visibility tracking itself lives in
        // the application object.
        MultiEventsApplication application = (MultiEventsApplication) context.getApplicationContext();
        return application.isActivityVisible();
    }

    /**
     * Prefers the current event's display name. When that is null or empty, it falls back to the
     * app title, but only if an activity was passed. With a null activity, the empty or null event
     * name is returned as is.
     */
    public static String getApplicationOrEventTitle(Activity activity){

        String title = CurrentEventConfigurationProvider.getEventDisplayName();

        if (TextUtils.isEmpty(title) || title.equals("")) {
            if (activity == null) {
                return title;
            }

            title = getAppTitle();
        }

        return title;

    }

    /**
     * Uses the configured app title, or the localized "app_name" string when the configuration
     * gives null or empty.
     */
    public static String getAppTitle(){
        String title = AppConfigurationProvider.getAppTitle();
        if(TextUtils.isEmpty(title) || title.equals("")){
            title = LocalizationManager.getString("app_name");
        }
        return title;
    }

    public static void closeNavigationDrawer(Activity activity) {
        if(activity==null){
            return;
        }

        DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
        if(drawerLayout==null){
            return;
        }

        // START and LEFT are combined into one gravity mask, so the check covers the drawer
        // whether layout direction is resolved or absolute.
        if (drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        }
    }

    public static boolean canPerformContentUpdate(Context context, boolean manualUpdate) {

        boolean updatesDenied;

        // Off wifi, automatic updates wait while the wifi-only setting is on; an update the user
        // asked for runs over any connection.
        if(!manualUpdate) {
            // Automatic updates are also denied when neither wifi nor mobile data is connected.
            // With wifi off, wifi-only off and mobile on, updatesDenied is false and the update
            // runs. With wifi off and mobile off, it is true whatever the setting. With wifi on,
            // it is always false.
            updatesDenied = !NetworkUtils.isWifiConnected(context) && (EventsManager.getInstance().isOnlyOnWifiEnabled() || !NetworkUtils.isMobileNetworkConnected(context));
        }
        else{
            // A manual update only needs wifi or mobile data (isInternetActivated); the wifi-only
            // setting is ignored.
            updatesDenied = !NetworkUtils.isInternetActivated(context);
        }

        return !updatesDenied;
    }



    /**
     * Returns null instead of throwing when the package lookup fails, so callers must handle null.
     */
    public static String getApplicationVersionName(Activity activity) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            return packageInfo.versionName;
        } else {
            return null;
        }
    }

    /**
     * Shorthand that always clears the fragment back stack before restarting.
     */
    public static void restartApplication(Activity activity){
        restartApplication(activity,true);
    }

    /**
     * Order matters. The fragment back stack is cleared while the activity is still alive, the
     * current event is reset to null, the activity finishes, and then EventsListActivity starts.
     * NEW_TASK together with CLEAR_TASK makes the events list the root of a fresh task with no
     * earlier screens left behind. The custom action string arrives with the intent at
     * EventsListActivity.
     */
    public static void restartApplication(Activity activity, boolean clearBackStack) {
        if(clearBackStack) {
            FragmentUtils.clearFragmentBackStack(activity);
        }
        EventsManager.getInstance().setCurrentEvent(null);
        activity.finish();
        Intent eventsList = new Intent(activity, EventsListActivity.class);
        eventsList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK  |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        eventsList.setAction("OPEN_EVENTS_LIST_FROM_MAIN_ACTIVITY_INTENT_ACTION");
        activity.startActivity(eventsList);
    }

    // Checks whether Chrome offers the Custom Tabs service.
    public static boolean isChromeCustomTabsSupported(Context context) {

        if (context == null) {
            return false;
        }

        if (context.getPackageManager() == null) {
            return false;
        }

        // Restricting the service query to the Chrome package means another browser offering
        // Custom Tabs does not count. A non-empty list of resolved services is taken as support,
        // and a null context or package manager gives false.
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        serviceIntent.setPackage("com.android.chrome");
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            return true;
        }
        return false;
    }

    public static void openInBrowser(Activity activity, String url) {

        if (url == null) {
            return;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        // The tab slides in from the left on both entry and exit, takes the app's primary color
        // for its toolbar and lets the URL bar hide on scroll. The resulting intent is launched
        // for a result with a fixed request code.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setStartAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        builder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        builder.setToolbarColor(ColorUtils.getPrimaryColor());
        builder.enableUrlBarHiding();

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setData(Uri.parse(url));

        activity.startActivityForResult(customTabsIntent.intent, 12345);
    }


    /**
     * Notifies the given adapters of data changes on the UI thread.
     *
     * @param context Call context.
     * @param adapters Must be list of adapters.
     */
    public static void notifyAdapters(Context context, List<Object> adapters) {

        if (adapters == null) {
            return;
        }

        if (adapters.size() == 0) {
            return;
        }

        if (context == null) {
            return;
        }

        // A non-Activity context is silently ignored, because runOnUiThread is needed to reach the
        // UI thread.
        if (!(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;

        // runOnUiThread runs the lambda at once when already on the UI thread and posts it
        // otherwise, since adapters must be notified from the UI thread.
        activity.runOnUiThread(()-> notifyListAdapters(adapters));

    }

    /**
     * Each adapter is matched by type, and the continue after each branch makes the first match
     * the only one notified. Specific adapter classes are tested before the general
     * BaseExpandableListAdapter and BaseAdapter fallbacks, so a new specific type must go above
     * those two. Null entries are skipped, and objects matching no listed type are left untouched.
     */
    @SuppressWarnings("rawtypes")
    private static void notifyListAdapters(List adapters){

        for (Object adapter : adapters) {

            if (adapter == null) {
                continue;
            }

            if (adapter instanceof CompanyPortraitSectionAdapter) {
                ((CompanyPortraitSectionAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof ContactDetailAdapter) {
                ((ContactDetailAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof ConversationAdapter) {
                ((ConversationAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof OptInOutSectionAdapter) {
                ((OptInOutSectionAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof MeetingsAvailabilityGridViewSectionAdapter) {
                ((MeetingsAvailabilityGridViewSectionAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof MeetingsAvailabilityAdapter) {
                ((MeetingsAvailabilityAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof AttendeeSectionAdapter) {
                ((AttendeeSectionAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof NetworkingButtonSectionAdapter) {
                ((NetworkingButtonSectionAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof CategoryGridViewAdapter) {
                ((CategoryGridViewAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof ScansAdapter) {
                ((ScansAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof DetailViewWrapperExpandableListAdapter) {
                ((DetailViewWrapperExpandableListAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof NewsHeaderSectionAdapter) {
                ((NewsHeaderSectionAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof MenuAdapter) {
                ((MenuAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof MeetingsAdapter) {
                ((MeetingsAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof InboxAdapter) {
                ((InboxAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof FavoritesListViewAdapter) {
                ((FavoritesListViewAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof SearchAdapter) {
                ((SearchAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof MegCardViewAdapter) {
                ((MegCardViewAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof DetailViewAdapter) {
                ((DetailViewAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof BaseExpandableListAdapter) {
                ((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof CustomSimpleCursorAdapter) {
                ((CustomSimpleCursorAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof MegCursorAdapter) {
                ((MegCursorAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof MultiAdapter) {
                ((MultiAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            if (adapter instanceof MEGBaseAdapter) {
                ((MEGBaseAdapter) adapter).notifyDataSetChanged();
                continue;
            }

            // Last fallback: any remaining plain-list adapter is notified; it is the only branch
            // without continue, as nothing follows it.
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

}
