/*
 * Lets the logged-in attendee mark meeting time slots inside an action mode, then sends the chosen
 * set to the server. onCreate locks the drawer and requests the data. The fetched-data broadcast
 * carries JSON that is split into interval slots grouped by day plus a list of blocked slots,
 * after which setupList rebuilds the expandable list with one section per day. selectedSlots is
 * handed to each day's section adapter and to the update task, and originalSlots is a snapshot of
 * it used to detect edits. Every way out goes through finishing the action mode, whose
 * onDestroyActionMode calls exitScreen to unlock the drawer, pop this fragment and navigate on.
 */
package com.sollezo.nativenetworking.availability;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.DetailViewWrapperExpandableListAdapter;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.detailview.DetailViewFloatingGroupExpandableListView;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.MegProcessDialog;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MeetingAvailability;

@Instrumented
public class MeetingsAvailabilityFragment extends BaseFragment implements ActionMode.Callback, ExpandableListView.OnGroupClickListener {

    /**
     * Generated slots grouped per day, keyed by MeetingAvailability.getDayTimestamp.
     * LongSparseArray keeps the days in ascending key order. The map stays empty until a fetch has
     * been parsed.
     */
    LongSparseArray<ArrayList<MeetingAvailability>> eventSlotsByDate = new LongSparseArray<>();
    /**
     * Slots the attendee has marked. It starts as the server's blocked spans and is the list the
     * day sections and the update task receive, so it must be replaced before setupList builds new
     * sections.
     */
    ArrayList<MeetingAvailability> selectedSlots = new ArrayList<>();
    /**
     * Copy of selectedSlots taken at parse time; hasUnsavedChanges compares the current selection
     * against it.
     */
    ArrayList<MeetingAvailability> originalSlots = new ArrayList<>();

    /**
     * Kept across view recreation, so onCreateView inflates it only once per fragment instance.
     */
    View rootView;
    DetailViewFloatingGroupExpandableListView availableTimesList;
    DetailViewWrapperExpandableListAdapter listAdapter;
    TextView emptyText;
    MeetingsAvailabilityAdapter availabilityAdapter;
    ProgressBar progressBar;
    Attendee loggedAttendee;
    MeetingsAvailabilityUpdateTask updateTask;

    /**
     * Holds the running action mode, or null once it has been destroyed; finishActionMode depends
     * on that null.
     */
    private ActionMode actionMode;
    // Set once the screen is leaving: a view rebuilt by that exit's pop starts no new action mode.
    private boolean leaving;
    private Meglink meglink;
    private boolean hasChanges;
    /**
     * Set in onResume and handledNetworkStateChange; saveAvailability sends the update only while
     * this is true.
     */
    private boolean isConnected;
    private LinearLayout notConnectedLayout;
    /**
     * Raw JSON from the last fetch broadcast, read by parseAvailabilityResponse.
     */
    String fetchedJson;

    MegProcessDialog loadingDialog;

    /**
     * meglink and loggedAttendee are written straight into fields. meglink later decides where
     * exitScreen navigates.
     */
    public static MeetingsAvailabilityFragment newInstance(Context context, Meglink meglink) {

        MeetingsAvailabilityFragment fragment = new MeetingsAvailabilityFragment();
        fragment.meglink = meglink;
        fragment.loggedAttendee = NetworkingManager.getInstance(context).getLoggedAttendee();

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // On later calls the kept root view is first detached from its previous parent, because a
        // view that still has a parent cannot be added to the new container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.nn_meetings_availability_layout, container, false);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // Every new view starts a new action mode, unless the screen is leaving. Its
        // onDestroyActionMode leaves the screen, so finishing it is the single exit path.
        if (!leaving) {
            actionMode = getActivity().startActionMode(MeetingsAvailabilityFragment.this);
        }
        // A new non-cancelable loader is created for each view, so the user cannot dismiss the
        // modal while an update runs.
        loadingDialog = new MegProcessDialog(getActivity());
        loadingDialog.setLoadingDialogCancelable(false);
        notConnectedLayout = (LinearLayout) rootView.findViewById(R.id.layout_not_connected);
        ((TextView) notConnectedLayout.findViewById(R.id.txt_not_connected)).setText(LocalizationManager.getString("no_internet_connection"));
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // Builds the list from whatever has been parsed so far. Before the fetch result arrives,
        // this shows the empty text.
        setupList();

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        hideNavigationUI();
        setMarginsToFragmentContainer(false);

        // Check if has internet connection
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
            isConnected = false;
        } else {
            notConnectedLayout.setVisibility(View.GONE);
            isConnected = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
    }

    @Override
    public void updateFragment() {
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        super.handleBroadcastEvent(broadcastEvent);

        // Every event, including a null event or an unrelated action, hides the progress bar.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (broadcastEvent == null) {
            return;
        }

        BroadcastEvent.BroadcastEventAction eventAction = broadcastEvent.getBroadcastEventAction();

        if (eventAction == null) {
            return;
        }

        // A failed fetch finishes the action mode, which also exits the screen.
        if (eventAction == BroadcastEvent.BroadcastEventAction.LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE) {
            Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_fetch_failed"), Toast.LENGTH_SHORT).show();
            finishActionMode();

        } else if (eventAction == BroadcastEvent.BroadcastEventAction.LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER) {

            Bundle bundle = broadcastEvent.getBundle();
            if (bundle == null) {
                return;
            }

            // A null or empty payload leaves the current list untouched.
            fetchedJson = bundle.getString("BROADCAST_PARAM");

            // Parse here if we've already got list data from server
            if (!TextUtils.isEmpty(fetchedJson)) {
                // Parsing comes first so that eventSlotsByDate and selectedSlots are replaced
                // before setupList creates sections that receive them.
                parseAvailabilityResponse();
                setupList();
            }

        } else if (eventAction == BroadcastEvent.BroadcastEventAction.ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED) {

            // If there's a modal loader, remove it
            if (loadingDialog.isLoadingDialogShowing()) {
                loadingDialog.dismissLoadingDialog();
            }

            Bundle bundle = broadcastEvent.getBundle();
            if (bundle == null) {
                return;
            }

            NetworkingConstants.NetworkResult resultState = (NetworkingConstants.NetworkResult) bundle.getSerializable("BROADCAST_PARAM");

            // Succeeded and Invalid both end the action mode and leave the screen, and Invalid
            // also clears the session token. RequestFailed only shows a toast and keeps the mode
            // open, so Done can be pressed again.
            switch (resultState) {

                case Succeeded:
                    Toast.makeText(getActivity(), LocalizationManager.getString("availability_status_message_success"), Toast.LENGTH_SHORT).show();
                    finishActionMode();
                    break;

                case Invalid:
                    // Invalid session token
                    Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_send_failed"), Toast.LENGTH_LONG).show();
                    NetworkingManager.getInstance(getActivity()).setSessionToken(null);
                    finishActionMode();
                    break;

                case RequestFailed:
                    // Server down/error sending
                    Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_send_failed"), Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
        // Stays locked for the life of the screen; exitScreen unlocks it.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Because this runs in onCreate, data is requested once per fragment instance and not
        // again when the view is recreated. The answer arrives as a broadcast event.
        fetchAvailability();
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Returning true without an activity still creates the mode, only with no menu items.
        if (getActivity() == null) {
            return true;
        }

        // Inflate a menu resource providing context menu items
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.attendee_available_meeting_times_menu, menu);

        if (menu == null) {
            return true;
        }

        menu.findItem(R.id.done).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.cancel).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        // When nothing has changed, Cancel and Done both finish at once. With changes, Cancel asks
        // whether to save first, and Done sends the update.
        if (menuItem.getItemId() == R.id.cancel) {
            if (hasUnsavedChanges()) {
                showSaveBeforeExitDialog();
            } else {
                finishActionMode();
            }
        }

        if (menuItem.getItemId() == R.id.done) {
            if (hasUnsavedChanges()) {
                saveAvailability();
            } else {
                finishActionMode();
            }
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // The field is cleared first so later finishActionMode calls do nothing. Every finish of
        // the mode, whether from a button, a dialog, a broadcast or the system, leads to
        // exitScreen.
        this.actionMode = null;
        exitScreen();
    }

    private void setupList() {
        // Each call creates new adapters, so the section adapters from an earlier build are
        // dropped.
        availabilityAdapter = new MeetingsAvailabilityAdapter(getActivity());
        listAdapter = new DetailViewWrapperExpandableListAdapter(getActivity(), availabilityAdapter);
        emptyText = (TextView) rootView.findViewById(R.id.emptyText);
        // By default, hide empty text
        emptyText.setVisibility(View.GONE);

        View availabilityView = rootView.findViewById(R.id.main_availability_layout);
        availabilityView.setVisibility(View.VISIBLE);

        availableTimesList = (DetailViewFloatingGroupExpandableListView) rootView.findViewById(R.id.available_times_list);
        availableTimesList.setVisibility(View.VISIBLE);
        availableTimesList.setCacheColorHint(0);
        availableTimesList.setAdapter(listAdapter);
        availableTimesList.setFastScrollEnabled(true);
        availableTimesList.setOnGroupClickListener(this);
        availableTimesList.setItemsCanFocus(false);
        availableTimesList.setContext(getActivity());

        // Section 0 has no slots, no selection and no title; MeetingsAvailabilityAdapter renders
        // group 0 as the header row.
        MeetingsAvailabilityGridViewSectionAdapter adapter = new MeetingsAvailabilityGridViewSectionAdapter(getActivity(), null, null);
        // Adapt for header section
        adapter.setTitle(null);
        availabilityAdapter.setSection(0, adapter);
        MainUtils.notifyAdapters(getActivity(), Arrays.asList(availabilityAdapter));

        addDateSections();

        // Check if there's data
        if (eventSlotsByDate == null || eventSlotsByDate.size() == 0) {
            rootView.findViewById(R.id.main_availability_layout).setVisibility(View.GONE);
            availableTimesList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(LocalizationManager.getString("empty_availability_screen_text"));

        }

        // Expand list items
        for (int i = 0; i < availabilityAdapter.getGroupCount(); i++) {
            availableTimesList.expandGroup(i);
        }
    }

    private void addDateSections() {

        // Day sections take keys 1, 2, 3 and so on after the header at key 0, counting only days
        // that have slots, so the group order follows the ascending day keys.
        int adapterKey = 1;

        for (int i = 0; i < eventSlotsByDate.size(); i++) {

            long key = eventSlotsByDate.keyAt(i);
            ArrayList<MeetingAvailability> dateEventSlots = eventSlotsByDate.get(key);
            if (dateEventSlots.size() > 0) {
                MeetingsAvailabilityGridViewSectionAdapter adapter = new MeetingsAvailabilityGridViewSectionAdapter(getActivity(), dateEventSlots, selectedSlots);
                adapter.setTitle(DateTimeUtils.getFormattedDate(getActivity(), key));
                availabilityAdapter.setSection(adapterKey, adapter);
                MainUtils.notifyAdapters(getActivity(), Arrays.asList(availabilityAdapter));
                adapterKey++;
            }
        }
    }

    private void parseAvailabilityResponse() {

        try {
            // The whole payload sits under the availability object; get returns an Object, which
            // is cast to JSONObject.
            JSONObject jsonData = (JSONObject) JSONObjectInstrumentation.init(fetchedJson).get("availability");
            ArrayList<MeetingAvailability> eventSlots;

            if (jsonData.has("event_time_spans")) {
                eventSlots = parseEventSlots(jsonData.getJSONArray("event_time_spans"));
                groupSlotsByDate(eventSlots);
            }

            if (jsonData.has("blocked_time_spans")) {
                // The blocked spans become the selection, and originalSlots gets a separate copy
                // so that edits to selectedSlots show up as changes. If the key is missing, the
                // previous selection stays.
                selectedSlots = parseBlockedSlots(jsonData.getJSONArray("blocked_time_spans"));
                originalSlots = new ArrayList<>(selectedSlots);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<MeetingAvailability> parseEventSlots(JSONArray eventSlots) {

        ArrayList<MeetingAvailability> availabilitySlots = new ArrayList<>();

        try {

            for (int i = 0; i < eventSlots.length(); i++) {

                // Server times are in seconds and are multiplied by 1000 to get milliseconds. A
                // span without an interval gets 0, which generateSlots turns into no slots.
                long startDate = Long.parseLong(eventSlots.getJSONObject(i).getString("start_time")) * 1000;
                long endDate = Long.parseLong(eventSlots.getJSONObject(i).getString("end_time")) * 1000;
                int intervalAmount = eventSlots.getJSONObject(i).has("interval") ? Integer.parseInt(eventSlots.getJSONObject(i).getString("interval")) : 0;

                generateSlots(startDate, endDate, intervalAmount, availabilitySlots);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Order array by start date
        Collections.sort(availabilitySlots, new TimeSpanComparator());
        return availabilitySlots;
    }

    /**
     * Raw Comparator that casts both arguments to MeetingAvailability and orders them by ascending
     * start time.
     */
    class TimeSpanComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {

            return compareStartTimes((MeetingAvailability) object1, (MeetingAvailability) object2);

        }

        public int compareStartTimes(MeetingAvailability object1, MeetingAvailability object2) {

            return Long.valueOf(object1.getStartTime()).compareTo(object2.getStartTime());
        }
    }

    /**
     * Cuts one span into consecutive slots of interval seconds and appends them to
     * availabilitySlots. Example: start 10:00, end 11:00 and interval 1800 give 10:00-10:30 and
     * 10:30-11:00. The loop runs while the last slot end is before endDate, and the initial end of
     * 0 makes it run at least once for a positive endDate.
     */
    private void generateSlots(long startDate, long endDate, int interval, ArrayList<MeetingAvailability> availabilitySlots) {

        // Without a positive interval the segment end date would never advance
        if (interval <= 0) {
            return;
        }

        long currentStartDate = startDate;
        long currentEndDate = 0;

        while (endDate > currentEndDate) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentStartDate);

            // Calculate segment end date fixed by interval
            calendar.add(Calendar.SECOND, interval);
            currentEndDate = calendar.getTimeInMillis();

            // Add only the slots that are in the future
            if(currentEndDate > System.currentTimeMillis()){
                availabilitySlots.add(new MeetingAvailability(getActivity(), currentStartDate, currentEndDate));
            }

            // Set next start date to current end date
            currentStartDate = currentEndDate;
        }
    }

    /**
     * Blocked spans are converted whole, from seconds to milliseconds, without being split by an
     * interval.
     */
    private ArrayList<MeetingAvailability> parseBlockedSlots(JSONArray blockedSlots) {

        ArrayList<MeetingAvailability> availabilitySlots = new ArrayList<>();

        try {

            for (int i = 0; i < blockedSlots.length(); i++) {

                String start_time = blockedSlots.getJSONObject(i).getString("start_time");
                String end_time = blockedSlots.getJSONObject(i).getString("end_time");

                availabilitySlots.add(new MeetingAvailability(getActivity(), Long.parseLong(start_time) * 1000,
                        Long.parseLong(end_time) * 1000));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return availabilitySlots;
    }

    /**
     * parseEventSlots sorts its result before this runs, so each day's list ends up in start-time
     * order. The grouped result replaces eventSlotsByDate as a whole.
     */
    private void groupSlotsByDate(ArrayList<MeetingAvailability> eventSlots) {

        LongSparseArray<ArrayList<MeetingAvailability>> availabilitySlots = new LongSparseArray<>();

        // Create an array for each corresponding event date
        for (MeetingAvailability eventSlot : eventSlots) {

            long slotDate = eventSlot.getDayTimestamp();
            ArrayList<MeetingAvailability> dateEventSlots = availabilitySlots.get(slotDate);

            // Check if day list exists for specific date
            if (dateEventSlots != null) {

                dateEventSlots.add(eventSlot);
                availabilitySlots.append(slotDate, dateEventSlots);

            } else {
                dateEventSlots = new ArrayList<>(Arrays.asList(eventSlot));
                availabilitySlots.append(slotDate, dateEventSlots);
            }
        }

        eventSlotsByDate = availabilitySlots;
    }

    /**
     * Finishing triggers onDestroyActionMode, which is how the screen exits; once the mode is
     * gone, this does nothing.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void exitScreen() {

        leaving = true;
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        if (rootView != null) {
            hideKeyBoard(rootView.getWindowToken());
        }

        // The fragment is popped first. Then either the stored meglink with a non-empty link is
        // opened, passed under both bundle keys, or the profile screen is opened.
        FragmentUtils.removeLastFragmentFromStack(getActivity());

        if (meglink != null && !TextUtils.isEmpty(meglink.getLink())) {
            Bundle recomposedBundle = new Bundle();
            recomposedBundle.putParcelable("MEGLINK_BUNDLE", meglink);
            recomposedBundle.putParcelable("REDIRECT_MEGLINK", meglink);
            FragmentLauncher.handleMeglink(getActivity(), recomposedBundle);
        } else {
            NetworkingFragmentUtils.openMyProfileScreen(getActivity());
        }
    }

    private void saveAvailability() {

        // When offline, nothing is sent. The dialog's OK button finishes the action mode, so the
        // edits are dropped and the screen exits.
        if (isConnected) {
            // Update data
            startUpdateTask();
        } else {
            Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_no_connection"), Toast.LENGTH_SHORT).show();
            showNoConnectionDialog();
        }
    }

    @Override
    public void handledNetworkStateChange() {
        super.handledNetworkStateChange();

        // States other than Online and Offline leave isConnected and the banner unchanged.
        NetworkStateManager.NetworkState networkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (networkState == NetworkStateManager.NetworkState.Online) {
            notConnectedLayout.setVisibility(View.GONE);
            isConnected = true;
        } else if (networkState == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
            isConnected = false;
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        // Consuming every group click keeps the groups from collapsing.
        return true;
    }

    private void showSaveBeforeExitDialog() {
        if (getActivity() == null) {
            return;
        }

        // Save goes through saveAvailability, which leaves the screen only after an update result
        // or the offline dialog. Discard finishes the mode at once.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(LocalizationManager.getString("save_before_exit"))
                .setPositiveButton(LocalizationManager.getString("save"),
                        (dialog1, which) -> onSaveConfirmed(dialog1, which))
                .setNegativeButton(LocalizationManager.getString("discard"),
                        (dialog1, which) -> onDiscardConfirmed(dialog1, which)).create();

        // The dialog is not shown once the activity is finishing.
        if (dialog != null && !dialog.isShowing() && !getActivity().isFinishing()) {
            dialog.show();
        }
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        saveAvailability();
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        finishActionMode();
    }

    private void showNoConnectionDialog() {
        if (getActivity() == null) {
            return;
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(LocalizationManager.getString("no_internet_connection"))
                .setMessage(LocalizationManager.getString("profile_changes_not_saved"))
                .setPositiveButton(LocalizationManager.getString("ok"),
                        (dialog1, which) -> onNoConnectionDismissed(dialog1, which)).create();

        if (dialog != null && !dialog.isShowing() && !getActivity().isFinishing()) {
            dialog.show();
        }
    }

    private void onNoConnectionDismissed(DialogInterface dialog, int which) {
        finishActionMode();
    }

    private boolean hasUnsavedChanges() {

        // Different sizes count as changes without further checks. With equal sizes, removeAll
        // matches entries through MeetingAvailability.equals. Example: original [A, B] and
        // selected [A, C]; removing A and B leaves [C], so there are changes.
        hasChanges = false;
        ArrayList<MeetingAvailability> finalArray = new ArrayList<MeetingAvailability>(selectedSlots);

        if (finalArray.size() != originalSlots.size()) {
            hasChanges = true;
        }

        if (finalArray.size() == originalSlots.size()) {
            finalArray.removeAll(originalSlots);
            if (finalArray.size() > 0) {
                hasChanges = true;
            }
        }

        return hasChanges;
    }

    private void fetchAvailability() {
        Toast.makeText(getActivity(), LocalizationManager.getString("availability_status_message_fetching"), Toast.LENGTH_SHORT).show();
        NetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeAvailableMeetingTimesFromServer();
    }

    private void startUpdateTask() {

        // A new task starts only when none exists or the previous one has finished, so a second
        // tap while sending is ignored. The loader is dismissed when
        // ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED arrives.
        if ((updateTask == null) || (updateTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // Show modal loader
            loadingDialog.showLoadingDialog();
            updateTask = new MeetingsAvailabilityUpdateTask(getActivity(), selectedSlots);
            AsyncTaskInstrumentation.execute(updateTask);
        }
    }
}
