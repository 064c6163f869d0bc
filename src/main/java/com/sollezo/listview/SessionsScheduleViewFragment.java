/*
 * Shows conference sessions on a full-screen schedule grid inside a non-cancelable dialog
 * fragment. Each onResume builds a SQL WHERE clause into sessionsQuery and restarts loader 0.
 * onCreateLoader turns that clause into a session cursor sorted by location title, and
 * onLoadFinished converts the rows into locations and ScheduleViewEvents before handing them to
 * the ScheduleView. The track and session-list filters come from the arguments and are read in
 * onCreateView, which must run before onResume. A tap on one event opens its detail meglink, and a
 * tap on several opens a picker dialog built from a second query.
 */
package com.sollezo.listview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DBQuery;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.scheduleview.Location;
import com.sollezo.scheduleview.ScheduleView;
import com.sollezo.scheduleview.ScheduleViewConfig;
import com.sollezo.scheduleview.ScheduleViewEvent;
import com.sollezo.scheduleview.interfaces.ScheduleViewEventClickListener;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.ShortcutsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SessionsScheduleViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ScheduleViewEventClickListener {

    /**
     * Argument key for an extra SQL condition on tracks, which is appended to the time-range
     * clause.
     */
    public static String BUNDLE_TRACKS_QUERY = "tracksQuery";
    /**
     * Argument key for an extra SQL condition that is ANDed on last, after the meglink sub- and
     * parent-session filtering.
     */
    public static String BUNDLE_SESSIONS_LIST_QUERY = "querySessionsList";
    private String sessionsListQuery;
    ScheduleView scheduleView;
    /**
     * Stays null until the first load finishes; updateScheduleView returns early while this or
     * scheduleViewEvents is null.
     */
    ArrayList<Location> locations;
    ArrayList<ScheduleViewEvent> scheduleViewEvents;
    /**
     * Full WHERE clause, rebuilt by updateQueryAndReload before each restartLoader and read by
     * onCreateLoader.
     */
    private String sessionsQuery;
    /**
     * When true, updateQueryAndReload skips the meglink-based sub- and parent-session filtering.
     */
    private boolean showAllSessionsEnabled = false;

    public void setShowAllSessionsEnabled(boolean showAllSessionsEnabled) {
        this.showAllSessionsEnabled = showAllSessionsEnabled;
    }

    public boolean isShowAllSessionsEnabled() {
        return showAllSessionsEnabled;
    }

    private String tracksQuery = null;

    public SessionsScheduleViewFragment() {
    }

    public static SessionsScheduleViewFragment newInstance(String sessionsList, String tracksQuery) {
        SessionsScheduleViewFragment fragment = new SessionsScheduleViewFragment();
        // A freshly constructed fragment normally has no arguments yet, so a new Bundle is
        // created. Null queries are stored as null and later treated as "no extra filter".
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(BUNDLE_TRACKS_QUERY, tracksQuery);
        args.putString(BUNDLE_SESSIONS_LIST_QUERY, sessionsList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldDisplayActionBar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not close the dialog; it closes only through
        // dismiss() in onPause or on a switch to portrait.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog mDialog = super.onCreateDialog(savedInstanceState);

        // Setting up width and height of Fullscreen Dialog
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Android requires window features to be requested before content is set, so this call
        // must come before setContentView.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(relativeLayout);

        // Setting up the Fullscreen Dialog
        // Hide status bar
        if (mDialog.getWindow() != null) {
            // Fullscreen hides the status bar, and the transparent background with MATCH_PARENT
            // layout lets the dialog cover the whole screen instead of a framed dialog box.
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        return mDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.schedule_view, null);
        if (getArguments() != null) {
            // Filters are read here, before onResume, so the first updateQueryAndReload already
            // sees them.
            tracksQuery = getArguments().getString(BUNDLE_TRACKS_QUERY);
            sessionsListQuery = getArguments().getString(BUNDLE_SESSIONS_LIST_QUERY);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hiding the shortcuts bar here is paired with showing it again in onPause.
        ShortcutsManager.getInstance(getActivity()).hideShortcutsBar();
        setMarginsToFragmentContainer(false);
        // Reloading on every resume picks up a selected day or time that changed while the
        // fragment was paused.
        updateQueryAndReload();
        OrientationUtils.INSTANCE.forceUserOrientation(getActivity());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onPause() {
        super.onPause();

        ShortcutsManager.getInstance(getActivity()).showShortcutsBar();
        // The dialog fragment is closed on pause rather than kept across background and
        // foreground.
        dismiss();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The session adapter is only used to get its query provider, which already knows how to
        // query sessions.
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        ListQueryProvider queryProvider = adapter.getQueryProvider();
        queryProvider.query = sessionsQuery;
        // Sorting by location title makes loadEvents collect locations in alphabetical order,
        // because it adds each location when it first appears.
        queryProvider.sortOrder = EntityColumns.LOCATION_TITLE + " asc";
        DBQuery dbQuery = DBQueriesProvider.getQueryForListQueryProvider(getActivity(), queryProvider, null, null);
        return dbQuery.toCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // loadEvents replaces both lists before the view is rebuilt, so an empty or null cursor
        // gives an empty schedule rather than stale data.
        loadEvents(cursor);
        updateScheduleView();
    }

    @Override
    public void onScheduleViewEventClick(ArrayList<ScheduleViewEvent> scheduleViewEventsClicked) {
        // Several events can be reported for one tap (for example merged overlapping events), so
        // the count decides between opening the detail view directly and showing a picker.
        if (scheduleViewEventsClicked.size() == 0) {
            return;
        } else if (scheduleViewEventsClicked.size() == 1) {
            // We have just one session so open the meglink
            ScheduleViewEvent scheduleViewEvent = scheduleViewEventsClicked.get(0);
            String sessionUUID = scheduleViewEvent.getId();
            // The session's detail link, "meglink://sessions/<uuid>", as the picker below builds it.
            FragmentLauncher.handleMeglink(getActivity(), new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.SESSION, sessionUUID)));
        } else {
            // We have more sessions to choose from, so display a dialog to choose
            final DBQuery query = getSessionsQueryForScheduleviewEventsList(scheduleViewEventsClicked);
            Cursor cursor = query.toCursor(getActivity());
            // An empty result shows no dialog, and the cursor is closed in the final else-if
            // branch.
            if (cursor != null && cursor.moveToFirst()) {
                final ListQueryProvider queryProvider = DBQueriesProvider.getListQueryProviderFromDBQuery(query);
                if (queryProvider == null) {
                    cursor.close();
                    return;
                }
                final CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
                if (adapter == null) {
                    cursor.close();
                    return;
                }
                // The adapter takes ownership of this cursor for the dialog's lifetime, so each
                // early return above must close the cursor itself.
                adapter.setQueryProvider(queryProvider);
                adapter.changeCursor(cursor);
                adapter.setIsLocationListItem(false); // In this case we don't need to show location next to each session
                adapter.setStarInListEnabled(false); // In this case we don't need to show star next to each session
                final SessionsScheduleViewFragment instance = this;
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setAdapter(adapter, (dialog1, which) -> instance.openSessionDetail(adapter, dialog1, which)).create();
                // If the dialog is already showing, don't show another one
                // If the activity is finished we should not show a dialog
                if (dialog != null && !dialog.isShowing() && !getActivity().isFinishing()) {
                    // The cursor stays open while the dialog lists it and is closed only on
                    // dismissal; if the dialog is not shown, the else branch closes it at once.
                    dialog.setOnDismissListener(dismissed -> cursor.close());
                    dialog.show();
                } else {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }

        }

    }


    private void openSessionDetail(CustomSimpleCursorAdapter styledAdapter, DialogInterface dialogInterface, int which) {
        // The adapter item for the tapped position is cast to a Cursor, and the UUID column is
        // read from it.
        Cursor cursor = ((Cursor) styledAdapter.getItem(which));
        if (cursor == null) {
            return;
        }
        String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
        String meglink = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.SESSION, uuid);
        FragmentLauncher.handleMeglink(getActivity(), new Meglink(meglink));
    }

    /**
     * Dismiss ScheduleView popup if orientation changes
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                // dismiss() can throw IllegalStateException at this point in the lifecycle. It is
                // caught and logged so that the configuration change still completes.
                dismiss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a WHERE-only query in the form SESSION.uuid in ('a','o''b') and SESSION.<ACCESS> =
     * '1'. Events with an empty id are skipped, and a quote inside an id is doubled.
     */
    public DBQuery getSessionsQueryForScheduleviewEventsList(ArrayList<ScheduleViewEvent> scheduleViewEvents) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        StringBuilder query = new StringBuilder().append(alias.name());
        query.append(".uuid in (");

        for (ScheduleViewEvent event : scheduleViewEvents) {
            if (!TextUtils.isEmpty(event.getId())) {
                // Escape single quotes so the id stays a SQL literal
                query.append("'").append(event.getId().replace("'", "''")).append("',");
            }
        }

        // Takes the last character to see whether a trailing comma is left from the loop. If no id
        // was added, it is "(" and nothing is removed, which gives "in ()".
        String substring = query.toString().substring(query.length() - 1, query.length());

        if (substring.equals(",")) {
            query.deleteCharAt(query.length() - 1);
        }

        query.append(")").append(" and ").append(alias.name()).append(".").append(EntityColumns.ACCESS).append(" = '1'");

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        // A null selectPart leaves the column selection to DBQuery's own handling.
        dbQuery.selectPart = null;
        dbQuery.wherePart = query.toString();
        return dbQuery;
    }


    /**
     * Does nothing until both lists are loaded, the view exists and a current event is set, so an
     * early or late load finishing is ignored.
     */
    private void updateScheduleView() {

        if (scheduleViewEvents == null) {
            return;
        }

        if (locations == null) {
            return;
        }

        if (getView() == null) {
            return;
        }

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            return;
        }

        scheduleView = (ScheduleView) getView().findViewById(R.id.scheduleView);
        scheduleView.setVisibility(View.VISIBLE);
        // The grid is anchored on the current event's selected day, which matches the single-day
        // range that updateQueryAndReload queried.
        scheduleView.setDateMillis(currentEvent.getSelectedDay(getActivity()));
        scheduleView.setScheduleViewEvents(scheduleViewEvents);
        scheduleView.setLocationsList(locations);
        scheduleView.setDisplayAllDays(ScheduleViewConfig.displayAllDays);
        scheduleView.setMergeOverlappingEvents(ScheduleViewConfig.mergeOverlappingEvents);
        scheduleView.setShowFavoriteRight(ScheduleViewConfig.showFavoriteRight);
        scheduleView.setDrawEventWithShadow(ScheduleViewConfig.drawEventWithShadow);
        scheduleView.setDisplayDateInSeparateRow(ScheduleViewConfig.displayDateInSeparateRow);
        scheduleView.setMainColorInHeaderColumnEnabled(ScheduleViewConfig.mainColorInHeaderColumn);
        scheduleView.setDrawHourSeparatorEnabled(ScheduleViewConfig.drawHourSeparator);

        // The two branches give different kinds of rows: getTimeSlots returns absolute epoch
        // milliseconds spanning several days, while getHourSlots returns bare hour-of-day numbers
        // from 0 to 23.
        if (ScheduleViewConfig.displayAllDays) {
            scheduleView.setTimesList(getTimeSlots(scheduleViewEvents));
        } else {
            List<Long> hourSlots = getHourSlots(scheduleViewEvents);
            scheduleView.setTimesList(hourSlots);
        }

        scheduleView.setScrollingToNow(ScheduleViewConfig.scrollToNowEnabled);
        scheduleView.setShowNowLine(ScheduleViewConfig.showNowLine);
        scheduleView.setHeaderRowTextMiddle(ScheduleViewConfig.showHeaderRowTextInMiddle);
        scheduleView.setRevertScrollEnabled(ScheduleViewConfig.revertScrollEnabled);

        // The listener and all settings must be in place before init(), which builds the view from
        // them.
        scheduleView.setOnEventClickListener(this);
        scheduleView.init();
    }

    /**
     * Produces one slot per hour from the earliest start hour to the latest end hour. For example,
     * sessions 9:30–10:15 and 11:00–12:45 give start hours [9, 11] and end hours [10, 12], so the
     * slots are 9, 10, 11 and 12. An empty list gives no slots.
     */
    private List<Long> getHourSlots(List<ScheduleViewEvent> meetingEvents) {
        List<Long> hourStarts = new ArrayList<>();
        for (ScheduleViewEvent event : meetingEvents) {
            Calendar cal = event.getStartTimeCalendar();
            long hour = cal.get(Calendar.HOUR_OF_DAY);
            // The hour is boxed to a Long here, so indexOf matches the Long entries and removes
            // duplicate hours.
            if (hourStarts.indexOf(hour) == -1) {
                hourStarts.add(hour);
            }
        }
        Collections.sort(hourStarts);

        List<Integer> hourEnds = new ArrayList<>();
        for (ScheduleViewEvent event : meetingEvents) {
            Calendar cal = event.getEndTimeCalendar();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hourEnds.indexOf(hour) == -1) {
                hourEnds.add(hour);
            }
        }
        Collections.sort(hourEnds);

        List<Long> hourSlots = new ArrayList<>();
        if (hourStarts.size() != 0 && hourEnds.size() != 0) {
            int min = (int) (hourStarts.get(0) + 0);
            int max = hourEnds.get(hourEnds.size() - 1) + 0;
            for (int i = min; i <= max; i++) {
                hourSlots.add((long) i);
            }
        }

        return hourSlots;
    }

    /**
     * Builds multi-day row times. Each start and end time is first normalised with
     * DateTimeUtils.getStartOfTime, and duplicates are dropped before sorting.
     */
    private List<Long> getTimeSlots(ArrayList<ScheduleViewEvent> meetingEvents) {
        List<Long> startTimes = new ArrayList<>();
        for (ScheduleViewEvent event : meetingEvents) {
            long startTime = event.getStartTimeCalendar().getTimeInMillis();

            startTime = DateTimeUtils.getStartOfTime(startTime).getTimeInMillis();

            if (startTimes.indexOf(startTime) == -1) {
                startTimes.add(startTime);
            }
        }
        Collections.sort(startTimes);
        List<Long> endTimes = new ArrayList<>();
        for (ScheduleViewEvent event : meetingEvents) {
            long endTime = event.getEndTimeCalendar().getTimeInMillis();

            endTime = DateTimeUtils.getStartOfTime(endTime).getTimeInMillis();

            if (endTimes.indexOf(endTime) == -1) {
                endTimes.add(endTime);
            }
        }
        Collections.sort(endTimes);
        List<Long> timeSlots = new ArrayList<>();

        if (startTimes.size() == 0 || endTimes.size() == 0) {
            return timeSlots;
        }

        // End times that match no start time are added as extra starts. This lets the fill loop
        // below reach the end of the last session of each run.
        List<Long> fakeStartTimes = new ArrayList<>(endTimes);
        fakeStartTimes.removeAll(startTimes);
        startTimes.addAll(fakeStartTimes);
        Collections.sort(startTimes);

        timeSlots = new ArrayList<>();
        long time;
        // For each consecutive pair, the earlier time is added. When both fall on the same day,
        // hourly steps from it are added until the newest slot reaches or passes the next time.
        // For example, 9:00 then 12:00 adds 9:00, 10:00, 11:00 and 12:00. With 9:00 then 10:30 it
        // adds 9:00 and 10:00 and stops at 11:00, and 10:30 is added on the next pass.
        for (int i = 0; i < (startTimes.size() - 1); i++) {
            time = startTimes.get(i);

            if (!timeSlots.contains(time)) {
                timeSlots.add(time);
            }

            long nextTime = startTimes.get(i + 1);

            // A pair that spans different days gets no hourly fill, so the night between
            // conference days produces no empty rows.
            if (DateTimeUtils.getStartOfDay(startTimes.get(i)).compareTo(DateTimeUtils.getStartOfDay(nextTime)) != 0) {
                continue;
            }

            int hoursCounter = 0;

            // Fill hourly slots between this time and the next one on the same day
            while (nextTime > timeSlots.get(timeSlots.size() - 1)) {
                Calendar startTimeCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(startTimes.get(i));
                // hoursCounter starts at 0, so the first step re-creates the current time, which
                // is already present and skipped; the following steps advance one hour at a time.
                startTimeCalendar.add(Calendar.HOUR, hoursCounter++);
                time = startTimeCalendar.getTimeInMillis();
                if (!timeSlots.contains(time)) {
                    timeSlots.add(time);
                }
            }

        }
        Collections.sort(timeSlots);

        return timeSlots;
    }

    private void loadEvents(Cursor cursor) {
        locations = new ArrayList<>();
        scheduleViewEvents = new ArrayList<>();

        if (cursor == null) {
            return;
        }

        // An empty cursor is closed here and leaves both lists empty.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        // Moves back before the first row so that the moveToNext loop also reads the row that
        // moveToFirst found.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String locationUUID = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.LOCATION));
            // Rows without a location are skipped entirely, because the grid has no column to put
            // them in.
            if (locationUUID == null) {
                continue;
            }
            String locationTitle = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.LOCATION_TITLE));
            if (TextUtils.isEmpty(locationTitle)) {
                locationTitle = "";
            }

            Location location = new Location(locationUUID, locationTitle);
            // Locations are removed as duplicates through Location's equals, and they keep the
            // order in which they first appear in the title-sorted cursor.
            if (!locations.contains(location)) {
                locations.add(location);
            }

            String sessionUUID = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            String sessionTitle = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));
            String trackUUID = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.TRACK_UUID));
            // -1 marks "no track colour"; the event then keeps its default colour because
            // setTrackColor is not called.
            int trackColor = -1;
            if (!TextUtils.isEmpty(trackUUID)) {
                trackColor = DatabaseUtils.getTrackColor(getActivity(), trackUUID);
            }
            // The location has already been recorded at this point, so a column can still appear
            // even when this row's session is skipped for a missing or unparseable time.
            String startTime = cursor.getString(cursor.getColumnIndex(EntityColumns.START_TIME_EPOCH));
            if (startTime == null) {
                continue;
            }
            String endTime = cursor.getString(cursor.getColumnIndex(EntityColumns.END_TIME_EPOCH));
            if (endTime == null) {
                continue;
            }

            Calendar startCal = DateTimeUtils.parseDatabaseTimeToCalendar(startTime);
            if (startCal == null) {
                continue;
            }
            Calendar endCal = DateTimeUtils.parseDatabaseTimeToCalendar(endTime);
            if (endCal == null) {
                continue;
            }

            // check if the event is favorited
            boolean isFavorited = FavoritesManager.getInstance(getActivity()).isFavorited(DatabaseEntityHelper.DatabaseEntityAliases.SESSION, sessionUUID);

            ScheduleViewEvent event = new ScheduleViewEvent(sessionUUID, sessionTitle, location, startCal, endCal);
            if (trackColor != -1) {
                event.setTrackColor(trackColor);
            }
            event.setFavorited(isFavorited);

            scheduleViewEvents.add(event);
        }
    }


    /**
     * Builds the WHERE clause that sets which sessions the grid loads, then restarts the loader
     * with it.
     */
    private void updateQueryAndReload() {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            return;
        }

        long startTime, endTime;
        // Single-day mode: the day starts at the selected time, or at the selected day when no
        // time is set (0), and the range ends at the next midnight. For example, a selected time
        // of 14:30 gives midnight of that day through midnight of the following day.
        if (!ScheduleViewConfig.displayAllDays) {
            if (currentEvent.getSelectedTime() == 0) {
                startTime = currentEvent.getSelectedDay(getActivity());
            } else {
                startTime = currentEvent.getSelectedTime();
            }
            endTime = DateTimeUtils.getStartOfDay(DateTimeUtils.parseDatabaseTimeToCalendar(startTime).getTimeInMillis());
            Calendar nextDay = DateTimeUtils.parseDatabaseTimeToCalendar(endTime);
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            endTime = nextDay.getTimeInMillis();
        } else {
            // All-days mode: the range starts from the event's own dates, which are replaced by
            // the stored event row's epoch values when that row exists. The end is then pushed to
            // the end of its day.
            startTime = currentEvent.getStartDateMillis();
            endTime = currentEvent.getEndDateMillis();
            ContentValues eventContentValues = EventsManager.getInstance().getEventContentValues(getActivity());
            if (eventContentValues != null) {
                startTime = eventContentValues.getAsLong(EntityColumns.START_TIME_EPOCH);
                endTime = eventContentValues.getAsLong(EntityColumns.END_TIME_EPOCH);
            }

            endTime = DateTimeUtils.getEndOfDay(DateTimeUtils.parseDatabaseTimeToCalendar(endTime).getTimeInMillis());
        }

        // In both modes the start is set back to midnight, so a selected time of day never cuts
        // off that day's earlier sessions.
        startTime = DateTimeUtils.getStartOfDay(DateTimeUtils.parseDatabaseTimeToCalendar(startTime).getTimeInMillis());

        // A session is included only if it lies completely inside the range, because it must both
        // start at or after the start and end at or before the end.
        sessionsQuery = EntityColumns.SESSION.START_TIME_EPOCH + ">=" + startTime + " AND " + EntityColumns.SESSION.END_TIME_EPOCH + "<=" + endTime;
        if (!TextUtils.isEmpty(tracksQuery)) {
            sessionsQuery += (" AND " + tracksQuery);
        }

        // The filtering below works on a local copy and writes the result back to the field only
        // once, just before the loader reads it.
        String sessionsQuery = this.sessionsQuery;

        if (!isShowAllSessionsEnabled()) {
            boolean showedFromMeglink = MeglinkUtils.isMeglinkSubSessionEnabled(getMegLink());
            boolean showParentSession = MeglinkUtils.isMeglinkParentSessionEnabled(getMegLink());
            // Unless all sessions are shown, the clause is wrapped with the sub-session and
            // parent-session filtering that the opening meglink asks for.
            sessionsQuery = ListViewFragmentUtils.getSessionsQuery(sessionsQuery, showParentSession, showedFromMeglink);
        }

        if (!TextUtils.isEmpty(sessionsListQuery)) {
            sessionsQuery = sessionsQuery + " AND " + sessionsListQuery;
        }
        this.sessionsQuery = sessionsQuery;

        // restartLoader, rather than initLoader, makes the loader be created again so
        // onCreateLoader reads the new sessionsQuery.
        getLoaderManager().restartLoader(0, null, this);
    }

}
