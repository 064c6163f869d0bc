/*
 * Shows the sessions that start from now on, optionally with sessions already under way, and lets
 * the user narrow the list to favorites with a two-entry spinner. setAutoSelectDay builds the SQL
 * where clause from the query given to newInstance (or a default sessions query), the current time
 * and the favorites flag. onCreate uses that clause to register a session adapter, and
 * updateBottomAdView later gives every adapter the clause limited to the first date spinner day
 * and restarts the loaders. The loader callbacks look up the adapter by loader id, swap in the
 * cursor, and then let handleEmptyList set the list, empty text and filter spinner. baseQuery,
 * favoritesFilterOn and selectedFilterPosition are shared state that these calls read and
 * overwrite.
 */
package com.sollezo.listview;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MEGArrayAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DBQuery;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.MainUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpcomingSessionsListViewFragment extends SessionsListViewFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Last where clause built by setAutoSelectDay; every call to that method overwrites it,
     * including the call made through getDataSpinnerListDBQuery.
     */
    String baseQuery;

    /**
     * Read by setAutoSelectDay to add the favorites condition and by handleEmptyList to pick the
     * empty text and keep the filter spinner visible.
     */
    boolean favoritesFilterOn = false;
    /**
     * Spinner position kept so configureFilterSpinnerView can restore the choice when the view is
     * set up again in onResume; 0 means favorites off, 1 on.
     */
    int selectedFilterPosition = 0;

    /**
     * Cached after the first successful lookup in configureFilterSpinnerView so later visibility
     * changes do not search the view tree again.
     */
    View filterSpinnerView;

    /**
     * Where clause passed to newInstance; when null, setAutoSelectDay builds a default sessions
     * query instead.
     */
    String originalQuery;
    private static String originalQueryKey = "original_query";

    /**
     * A null query is stored as is and later makes setAutoSelectDay fall back to the default
     * clause. An existing arguments Bundle is reused rather than replaced, so anything already in
     * it stays next to the query.
     */
    public static UpcomingSessionsListViewFragment newInstance(Meglink meglink, String query, String title) {

        UpcomingSessionsListViewFragment fragment = new UpcomingSessionsListViewFragment();
        fragment.setMeglink(meglink);
        fragment.setTitle(title);
        fragment.setShowRecommendation(false);
        fragment.setIsUpcomingList(true);
        fragment.setEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);

        Bundle args = fragment.getArguments();

        if (args == null)
            args = new Bundle();

        args.putString(originalQueryKey, query);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // originalQuery must be read before setAutoSelectDay runs, because that method starts from
        // it; super.onCreate already runs it through getDateSpinnerList.
        if (getArguments() != null)
            originalQuery = getArguments().getString(originalQueryKey);

        // Running super first matters here, because super already fills dateSpinnerItems through
        // getDateSpinnerList.
        super.onCreate(savedInstanceState);

        // The first clause is built without the day limit (setDay false), so the initial adapter
        // query only bounds the start time from below.
        baseQuery = setAutoSelectDay(false);

        // Despite the name, this builds and registers the session adapter, which reads baseQuery,
        // so it must come after the line above.
        showErrorToast();

        setOnItemOnClickListener(new ListViewItemClickListenerImpl());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so the favorites spinner is rebuilt and its saved position
        // re-applied after the view is recreated.
        configureFilterSpinnerView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // loader ids 999 and 1000 are not handled by this list
        if (id == 999 || id == 1000) {
            return null;
        }

        CustomSimpleCursorAdapter adapter = getQueryProviderVector().get(id);
        ListQueryProvider provider = adapter.getQueryProvider();
        // The adapter's ListQueryProvider carries the where clause set by showErrorToast or
        // updateBottomAdView; the search terms and filter are merged in by DBQueriesProvider.
        DBQuery query = DBQueriesProvider.getQueryForListQueryProvider(getActivity(), provider, searchQueriesArray, filter);

        CursorLoader loader = query.toCursorLoader(getActivity());
        // forceLoad starts the query at once instead of waiting for the loader to be started.
        loader.forceLoad();

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // loader ids 999 and 1000 are not handled by this list
        if (loader.getId() == 999 || loader.getId() == 1000) {
            return;
        }

        CustomSimpleCursorAdapter adapter = (getQueryProviderVector().get(loader.getId()));
        // changeCursor swaps in the new cursor for the adapter matched by loader id.
        adapter.changeCursor(data);

        MainUtils.notifyAdapters(getActivity(), Arrays.asList(getAdapter()));

        if (getView() != null) {
            // end of loading finished, set progress bar visibility to GONE
            View progressBar = getView().findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.GONE);
        }

        // Called last, so the empty check sees the cursor that was just swapped in.
        handleEmptyList();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // The spinner position maps straight onto the favorites flag; the dates argument is not
        // used by this override.
        handleSpinnerItemSelected(null, i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public boolean isBoothLocationFilterEnabled() {
        // Booth location and track filters are turned off for this list.
        return false;
    }

    @Override
    public boolean isTrackFilterEnabled() {
        return false;
    }

    @Override
    public DBQuery getDataSpinnerListDBQuery() {

        DBQuery query = new DBQuery();
        query.alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        query.selectPart = (new String[]{EntityColumns.SESSION.START_DAY_EPOCH});
        // Calling setAutoSelectDay here also overwrites baseQuery as a side effect.
        query.wherePart = setAutoSelectDay(false);
        query.orderByPart = EntityColumns.SESSION.START_DAY_EPOCH + " asc";

        return query;
    }

    @Override
    public ArrayList<DateSpinnerItem> getDateSpinnerList() {

        DBQuery query = getDataSpinnerListDBQuery();

        if (query == null)
            return dateSpinnerItems;

        Cursor cursor = query.toCursor(getActivity());

        // Only the first row, the earliest day, is used, so at most one DateSpinnerItem is added
        // per call.
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

            cursor.moveToPosition(0);

            String day = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.START_DAY_EPOCH));

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(day));

            // Covers one day from the stored day value: for a day at millis D, the range passed on
            // is D to D plus one calendar day, which Calendar adjusts across daylight-saving
            // changes.
            Calendar calendarNextDay = Calendar.getInstance();
            calendarNextDay.setTimeInMillis(calendar.getTimeInMillis());
            calendarNextDay.add(Calendar.DATE, 1);

            String dateSpinnerQueryForDay = getDateSpinnerQuery(calendar.getTimeInMillis(), calendarNextDay.getTimeInMillis());
            Cursor resultCursor = DatabaseUtils.getCursorForSessionDay(getActivity(), dateSpinnerQueryForDay);

            // An item is added only when the day really has sessions, so dateSpinnerItems may stay
            // unchanged.
            if (resultCursor != null && resultCursor.getCount() > 0) {

                ArrayList timesItems = getTimesListForDate(resultCursor);
                DateSpinnerItem item = new DateSpinnerItem(getActivity(), calendar.getTimeInMillis(), timesItems);
                dateSpinnerItems.add(item);
            }

            if (resultCursor != null)
                resultCursor.close();
        }

        if (cursor != null)
            cursor.close();

        return dateSpinnerItems;
    }

    @Override
    public void configureFilterSpinnerView() {

        super.configureFilterSpinnerView();

        if (getView() == null)
            return;

        if (filterSpinnerView == null)
            filterSpinnerView = getFilterSpinnerView(getView());

        if (filterSpinnerView == null)
            return;

        // hasAdditionalFilterItems returns a visibility constant, so the boolean is taken by
        // comparing it with VISIBLE.
        boolean hasItems = (hasAdditionalFilterItems() == View.VISIBLE);

        filterSpinnerView.setVisibility(hasAdditionalFilterItems());

        if (!hasItems)
            return;

        // Rebuilt on each call, so localized labels are read again every time the spinner is set
        // up.
        filterAdapter = createOverlayDialog();

        if (filterAdapter == null)
            return;

        filterSpinnerView.setVisibility(View.VISIBLE);

        filterSpinnerView.findViewById(R.id.first_spinner_layout).setVisibility(View.VISIBLE);
        // The first spinner stays visible but disabled, and its arrow is hidden so it does not
        // look selectable.
        if (firstSpinner != null)
            firstSpinner.setEnabled(false);

        filterSpinnerView.findViewById(R.id.first_spinner_arrow).setVisibility(View.GONE);

        filterSpinnerView.findViewById(R.id.third_spinner_layout).setVisibility(View.VISIBLE);

        Spinner spinner = (Spinner) filterSpinnerView.findViewById(R.id.third_spinner);
        spinner.setVisibility(View.VISIBLE);
        // The listener is set before the adapter and selection, so the spinner can report the
        // restored position back through onItemSelected, which restarts the loaders.
        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(filterAdapter);
        spinner.setSelection(selectedFilterPosition);

        filterSpinnerView.findViewById(R.id.third_spinner_arrow).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleSpinnerItemSelected(String dates, int position) {

        // Position 0 is "favorites_filter_off" and 1 is "favorites_filter_on", in the order
        // createOverlayDialog adds them.
        selectedFilterPosition = position;

        // reset
        favoritesFilterOn = false;

        // is favorites selected ?
        if (position == 1)
            favoritesFilterOn = true;

        // Rebuilds every adapter query with the new favorites state and reloads the list.
        updateBottomAdView();

        // Returns true for every position.
        return true;
    }

    @Override
    public void handleEmptyList() {
        isListEmpty = isCursorAdaptersEmpty();

        // The spinner stays visible on an empty list while favorites are on, so the user can still
        // switch the filter off.
        if (filterSpinnerView != null)
            filterSpinnerView.setVisibility(hasAdditionalFilterItems());

        if (getView() != null) {
            // end of loading finished, set progress bar visibility to GONE
            View progressBar = getView().findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.GONE);
        }

        if (getView() != null)
            getView().findViewById(android.R.id.list).setVisibility(isListEmpty ? View.GONE : View.VISIBLE);

        if (isListEmpty) {

            if (emptyTextView != null) {
                emptyTextView.setVisibility(View.VISIBLE);
                // The message depends on the filter: an empty favorites result gets a different
                // text from an empty upcoming list.
                emptyTextView.setText(LocalizationManager.getString(favoritesFilterOn ? "empty_table_view_text_favorites_filter_on" : "empty_table_view_text_upcoming_sessions"));
            }

        } else {

            if (emptyTextView != null)
                emptyTextView.setVisibility(View.GONE);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {

        // Super runs first; the checks below only add the reload for the two actions named here.
        super.handleBroadcastEvent(broadcastEvent);

        if (broadcastEvent == null)
            return;

        BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();

        if (action == null)
            return;

        // reload the list when a sync finished or a favorite changed
        if (action == BroadcastEvent.BroadcastEventAction.SYNC_FINISHED
                || action == BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED) {

            // A sync or favorite change can alter which rows match the clause, including the
            // favorites condition, so the queries are rebuilt and reloaded.
            updateBottomAdView();
        }
    }

    private void updateBottomAdView() {

        // Every adapter gets the same day-limited clause, with the upper bound taken from the
        // first date spinner item.
        Iterator<CustomSimpleCursorAdapter> iterator = getQueryProviderVector().iterator();
        while (iterator.hasNext()) {

            CustomSimpleCursorAdapter cursorAdapter = iterator.next();
            ListQueryProvider queryProvider = cursorAdapter.getQueryProvider();

            queryProvider.query = setAutoSelectDay(true);
        }

        // The new where clauses take effect only when the loaders run again.
        restartListLoaders();
    }

    private void showErrorToast() {

        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        ListQueryProvider queryProvider = adapter.getQueryProvider();
        queryProvider.query = baseQuery;
        // Sorted by rank on the start time, with section headers grouped on the same column.
        queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.START_TIME_EPOCH);
        queryProvider.sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;
        adapter.setDisplaySection(true, EntityColumns.SESSION.START_TIME_EPOCH);
        adapter.setQueryProvider(queryProvider);

        adapter.setIsDisplayTimeSectionEnabled();

        addAdapter(adapter);
    }

    /**
     * Builds the clause in this order: start-time lower bound, optional upper bound from the day,
     * optional live-session branch, base query, optional favorites condition. It stores the result
     * in baseQuery and returns it.
     */
    private String setAutoSelectDay(boolean setDay) {

        // Starts again from originalQuery each time, so conditions from an earlier call are never
        // stacked.
        baseQuery = originalQuery;
        // without a given query, build the default upcoming sessions query
        if (baseQuery == null) {

            if (!isAllSessionsEnabled()) {
                baseQuery = ListViewFragmentUtils.getSessionsQuery(null, isParentSessionEnabled(), isSubSessionsEnabled());
            }

            if (!isPreviewList()) {
                if (baseQuery == null) {
                    baseQuery = EntityColumns.SESSION.PREVIEW_SESSION;
                } else {
                    // Both branches end with the preview column followed by the " = 0 " appended
                    // below, so preview sessions are left out.
                    baseQuery = baseQuery.concat(" and ").concat(EntityColumns.SESSION.PREVIEW_SESSION);
                }

                baseQuery = baseQuery.concat(" = 0 ");
            }
        }

        long dayElement = DateTimeUtils.getEndOfCurrentDayInMillis();

        // Falls back to the end of today when setDay is false or no date spinner item exists.
        if (setDay && dateSpinnerItems != null && dateSpinnerItems.size() > 0 && dateSpinnerItems.get(0) != null)
            dayElement = dateSpinnerItems.get(0).getMillis();

        boolean showOngoingSessions = MeglinkUtils.isShowLiveSessionsEnabled(getMegLink());

        StringBuilder queryBuilder = new StringBuilder();

        // With live sessions on, the clause becomes ((upcoming) or (live)) so the conditions added
        // after it apply to both groups.
        if (showOngoingSessions)
            queryBuilder.append("((");

        long timeNow = System.currentTimeMillis();

        Calendar timeInTheFuture = Calendar.getInstance();
        timeInTheFuture.setTimeInMillis(timeNow);

        // Without the live branch, sessions that started up to 15 minutes ago still appear: at now
        // = 1,000,000,000 ms the bound is 999,100,000.
        if (!showOngoingSessions)
            timeInTheFuture.add(Calendar.MINUTE, -15);

        long timeInTheFutureMillis = timeInTheFuture.getTimeInMillis();

        String select = EntityColumns.SESSION.START_TIME_EPOCH + ">=" + timeInTheFutureMillis;

        if (setDay) {

            // limit to sessions starting before the end of the selected day
            long endOfDayCondition2 = DateTimeUtils.getEndOfDay(dayElement);

            // Example with setDay true and live sessions off: "<start> >= T and <start> <
            // endOfDay(D)", where T is the lower bound and D is the first spinner day.
            select = select.concat(" and " + EntityColumns.SESSION.START_TIME_EPOCH + "<" + endOfDayCondition2);

            // append to query builder
            queryBuilder.append(select);
        } else
            queryBuilder.append(select);

        // if live sessions should be shown, add them to the list
        if (showOngoingSessions) {

            // close the upcoming sessions group
            queryBuilder.append(")");

            queryBuilder.append(" or (");
            // Matches sessions in progress at timeNow, with both ends inclusive, using the
            // table-qualified column names.
            queryBuilder.append(timeNow + ">= SESSION.START_TIME_EPOCH and " + timeNow + "<= SESSION.END_TIME_EPOCH");
            queryBuilder.append("))");
        }

        // the base query is only appended when it is not empty
        if (!TextUtils.isEmpty(baseQuery)) {
            queryBuilder.append(" and ");
            queryBuilder.append(baseQuery);
        }

        // if the favorites filter is applied, we should add its filter to the query
        if (favoritesFilterOn) {

            // The FavoritesManager fragment is wrapped in parentheses so any "or" inside it stays
            // grouped.
            String favoriteUuidsQuery = FavoritesManager.getInstance(getActivity()).getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);

            queryBuilder.append(" and (");
            queryBuilder.append(favoriteUuidsQuery);
            queryBuilder.append(")");
        }

        baseQuery = queryBuilder.toString();

        return baseQuery;
    }

    private MultiAdapter createOverlayDialog() {

        List<String> items = new ArrayList<>();
        items.add(LocalizationManager.getString("favorites_filter_off"));
        items.add(LocalizationManager.getString("favorites_filter_on"));

        // Returns null so configureFilterSpinnerView can leave the spinner unset when there are no
        // labels.
        if (items.size() == 0)
            return null;

        MultiAdapter adapter = new MultiAdapter(getActivity());

        String[] itemsArray = new String[items.size()];
        items.toArray(itemsArray);

        // The anonymous subclass restyles each row view: fixed background, primary-colored text,
        // and the color swatch hidden when the layout has one.
        MEGArrayAdapter stringAdapter = new MEGArrayAdapter(getActivity(), ListViewFragmentUtils.getSpinnerLayout(), R.id.spinner_text, itemsArray) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(Color.parseColor("#F6F6F6"));

                TextView textView = ((TextView) view.findViewById(R.id.spinner_text));
                textView.setTextColor(ColorUtils.getPrimaryColor());

                View imageColorView = view.findViewById(R.id.spinnerColor);
                if (imageColorView != null)
                    imageColorView.setVisibility(View.GONE);

                return view;
            }
        };

        adapter.addAdapter(stringAdapter);

        return adapter;
    }

    private int hasAdditionalFilterItems() {

        // GONE only when the list is empty and favorites are off; in every other case the filter
        // spinner is shown.
        return isListEmpty && !favoritesFilterOn ? View.GONE : View.VISIBLE;
    }
}
