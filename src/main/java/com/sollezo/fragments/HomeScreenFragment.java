/*
 * Shows the current event's home screen: a configured event image and, when a content link is
 * configured, a nested content fragment below it. It also offers an omni search from the action
 * bar. Each query change rebuilds the search terms and restarts loader 0. Each finished load fills
 * or removes that adapter's group and then starts the next loader, so the adapters are queried one
 * after another in list order. rootView, searchAdapter and omniSearchAdapters are nulled when the
 * view is destroyed, so the callbacks check them before use. Five quick taps on the image open
 * settings, and a long press launches an update link.
 */
package com.sollezo.fragments;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.EventNewsCustomSimpleCursorAdapter;
import com.sollezo.adapters.SearchAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewFragment;
import com.sollezo.listview.ListViewFragmentUtils;
import com.sollezo.listview.SessionsListViewFragment;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.OmniSearchUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * HomeScreenFragment displays the home screen with event logo and event name
 *
 */
public class HomeScreenFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        TextWatcher, View.OnClickListener, View.OnLongClickListener, AbsListView.OnScrollListener, ExpandableListView.OnChildClickListener {

    /**
     * Looked up in updateHomeScreenContent, so it stays null until the first content update; every
     * use checks it.
     */
    TextView emptySearchResultsText;
    View rootView;
    private SearchAdapter searchAdapter;
    private ArrayList<CustomSimpleCursorAdapter> omniSearchAdapters;
    /**
     * Set on the first text change so the omni_search navigation event is logged once per search
     * session; resetSearch clears it again.
     */
    boolean searchInProgress = false;
    /**
     * Terms derived from the current search text; null until the user types, in which case
     * onCreateLoader substitutes a fixed placeholder condition.
     */
    String[] searchQueries;

    /**
     * Taps counted in the current window; the window starts at lastLogoTapTime, which is 0 when no
     * sequence is running.
     */
    private int logoTapCount = 0;
    private long lastLogoTapTime = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be inflated first: initSearchList and setContentExpanded both look up views inside
        // rootView.
        rootView = inflater.inflate(R.layout.home_screen_fragment, container, false);

        initSearchList();
        // Makes onCreateOptionsMenu run, which creates and wires the search view.
        setHasOptionsMenu(true); // to show omni search in the action bar

        // Sets the initial layout only; updateHomeScreenContent later loads the nested fragment
        // and adjusts the layout again.
        setContentExpanded(hasHomeScreenContent());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        OrientationUtils.INSTANCE.configureHomeScreenOrientation(getActivity());

        setTitle(CurrentEventConfigurationProvider.getEventDisplayName());

        // Always returns to the image view on resume, hiding any search list left from before.
        handleSearchListVisibility(false);

        updateHomeScreenContent();

        // Reruns the loader chain from index 0 with the current searchQueries, so the shown
        // results match the current data.
        if(omniSearchAdapters.size() > 0)
            getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Loader callbacks can still arrive after this point; they test these references for null
        // and stop or skip work.
        rootView=null;
        omniSearchAdapters=null;
        searchAdapter=null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setupSearchView(menu);
    }

    public void updateFragment(){
        // Does nothing without a current event; otherwise refreshes its home screen configuration
        // and redraws the content.
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if(currentEvent != null) {
            currentEvent.getConfiguration("android_home_screen").update();
            updateHomeScreenContent();
        }
    }

    public void onClick(View v) {
        super.onClick(v);

        // Clearing through onTextChanged hides the result list and restarts the loaders with an
        // empty query.
        if (v.getId() == R.id.search_close_btn) {
            if(searchView!=null)
                searchView.setQuery("", false);
            onTextChanged("", 0, 0, 0);
        }
        else if (v.getId() == R.id.home_screen_event_logo) {
            // The window is measured from the first tap, not the previous one. Example: taps at 0,
            // 1, 2, 2.5 and 2.9 seconds reach a count of 5 and open settings. A tap at 3.1 seconds
            // starts over at 1.
            long currentTime = System.currentTimeMillis();
            if (lastLogoTapTime == 0 || (currentTime - lastLogoTapTime) > 3000) {
                lastLogoTapTime = currentTime;
                logoTapCount = 1;
            } else {
                logoTapCount++;
            }

            if (logoTapCount == 5) {
                // open settings
                lastLogoTapTime = 0;
                logoTapCount = 0;
                openSettings();
            }
        }
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Hides the keyboard only while the view exists; resetSearch runs either way.
        if(getView() != null)
            hideKeyBoard(getView().getWindowToken());
        resetSearch();
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // Wired as the long-press listener of the event image in updateHomeScreenContent; it hands
        // a fixed update link to FragmentLauncher.
        Bundle param = new Bundle();
        param.putParcelable("MEGLINK_BUNDLE", new Meglink(MeglinkUtils.MEGLINK_UPDATE));
        FragmentLauncher.handleMeglink(getActivity(), param);
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // Calls the scroll callback directly, with no list, only to hide the keyboard before
        // navigating.
        onScrollStateChanged(null, SCROLL_STATE_IDLE);

        // The group and child positions are passed together with the current searchQueries.
        OmniSearchUtils.handleSearchOnClick(getActivity(), searchAdapter, searchQueries,
                groupPosition, childPosition);
        return true;
    }

    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        // Logs once per search session, because searchInProgress stays true until resetSearch.
        if (!searchInProgress) {
            LoggingUtils.logEvent(getActivity(), getMegLink() != null ? getMegLink().getLink() : null,
                    "navigation", "omni_search", null);
        }
        // as soon user starts types something, information must be sent
        searchInProgress = true;

        String searchText = s.toString();
        // searchInProgress is already set at this point, so a call after the view is gone still
        // ends the logging window.
        if (rootView == null)
            return;

        boolean textIsNotEmpty = !TextUtils.isEmpty(searchText);

        // An empty text shows the image again; any other text shows the result list.
        handleSearchListVisibility(textIsNotEmpty);

        // Rebuilt on every change, including an empty text.
        searchQueries = ListViewFragmentUtils.getSearchQueriesArray(searchText);

        // Restarts at loader 0; onLoadFinished then chains through the remaining adapters.
        if (omniSearchAdapters.size() > 0 && isAdded()) { // only restart loader if fragment is attached to activity
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With no search yet, a fixed placeholder condition is used so a query can still be built.
        if (searchQueries == null) {
            searchQueries = new String[1];
            searchQueries[0] = " = '---'";
        }

        // The loader id doubles as the index into omniSearchAdapters, so ids run from 0 to size -
        // 1.
        ListQueryProvider queryProvider = omniSearchAdapters.get(id).getQueryProvider();

        return DBQueriesProvider.getQueryForListQueryProvider(getActivity(),
                                queryProvider, searchQueries, null).toCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Hidden at the start of every load and shown again below only when no group has results.
        if (emptySearchResultsText != null)
            emptySearchResultsText.setVisibility(View.GONE);

	    /*
         * onLoadFinished can be called after the view has been destroyed,
         * so rootView, searchAdapter and omniSearchAdapters may be null here.
	     */
        if (rootView != null && searchAdapter != null && omniSearchAdapters != null) {
            ExpandableListView listView = rootView.findViewById(R.id.omni_search_list);
            // if the number of adapters are more than the number of cursor loaded so far(current count of the loader), then get the current adapter against the current loaded cursor
            if (omniSearchAdapters.size() > loader.getId()) {
                CustomSimpleCursorAdapter customAdapterCursor = omniSearchAdapters.get(loader.getId());
                // A non-empty cursor becomes this adapter's group; an empty or null one removes
                // its group, so only categories with hits are listed.
                if (cursor != null && cursor.getCount() > 0) {
                    customAdapterCursor.changeCursor(cursor);
                    // addGroup returns the group's position, which is then used to expand it.
                    int groupPosition = searchAdapter.addGroup(customAdapterCursor);
                    // expand the group if it not expanded
                    if (listView.getCount() > groupPosition && !listView.isGroupExpanded(groupPosition)) {
                        listView.expandGroup(groupPosition);
                    }
                } else {
                    searchAdapter.removeGroup(customAdapterCursor);
                }

                MainUtils.notifyAdapters(getActivity(), Arrays.asList(new Object[]{searchAdapter}));
            }

            // With no groups, the list is hidden, and the empty message shows only if the search
            // field holds text.
            if (searchAdapter.getGroupCount() == 0) {
                listView.setVisibility(View.GONE);
                String searchKey = searchView != null ? searchView.getQuery().toString() : null;
                if (emptySearchResultsText != null && !TextUtils.isEmpty(searchKey))
                    emptySearchResultsText.setVisibility(View.VISIBLE);
            } else if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())) {
                listView.setVisibility(View.VISIBLE);
            }
        }

        // Chains the next adapter's query. Example with 3 adapters: loader 0 starts 1, 1 starts 2,
        // and 2 stops because 3 > 3 is false. A null adapter list, after the view is destroyed,
        // ends the chain.
        if (omniSearchAdapters != null && omniSearchAdapters.size() > loader.getId() + 1) {
            getLoaderManager().restartLoader(loader.getId() + 1, null, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void onScroll(AbsListView view,
                         int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view,
                                     int scrollState) {
        // Used for list scrolls and called directly with a null list elsewhere; it only hides the
        // keyboard.
        if(rootView==null)return;
        hideKeyBoard(rootView.getWindowToken());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Redraws so the landscape or portrait image and its scale type match the new orientation.
        updateHomeScreenContent();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        // Calls the base handling first; only an installed package update with one of three names
        // refreshes this screen.
        super.handleBroadcastEvent(broadcastEvent);

        if(broadcastEvent==null){
            return;
        }

        BroadcastEvent.BroadcastEventAction broadcastEventAction = broadcastEvent.getBroadcastEventAction();
        if(broadcastEventAction==null){
            return;
        }

        // if a android backend package has been updated, update the home screen fragment
        if(broadcastEventAction == BroadcastEvent.BroadcastEventAction.EVENT_PACKAGE_UPDATE_INSTALLED){
            // Without parameters the package name is unknown, so nothing is refreshed.
            Bundle broadcastParams = broadcastEvent.getBundle();

            if (broadcastParams == null) {
                return;
            }

            String packageName = broadcastParams.getString("BROADCAST_PARAM_PACKAGE_NAME");

            // Localization, home screen and data packages are the three whose updates trigger
            // updateFragment.
            if(packageName.equals("android_i18n") ||
                    packageName.equals("android_home_screen") ||
                    packageName.equals("android_data")){
                updateFragment();
            }
        }
    }


    /**
     * resets the initial data for search list header
     */
    private void resetSearch() {
        // Returns to the state before typing: empty message hidden, logging window closed, image
        // shown, keyboard hidden.
        if (emptySearchResultsText != null)
            emptySearchResultsText.setVisibility(View.GONE);
        searchInProgress = false;
        handleSearchListVisibility(false);
        onScrollStateChanged(null, SCROLL_STATE_IDLE);
    }

    /**
     * opens settings activity
     */
    private void openSettings() {
        FragmentUtils.startSettingsActivity(getActivity());
    }

    private void updateHomeScreenContent(){
        // Safe to call before or after the view exists; it does nothing without a view.
        if(rootView==null)return;

        rootView.findViewById(R.id.home_screen).setBackgroundColor(CurrentEventConfigurationProvider.getHomeScreenBackgroundColor());

        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        Bitmap homeScreenEventImageForLandscape = CurrentEventConfigurationProvider.getHomeScreenEventImage(true);
        Bitmap homeScreenEventImageForPortrait = CurrentEventConfigurationProvider.getHomeScreenEventImage(false);
        // The landscape image is used only in landscape and only when one exists; otherwise the
        // portrait image is used.
        Bitmap homeScreenEventImage = OrientationUtils.INSTANCE.isInLandscapeMode(getActivity()) && homeScreenEventImageForLandscape!=null?homeScreenEventImageForLandscape:homeScreenEventImageForPortrait;

        // CENTER_INSIDE is used only in landscape without a landscape image, so a portrait image
        // fits inside instead of being cropped; in all other cases CENTER_CROP is used.
        if(OrientationUtils.INSTANCE.isInLandscapeMode(getActivity())){
            scaleType = homeScreenEventImageForLandscape==null?ImageView.ScaleType.CENTER_INSIDE:ImageView.ScaleType.CENTER_CROP;
        }

        // Click and long-click listeners are set again on each refresh; loadNestedContentFragment,
        // which runs last, sets the image's scale type once more through setContentExpanded.
        ImageView logoImage = rootView.findViewById(R.id.home_screen_event_logo);
        if(logoImage!=null){
            logoImage.setImageBitmap(null);
            logoImage.setVisibility(View.VISIBLE);
            logoImage.setImageBitmap(homeScreenEventImage);
            logoImage.setLongClickable(true);
            logoImage.setClickable(true);
            logoImage.setOnClickListener(this);
            logoImage.setOnLongClickListener(this);
            logoImage.setScaleType(scaleType);
        }

        ExpandableListView omniSearchListView = rootView.findViewById(R.id.omni_search_list);
        // Every refresh hides the search list, even while a search is shown.
        omniSearchListView.setVisibility(View.GONE);

        // The empty-results text takes a foreground color matched to the configured background
        // color.
        emptySearchResultsText = rootView.findViewById(R.id.txt_empty_search_results);
        emptySearchResultsText.setText(LocalizationManager.getString("empty_search_text"));
        emptySearchResultsText.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getHomeScreenBackgroundColor()));
        emptySearchResultsText.setVisibility(View.GONE);

        loadNestedContentFragment();
    }

    private boolean hasHomeScreenContent(){
        // Returns false when no content link is configured or when, with the event identifier
        // added, it matches (ignoring case) any of three fixed home links.
        String homeScreenContentMeglink = CurrentEventConfigurationProvider.getHomeScreenContentMeglink();
        if(TextUtils.isEmpty(homeScreenContentMeglink)) return false;

        String homeScreenMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier(homeScreenContentMeglink);
        String homeMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier("meglink://home");
        String homeScreenMeglink2 = MeglinkUtils.constructMeglinkWithEventIdentifier("meglink://home_screen");
        String homeScreenCollectionMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier("meglink://home_screen/collection");

        return !(homeScreenMeglink.equalsIgnoreCase(homeMeglink) || homeScreenMeglink.equalsIgnoreCase(homeScreenMeglink2) || homeScreenMeglink.equalsIgnoreCase(homeScreenCollectionMeglink));
    }

    private void loadNestedContentFragment(){
        // Without usable content the layout collapses to the image alone.
        if (!hasHomeScreenContent()) {
            setContentExpanded(false);
            return;
        }

        // The nested fragment is shown full screen and is not added to the back stack.
        Meglink megLink = new Meglink(CurrentEventConfigurationProvider.getHomeScreenContentMeglink());
        megLink.setShowAsFullScreen(true);
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", megLink);
        bundle.putBoolean("ADD_TO_BACKSTACK", false);

        final BaseFragment homeScreenFragment = FragmentLauncher.handleMeglink(getActivity(), bundle);

        // A null fragment from FragmentLauncher collapses the layout instead of leaving an empty
        // container.
        if (homeScreenFragment == null) {
            setContentExpanded(false);
            return;
        }

        try {
            setContentExpanded(true);

            homeScreenFragment.setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
            homeScreenFragment.setShowToolbarSearch(false);
            homeScreenFragment.setShowSubFragment(false);
            // The nested fragment takes the same orientation setting as the home screen.
            homeScreenFragment.setOrientation(OrientationUtils.INSTANCE.configureHomeScreenOrientation(getActivity()));
            homeScreenFragment.setNestedFragment(true);

            /*
             * If the home screen content is a ListViewFragment instance we aren't displaying new events separately.
             */
            if(homeScreenFragment instanceof ListViewFragment){
                // The vector holds mixed entries, so each one is tested by instanceof before the
                // cast.
                Vector queryProviders = ((ListViewFragment) homeScreenFragment).getQueryProviderVector();

                for(int i=0;i<queryProviders.size();i++){
                    // News adapters inside the nested list have their section display turned off
                    // and are then notified so the change shows.
                    if(queryProviders.get(i) instanceof EventNewsCustomSimpleCursorAdapter){
                        ((EventNewsCustomSimpleCursorAdapter)queryProviders.get(i)).setDisplaySection(false, null);
                        MainUtils.notifyAdapters(getActivity(), Arrays.asList(queryProviders.get(i)));
                    }
                }

                if(homeScreenFragment instanceof SessionsListViewFragment){
                    ((SessionsListViewFragment)homeScreenFragment).setCanDisplayOverlay(false);
                }
            }

            // Allows state loss so the replace can still happen after the state has been saved;
            // any exception during this setup collapses the layout.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.nested_fragment_container, homeScreenFragment).commitAllowingStateLoss();
        }
        catch (IllegalStateException ex){
            setContentExpanded(false);
        }
        catch(Exception ex){
            setContentExpanded(false);
        }
    }

    private void setContentExpanded(boolean expand){
        // Requires both the view and the event image; otherwise the layout is left as it is.
        if(rootView == null) return;

        ImageView eventLogo = rootView.findViewById(R.id.home_screen_event_logo);
        if(eventLogo == null) return;

        // Collapsed: container and header hidden, and the image centered inside at full width with
        // 15 dp margins on all sides through new layout params.
        if(!expand){
            rootView.findViewById(R.id.nested_fragment_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.home_content_header).setVisibility(View.GONE);

            eventLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            int margin = Utils.dpToPx(15, getActivity());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin, margin, margin, margin);
            eventLogo.setLayoutParams(layoutParams);
        }
        else{
            rootView.findViewById(R.id.nested_fragment_container).setVisibility(View.VISIBLE);

            eventLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The configured title is a localization key; the header appears only when it resolves
            // to non-empty text.
            String homeScreenContentTitle = LocalizationManager.getString(CurrentEventConfigurationProvider.getHomeScreenContentTitle());

            if(!TextUtils.isEmpty(homeScreenContentTitle)){
                View homeContentHeader = rootView.findViewById(R.id.home_content_header);

                if(homeContentHeader!=null) {
                    homeContentHeader.setVisibility(View.VISIBLE);
                    homeContentHeader.setBackgroundColor(Color.WHITE);
                    TextView headerTitle = (TextView)homeContentHeader.findViewById(android.R.id.text1);
                    headerTitle.setText(homeScreenContentTitle);
                    headerTitle.setTextSize(19);
                    headerTitle.setTextColor(ColorUtils.getPrimaryColor());
                }
            }

            // Expanded: the existing params are changed in place so the image takes 30% of the
            // screen height with no margins. Example: a screen height of 2000 px gives 600 px.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)eventLogo.getLayoutParams();

            if(layoutParams!=null){
                layoutParams.height = (int)(Utils.getScreenHeight(getActivity()) * 0.3f);
                layoutParams.setMargins(0, 0,0,0);
            }
        }

        // Needed because changing the existing params object in place does not trigger a new
        // layout by itself.
        eventLogo.requestLayout();
    }

    //////////////////////////////////////////////////////
    // Omni Search functions
    //////////////////////////////////////////////////////

    /**
     * initializes the search list
     */
    private void initSearchList() {
        // The SearchAdapter starts from the full adapter list; groups are added or removed in
        // onLoadFinished as results arrive.
        omniSearchAdapters = OmniSearchUtils.getOmniSearchAdaptersList(getActivity());
        searchAdapter = new SearchAdapter(getActivity(), omniSearchAdapters);

        ExpandableListView eListView = rootView.findViewById(R.id.omni_search_list);
        eListView.setCacheColorHint(Color.TRANSPARENT);
        eListView.setAdapter(searchAdapter);
        eListView.setOnChildClickListener(this);
        eListView.setOnScrollListener(this);
        eListView.setFastScrollEnabled(true);

        // Starts the loader chain at index 0 when there is at least one adapter.
        if(omniSearchAdapters.size()>0)
            getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Shows either the image area or the result list, never both.
     */
    public void handleSearchListVisibility(boolean showOmniSearchList) {
        if(rootView==null)return;

        if (showOmniSearchList) {
            rootView.findViewById(R.id.home_screen_logo_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.omni_search_list).setVisibility(View.VISIBLE);
        } else {

            rootView.findViewById(R.id.home_screen_logo_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.omni_search_list).setVisibility(View.GONE);
        }
    }

    private void setupSearchView(Menu menu) {
        addSearchView(menu);
        // When searchView is still null after addSearchView, no listeners are attached.
        if(searchView == null)
            return;
        searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);

        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Each change in the query is sent through the same path as the close button, with
                // zero offsets.
                onTextChanged(query, 0, 0, 0);
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behavior;
                // results are already driven by text changes.
                return false;
            }
        };
        searchView.setOnQueryTextListener(listener);
    }

    private void onSearchFocusChanged(View view, boolean hasFocus) {
        // When the search field loses focus, the search action view is collapsed.
        if (!hasFocus) {
            searchMenuItem.collapseActionView();
        }
    }
}
