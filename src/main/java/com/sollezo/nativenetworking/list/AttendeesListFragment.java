/*
 * Shows the current event's attendees grouped in sections, read from the user database by loaders:
 * loader 0 reads the section rows, and each label it finds gets a loader with its own id that
 * reads that section's attendees, narrowed by the favourites query, the search text and the tag.
 * Volley requests fetch the section metadata and then each section's content, and record per label
 * in sectionRequestStates whether that section's request is pending, done or failed. That state,
 * together with sectionInfoRequestPending, drives the swipe-refresh spinner, the empty text and
 * the answer onSectionRefreshRequired gives the adapter. Any filter change switches the adapter
 * between cached and server counts and restarts every section loader, which picks up the filters
 * current at that moment. Multi-select keeps the checked uuids in the adapter's selection and
 * stars or unstars them all when a menu action is chosen.
 */
package com.sollezo.nativenetworking.list;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.MEGCursorLoader;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.CustomJsonObjectRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeSectionQueries;
import com.sollezo.nativenetworking.tags.Tag;
import com.sollezo.nativenetworking.tags.TagsManager;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.widget.CustomSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The attendees of the current event, in the sections the networking API labels them with, sorted
 * by name. Reached by meglink://attendees/collection, and built by ListViewFragmentFactory as the
 * list of favourite attendees.
 *
 * The section rows (ATTENDEE_SECTIONS) and each section's attendees are read from the user
 * database by loaders and shown by AttendeeSectionAdapter. Opening the list fetches the section
 * metadata and then every section's attendees from the server; the adapter asks again, through
 * OnSectionRefreshRequiredObserver, for a section that has no ETag yet when it is shown. Until a
 * section's rows are in, its rows show as loading (or failed, when its request failed).
 *
 * The toolbar search filters by name, company and position, the tag spinner (or a tap on a tag)
 * by tag; a star favourites an attendee; a long press starts a multi-select that stars or unstars
 * the checked attendees. The favourites list shows only the attendees of its query, without
 * search, tags or requests.
 */
public class AttendeesListFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AttendeeSectionAdapter.OnSectionRefreshRequiredObserver, AttendeeSectionAdapter.OnTagSelectedObserver,
        AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener, AdapterView.OnItemSelectedListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Id 0 is reserved for the sections loader; section loaders take ids counting up from 1, so
     * onCreateLoader and onLoadFinished tell the two kinds apart by this id.
     */
    private static final int SECTIONS_LOADER_ID = 0;
    /**
     * Bundle key under which restartSectionLoader hands a section label to onCreateLoader.
     */
    private static final String LOADER_ARGUMENT_LABEL = "LABEL";

    /**
     * What this screen asked the server for a section, since it was opened or last refreshed.
     */
    private enum SectionRequestState {
        /**
         * A label missing from sectionRequestStates has not been asked for yet. PENDING keeps
         * onSectionInfoReceived from sending a second request for it; DONE and FAILED decide
         * whether onSectionRefreshRequired answers loading or failed.
         */
        PENDING, DONE, FAILED
    }

    private AttendeeSectionAdapter adapter;

    private ListView listView;
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyText;
    private View tagsSpinnerLayout;
    private Spinner tagsSpinner;

    private String attendeesQuery;
    private boolean favoritesList;
    private boolean hideDisableActionBarList;

    /**
     * Trimmed search text, or null when blank. A null search, a null tag and a list that is not
     * the favourites list together mean unfiltered.
     */
    private String searchText;
    /**
     * Title of the chosen tag, or null for the "all tags" entry at spinner position 0.
     */
    private String selectedTag;
    /**
     * Filled by onTagsReceived: when the server lists any tags, index 0 is a made-up "all tags"
     * entry and the server's tags follow, so fewer than two entries leave nothing to choose and
     * the spinner stays hidden.
     */
    private final ArrayList<Tag> spinnerTags = new ArrayList<>();

    /**
     * The labels of the section cursor the adapter holds, in display order.
     */
    private final ArrayList<String> sectionLabels = new ArrayList<>();
    /**
     * A label keeps its loader id across restarts, so restartLoader replaces that section's loader
     * instead of adding another. nextSectionLoaderId only grows, so a label that is dropped and
     * later listed again gets a fresh id.
     */
    private final Map<String, Integer> sectionLoaderIds = new HashMap<>();
    private int nextSectionLoaderId = SECTIONS_LOADER_ID + 1;
    /**
     * The cursors handed to the adapter. The adapter closes the cursor it replaces, so a loader
     * delivering the same cursor again must not reach it.
     */
    private Cursor deliveredSectionCursor;
    /**
     * The last cursor passed to updateSectionCursor for each label. A label mapped to null means a
     * null cursor was delivered, which containsKey tells apart from nothing delivered yet.
     */
    private final Map<String, Cursor> deliveredAttendeeCursors = new HashMap<>();

    /**
     * Cleared by onRefresh; onSectionRequestFinished overwrites PENDING with DONE or FAILED when
     * the response or error comes back.
     */
    private final Map<String, SectionRequestState> sectionRequestStates = new HashMap<>();
    /**
     * Set from sending the metadata request until its response or error; requestSectionInfo
     * returns early while it is set, so overlapping refreshes send only one request.
     */
    private boolean sectionInfoRequestPending;

    /**
     * Non-null while the multi-select action mode is active; onTagSelected ignores tag taps then.
     */
    private ActionMode actionMode;

    /* SETUP */

    /**
     * A title key or text; without one the screen is titled "menu_section_networking_attendees".
     */
    @Override
    public void setTitle(String title) {
        // The argument is a localization key: null or "" gives the default attendees key, anything
        // else is passed to LocalizationManager.getString as it is.
        super.setTitle(LocalizationManager.getString(TextUtils.isEmpty(title) ? "menu_section_networking_attendees" : title));
    }

    /**
     * An SQL condition on ATTENDEES that every listed attendee must meet, as the favourites query.
     */
    public void setAttendeesQuery(String attendeesQuery) {
        this.attendeesQuery = attendeesQuery;
    }

    /**
     * True for the favourites list: only the rows of the attendees query, nothing fetched.
     */
    public void setIsFavoritesList(boolean favoritesList) {
        this.favoritesList = favoritesList;
    }

    /**
     * True leaves the action bar to the screen this list is shown in: no toolbar search and no tag
     * filter.
     */
    public void enableHideDisableActionBarList(boolean hideDisableActionBarList) {
        this.hideDisableActionBarList = hideDisableActionBarList;
    }

    /* LIFECYCLE */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a title not set before onCreate falls back to the default.
        if (getTitle() == null) {
            setTitle(null);
        }

        // The adapter is built once per fragment, before any view, so it outlives view recreation;
        // this fragment is both its section-refresh observer and its tag observer.
        adapter = new AttendeeSectionAdapter(getActivity(), R.layout.nn_attendees_list_header, R.layout.nn_attendees_list_cell, this, this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nn_attendees_list_fragment, container, false);

        listView = (ListView) view.findViewById(R.id.attendees_list);
        // The footer is added before setAdapter. With no header views it sits at position
        // adapter.getCount(), which getAttendeeUuid's range check turns into null.
        View footer = getListFooterView();
        if (footer != null) {
            listView.addFooterView(footer, null, false);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Modal multiple choice makes a long press start the action mode handled by the
        // MultiChoiceModeListener methods further down.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        setListView(listView);

        swipeRefreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.swip_refresh_layout_1, R.color.swip_refresh_layout_2,
                R.color.swip_refresh_layout_3, R.color.swip_refresh_layout_4);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The favourites list fetches nothing, so pull-to-refresh is turned off for it.
        swipeRefreshLayout.setEnabled(!favoritesList);

        emptyText = (TextView) view.findViewById(R.id.emptyText);

        tagsSpinnerLayout = view.findViewById(R.id.spinnerHeaderLayout);
        tagsSpinner = (Spinner) view.findViewById(R.id.attendees_tags_spinner);
        // Runs with whatever spinnerTags already holds, so on a recreated view the tags received
        // earlier are shown again without a new request.
        setupTagsSpinner();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter's count mode has to match the filters before any loader delivers, since it
        // decides how long each section is.
        applyFilterMode();
        // initLoader reuses a sections loader that already exists for this fragment and may hand
        // its last cursor over again; onSectionsLoaded skips changeCursor for that same cursor.
        getLoaderManager().initLoader(SECTIONS_LOADER_ID, null, this);

        if (!favoritesList) {
            // Metadata and then section content are requested on every view creation; the tags
            // only while spinnerTags is still empty.
            requestSectionInfo();
            if (!hideDisableActionBarList && spinnerTags.isEmpty()) {
                requestTags();
            }
        }
        // Sets the empty text to match the pending state just started.
        updateEmptyText();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (favoritesList) {
            configureDrawerIndicatorVisibility(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The refresh indicator is stopped when the screen pauses; it is set again by the next
        // updateRefreshing call.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setAcceptEvents();
        }
    }

    /* MENU AND SEARCH */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Search is offered only on the full list when it owns the action bar and the base class
        // allows a toolbar search.
        if (!favoritesList && !hideDisableActionBarList && showToolbarSearch) {
            setSearchBoxHint(LocalizationManager.getString("search"));
            addSearchView(menu);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // For example "  anna " becomes "anna", and "   " becomes "" and then null; text equal to
        // the current search (both null, or both "anna") returns without restarting the loaders,
        // so extra spaces cause no reload.
        String text = newText != null ? newText.trim() : null;
        if (TextUtils.equals(emptyToNull(text), searchText)) {
            return true;
        }

        searchText = emptyToNull(text);
        onFilterChanged();
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        super.onMenuItemActionCollapse(item);

        // Collapsing the search view ends the search; loaders restart only if a search was active.
        if (searchText != null) {
            searchText = null;
            onFilterChanged();
        }
        return true;
    }

    /* TAGS */

    private void setupTagsSpinner() {
        // Fewer than two tags means only the "all tags" entry or nothing at all.
        if (favoritesList || hideDisableActionBarList || spinnerTags.size() < 2) {
            tagsSpinnerLayout.setVisibility(View.GONE);
            return;
        }

        // The spinner's selection is restored to the current tag before the listener is set, and
        // without animation.
        tagsSpinner.setAdapter(withTagRowsInDropDown(TagsManager.getTagsArrayAdapter(getActivity(), spinnerTags)));
        tagsSpinner.setSelection(getSpinnerPosition(selectedTag), false);
        tagsSpinner.setOnItemSelectedListener(this);
        tagsSpinnerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * GET /v1/networks/{key}/tags?event_uuid={E} answers the tags attendees of the event can have,
     * as {"available":[…]}.
     */
    private void requestTags() {
        // Without a current event or a queue no request is sent and spinnerTags stays as it is.
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null || getVolleyNetworkQueue() == null) {
            return;
        }

        String url = String.format("%s/v1/networks/%s/tags?event_uuid=%s",
                AppConfigurationProvider.getNetworkApiHost(), AppConfigurationProvider.getNetworkApiKey(), event.getUuid());
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onTagsReceived(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AttendeesListFragment.this.onErrorResponse(error);
                    }
                });
        // Each call reaches the server rather than Volley's response cache.
        request.setShouldCache(false);
        Map<String, String> headers = new HashMap<>();
        // The session and device language go along as headers on every networking request in this
        // class.
        headers.put("X-Session-Token", String.valueOf(NetworkingManager.getInstance(getActivity()).getSessionToken()));
        headers.put("X-Client-Language", LocalizationManager.getDeviceLanguage());
        request.setHeaders(headers);
        getVolleyNetworkQueue().sendJSONRequest(request);
    }

    private void onTagsReceived(JSONObject response) {
        // The response can arrive after the fragment has left its activity; getResources and
        // getString below need it attached.
        if (getActivity() == null || response == null) {
            return;
        }

        ArrayList<Tag> availableTags = TagsManager.retrieveAvailableTagsListFromJsonString(response.toString());
        // The old tags are dropped even when the new response lists none, which hides the spinner.
        // For example three server tags give four entries, "all tags" first.
        spinnerTags.clear();
        if (availableTags != null && !availableTags.isEmpty()) {
            int textColor = ColorUtils.getPrimaryColor();
            int backgroundColor = getResources().getColor(R.color.list_filter_background_color);
            spinnerTags.add(new Tag(LocalizationManager.getString("attendees_all_tags"), backgroundColor, textColor, 14));
            spinnerTags.addAll(availableTags);
        }

        // Without a view the spinner widgets are not there; onCreateView calls setupTagsSpinner
        // again when a view is made.
        if (getView() != null) {
            setupTagsSpinner();
        }
    }

    /**
     * TagsManager's adapter draws the tag rows; its drop-down shows the same rows (an array
     * adapter's own drop-down rows would show each Tag's toString()).
     */
    private static SpinnerAdapter withTagRowsInDropDown(final ArrayAdapter<?> tagsAdapter) {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return tagsAdapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return tagsAdapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, as the wrapped adapter's items have none of
                // their own.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return tagsAdapter.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return tagsAdapter.getView(position, convertView, parent);
            }
        };
    }

    /**
     * The search starts at index 1, so position 0 is returned only for a null title or one not
     * found. For example with ["All tags", "Speaker", "VIP"], "vip" gives 2 and "Guest" gives 0.
     */
    private int getSpinnerPosition(String tagTitle) {
        if (tagTitle == null) {
            return 0;
        }
        for (int i = 1; i < spinnerTags.size(); i++) {
            if (tagTitle.equalsIgnoreCase(spinnerTags.get(i).getTitle())) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0, the "all tags" entry, and any out-of-range position clear the tag filter.
        String tag = position > 0 && position < spinnerTags.size() ? spinnerTags.get(position).getTitle() : null;
        selectTag(tag);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * A tap on an attendee's tag shows the attendees with that tag.
     */
    @Override
    public void onTagSelected(Tag selectedTag) {
        // Tag taps do nothing where there is no tag filter, and nothing during multi-select, where
        // a tap checks rows instead.
        if (selectedTag == null || favoritesList || hideDisableActionBarList || actionMode != null) {
            return;
        }

        selectTag(selectedTag.getTitle());
        // Keeps the spinner in step with a tag chosen by tapping a row; when the spinner then
        // reports the same title, selectTag sees no change.
        if (tagsSpinnerLayout != null && tagsSpinnerLayout.getVisibility() == View.VISIBLE) {
            tagsSpinner.setSelection(getSpinnerPosition(this.selectedTag), false);
        }
    }

    private void selectTag(String tag) {
        // An unchanged tag returns early, so repeated selection callbacks do not restart the
        // loaders.
        if (TextUtils.equals(tag, selectedTag)) {
            return;
        }
        selectedTag = tag;
        onFilterChanged();
    }

    /* LOADERS */

    /**
     * With a filter (favourites, search or tag) the sections show only the rows they have, and
     * sections without rows are hidden. Without one, a section is as long as the server counted
     * it, with placeholders for rows not yet fetched.
     */
    private void applyFilterMode() {
        boolean filtered = isFiltered();
        // Both switches follow the same flag: filtered sections count only their loaded rows and
        // show no placeholders.
        adapter.setUseCachedCounts(filtered);
        adapter.setPlaceholdersHidden(filtered);
    }

    private boolean isFiltered() {
        // Any one of the three narrows what the section loaders return.
        return favoritesList || searchText != null || selectedTag != null;
    }

    private void onFilterChanged() {
        applyFilterMode();
        // Every listed section's loader is restarted, because each SectionAttendeesLoader copies
        // the search text and tag when onCreateLoader builds it and would otherwise keep the old
        // filters.
        for (String label : sectionLabels) {
            restartSectionLoader(label);
        }
        // Notifies at once so the new count mode shows before the new cursors arrive.
        MainUtils.notifyAdapters(getActivity(), Arrays.<Object>asList(adapter));
        updateEmptyText();
    }

    private void restartSectionLoader(String label) {
        // For example the first label "A" gets id 1 and "B" gets 2; restarting "A" later reuses 1.
        Integer loaderId = sectionLoaderIds.get(label);
        if (loaderId == null) {
            loaderId = nextSectionLoaderId++;
            sectionLoaderIds.put(label, loaderId);
        }
        Bundle arguments = new Bundle();
        arguments.putString(LOADER_ARGUMENT_LABEL, label);
        // restartLoader on an existing id drops that loader's pending result and calls
        // onCreateLoader again with these arguments.
        getLoaderManager().restartLoader(loaderId, arguments, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == SECTIONS_LOADER_ID) {
            return new SectionsLoader(getActivity());
        }

        // The filters and the logged attendee's uuid are read now and fixed for the life of this
        // loader.
        String label = args != null ? args.getString(LOADER_ARGUMENT_LABEL) : null;
        Attendee loggedAttendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        return new SectionAttendeesLoader(getActivity(), label, loggedAttendee != null ? loggedAttendee.getUuid() : null,
                attendeesQuery, searchText, selectedTag);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The sections loader is recognised by its id, a section loader by its class, which also
        // gives its label.
        if (loader.getId() == SECTIONS_LOADER_ID) {
            onSectionsLoaded(cursor);
        } else if (loader instanceof SectionAttendeesLoader) {
            onSectionAttendeesLoaded(((SectionAttendeesLoader) loader).label, cursor);
        }
        // Any delivery can change whether the list is empty.
        updateEmptyText();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void onSectionsLoaded(Cursor cursor) {
        if (cursor != deliveredSectionCursor) {
            deliveredSectionCursor = cursor;
            adapter.changeCursor(cursor);
        }

        // Labels are read in DISPLAY_ORDER; a null or closed cursor gives no labels, which drops
        // every section below.
        ArrayList<String> labels = new ArrayList<>();
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            int labelColumn = cursor.getColumnIndex("LABEL");
            do {
                labels.add(cursor.getString(labelColumn));
            } while (cursor.moveToNext());
        }

        // Sections that are gone lose their loader; new ones get one.
        for (String label : sectionLabels) {
            // sectionLabels is only read in this loop; the maps it changes are other collections,
            // so iterating is unaffected.
            if (!labels.contains(label)) {
                Integer loaderId = sectionLoaderIds.remove(label);
                if (loaderId != null) {
                    getLoaderManager().destroyLoader(loaderId);
                }
                // Forgetting the delivered cursor makes the label count as new if it comes back.
                deliveredAttendeeCursors.remove(label);
            }
        }
        sectionLabels.clear();
        sectionLabels.addAll(labels);

        // Each label falls in one of three cases. No loader yet: one is created. A loader whose
        // delivered cursor is null or closed: it is restarted. Otherwise the loader is left
        // running. For example labels [A, B] becoming [B, C] destroy A's loader, keep B's and
        // create one for C.
        for (String label : labels) {
            Integer loaderId = sectionLoaderIds.get(label);
            if (loaderId == null) {
                restartSectionLoader(label);
            } else if (deliveredAttendeeCursors.containsKey(label)) {
                // The new section cursor reset the adapter's counts; the rows it has stay valid.
                Cursor attendees = deliveredAttendeeCursors.get(label);
                if (attendees == null || attendees.isClosed()) {
                    restartSectionLoader(label);
                }
            }
        }
    }

    private void onSectionAttendeesLoaded(String label, Cursor cursor) {
        // A loader of a section no longer listed is dropped (the adapter knows only listed labels).
        if (label == null || !sectionLabels.contains(label)) {
            return;
        }
        // A loader can deliver the cursor it delivered before; then only the rows are rebound, and
        // updateSectionCursor is not called again. A null delivered twice counts as the same
        // cursor too.
        if (deliveredAttendeeCursors.containsKey(label) && deliveredAttendeeCursors.get(label) == cursor) {
            MainUtils.notifyAdapters(getActivity(), Arrays.<Object>asList(adapter));
            return;
        }
        // Recorded first, so the next delivery of this cursor takes the early return above.
        deliveredAttendeeCursors.put(label, cursor);
        adapter.updateSectionCursor(label, cursor);
        // The adapter notifies only when the section's size changed; rows that arrive for
        // placeholders (a size the server counted) must be bound too.
        adapter.notifyDataSetChanged();
    }

    /* SECTION REQUESTS */

    /**
     * Fetches the section metadata, drops the sections the server no longer lists and then
     * fetches every section's attendees.
     */
    private void requestSectionInfo() {
        // One metadata request at a time, and none without a queue.
        if (sectionInfoRequestPending || getVolleyNetworkQueue() == null) {
            return;
        }

        AttendeeInfoRequest request = AttendeeInfoRequest.newRequest(getActivity(), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                onSectionInfoReceived(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sectionInfoRequestPending = false;
                updateRefreshing();
                AttendeesListFragment.this.onErrorResponse(error);
            }
        });
        // The factory can return null; then nothing is sent and the refresh indicator is set from
        // the other pending requests.
        if (request == null) {
            updateRefreshing();
            return;
        }

        // Marked pending before sending, so the indicator shows and a second call returns early
        // until the response or error.
        sectionInfoRequestPending = true;
        updateRefreshing();
        getVolleyNetworkQueue().sendJSONRequest(request);
    }

    private void onSectionInfoReceived(JSONArray sections) {
        // Cleared before the activity check, so a response reaching a detached fragment still lets
        // the next requestSectionInfo through.
        sectionInfoRequestPending = false;
        if (getActivity() == null) {
            return;
        }
        onResponse(sections);

        // A LinkedHashSet keeps the server's order and lists a repeated label once; entries that
        // are not objects are skipped.
        Set<String> labels = new LinkedHashSet<>();
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section != null) {
                labels.add(section.optString("label"));
            }
        }
        // The sync manager gets every listed label, so the database can drop sections the server
        // no longer lists.
        AttendeesSyncManager.getInstance(getActivity()).removeSectionsNotIn(labels);

        // Labels with a request in flight are not asked for again; DONE and FAILED ones are. For
        // example states {A: PENDING, B: FAILED} and labels [A, B, C] send requests for B and C.
        for (String label : labels) {
            if (sectionRequestStates.get(label) != SectionRequestState.PENDING) {
                requestSection(label);
            }
        }
        updateRefreshing();
        updateEmptyText();
    }

    private void requestSection(final String label) {
        if (getVolleyNetworkQueue() == null) {
            return;
        }

        // The ETag is read from the section row stored in the user database; a missing row or
        // column gives null.
        ContentValues section = AttendeeSectionQueries.getInstance(getActivity()).getSection(label);
        String etag = section != null ? section.getAsString("ETAG") : null;
        AttendeeSectionContentRequest request = AttendeeSectionContentRequest.newRequest(getActivity(), label,
                // An empty If-None-Match never matches, so a section without an ETag is fetched whole.
                etag != null ? etag : "",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onSectionRequestFinished(label, SectionRequestState.DONE);
                        AttendeesListFragment.this.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onSectionRequestFinished(label, SectionRequestState.FAILED);
                        AttendeesListFragment.this.onErrorResponse(error);
                    }
                });
        // A null request leaves the label's state unchanged, so it is not marked PENDING.
        if (request == null) {
            return;
        }

        // PENDING is set before sending, so isRequestPending already counts the request and
        // onSectionInfoReceived will not send it twice.
        sectionRequestStates.put(label, SectionRequestState.PENDING);
        getVolleyNetworkQueue().sendJSONRequest(request);
    }

    private void onSectionRequestFinished(String label, SectionRequestState state) {
        // Records the outcome first, so the indicator, the rows and the empty text all see it.
        sectionRequestStates.put(label, state);
        updateRefreshing();
        // Rows of a failed section switch from loading to failed.
        MainUtils.notifyAdapters(getActivity(), Arrays.<Object>asList(adapter));
        updateEmptyText();
    }

    private boolean isRequestPending() {
        // True while the metadata request or any section request is out.
        return sectionInfoRequestPending || sectionRequestStates.containsValue(SectionRequestState.PENDING);
    }

    /**
     * The adapter shows a section without an ETag, or shows it for the first time.
     *
     * @return true when the section's rows are on their way (loading), false when they can't
     * come (failed)
     */
    @Override
    public boolean onSectionRefreshRequired(String label, String etag) {
        // The favourites list requests nothing and always answers loading.
        if (favoritesList) {
            return true;
        }

        // Loading when the section's request is out or finished, or while the metadata request is
        // out, since its response asks for every section.
        SectionRequestState state = sectionRequestStates.get(label);
        if (state == SectionRequestState.PENDING || state == SectionRequestState.DONE || sectionInfoRequestPending) {
            return true;
        }
        // Failed without a new request when this section already failed or the device is offline.
        if (state == SectionRequestState.FAILED
                || NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            return false;
        }

        // Otherwise the section is asked for now. The answer is true only if requestSection got a
        // request and marked the label PENDING, false when the factory gave null.
        requestSection(label);
        return sectionRequestStates.get(label) == SectionRequestState.PENDING;
    }

    @Override
    public void onSectionRequired(String label) {
        // Only listed labels have loaders; restarting one reloads that section's cursor.
        if (sectionLabels.contains(label)) {
            restartSectionLoader(label);
        }
    }

    /* REFRESH AND NETWORK */

    @Override
    public void onRefresh() {
        if (favoritesList) {
            updateRefreshing();
            return;
        }
        // Forgetting every state, FAILED and DONE alike, makes the metadata response ask for every
        // section again.
        sectionRequestStates.clear();
        requestSectionInfo();
    }

    private void updateRefreshing() {
        if (swipeRefreshLayout == null) {
            return;
        }
        // The favourites list never shows the indicator.
        swipeRefreshLayout.setRefreshing(!favoritesList && isRequestPending());
    }

    @Override
    public void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
        super.handleNetworkStateChange(wasOnline, isOnline);

        // Back online, the sections that failed are asked for again.
        if (isOnline && !favoritesList && getView() != null) {
            sectionRequestStates.values().remove(SectionRequestState.FAILED);
            requestSectionInfo();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {
        super.handleBroadcastEvent(event);

        if (event == null || event.getBroadcastEventAction() == null) {
            return;
        }

        // Stars changed elsewhere (a detail view, another list) are shown here.
        if (event.getBroadcastEventAction() == BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED && listView != null) {
            adapter.shouldNotifyList(listView);
        }
    }

    private void updateEmptyText() {
        if (emptyText == null) {
            return;
        }

        // The empty text shows only when there are no rows and nothing is pending, so it stays
        // hidden while sections load.
        boolean empty = adapter.getCount() == 0 && !isRequestPending();
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) {
            return;
        }

        // Favourites use the base class's empty text, filters a "nothing found" text, and the full
        // list its own text.
        if (favoritesList) {
            emptyText.setText(getEmptyListText());
        } else if (isFiltered()) {
            emptyText.setText(LocalizationManager.getString("empty_search_text"));
        } else {
            emptyText.setText(LocalizationManager.getString("empty_table_view_text_attendees"));
        }
    }

    /* ROWS */

    /**
     * The attendee uuid of a list position, or null for headers, placeholders and the footer.
     */
    private String getAttendeeUuid(int position) {
        // Positions outside the adapter, such as the footer, give null.
        if (position < 0 || position >= adapter.getCount()) {
            return null;
        }

        AttendeeSectionInfo info = adapter.getItem(position);
        // Any other view type gives null.
        if (info.getViewType() != 1) {
            return null;
        }
        // The UUID is read from the child cursor as it is handed over; a null cursor gives null.
        Cursor cursor = info.getChildCursor();
        if (cursor == null) {
            return null;
        }
        return cursor.getString(cursor.getColumnIndex("UUID"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String uuid = getAttendeeUuid(position);
        if (uuid == null) {
            // A tap on a failed row tries its section again.
            if (position >= 0 && position < adapter.getCount()) {
                String label = adapter.getItem(position).getSectionLabel();
                if (sectionRequestStates.get(label) == SectionRequestState.FAILED) {
                    requestSection(label);
                    MainUtils.notifyAdapters(getActivity(), Arrays.<Object>asList(adapter));
                }
            }
            return;
        }

        // The keyboard from the search view is closed before leaving the list.
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }

        // In multi-pane layouts the opened attendee stays marked beside the detail pane.
        if (FragmentUtils.isMultiPaneEnabled(getActivity())) {
            // The selection is reset to the opened attendee only, so one row stays marked.
            adapter.clearSelection();
            adapter.toggleSelection(uuid);
        }

        // The attendee's detail meglink goes under both bundle keys and is handed to
        // FragmentLauncher.
        String link = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink(link));
        bundle.putParcelable("REDIRECT_MEGLINK", new Meglink(link));
        bundle.putBoolean("CLEAN_SUB_BACKSTACK", true);
        FragmentLauncher.handleMeglink(getActivity(), bundle);
    }

    /* MULTI-SELECT */

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Each action mode starts from an empty selection, as a row tap in multi-pane mode may
        // have left one.
        actionMode = mode;
        adapter.clearSelection();

        mode.getMenuInflater().inflate(R.menu.nn_attendees_selection_menu, menu);
        MenuItem addItem = menu.findItem(R.id.attendees_selection_add_favorites);
        MenuItem removeItem = menu.findItem(R.id.attendees_selection_remove_favorites);
        addItem.setTitle(LocalizationManager.getString("attendees_add_to_favorites"));
        removeItem.setTitle(LocalizationManager.getString("attendees_remove_from_favorites"));
        // The favourites list holds starred attendees only.
        addItem.setVisible(!favoritesList);

        // Shows "0" selected until rows are checked.
        updateActionModeTitle();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu built in onCreateActionMode needs no change.
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Headers, placeholders and the footer are unchecked at once; setItemChecked calls this
        // method again with checked false, which then returns here.
        String uuid = getAttendeeUuid(position);
        if (uuid == null) {
            // Headers and rows without an attendee can't be selected.
            if (checked) {
                listView.setItemChecked(position, false);
            }
            return;
        }

        // The adapter's selection is toggled only when it differs from the checked state, so a
        // repeated callback does not flip it back.
        if (adapter.getSelectedItems().contains(uuid) != checked) {
            adapter.toggleSelection(uuid);
        }
        updateActionModeTitle();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Any other item is left to the system.
        int itemId = item.getItemId();
        if (itemId != R.id.attendees_selection_add_favorites && itemId != R.id.attendees_selection_remove_favorites) {
            return false;
        }

        // The add item means star, the remove item means unstar.
        boolean favorite = itemId == R.id.attendees_selection_add_favorites;
        FavoritesManager favoritesManager = FavoritesManager.getInstance(getActivity());
        NetworkingManager networkingManager = NetworkingManager.getInstance(getActivity());
        // The loop runs over a copy of the selection, so it is unaffected by any change to the
        // adapter's selection set during the loop.
        for (String uuid : new ArrayList<>(adapter.getSelectedItems())) {
            // The logged attendee can't star themself, as the row's star shows.
            if (networkingManager.isLoggedAttendee(uuid)
                    || favoritesManager.isFavorited(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid) == favorite) {
                continue;
            }

            FavoritesManager.logFavoriteClickInAnalytics(getActivity(), !favorite, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
            if (favorite) {
                favoritesManager.addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
            } else {
                favoritesManager.removeItemFromFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
            }

            Bundle bundle = new Bundle();
            bundle.putString("UUID_BUNDLE", uuid);
            // Each changed uuid is broadcast; this fragment's own handleBroadcastEvent receives it
            // too and redraws its stars.
            BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED, bundle);
        }

        // Ending the mode calls onDestroyActionMode, which clears the selection.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Resetting actionMode lets tag taps work again.
        actionMode = null;
        adapter.clearSelection();
    }

    private void updateActionModeTitle() {
        if (actionMode == null) {
            return;
        }
        // The localized text holds a format placeholder filled with the count, for example 3
        // giving a title with 3 in it, formatted in the app's locale.
        int count = adapter.getSelectedItems().size();
        actionMode.setTitle(String.format(LocalizationManager.getLocale(getActivity()),
                LocalizationManager.getString("attendees_selected_count"), count));
    }

    private static String emptyToNull(String text) {
        // Blank text becomes null, the value meaning "no search".
        return TextUtils.isEmpty(text) ? null : text;
    }

    /* LOADER CLASSES */

    /**
     * The current event's sections in display order; reloads on "sectionInfo".
     */
    private static class SectionsLoader extends MEGCursorLoader {

        SectionsLoader(Context context) {
            super(context);
        }

        @Override
        protected void registerObserver(ContentObserver observer) {
            // The loader watches the SECTION_INFO_OBSERVER key, so any write notified under it
            // reloads the sections.
            UserDatabaseHelper.getInstance(getContext()).registerContentObserver(UserDatabaseHelper.SECTION_INFO_OBSERVER, observer);
        }

        @Override
        protected void unregisterObserver(ContentObserver observer) {
            UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(UserDatabaseHelper.SECTION_INFO_OBSERVER, observer);
        }

        @Override
        public Cursor loadCursor() {
            // Without a current event the cursor is null, and onSectionsLoaded then drops every
            // section loader.
            Event event = EventsManager.getInstance().getCurrentEvent();
            if (event == null) {
                return null;
            }
            return UserDatabaseHelper.getInstance(getContext()).query(null,
                    "SELECT * FROM ATTENDEE_SECTIONS WHERE EVENT_UUID = ? ORDER BY DISPLAY_ORDER ASC",
                    new String[]{event.getUuid()}, "raw");
        }
    }

    /**
     * One section's attendees of the current event, sorted by last and first name, as
     * AttendeeQueries.getAttendeesWithSectionLabel lists them, narrowed by the list's filters: the
     * attendees query, a search text (every word in the name, company or position) and a tag.
     * Hidden attendees are left out, but for the logged attendee. Reloads on the section's label.
     */
    static class SectionAttendeesLoader extends MEGCursorLoader {

        /**
         * Package-visible so onLoadFinished can read which section a delivered cursor belongs to.
         */
        final String label;
        private final String loggedAttendeeUuid;
        private final String attendeesQuery;
        private final String searchText;
        private final String tag;

        SectionAttendeesLoader(Context context, String label, String loggedAttendeeUuid, String attendeesQuery, String searchText, String tag) {
            super(context);
            this.label = label;
            this.loggedAttendeeUuid = loggedAttendeeUuid;
            this.attendeesQuery = attendeesQuery;
            this.searchText = searchText;
            this.tag = tag;
        }

        @Override
        protected void registerObserver(ContentObserver observer) {
            // The section's label is the observer key, so writes notified under that label reload
            // only this section.
            UserDatabaseHelper.getInstance(getContext()).registerContentObserver(label, observer);
        }

        @Override
        protected void unregisterObserver(ContentObserver observer) {
            UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(label, observer);
        }

        @Override
        public Cursor loadCursor() {
            Event event = EventsManager.getInstance().getCurrentEvent();
            // Without an event or a label the result is a null cursor.
            if (event == null || label == null) {
                return null;
            }

            ArrayList<String> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT ATTENDEES.* FROM ATTENDEES"
                    + " INNER JOIN ATTENDEE_SECTION_ATTENDEES ON ATTENDEES.UUID = ATTENDEE_SECTION_ATTENDEES.ATTENDEE_UUID"
                    + " INNER JOIN ATTENDEE_SECTIONS ON ATTENDEE_SECTION_ATTENDEES.ATTENDEE_SECTION_UUID = ATTENDEE_SECTIONS.UUID"
                    + " WHERE (ATTENDEES.HIDDEN_IN_APP = 0 OR ATTENDEES.UUID = ?)"
                    + " AND ATTENDEE_SECTIONS.LABEL = ? AND ATTENDEE_SECTIONS.EVENT_UUID = ?");
            // The second half of the OR keeps the logged attendee even when hidden.
            args.add(loggedAttendeeUuid != null ? loggedAttendeeUuid : "");
            args.add(label);
            args.add(event.getUuid());

            // The attendees query is SQL its maker built (FavoritesManager), taken as it is.
            if (!TextUtils.isEmpty(attendeesQuery)) {
                sql.append(" AND (").append(attendeesQuery).append(")");
            }

            if (!TextUtils.isEmpty(searchText)) {
                // Each word needs its own match in one of the three columns. For example "ann
                // smith" adds two AND groups and six arguments: "%ann%" three times and "%smith%"
                // three times.
                for (String word : searchText.trim().split("\\s+")) {
                    sql.append(" AND (ATTENDEES.FULL_NAME LIKE ? ESCAPE '\\' OR ATTENDEES.COMPANY LIKE ? ESCAPE '\\'"
                            + " OR ATTENDEES.POSITION LIKE ? ESCAPE '\\')");
                    // The word is escaped so a % or _ typed by the user matches itself instead of
                    // acting as a wildcard.
                    String pattern = "%" + escapeLike(word) + "%";
                    args.add(pattern);
                    args.add(pattern);
                    args.add(pattern);
                }
            }

            // TAGS holds the event's tags joined by "|".
            if (!TextUtils.isEmpty(tag)) {
                // Wrapping TAGS in pipes makes a whole tag match. For example "Speaker|VIP"
                // becomes "|Speaker|VIP|", which matches "%|VIP|%" but not "%|VI|%"; a null TAGS
                // becomes "||", which a tag never matches. SQLite's LIKE ignores case for ASCII
                // letters.
                sql.append(" AND ('|' || IFNULL(ATTENDEES.TAGS, '') || '|') LIKE ? ESCAPE '\\'");
                args.add("%|" + escapeLike(tag) + "|%");
            }

            // UUID is the last sort key, so attendees with equal names keep a fixed order between
            // loads.
            sql.append(" ORDER BY ATTENDEES.LAST_NAME COLLATE LOCALIZED ASC, ATTENDEES.FIRST_NAME COLLATE LOCALIZED ASC,"
                    + " ATTENDEES.UUID COLLATE LOCALIZED ASC");

            return UserDatabaseHelper.getInstance(getContext()).query(null, sql.toString(), args.toArray(new String[0]), "raw");
        }

        private static String escapeLike(String text) {
            // Backslashes are doubled first, so the ones added for % and _ are not doubled again.
            // For example "50%_off" becomes "50\%\_off".
            return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        }
    }
}
