/*
 * Shows a list of event sessions under a header of up to three spinners, for day, time and track.
 * onCreate builds one date item per day that has sessions, each carrying that day's start times,
 * and picks which cursor adapters feed the list from the list mode. onResume restarts the filter
 * loaders, wires the header spinners and restores the saved day, time and track indices. Choosing
 * a day makes applyDateFilter rewrite every adapter's query through buildSectionQuery and restart
 * the loaders. Each finished list load swaps in the new cursor, rebuilds the map from start time
 * to list row, and scrolls by that map.
 */
package com.sollezo.listview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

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
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesFilterItem;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class SessionsListViewFragment extends ListViewFragment implements AdapterView.OnItemSelectedListener {
	/**
	 * SQL condition read from the fragment arguments in onCreate; every built query wraps it in
	 * parentheses and joins it with "and", and a null or empty value adds no clause.
	 */
	String filterQuery;
	private boolean upcomingList;
	private boolean subFlexibleList;
	private boolean showRecommendation;
	/**
	 * Passed to the adapter factories and getNonRecommendedQuery when each adapter's query is
	 * built; newInstance overwrites this default.
	 */
	private boolean showRecommendedInSection = true;
	private boolean allSessionsEnabled = false;
	private boolean previewList;
	private boolean subSessionsEnabled;
	private boolean parentSessionEnabled;
	
	//	Adapter Datasource for Date selection
	ArrayList<DateSpinnerItem> dateSpinnerItems;
	/**
	 * Text of the preview entries that addPreviewDateItems puts in the date spinner.
	 * buildSectionQuery compares a selected preview item's text with these two labels to choose
	 * the preview query.
	 */
	String sessionPreviewLabel = "session_preview_label";
	String subSessionPreviewLabel = "subsession_preview_label";
	/**
	 * Wraps a single array adapter over dateSpinnerItems; handleSpinnerItemSelected reads the
	 * chosen DateSpinnerItem through getAdapter(0).
	 */
	MultiAdapter dateAdapter;
	/**
	 * Looked up from the header in configureFilterSpinnerView, so it stays null until the view
	 * exists; code that moves it checks for null first.
	 */
	Spinner firstSpinner;
	
	//	Adapter Datasource for Time selection
	ArrayList<TimeSpinnerItem> timeSpinnerItems;
	/**
	 * createTimeAdapter replaces this with a new instance on every updateTimeSpinner call, so the
	 * second spinner has to be handed the new adapter each time.
	 */
	MultiAdapter timeAdapter;
	Spinner secondSpinner;
	
	//	Datasource for Track selection
	Spinner thirdSpinner;

	//these are used in cases when the view needs to be updated differently before or after the data is loaded (for example selecting a date or a time)
	boolean autoSelectDay = false;
	/**
	 * Set by updateScrollTimeSelection just before it moves the time spinner to match the scroll.
	 * The onItemSelected that follows consumes it once, so the list is not scrolled back to the
	 * start of that time.
	 */
	boolean skipNextTimeSelection = false;
	
	/**
	 * Set on a row click and cleared after the next list load. While it is set, a day selection
	 * keeps the scroll position and a time selection only restores listItemFirstVisiblePosition.
	 */
	boolean itemClicked = false;
	
	/**
	 * Loader id for the query of distinct session start times. Its rows are never displayed;
	 * scheduleListRefreshes uses them to time reloads.
	 */
	public final static int LIVE_SESSIONS_FILTER_QUERY_ID = 998;
	
	/**
	 * Bundle key under which newInstance stores the filter query and onCreate reads it back.
	 */
	private static String queryArgKey = "query";
	/**
	 * Built by createOverlayDialog when the overlay is first needed; it stays null until then.
	 */
	Dialog overlayDialog = null;

	/**
	 * Maps a start time in milliseconds to the first list row holding it. The time is the day
	 * start when no selector is shown and getStartOfTime of the session start otherwise.
	 * computeScrollPositions rebuilds it after each load, a day change sets it to null, and
	 * getScrollToTimePosition answers 0 while it is null or empty.
	 */
	@SuppressLint("UseSparseArrays")
	Map<Long, Integer> scrollPositionsByTime = new HashMap<>();
	
	/**
	 * When non-empty, buildSectionQuery adds a substring LIKE match of this value against the
	 * session's track uuid column.
	 */
	private String tracksQuery = null;
	
	private boolean favoriteList = false;
	
	/**
	 * The three indices use -1 for "nothing chosen yet". getSelectedDayIndex reads -1 as day 0,
	 * and the track index falls back to 0 whenever it is applied to the spinner.
	 */
	private int selectedDayIndex = -1;
	private int selectedTimeIndex = -1;
	private int selectedTrackIndex = -1;
	
	/**
	 * Holds the reload callbacks posted by scheduleListRefreshes. Each live-times load replaces
	 * it, and onStop clears its queue.
	 */
	Handler handler;
	
	/**
	 * Row reached by the last automatic scroll to the current time or day. A new automatic scroll
	 * happens only while the first visible row still equals it. It starts at 0, so a list that is
	 * still at its top qualifies.
	 */
	public int lastSelectedSingleListPosition = 0;
	
	/**
	 * When false, showSessionsOverlayIfNeeded returns at once and the overlay is never shown.
	 */
	public boolean canDisplayOverlay = true;

	/**
	 * Adds the query to the arguments, creating a bundle when the fragment has none, so that
	 * onCreate can read it back; a null query leaves filterQuery null.
	 */
	public static SessionsListViewFragment newInstance(boolean showRecommendation, Meglink megLink, String query, boolean showRecommendedInSection) {

		SessionsListViewFragment sessionsListViewFragment = new SessionsListViewFragment();
		sessionsListViewFragment.setMeglink(megLink);
		sessionsListViewFragment.setShowRecommendation(showRecommendation);
		sessionsListViewFragment.setShowRecommendedInSection(showRecommendedInSection);
		Bundle args = sessionsListViewFragment.getArguments();
		if (args == null)
		{
			args = new Bundle();
		}
		args.putString(queryArgKey, query);
		sessionsListViewFragment.setArguments(args);
		
		return sessionsListViewFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null)
			this.filterQuery = getArguments().getString(queryArgKey);
		
		// These flags must be set before the date list is built, because getDateSpinnerQuery and
		// the adapter builders read them through isParentSessionEnabled and isSubSessionsEnabled.
		setSubSessionsEnabled();
		setParentSessionEnabled();
		
		dateSpinnerItems = new ArrayList<>();
		timeSpinnerItems = new ArrayList<>();
		// Preview entries are inserted at index 0 of this list before getDateSpinnerList appends
		// the day entries, so any preview entries come before all days.
		if (isFlexibleList())
		{
			addPreviewDateItems();
		}

		// getDateSpinnerList appends to the same list object and returns it, so this assignment
		// keeps the preview items added above.
		dateSpinnerItems = getDateSpinnerList();
		createDateAdapter();

		// Added before the other adapters, so the recommended adapter is the first entry of the
		// query provider vector; computeScrollPositions skips that entry while showRecommendation
		// is set and counts its rows as a leading block.
		if (showRecommendation)
		{
			addRecommendedAdapter();
		}
		
		setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		
		// A flexible list without a date selector gets preview and by-date adapters. Upcoming and
		// favourite lists add none here. Preview mode, or any preview session, gets an
		// alphabetical adapter. Everything else gets a list sectioned by start time.
		if (isFlexibleList() && !isShowDateSelectorEnabled())
		{
			addSessionAdapters();
		}
		else if (isUpcomingList() || isFavoriteList())
		{
			//do nothing
		}
		else if (isPreviewList() || hasRecommendedSessions())
		{
			addPreviewAdapter();
		}
		else
		{
			// This branch runs only after hasRecommendedSessions() has returned false, so the flag
			// normally turns on here only through sub-session previews or a list that was already
			// flexible.
			setIsFlexibleList(hasRecommendedSessions() || hasSubSessionPreviewSessions() || isFlexibleList());
			addNonRecommendedAdapter();
		}
	}

	

	@Override
	public void onResume() {

		super.onResume();

		// Sub-lists hide the drawer indicator every time they resume.
		if(isSubFlexibleList()) {
			configureDrawerIndicatorVisibility(false);
		}
		
		if (isTimetableScreenEnabled())
		{
			// Lets the device rotate on this screen, so turning to landscape can reach
			// onConfigurationChanged and open the schedule view.
			OrientationUtils.INSTANCE.forceUserOrientation(getActivity());
		}

		// The filter loaders' onLoadFinished restarts the list loaders itself. For that reason the
		// list loaders are restarted directly below only when the header has no filter of any
		// kind.
		restartFilterLoaders();
		configureFilterSpinnerView();

		// The day is restored before the time, because the time spinner's items come from the
		// selected day's DateSpinnerItem.
		if (!isPreviewList() && !isUpcomingList()) {

			if(isShowDateSelectorEnabled())
			{
				restoreDaySelection();
				restoreTimeSelection();

				if(isTrackFilterEnabled() || isBoothLocationFilterEnabled())
				{
					// Resolves an unset track index to the first filter entry so that
					// showThirdSpinner and refreshTrackFilter select a real item.
					selectedTrackIndex = selectedTrackIndex == -1 ? 0 : selectedTrackIndex;
				}
			}
			else if(!isShowDateSelectorEnabled())
			{
				// Even without a date selector the day index is resolved, so that the time items
				// and today's auto-scroll have a day to refer to.
				restoreDaySelection();
			}
		}
		if(!isShowDateSelectorEnabled()
				&& !isShowTimeSelectorEnabled()
				&& !isTrackFilterEnabled()
				&& !isBoothLocationFilterEnabled()
				&& !isUpcomingList()) {
			restartListLoaders();
		}
		
		// Runs last, after the spinners and loaders are set up.
		showSessionsOverlayIfNeeded();
	}

	@Override
	public void onStop() {
		
		super.onStop();
		
		if (handler != null)
		{
			// Drops every pending reload posted by scheduleListRefreshes. The 500 ms time-selector
			// update from onScrollStateChanged runs on a separate Handler and is not removed here.
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Any orientation other than portrait, including undefined, opens the schedule view.
		// onLoadFinished also calls this method with the current configuration, so a load that
		// finishes in landscape opens it as well.
		if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)
		{
			if (isTimetableScreenEnabled())
			{
				LoggingUtils.logEvent(getActivity(), getMegLink() != null ? getMegLink().getLink() : null, "navigation", "open_schedule_view", null);
				
				if (overlayDialog != null && overlayDialog.isShowing())
				{
					
					// Dismissing here also stores the flag that stops the overlay from showing
					// again.
					dismissOverlayDialog();
				}

				getActionBar(getActivity()).hide();

				LoggingUtils.logEvent(getActivity(), "meglink://sessions/schedule_view", "navigation", "open_schedule_view", getMegLink() != null ? getMegLink().getLink() : null);
				SessionsScheduleViewFragment sessionsTimetableDialogFragment = SessionsScheduleViewFragment.newInstance(filterQuery, filter);
				sessionsTimetableDialogFragment.setShowAllSessionsEnabled(isAllSessionsEnabled());
				try
				{
					// show() is wrapped because committing the transaction can throw
					// IllegalStateException, for example after the state has been saved; the
					// schedule then simply does not open.
					sessionsTimetableDialogFragment.show(getChildFragmentManager().beginTransaction(), "SessionsTimetableFragment");
				} catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	
	@Override
	public boolean isTrackFilterEnabled() {
		
		return DatabaseUtils.isTracksForEntityEnabled(getActivity(), filterQuery, DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// filter loaders are created by the base class
		if (id == 999 || id == 1000)
		{
			return super.onCreateLoader(id, args);
		}
		else if (id == LIVE_SESSIONS_FILTER_QUERY_ID)
		{
			// Distinct start times of the same sessions the list query selects, used only to
			// schedule refreshes.
			DBQuery dbQuery = DBQueriesProvider.getDistinctSessionsStartTimeQuery(getActivity(), getListQueryProviderQuery());
			
			CursorLoader loader = dbQuery.toCursorLoader(getActivity());

			return loader;
		}
		else
		{
			CustomSimpleCursorAdapter customSimpleCursorAdapter = getQueryProviderVector().get(id);
			ListQueryProvider queryProvider = customSimpleCursorAdapter.getQueryProvider();
			// The query combines the adapter's ListQueryProvider with the active search terms and
			// the base class filter.
			DBQuery dbQuery = DBQueriesProvider.getQueryForListQueryProvider(getActivity(), queryProvider, searchQueriesArray, filter);
			
			CursorLoader loader = dbQuery.toCursorLoader(getActivity());
			
			// forceLoad starts the query without waiting for the loader manager to start the
			// loader.
			loader.forceLoad();
			
			return loader;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		if (loader.getId() == LIVE_SESSIONS_FILTER_QUERY_ID)
		{
			// The handler takes ownership of this cursor and closes it.
			scheduleListRefreshes(data);
		}
		else if ((loader.getId() == 999 || loader.getId() == 1000))
		{
			super.onLoadFinished(loader, data);

			// A null cursor leaves the track spinner as it is; zero rows hide it and any rows show
			// it.
			if (data != null && data.getCount() == 0)
			{
				hideThirdSpinner();
			}
			else if (data != null && data.getCount() > 0)
			{
				showThirdSpinner();
			}

			// The track choices have changed, so the list is reloaded against the current filter
			// and the header visibility is recomputed.
			restartListLoaders();
			updateHeaderVisibility();
		}
		else
		{
			CustomSimpleCursorAdapter customSimpleCursorAdapter = getQueryProviderVector().get(Integer.valueOf(loader.getId()));
			
			// The loader id identifies the adapter here, matching how onCreateLoader looked it up.
			customSimpleCursorAdapter.changeCursor(data);
			MainUtils.notifyAdapters(getActivity(), Arrays.asList(getAdapter()));

			if (getView() != null)
			{
				getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
			}

			handleEmptyList();
			
			if (isTimetableScreenEnabled())
			{
				// Re-runs the orientation check, so a list loaded while in landscape opens the
				// schedule view.
				onConfigurationChanged(getResources().getConfiguration());
			}
			try
			{
				// Must run before any scrolling below, because setSelection targets and
				// getScrollToTimePosition read the map it builds. An exception leaves the map
				// holding the rows placed so far.
				computeScrollPositions();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			listView.setSelection(listItemFirstVisiblePosition);

			// Auto-scroll to the current hour happens only for a day that restoreDaySelection
			// chose automatically and only while it is today. It also needs the user not to have
			// scrolled since the last automatic scroll.
			if (shouldAutoSelectDay()
					&& isShowDateSelectorEnabled()
					&& isTodaySelected())
			{
				try
				{
					if (lastSelectedSingleListPosition == listItemFirstVisiblePosition)
					{
						scrollToCurrentTime();
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			//if we don't have date selector displayed, we still need to position scroll on the current day
			else if (!isShowDateSelectorEnabled())
			{
				if (EventsManager.getInstance().isCurrentEventRunningNow())
				{
					try
					{
						if (lastSelectedSingleListPosition == listItemFirstVisiblePosition)
						{
							// Looks up the first row of today. Example: with the map {dayA→0,
							// dayB→12} and today equal to dayB the list goes to row 12; if today
							// has no row it goes to 0. Storing the row in both fields keeps the
							// next load eligible for the same scroll.
							int scrollTimePosition = getScrollToTimePosition(DateTimeUtils.getStartOfCurrentDayInMillis());
							lastSelectedSingleListPosition = scrollTimePosition;
							setListItemFirstVisiblePosition(scrollTimePosition);
							listView.setSelection(scrollTimePosition);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			
			if (itemClicked)
			{
				// Clearing here limits the click's effect to the reload that follows it.
				itemClicked = false;
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		super.onItemClick(parent, view, position, id);
		// Set after the base handling, so the flag is in place before the next load or spinner
		// callback reads it.
		itemClicked = true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		String tag = (String) parent.getTag();
		
		// Track changes record the index and leave filtering to the base class; date and time tags
		// go to this class's override, and a null tag makes it return without doing anything.
		if (tag != null && tag.equalsIgnoreCase("LIST_HEADER_THIRD_SPINNER_TAG"))
		{
			selectTrackIndex(position);
			super.handleSpinnerItemSelected(tag, position);
		}
		else
		{
			handleSpinnerItemSelected(tag, position);
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		super.onScrollStateChanged(view, scrollState);
		
		if (listView != null)
		{
			// The first visible row is recorded on every scroll state change, so a later reload
			// can restore it.
			setListItemFirstVisiblePosition(listView.getFirstVisiblePosition());
		}
		
		//if user stopped scrolling, we update the time selector to match the first item visible in the list
		try
		{
			if (scrollState == SCROLL_STATE_IDLE && (isShowDateSelectorEnabled() || isShowTimeSelectorEnabled()) && !isFavoriteList())
			{
				// Shortly after scrolling stops, the time spinner is moved to the start time of
				// the first visible row. Favourite lists and lists without a date or time selector
				// are excluded.
				new Handler().postDelayed(this::updateTimeSelectionSafely, 500);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	private void updateTimeSelectionSafely()
	{
		try
		{
			// Any exception from the lookup is caught here, so a failure leaves the spinner where
			// it was.
			updateScrollTimeSelection();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void configureFilterSpinnerView()
	{
		// Check if we have a filter bar
		if (getView() == null)
		{
			return;
		}
		
		View currentView = getFilterSpinnerView(getView());
		
		if (currentView == null)
		{
			return;
		}
		
		// This method only ever makes the header visible; hiding it is left to
		// updateHeaderVisibility.
		if (isShowDateSelectorEnabled() || isShowTimeSelectorEnabled() || isTrackFilterEnabled() || isBoothLocationFilterEnabled())
		{
			if (dateAdapter != null && dateAdapter.getCount() > 0 && isShowDateSelectorEnabled())
			{
				currentView.setVisibility(View.VISIBLE);
			}
			else if (timeAdapter != null && timeAdapter.getCount() > 0 && isShowTimeSelectorEnabled())
			{
				currentView.setVisibility(View.VISIBLE);
			}
			else if (hasAdditionalFilterItems())
			{
				currentView.setVisibility(View.VISIBLE);
			}
			
			firstSpinner = currentView.findViewById(R.id.first_spinner);
			secondSpinner = currentView.findViewById(R.id.second_spinner);

			if (isShowDateSelectorEnabled() && dateAdapter != null && dateAdapter.getCount() > 0)
			{
				//if we have both date and time selector and the days number is 1, we hide the date selector but keep the size available for displaying time
				if ((int) EventsManager.getInstance().getTotalEventDays() == 1)
				{
					currentView.findViewById(R.id.first_spinner_layout).setVisibility(View.GONE);
					if (!isUpcomingList())
					{
						updateTimeSpinner();
					}
				}
				else
				{
					currentView.findViewById(R.id.first_spinner_layout).setVisibility(View.VISIBLE);
					firstSpinner.setVisibility(View.VISIBLE);
					// The listener is attached before the adapter, and the tag is what
					// onItemSelected uses to route the event to the date handling.
					firstSpinner.setOnItemSelectedListener(this);
					firstSpinner.setAdapter(dateAdapter);
					firstSpinner.setTag("LIST_HEADER_FIRST_SPINNER_TAG");
					//restore the previously selected day
					if (selectedDayIndex != -1)
					{
						firstSpinner.setSelection(selectedDayIndex);
					}

					View arrow = currentView.findViewById(R.id.first_spinner_arrow);
					arrow.setVisibility(View.VISIBLE);
				}
			}
			
			// For plain lists without a date selector the time items are built here, because no
			// date selection will build them.
			if (!isShowDateSelectorEnabled() && !isUpcomingList() && !isFlexibleList() && !isPreviewList())
			{
				updateTimeSpinner();
			}
			
			if (timeAdapter != null && timeAdapter.getCount() > 0)
			{
				// showSecondSpinner checks again whether the time selector is enabled before
				// showing anything.
				showSecondSpinner();
			}
			
			thirdSpinner = currentView.findViewById(R.id.third_spinner);
			
			if (isTrackFilterEnabled() || isBoothLocationFilterEnabled())
			{
				if (filterAdapter != null && filterAdapter.getCount() > 0)
				{
					showThirdSpinner();
				}
			}
		}
	}
	
	private boolean isTimetableScreenEnabled()
	{
		// The timetable applies only to the full sessions list: favourite, preview and upcoming
		// lists never use it.
		return CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled() && !isFavoriteList() && !isPreviewList() && !isUpcomingList();
	}
	
	private void showSessionsOverlayIfNeeded()
	{
		if (! canDisplayOverlay)
		{
			return;
		}
		
		if (isTimetableScreenEnabled())
		{
			SharedPreferences sharedPreferences = EventsManager.getEventSharedPreferences(getActivity());
			// The flag lives in the event's own preferences, so the overlay appears once per event
			// until it is dismissed.
			boolean overlayDisplayed = sharedPreferences.getBoolean("sessions_overlay_displayed", false);
			
			if (!overlayDisplayed)
			{
				createOverlayDialog();
				
				if (overlayDialog != null && !overlayDialog.isShowing())
				{
					overlayDialog.show();
				}
			}
		}
	}
	
	private void createOverlayDialog()
	{
		// A translucent full-screen dialog. A tap anywhere on its layout dismisses it.
		overlayDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		overlayDialog.setContentView(R.layout.sessions_list_overlay);
		RelativeLayout overlayLayout = overlayDialog.findViewById(R.id.sessions_overlay_layout);
		overlayLayout.setOnClickListener(this::dismissOverlayOnClick);
		
		MegTextView textView = overlayDialog.findViewById(R.id.sessions_overlay_text);
		textView.setText(LocalizationManager.getString("sessions_overlay_text"));
	}

	private void dismissOverlayOnClick(View view)
	{
		dismissOverlayDialog();
	}
	
	public void dismissOverlayDialog()
	{
		try
		{
			SharedPreferences sharedPreferences = EventsManager.getEventSharedPreferences(getActivity());
			
			// The flag is written before dismiss, so the overlay counts as shown even if the
			// dialog is null or dismiss throws; the exception is only printed.
			sharedPreferences.edit().putBoolean("sessions_overlay_displayed", true).apply();
			
			overlayDialog.dismiss();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	//checks whether the filter adapter has items beyond its first adapter
	private boolean hasAdditionalFilterItems()
	{
		// Example: sub-adapters with 3, 0 and 2 rows give 0 + 2 = 2, so true; a filter adapter
		// with only its first sub-adapter gives false.
		if (filterAdapter == null)
		{
			return false;
		}
		if (filterAdapter.getAdapters() == null)
		{
			return false;
		}
		if (filterAdapter.getAdapters().size() == 1)
		{
			return false;
		}

		int size = 0;
		for (int i = 1; i < filterAdapter.getAdapters().size(); i++)
		{
			size += filterAdapter.getAdapter(i).getCount();
		}

		return size != 0;
	}

	private void addRecommendedAdapter()
	{
		CustomSimpleCursorAdapter customSimpleCursorAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
		ListQueryProvider queryProvider = customSimpleCursorAdapter.getQueryProvider();

		// Without a filter query, a plain list narrows the recommended condition by the parent and
		// sub-session flags, while a flexible or all-sessions list keeps the bare condition. A
		// filter query is combined as "(filter) and recommended = 1".
		if (filterQuery == null)
		{
			String query = EntityColumns.SESSION.RECOMMENDED + " = 1";
			queryProvider.query = !isFlexibleList() && !isAllSessionsEnabled() ? ListViewFragmentUtils.getSessionsQuery(query, isParentSessionEnabled(), isSubSessionsEnabled()) : query;
		}
		else
		{
			queryProvider.query = "(" + filterQuery + ") and " + EntityColumns.SESSION.RECOMMENDED + " = 1 ";
		}
		// Sectioning and sorting by the recommended column groups these rows under one section;
		// buildSectionQuery later keeps the recommended condition for this adapter by checking
		// this section column.
		queryProvider.sectionColumnName = EntityColumns.SESSION.RECOMMENDED;
		queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.RECOMMENDED);
		customSimpleCursorAdapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);

		customSimpleCursorAdapter.setQueryProvider(queryProvider);
		addAdapter(customSimpleCursorAdapter);
	}
	
	private void addNonRecommendedAdapter()
	{
		CustomSimpleCursorAdapter customSimpleCursorAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
		ListQueryProvider queryProvider = customSimpleCursorAdapter.getQueryProvider();
		
		if (filterQuery == null)
		{
			String query = ListViewFragmentUtils.getSessionsQuery(null, isParentSessionEnabled(), isSubSessionsEnabled());
			// A plain list without a filter query uses the session-type query. A flexible or
			// all-sessions list passes filterQuery, which is null in this branch, straight to
			// getNonRecommendedQuery.
			queryProvider.query = (!isFlexibleList() && !isAllSessionsEnabled()) ? ListViewFragmentFactory.getNonRecommendedQuery(query, showRecommendedInSection) : ListViewFragmentFactory.getNonRecommendedQuery(filterQuery, showRecommendedInSection);
		}
		else
		{
			queryProvider.query = ListViewFragmentFactory.getNonRecommendedQuery(filterQuery, showRecommendedInSection);
		}
		// With no date or time selector the rows are sorted by day, so that computeScrollPositions
		// can key them by day start; otherwise they are sorted by start time. Sections always use
		// start time.
		queryProvider.sortOrder = (!isShowDateSelectorEnabled() && !isShowTimeSelectorEnabled()) ? DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.START_DAY_EPOCH) : DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.START_TIME_EPOCH);
		queryProvider.sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;
		customSimpleCursorAdapter.setDisplaySection(true, EntityColumns.SESSION.START_TIME_EPOCH);
		
		customSimpleCursorAdapter.setQueryProvider(queryProvider);
		addAdapter(customSimpleCursorAdapter);
	}
	
	private void addPreviewAdapter()
	{
		CustomSimpleCursorAdapter customSimpleCursorAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
		ListQueryProvider queryProvider = customSimpleCursorAdapter.getQueryProvider();

		String query = DBQueriesProvider.getPreviewSessionsQuery(filterQuery);

		if (!isAllSessionsEnabled())
		{
			boolean parentEnabled = MeglinkUtils.isMeglinkParentSessionEnabled(getMegLink());
			boolean subEnabled = MeglinkUtils.isMeglinkSubSessionEnabled(getMegLink());
			// Both flags set, or neither set, makes parentOnly and subOnly both false, so the
			// preview query is not narrowed. Example: parent true and sub false gives a
			// parent-only preview.
			boolean parentOnly = parentEnabled && !subEnabled;
			boolean subOnly = !parentEnabled && subEnabled;
			query = DBQueriesProvider.getPreviewSessionsQuery(filterQuery, false, parentOnly, subOnly);
		}

		queryProvider.query = ListViewFragmentFactory.getNonRecommendedQuery(query, showRecommendedInSection);
		// Alphabetical sections; applyDateFilter switches this adapter to start-time sections once
		// a real day is chosen with the date selector shown.
		queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.FIRST_LETTER);
		queryProvider.sectionColumnName = EntityColumns.SESSION.FIRST_LETTER;
		customSimpleCursorAdapter.setDisplaySection(true, EntityColumns.SESSION.FIRST_LETTER);
		
		customSimpleCursorAdapter.setQueryProvider(queryProvider);
		addAdapter(customSimpleCursorAdapter);
	}

	private void addSessionAdapters()
	{
		// With separation enabled, four adapters are added in this order: session previews,
		// sub-session previews, sessions by date and sub-sessions by date; otherwise two are
		// added. The order is the order of rows in the list and the index each adapter's loader
		// uses.
		if (CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled())
		{
			String previewQuery = DBQueriesProvider.getPreviewSessionsQuery(filterQuery, false, true, false);
			
			CustomSimpleCursorAdapter adapter = ListViewFragmentFactory.createPreviewSessionAdapter(getActivity(), FavoritesFilterItem.FavoritesFilterType.ALPHABETICALLY, previewQuery, showRecommendedInSection);
			ListQueryProvider queryProvider = adapter.getQueryProvider();
			queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.PREVIEW_SESSION);
			addAdapter(adapter);
			
			previewQuery = DBQueriesProvider.getPreviewSessionsQuery(filterQuery, false, false, true);
			
			CustomSimpleCursorAdapter subSessionAdapter = ListViewFragmentFactory.createPreviewSessionAdapter(getActivity(), FavoritesFilterItem.FavoritesFilterType.ALPHABETICALLY, previewQuery, showRecommendedInSection);
			queryProvider = subSessionAdapter.getQueryProvider();
			queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.PREVIEW_SESSION);
			
			subSessionAdapter.setIsSubSession(true);
			
			addAdapter(subSessionAdapter);
		}
		else
		{
			String previewQuery = DBQueriesProvider.getPreviewSessionsQuery(filterQuery);
			
			CustomSimpleCursorAdapter adapter = ListViewFragmentFactory.createPreviewSessionAdapter(getActivity(), FavoritesFilterItem.FavoritesFilterType.ALPHABETICALLY, previewQuery, showRecommendedInSection);
			ListQueryProvider queryProvider = adapter.getQueryProvider();
			queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.PREVIEW_SESSION);
			addAdapter(adapter);
		}

		if (CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled())
		{
			String sessionsQuery = DBQueriesProvider.getSessionsQuery(filterQuery, false, true, false);
			
			CustomSimpleCursorAdapter adapter = ListViewFragmentFactory.createFavoritesSessionAdapter(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION, FavoritesFilterItem.FavoritesFilterType.BY_DATE, filterQuery, sessionsQuery, showRecommendedInSection);
			ListQueryProvider queryProvider = adapter.getQueryProvider();
			queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.START_DAY_EPOCH);
			
			adapter.setIsInDetailView();
			adapter.setIsDisplayDaySectionEnabled(true);

			addAdapter(adapter);
			
			sessionsQuery = DBQueriesProvider.getSessionsQuery(filterQuery, false, false, true);
			
			CustomSimpleCursorAdapter subSessionAdapter = ListViewFragmentFactory.createFavoritesSessionAdapter(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION, FavoritesFilterItem.FavoritesFilterType.BY_DATE, filterQuery, sessionsQuery, showRecommendedInSection);
			queryProvider = subSessionAdapter.getQueryProvider();
			queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.START_DAY_EPOCH);
			
			subSessionAdapter.setIsSubSession(true);
			subSessionAdapter.setIsInDetailView();
			subSessionAdapter.setIsDisplayDaySectionEnabled(true);
			
			addAdapter(subSessionAdapter);
		}
		else
		{
			String sessionsQuery = DBQueriesProvider.getSessionsQuery(filterQuery);
			
			CustomSimpleCursorAdapter adapter = ListViewFragmentFactory.createFavoritesSessionAdapter(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION, FavoritesFilterItem.FavoritesFilterType.BY_DATE, filterQuery, sessionsQuery, showRecommendedInSection);
			ListQueryProvider queryProvider = adapter.getQueryProvider();
			queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.START_DAY_EPOCH);
			
			// Day section headers are shown only when some preview row exists.
			adapter.setIsDisplayDaySectionEnabled(hasRecommendedSessions() || hasSubSessionPreviewSessions() || hasPreviewSessions());
			
			addAdapter(adapter);
		}
	}
	
	public boolean isShowDateSelectorEnabled()
	{
		// An empty date list disables the selector whatever the settings say. Otherwise a
		// show_date_selector meglink parameter overrides the event configuration, and any value
		// other than "true", ignoring case, reads as false.
		if (dateSpinnerItems == null || dateSpinnerItems.size() == 0)
		{
			return false;
		}
		
		if (getMegLink() != null && getMegLink().hasParameter(MeglinkUtils.MeglinkParams.show_date_selector.name()))
		{
			return Boolean.parseBoolean(getMegLink().getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_date_selector.name()));
		}
		else
		{
			return CurrentEventConfigurationProvider.isShowDateSelectorEnabled();
		}
	}
	
	public boolean isShowTimeSelectorEnabled()
	{
		if (timeSpinnerItems == null || timeSpinnerItems.size() == 0)
		{
			return false;
		}
		
		// Example: a 3-day event with no date selector gets no time selector, because the times of
		// only one day could be offered.
		if ((int) EventsManager.getInstance().getTotalEventDays() > 1 && !isShowDateSelectorEnabled())
		{
			return false;
		}
		
		if (isFlexibleList() && !isShowDateSelectorEnabled())
		{
			return false;
		}
		
		if (getMegLink() != null && getMegLink().hasParameter(MeglinkUtils.MeglinkParams.show_time_selector.name()))
		{
			return Boolean.parseBoolean(getMegLink().getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_time_selector.name()));
		}
		else
		{
			return CurrentEventConfigurationProvider.isShowTimeSelectorEnabled();
		}
	}

	public void setShowRecommendation(boolean showRecommendation) {
		this.showRecommendation = showRecommendation;
	}

	public void setShowRecommendedInSection(boolean showRecommendedInSection) {
		this.showRecommendedInSection = showRecommendedInSection;
	}

	public void setPreviewList(boolean previewList) {
		this.previewList = previewList;
	}

	public boolean isPreviewList() {

		if (getMegLink() != null) {
			// When a meglink is set, the getter overwrites the field from it, so the setter has an
			// effect only without a meglink. The all-sessions and upcoming getters below follow
			// the same rule.
			previewList = getMegLink().isPreview();
		}
		return previewList;
	}

	public void setAllSessionsEnabled(boolean allSessionsEnabled) {
		this.allSessionsEnabled = allSessionsEnabled;
	}

	public boolean isAllSessionsEnabled() {

		if (getMegLink() != null) {
			allSessionsEnabled = getMegLink().isAllEnabled();
		}
		return allSessionsEnabled;
	}
	
	public void setIsUpcomingList(boolean upcomingList) 
	{
		this.upcomingList = upcomingList;
	}
	
	private boolean isUpcomingList() 
	{
		
		if (getMegLink() != null) {
			upcomingList = getMegLink().isUpcoming();
		}
		return upcomingList;
	}
	
	public void setParentSessionEnabled()
	{
		// Reads the flag from the meglink once and stores it; it must be called after setMeglink,
		// which onCreate's call order ensures.
		parentSessionEnabled = MeglinkUtils.isMeglinkParentSessionEnabled(getMegLink());
	}
	
	public boolean isParentSessionEnabled()
	{
		return parentSessionEnabled;
	}
	
	public void setSubSessionsEnabled()
	{
		subSessionsEnabled = MeglinkUtils.isMeglinkSubSessionEnabled(getMegLink());
	}
	
	public boolean isSubSessionsEnabled()
	{
		return subSessionsEnabled;
	}
	
	private boolean hasPreviewSessions()
	{
		String sessionUuidArg[] = { EntityColumns._ID };
		// Each has... check runs a synchronous query on the calling thread and closes its cursor
		// before returning.
		String previewQuery = DBQueriesProvider.getPreviewSessionsQuery(filterQuery);

		DBQuery dbQuery = DBQueriesProvider.getQueryForEntity(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION, sessionUuidArg, previewQuery, null);
		Cursor cursor = dbQuery.toCursor(getActivity());

		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.close();
			return true;
		}

		if (cursor != null)
		{
			cursor.close();
		}

		return false;
	}

	private boolean hasRecommendedSessions()
	{
		String[] projection = {EntityColumns._ID};
		// Only the first column is requested, because only the row count is used. With all
		// sessions enabled any preview session counts; otherwise the arguments match the
		// parent-only preview used in addPreviewAdapter.
		String query = isAllSessionsEnabled()
				? DBQueriesProvider.getPreviewSessionsQuery(filterQuery)
				: DBQueriesProvider.getPreviewSessionsQuery(filterQuery, false, true, false);

		DBQuery dbQuery = DBQueriesProvider.getQueryForEntity(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION, projection, query, null);
		Cursor cursor = dbQuery.toCursor(getActivity());

		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.close();
			return true;
		}

		if (cursor != null)
		{
			cursor.close();
		}

		return false;
	}

	private boolean hasSubSessionPreviewSessions()
	{
		String[] projection = {EntityColumns._ID};
		String query = DBQueriesProvider.getPreviewSessionsQuery(filterQuery, false, false, true);

		DBQuery dbQuery =
				DBQueriesProvider.getQueryForEntity(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION, projection, query, null);
		Cursor cursor = dbQuery.toCursor(getActivity());

		boolean hasSessions = cursor != null && cursor.getCount() > 0;

		if (cursor != null)
		{
			cursor.close();
		}

		return hasSessions;
	}

	public void setIsFavoriteList(boolean favoriteList)
	{
		this.favoriteList = favoriteList;
	}
	
	public boolean isFavoriteList()
	{
		return favoriteList;
	}
	
	public void setIsSubFlexibleList(boolean isFlexibleList)
	{
		subFlexibleList = isFlexibleList;
	}
	
	public boolean isSubFlexibleList()
	{
		return subFlexibleList;
	}
	
	public void setTracksQuery(String query)
	{
		tracksQuery = query;
	}

	/**
	 * Builds the query to filter sessions in the current section.
	 *
	 * @param adapter Adapter to check.
	 * @param selectedTime Selected start time in milliseconds, or -1 for a preview item.
	 * @param sessionUuid Label of the selected preview item.
	 * @return The generated query string or null if there is no current event.
	 */
	private String buildSectionQuery(CustomSimpleCursorAdapter adapter, long selectedTime, String sessionUuid)
	{
		// Example for a day: with the selected day starting at D, the range is start >=
		// selectedTime and start < D plus one calendar day. applyDateFilter passes D itself, so
		// the two bounds belong to the same day.
		StringBuilder sb;

		//filter by preview sessions or preview subsessions
		if (selectedTime == -1)
		{
			sb = new StringBuilder();
			if (CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled())
			{
				// With separation enabled, the label chooses between the sub-session and the
				// session preview query; otherwise only the session preview label is matched.
				if (sessionUuid.equals(subSessionPreviewLabel))
				{
					String query = DBQueriesProvider.getPreviewSessionsQuery(filterQuery, false, false, true);
					sb.append(query);
				}
				else if (sessionUuid.equals(sessionPreviewLabel))
				{
					String query = DBQueriesProvider.getPreviewSessionsQuery(filterQuery, false, true, false);
					sb.append(query);
				}
			}
			else if (sessionUuid.equals(sessionPreviewLabel))
			{
				String query = DBQueriesProvider.getPreviewSessionsQuery(filterQuery);
				sb.append(query);
			}
		}
		else
		{
			Event currentEvent = EventsManager.getInstance().getCurrentEvent();
			if (currentEvent != null)
			{
				long startOfDayMillis = currentEvent.getSelectedDay(getActivity());
				
				Calendar nextDay = Calendar.getInstance();
				nextDay.setTimeInMillis(startOfDayMillis);
				// One calendar day is added rather than a fixed number of milliseconds, so a day
				// with a time-zone shift still ends at the next midnight.
				nextDay.add(Calendar.DATE, 1);
				long endOfDayMillis = nextDay.getTimeInMillis();

				StringBuilder builder = new StringBuilder(EntityColumns.SESSION.START_TIME_EPOCH + ">=" + selectedTime + " and " + EntityColumns.SESSION.START_TIME_EPOCH + "<" + endOfDayMillis);
				if (!isFlexibleList() && !isAllSessionsEnabled())
				{
					builder.append(" and ").append(ListViewFragmentUtils.getSessionsQuery(null, isParentSessionEnabled(), isSubSessionsEnabled()));
				}
				if (!TextUtils.isEmpty(filterQuery))
				{
					builder.append(" and (").append(filterQuery).append(")");
				}
				sb = builder;
			}
			else
			{
				sb = null;
			}
		}
		if (sb == null)
		{
			return null;
		}

		// The recommended adapter keeps its recommended = 1 condition, because the rebuilt query
		// replaces the one it was created with.
		if (EntityColumns.SESSION.RECOMMENDED.equals(adapter.getQueryProvider().sectionColumnName))
		{
			sb.append(" and ").append(EntityColumns.SESSION.RECOMMENDED).append("=1");
		}

		// add track uuid filter
		if (!TextUtils.isEmpty(tracksQuery))
		{
			sb.append(" and ").append(EntityColumns.SESSION.TRACK_UUID).append(" like '%").append(tracksQuery).append("%'");
		}

		return sb.toString();
	}

	private void applyDateFilter(long selectedDay, String sessionUuid)
	{
		Vector<CustomSimpleCursorAdapter> customSimpleCursorAdapters = getQueryProviderVector();
		for (CustomSimpleCursorAdapter adapter : customSimpleCursorAdapters)
		{
			// The preview entry switches any adapter sectioned by start time to alphabetical
			// sections and gives it the preview query for the chosen label.
			if (selectedDay == -1)
			{
				if (EntityColumns.SESSION.START_TIME_EPOCH.equals(adapter.getQueryProvider().sectionColumnName))
				{
					adapter.getQueryProvider().sectionColumnName = EntityColumns.SESSION.FIRST_LETTER;
					adapter.getQueryProvider().sortOrder = DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.FIRST_LETTER);
					adapter.setDisplaySection(true, EntityColumns.SESSION.FIRST_LETTER);
				}

				adapter.getQueryProvider().query = buildSectionQuery(adapter, -1, sessionUuid);
				continue;
			}
			if (EntityColumns.SESSION.START_TIME_EPOCH.equals(adapter.getQueryProvider().sectionColumnName))
			{
				adapter.getQueryProvider().sortOrder = (!isShowDateSelectorEnabled() && !isShowTimeSelectorEnabled()) ? DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.START_DAY_EPOCH) : DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.START_TIME_EPOCH);
			}

			// Only with the date selector shown do alphabetical adapters return to start-time
			// sections, and their day headers are turned off because every row now falls on one
			// day.
			if (isShowDateSelectorEnabled() && EntityColumns.SESSION.FIRST_LETTER.equals(adapter.getQueryProvider().sectionColumnName))
			{
				adapter.setIsDisplayDaySectionEnabled(false);

				adapter.getQueryProvider().sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;
				adapter.getQueryProvider().sortOrder = DatabaseEntityHelper.getSessionSortByRank(EntityColumns.SESSION.START_TIME_EPOCH);
				adapter.setDisplaySection(true, EntityColumns.SESSION.START_TIME_EPOCH);
			}

			adapter.getQueryProvider().query = buildSectionQuery(adapter, selectedDay, null);
		}

		refreshTrackFilter();

		restartListLoaders();
		// Restarting the live-times loader makes the reload schedule follow the sessions of the
		// new day.
		getLoaderManager().restartLoader(LIVE_SESSIONS_FILTER_QUERY_ID, null, this);
	}



	private void refreshTrackFilter()
	{
		// When the event shows the complete track list, the tracks do not depend on the day, so
		// the track selection and filter loaders are left alone.
		if (CurrentEventConfigurationProvider.isCompleteTracksFilterListEnabled())
		{
			return;
		}

		if (isTrackFilterEnabled() && thirdSpinner != null)
		{
			thirdSpinner.setSelection(selectedTrackIndex == -1 ? 0 : selectedTrackIndex);
		}

		restartFilterLoaders();
	}
	
	private void addPreviewDateItems()
	{
		if (CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled())
		{
			// Each item is inserted at index 0, so the session preview ends up before the
			// sub-session preview. Example: both present gives [session preview, sub-session
			// preview, day 1, ...].
			if (hasSubSessionPreviewSessions())
			{
				DateSpinnerItem sessionDateSpinnerItem = new DateSpinnerItem(getActivity(), subSessionPreviewLabel);
				dateSpinnerItems.add(0, sessionDateSpinnerItem);
			}
			
			if (hasRecommendedSessions())
			{
				DateSpinnerItem sessionDateSpinnerItem = new DateSpinnerItem(getActivity(), sessionPreviewLabel);
				dateSpinnerItems.add(0, sessionDateSpinnerItem);
			}
		}
		else if (hasPreviewSessions())
		{
			DateSpinnerItem sessionDateSpinnerItem = new DateSpinnerItem(getActivity(), sessionPreviewLabel);
			dateSpinnerItems.add(0, sessionDateSpinnerItem);
		}
	}
	
	private void createDateAdapter()
	{
		// A new MultiAdapter is created on every call, even when there are no items, so
		// dateAdapter is non-null after onCreate.
		dateAdapter = new MultiAdapter(getActivity());
		
		if (dateSpinnerItems == null)
		{
			return;
		}
		
		// The array adapter holds the dateSpinnerItems list itself, so items added to that list
		// later show up after the adapter is notified.
		MEGArrayAdapter<DateSpinnerItem> locationsArrayAdapter = new MEGArrayAdapter<DateSpinnerItem>(getActivity(), ListViewFragmentUtils.getSpinnerLayout(), R.id.spinner_text, dateSpinnerItems) {
			@Override
			@NonNull
			public View getView(int position, View convertView, @NonNull ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The closed spinner view gets a fixed background, primary-colour text and a
				// hidden colour marker.
				view.setBackgroundColor(Color.parseColor("#F6F6F6"));
				
				TextView textView = view.findViewById(R.id.spinner_text);
				textView.setTextColor(ColorUtils.getPrimaryColor());
				
				View spinnerColor = view.findViewById(R.id.spinnerColor);
				if (spinnerColor != null)
				{
					spinnerColor.setVisibility(View.GONE);
				}
				
				return view;
			}
		};
		
		dateAdapter.addAdapter(locationsArrayAdapter);
	}
	
	private void createTimeAdapter()
	{
		// Unlike the date adapter, this is rebuilt for each day; callers must pass the new
		// instance to the second spinner.
		timeAdapter = new MultiAdapter(getActivity());

		if (timeSpinnerItems == null)
		{
			return;
		}

		MEGArrayAdapter<TimeSpinnerItem> locationsArrayAdapter = new MEGArrayAdapter<TimeSpinnerItem>(getActivity(), ListViewFragmentUtils.getSpinnerLayout(), R.id.spinner_text, timeSpinnerItems) {
			@Override
			@NonNull
			public View getView(int position, View convertView, @NonNull ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setBackgroundColor(Color.parseColor("#F6F6F6"));
				
				TextView textView = view.findViewById(R.id.spinner_text);
				textView.setTextColor(ColorUtils.getPrimaryColor());
				
				View spinnerColor = view.findViewById(R.id.spinnerColor);
				if (spinnerColor != null)
				{
					spinnerColor.setVisibility(View.GONE);
				}
				
				return view;
			}
		};
		
		timeAdapter.addAdapter(locationsArrayAdapter);
	}
	
	public DBQuery getDataSpinnerListDBQuery()
	{
		DBQuery queryProvider = new DBQuery();
		queryProvider.alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
		queryProvider.selectPart = new String[]{EntityColumns.SESSION.START_DAY_EPOCH};
		
		// The group by is placed inside the where part, so the query returns one row per distinct
		// non-null start day, in ascending order.
		queryProvider.wherePart = EntityColumns.SESSION.START_DAY_EPOCH + " is not null group by " + EntityColumns.SESSION.START_DAY_EPOCH;
		queryProvider.orderByPart = EntityColumns.SESSION.START_DAY_EPOCH + " asc";
		
		return queryProvider;
	}
	
	public ArrayList<DateSpinnerItem> getDateSpinnerList()
	{
		DBQuery queryProvider = getDataSpinnerListDBQuery();
		// A null query, a null cursor or an empty result all return the list unchanged.
		if (queryProvider == null)
		{
			return dateSpinnerItems;
		}
		
		Cursor cursor = queryProvider.toCursor(getActivity());

		if (cursor == null)
		{
			return dateSpinnerItems;
		}

		if (!cursor.moveToFirst() || cursor.getCount() == 0)
		{
			cursor.close();
			return dateSpinnerItems;
		}
		
		cursor.moveToPosition(-1);
		
		Calendar itemDay;
		Calendar dayStart;
		Calendar dayEnd;
		String columnValue;
		while (cursor.moveToNext())
		{
			columnValue = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.START_DAY_EPOCH));
			itemDay = Calendar.getInstance();
			itemDay.setTimeInMillis(Long.parseLong(columnValue));
			
			dayStart = Calendar.getInstance();
			dayStart.setTimeInMillis(itemDay.getTimeInMillis());
			
			dayEnd = Calendar.getInstance();
			dayEnd.setTimeInMillis(dayStart.getTimeInMillis());
			// One calendar day after the day start is the range end, and getDateSpinnerQuery turns
			// the range into a condition.
			dayEnd.add(Calendar.DATE, 1);
			
			columnValue = getDateSpinnerQuery(dayStart.getTimeInMillis(), dayEnd.getTimeInMillis());
			
			Cursor sessionDayCursor = DatabaseUtils.getCursorForSessionDay(getActivity(), columnValue);
			// Days without matching sessions add no entry, so spinner positions count only days
			// that have sessions.
			if (sessionDayCursor != null && sessionDayCursor.getCount() > 0)
			{
				ArrayList timeSpinnerItems = getTimesListForDate(sessionDayCursor);
				DateSpinnerItem spinnerItem = new DateSpinnerItem(getActivity(), dayStart.getTimeInMillis(), timeSpinnerItems);
				dateSpinnerItems.add(spinnerItem);
			}
			
			if (sessionDayCursor != null)
			{
				sessionDayCursor.close();
			}
		}
		cursor.close();
		
		return dateSpinnerItems;
	}

	public String getDateSpinnerQuery(long fromTime, long toTime)
	{
		StringBuilder builder = new StringBuilder();
		// Example: from A to B with filter "x=1" gives "(start>=A and start<B) and (x=1)". A plain
		// list then appends " and " followed by the session-type query.
		String columnValue = EntityColumns.SESSION.START_TIME_EPOCH + ">=" + fromTime + " and " + EntityColumns.SESSION.START_TIME_EPOCH + "<" + toTime;

		if (!TextUtils.isEmpty(filterQuery))
		{
			builder.append("(").append(columnValue).append(") and (").append(filterQuery).append(")");
		}
		else
		{
			builder.append(columnValue);
		}
		
		if (!isFlexibleList() && !isAllSessionsEnabled())
		{
			builder.append(" and ").append(ListViewFragmentUtils.getSessionsQuery(null, isParentSessionEnabled(), isSubSessionsEnabled()));
		}

		return builder.toString();
	}

	public ArrayList getTimesListForDate(Cursor cursor)
	{
		// Times are de-duplicated by their formatted text. The LinkedHashSet keeps first-seen
		// order, so the items follow the cursor's order. Example: two sessions whose starts format
		// the same give a single item.
		LinkedHashSet<String> times = new LinkedHashSet<>();
		ArrayList spinnerItems = new ArrayList();
		
		// The caller keeps ownership of the cursor and closes it.
		if (cursor == null) return spinnerItems;
		
		if (!cursor.moveToFirst()) return spinnerItems;
		
		String time;
		
		cursor.moveToPosition(-1);
		ContentValues values;
		Calendar timeCalendar;
		
		while (cursor.moveToNext())
		{
			values = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(cursor, values);
			
			timeCalendar = DateTimeUtils.getStartOfTime(Long.parseLong(values.getAsString(EntityColumns.START_TIME_EPOCH)));
			
			// Rows whose start normalises to null are skipped and add no item.
			if (timeCalendar == null) continue;
			
			time = DateTimeUtils.getFormattedTime(getActivity(), timeCalendar, true);
			
			if (!times.contains(time))
			{
				times.add(time);
				spinnerItems.add(new TimeSpinnerItem(getActivity(), timeCalendar));
			}
		}
		
		return spinnerItems;
	}
	
	private int getSelectedDayIndex()
	{
		return selectedDayIndex == -1 ? 0 : selectedDayIndex;
	}
	
	private void restoreDaySelection()
	{
		// On the first restore while the event is running, today is chosen if it is in the list.
		// If today is missing, the index stays -1 and the spinners fall back to position 0.
		if (EventsManager.getInstance().isCurrentEventRunningNow() && selectedDayIndex == -1)
		{
			boolean todaySelected = selectTodayIfPresent();
			
			if (todaySelected && isShowDateSelectorEnabled())
			{
				// The auto-select flag is what lets onLoadFinished scroll to the current hour, and
				// only the date selector case turns it on.
				setAutoSelectDay(true);
			}
		}
		else
		{
			// A restore after the first one reapplies the saved index, or 0, which also moves the
			// first spinner if it exists.
			selectedDayIndex = getSelectedDayIndex();
			selectDayIndex(selectedDayIndex);
		}
	}

	private void restoreTimeSelection()
	{
		// Rebuilds the time items for the restored day before any time index is applied.
		updateTimeSpinner();

		if (selectedTimeIndex != -1)
		{
			selectTimeIndex(selectedTimeIndex);
		}
		else
		{
			// A fresh index of 0 is only stored here; showSecondSpinner applies it to the spinner
			// later.
			selectedTimeIndex = 0;

			if (timeSpinnerItems != null)
			{
				selectedTimeIndex = selectedTimeIndex != -1 ? selectedTimeIndex : 0;
			}
		}
	}

	private ArrayList<TimeSpinnerItem> getTimeSpinnerItemsForSelectedDay()
	{
		// dateSpinnerItems must contain the index from getSelectedDayIndex; an unset index reads
		// item 0. An empty date list gives no time items.
		if (dateSpinnerItems.isEmpty())
		{
			return new ArrayList<>();
		}
		return dateSpinnerItems.get(getSelectedDayIndex()).getTimeSpinnerItems();
	}

	private void updateTimeSpinner()
	{
		timeSpinnerItems = getTimeSpinnerItemsForSelectedDay();

		createTimeAdapter();

		if (timeSpinnerItems != null && timeSpinnerItems.size() == 0)
		{
			// A day without times cancels the automatic scroll to the current hour.
			setAutoSelectDay(false);
		}

		MainUtils.notifyAdapters(getActivity(), Arrays.asList(timeAdapter));
		
		// Events longer than one day leave filtering to the date spinner; single-day lists filter
		// here, because no date selection will arrive.
		if ((int) EventsManager.getInstance().getTotalEventDays() > 1)
		{
			return;
		}
		if (isFlexibleList() && !isShowDateSelectorEnabled())
		{
			return;
		}
		
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent == null) return;
		long selectedDay = currentEvent.getSelectedDay(getActivity());
		
		applyDateFilter(selectedDay, null);
	}

	@Override
	public boolean handleSpinnerItemSelected(String tag, int position) {

		if (tag == null) {
			return true;
		}

		if (tag.equalsIgnoreCase("LIST_HEADER_FIRST_SPINNER_TAG")) //date selected
		{
			// When clicking on a session from the list, we need to make sure we
			// don't reset the list item position
			if (!itemClicked) {
				// Setting the map to null makes getScrollToTimePosition return 0 until the next
				// load rebuilds it.
				listItemFirstVisiblePosition = 0;
				// The rows of the list loaded before no longer stand where the new day's will.
				scrollPositionsByTime = null;
			}
			// Update the selection of all other spinners whenever a date is selected
			selectDayIndex(position);
			selectTimeIndex(selectedTimeIndex);
			// selectDayIndex has already reset the time index for a new day, and updateTimeSpinner
			// then rebuilds the time list; the spinner is handed the new adapter right after.
			updateTimeSpinner();

			// In case the second spinner is no longer null, we need to update its adapter
			if (secondSpinner != null) {
				secondSpinner.setAdapter(timeAdapter);
			}

			// Load all the sessions of the selected day
			if (dateAdapter != null
					&& dateAdapter.getAdapters().size() > 0) {
				// Position is read from the single array adapter, so it indexes dateSpinnerItems
				// directly, preview entries included.
				onDateSelected((DateSpinnerItem) dateAdapter.getAdapter(0).getItem(position));
			}
		}

		if (tag.equalsIgnoreCase("LIST_HEADER_SECOND_SPINNER_TAG")) //time selected
		{
			// The index is stored even when the event is then ignored, so a later restore uses the
			// spinner's actual position.
			selectedTimeIndex = position;

			if (skipNextTimeSelection) {
				skipNextTimeSelection = false;
				return true;
			}

			if (itemClicked) {
				listView.setSelection(listItemFirstVisiblePosition);
				return true;
			}

			// Check if the time adapter is null or we have no adapters
			if (timeAdapter == null
					|| timeAdapter.getAdapters().size() == 0) {
				return true;
			}

			TimeSpinnerItem spinnerItem = (TimeSpinnerItem) timeAdapter.getAdapter(0).getItem(position);
			if (spinnerItem == null) {
				return true;
			}

			Event currentEvent = EventsManager.getInstance().getCurrentEvent();
			if (currentEvent != null) {
				// The chosen time is stored on the current event, and the list scrolls to the
				// first row starting then, or row 0 when the map has no such time.
				currentEvent.setSelectedTime(spinnerItem.getMillis());
			}

			int timePosition = getScrollToTimePosition(spinnerItem.getMillis());
			if (timePosition != listItemFirstVisiblePosition) {
				listItemFirstVisiblePosition = timePosition;
			}
			setListItemFirstVisiblePosition(timePosition);
			listView.setSelection(timePosition);
		}

		return true;
	}

	private void selectDayIndex(int position) {

		if (selectedDayIndex != position) {
			// Changing day sends the list back to row 0 and resets the time and track choices to
			// their first entries.
			setListItemFirstVisiblePosition(0);
		}

		// When switching to a new date, the time and track selections are reset
		if (selectedDayIndex != position) {
			selectedTimeIndex = 0;
			selectedTrackIndex = 0;
		}

		selectedDayIndex = position;

		// Only a spinner not yet at the position is moved: its onItemSelected calls this method
		// again (as selectTrackIndex).
		if (firstSpinner != null && firstSpinner.getSelectedItemPosition() != position) {
			firstSpinner.setSelection(position);
		}
	}

	private void selectTimeIndex(int position) {

		// Moving the spinner only on a change avoids setting the spinner again for a value it
		// already shows.
		if (selectedTimeIndex == position) {
			return;
		}

		selectedTimeIndex = position;

		if (secondSpinner != null) {
			secondSpinner.setSelection(selectedTimeIndex);
		}
	}

	private void selectTrackIndex(int position) {
		selectedTrackIndex = position;
		// Only a spinner not yet at the position is moved: onItemSelected calls this method, and
		// a spinner that reports every setSelection would otherwise call it again without end.
		if (thirdSpinner != null && thirdSpinner.getSelectedItemPosition() != selectedTrackIndex) {
			thirdSpinner.setSelection(selectedTrackIndex);
		}
	}

	private void onDateSelected(DateSpinnerItem spinnerItem) {
		
		if (spinnerItem == null) {
			return;
		}
		
		// A value of -1 marks a preview entry: the time spinner is hidden and the item's text, one
		// of the preview labels, selects the preview query.
		if (spinnerItem.getMillis() == -1)
		{
			hideSecondSpinner();
			String sessionUuid = spinnerItem.getText();
			applyDateFilter(-1, sessionUuid);
			updateHeaderVisibility();
		}
		else
		{
			showSecondSpinner();
			
			Event currentEvent = EventsManager.getInstance().getCurrentEvent();
			if (currentEvent == null)
				return;
			
			long dayStartTime = spinnerItem.getMillis();
			ContentValues event = currentEvent.getSelectedEvent(getActivity());
			if(event != null)
			{
				Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(event.getAsString(EntityColumns.START_TIME_EPOCH));
				Calendar endCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(event.getAsString(EntityColumns.END_TIME_EPOCH));
				
				long eventStartDateMillis = calendar.getTimeInMillis();
				long eventEndDateMillis = endCalendar.getTimeInMillis();
				
				// The event's selected day is clamped before filtering, and the filter then reads
				// that stored day back from the event.
				clampSelectedDay(eventStartDateMillis, eventEndDateMillis, dayStartTime);
			}
			
			applyDateFilter(currentEvent.getSelectedDay(getActivity()), null);
		}
	}
	
	private void clampSelectedDay(long eventStartDay, long eventEndDay, long spinnerItemStartDay)
	{
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent == null)
			return;
		
		// Example: with the event running from S to E, a day before S selects S, a day after E
		// selects E, and anything between is kept.
		if (spinnerItemStartDay < eventStartDay)
		{
			currentEvent.setSelectedDay(eventStartDay);
		}
		else if (spinnerItemStartDay > eventEndDay)
		{
			currentEvent.setSelectedDay(eventEndDay);
		}
		else
		{
			currentEvent.setSelectedDay(spinnerItemStartDay);
		}
	}
	
	
	
	private void hideSecondSpinner() {
		
		if (getView() == null) {
			return;
		}
		// Expects the header layout and its second-spinner views to exist, unlike the
		// third-spinner helpers, which check each view for null.
		View spinnerHeaderLayout = getView().findViewById(R.id.spinnerHeaderLayout);
		
		View secondSpinnerLayout = spinnerHeaderLayout.findViewById(R.id.second_spinner_layout);
		secondSpinnerLayout.setVisibility(View.GONE);
		
		if (secondSpinner != null)
		{
			secondSpinner.setVisibility(View.GONE);
		}

		View arrow = spinnerHeaderLayout.findViewById(R.id.second_spinner_arrow);
		arrow.setVisibility(View.GONE);

	}
	
	private void showSecondSpinner() {
		
		if (getView() == null) {
			return;
		}
		// Does nothing when the time selector is off; the spinner is wired and shown only when the
		// time adapter has items.
		if (!isShowTimeSelectorEnabled())
		{
			return;
		}
		
		View headerSpinnerLayout = getView().findViewById(R.id.spinnerHeaderLayout);
		
		View secondSpinnerLayout = headerSpinnerLayout.findViewById(R.id.second_spinner_layout);
		secondSpinnerLayout.setVisibility(View.VISIBLE);
		
		if (secondSpinner == null)
		{
			secondSpinner = headerSpinnerLayout.findViewById(R.id.second_spinner);
		}
		
		//the time adapter must be populated for displaying the second spinner
		if (timeAdapter != null && timeAdapter.getCount() > 0) {
			secondSpinner.setVisibility(View.VISIBLE);
			secondSpinner.setOnItemSelectedListener(this);
			secondSpinner.setAdapter(timeAdapter);
			secondSpinner.setTag("LIST_HEADER_SECOND_SPINNER_TAG");
			if(selectedTimeIndex != -1) {
				secondSpinner.setSelection(selectedTimeIndex);
			}

			View arrow = headerSpinnerLayout.findViewById(R.id.second_spinner_arrow);
			arrow.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateHeaderVisibility()
	{
		if (getView() == null)
		{
			return;
		}
		
		View headerLayout = getView().findViewById(R.id.spinnerHeaderLayout);
		if (headerLayout == null)
		{
			return;
		}
		// Hides the header when no selector or filter is enabled, shows it when one of them has
		// items, and hides it otherwise; this is the same order of checks
		// configureFilterSpinnerView uses to show it.
		if (!isShowDateSelectorEnabled()
				&& !isShowTimeSelectorEnabled()
				&& !isTrackFilterEnabled()
				&& !isBoothLocationFilterEnabled())
		{
			headerLayout.setVisibility(View.GONE);
			return;
		}
		if (dateAdapter != null
				&& dateAdapter.getCount() > 0
				&& isShowDateSelectorEnabled())
		{
			headerLayout.setVisibility(View.VISIBLE);
		}
		else if (timeAdapter != null
				&& timeAdapter.getCount() > 0
				&& isShowTimeSelectorEnabled())
		{
			headerLayout.setVisibility(View.VISIBLE);
		}
		else if (hasAdditionalFilterItems())
		{
			headerLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			headerLayout.setVisibility(View.GONE);
		}
	}
	
	private void hideThirdSpinner()
	{
		if (getView() == null)
		{
			return;
		}
		
		View headerLayout = getView().findViewById(R.id.spinnerHeaderLayout);
		
		if (headerLayout == null)
		{
			return;
		}
		
		if (headerLayout.findViewById(R.id.third_spinner_layout) != null)
		{
			headerLayout.findViewById(R.id.third_spinner_layout).setVisibility(View.GONE);
		}
		if (thirdSpinner != null)
		{
			thirdSpinner.setVisibility(View.GONE);
		}

		if (headerLayout.findViewById(R.id.third_spinner_arrow) != null)
		{
			headerLayout.findViewById(R.id.third_spinner_arrow).setVisibility(View.GONE);
		}
	}
	
	private void showThirdSpinner()
	{
		if (getView() == null)
		{
			return;
		}
		
		View headerLayout = getView().findViewById(R.id.spinnerHeaderLayout);
		
		if (headerLayout == null)
		{
			return;
		}
		
		if (headerLayout.findViewById(R.id.third_spinner_layout) != null)
		{
			headerLayout.findViewById(R.id.third_spinner_layout).setVisibility(View.VISIBLE);
		}
		
		if (thirdSpinner == null)
		{
			thirdSpinner = headerLayout.findViewById(R.id.third_spinner);
		}
		
		// When the time or date adapter is empty, the first spinner's layout is made visible so
		// the track spinner still has its place in the header row.
		if ((timeAdapter == null || timeAdapter.getCount() == 0) || (dateAdapter == null || dateAdapter.getCount() == 0))
		{
			if (headerLayout.findViewById(R.id.first_spinner_layout) != null)
			{
				headerLayout.findViewById(R.id.first_spinner_layout).setVisibility(View.VISIBLE);
			}
		}

		if (filterAdapter != null && filterAdapter.getCount() > 0)
		{
			thirdSpinner.setVisibility(View.VISIBLE);
			thirdSpinner.setOnItemSelectedListener(this);
			thirdSpinner.setAdapter(filterAdapter);
			thirdSpinner.setTag("LIST_HEADER_THIRD_SPINNER_TAG");
			// The listener is attached before the adapter, and the saved track index, or 0 when
			// unset, is applied.
			thirdSpinner.setSelection(selectedTrackIndex == -1 ? 0 : selectedTrackIndex);

			if (headerLayout.findViewById(R.id.third_spinner_arrow) != null)
			{
				headerLayout.findViewById(R.id.third_spinner_arrow).setVisibility(View.VISIBLE);
			}
		}
	}

	
	private void setAutoSelectDay(boolean autoSelect)
	{
		autoSelectDay = autoSelect;
	}
	
	private boolean shouldAutoSelectDay()
	{
		return autoSelectDay;
	}

	private boolean selectTodayIfPresent()
	{
		if (dateSpinnerItems == null) return false;

		long now = System.currentTimeMillis();
		
		// Days are matched by their formatted date text rather than by milliseconds; the first
		// matching entry wins and becomes the selected day.
		String todayFormatted = DateTimeUtils.getFormattedDate(getActivity(), now);
		DateSpinnerItem dateSpinnerItem;
		
		for (int i = 0; i < dateSpinnerItems.size(); i++)
		{
			dateSpinnerItem = dateSpinnerItems.get(i);
			if (todayFormatted.equals(dateSpinnerItem.getDate()))
			{
				selectDayIndex(i);
				return true;
			}
		}
		return false;
	}
	
	private boolean isTodaySelected()
	{
		if (dateSpinnerItems == null)
			return false;
		if (selectedDayIndex == -1)
			return false;
		
		long now = System.currentTimeMillis();
		
		String todayFormatted = DateTimeUtils.getFormattedDate(getActivity(), now);
		DateSpinnerItem dateSpinnerItem;
		
		// Expects selectedDayIndex to be a valid index into dateSpinnerItems.
		dateSpinnerItem = dateSpinnerItems.get(selectedDayIndex);
		
		return todayFormatted.equals(dateSpinnerItem.getDate());
	}
	
	private void scrollToCurrentTime()
	{
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent == null) return;

		Calendar currentTime = Calendar.getInstance(currentEvent.getTimeZone());

		// Truncates to the hour in the event's time zone. Example: 14:37 becomes 14:00; a time
		// item formatted as 14:00 is selected, and the list goes to that hour's row or to row 0.
		currentTime.set(Calendar.MINUTE, 0);
		currentTime.set(Calendar.SECOND, 0);
		currentTime.set(Calendar.MILLISECOND, 0);
		
		long currentTimeInMillis = currentTime.getTimeInMillis();
		String currentTimeString = DateTimeUtils.getFormattedTime(getActivity(), currentTime, true);

		
		if (timeSpinnerItems != null)
		{
			for (int i = 0; i<timeSpinnerItems.size(); i++)
			{
				if (currentTimeString.equals(timeSpinnerItems.get(i).getTime()))
				{
					selectTimeIndex(i);
					break;
				}
			}
		}
		
		int scrollPosition = getScrollToTimePosition(currentTimeInMillis);
		setListItemFirstVisiblePosition(scrollPosition);
		lastSelectedSingleListPosition = scrollPosition;
		listView.setSelection(scrollPosition);
	}
	
	private void updateScrollTimeSelection()
	{
		int scrollPosition = -1;
		if(listView != null) {
			scrollPosition = listView.getFirstVisiblePosition();
		}
		if (scrollPosition == -1) return;
		if(getQueryProviderVector() == null) {
			return;
		}

		int productCount = 0;

		// With more than one adapter, the first adapter's rows are treated as a leading block and
		// the second adapter is read. Example: a first adapter with 5 rows and first visible row 8
		// reads row 3 of the second; a negative result reads row 0.
		int adapterSpecialCount = getQueryProviderVector().size() > 1 ? 1 : 0;

		if(getQueryProviderVector().size() > 1) {
			CustomSimpleCursorAdapter productAdapter = getQueryProviderVector().get(0);
			productCount = productAdapter.getCursor().getCount();
		}

		if(adapterSpecialCount > getQueryProviderVector().size()) return;

		CustomSimpleCursorAdapter requestedAdapter = getQueryProviderVector().get(adapterSpecialCount);

		if(requestedAdapter == null) return;

		int position = scrollPosition - productCount;
		Cursor cursor = (Cursor) requestedAdapter.getItem(position > 0 ? position : 0);
		if (cursor == null) return;

		if (cursor.getColumnIndex(EntityColumns.START_TIME_EPOCH) == -1) return;

		String columnValue = cursor.getString(cursor.getColumnIndex(EntityColumns.START_TIME_EPOCH));

		if (columnValue == null) return;

		Calendar sessionCalendar = DateTimeUtils.getStartOfTime(Long.parseLong(columnValue));
		
		String sessionTime = null;
		if (sessionCalendar != null)
		{
			sessionTime = DateTimeUtils.getFormattedTime(getActivity(), sessionCalendar, true);
		}
		
		if (sessionTime != null)
		{
			if (timeSpinnerItems != null && timeSpinnerItems.size() > 0)
			{
				for (int i = 0; i<timeSpinnerItems.size(); i++)
				{
					if (sessionTime.equals(timeSpinnerItems.get(i).getTime()) && selectedTimeIndex != i)
					{
						// The flag is set before the spinner moves, so the selection event that
						// follows does not scroll the list back to the start of that time.
						skipNextTimeSelection = true;
						selectTimeIndex(i);
						break;
					}
				}
			}
		}
		else if (selectedTimeIndex != 0)
		{
			skipNextTimeSelection = true;
			selectTimeIndex(0);
		}
	}

	@SuppressLint("UseSparseArrays")
	private void computeScrollPositions()
	{
		scrollPositionsByTime = new HashMap<>();

		int productCount = 0;
		// Example: a recommended adapter with 4 rows, followed by an adapter whose rows start at
		// T1, T1 and T2, gives T1→4 and T2→6. The next adapter's rows are then offset by 3 more,
		// because offsets count cursor rows only.
		if (showRecommendation && getQueryProviderVector() != null && getQueryProviderVector().size() > 1
				&& getQueryProviderVector().get(0).getCursor() != null)
		{
			CustomSimpleCursorAdapter productAdapter = getQueryProviderVector().get(0);
			productCount = productAdapter.getCursor().getCount();
		}

		int sectionCount = 0;
		Vector<CustomSimpleCursorAdapter> cursorAdapters = new Vector<>(getQueryProviderVector());

		if (showRecommendation)
		{
			// The first adapter's rows are kept out of the map but counted in productCount.
			cursorAdapters.remove(getQueryProviderVector().get(0));
		}

		for (CustomSimpleCursorAdapter customSimpleCursorAdapter : cursorAdapters)
		{
			// An adapter whose loader has not delivered yet has no cursor and no rows to place.
			if (customSimpleCursorAdapter == null || customSimpleCursorAdapter.getCursor() == null)
			{
				continue;
			}

			Cursor cursor = customSimpleCursorAdapter.getCursor();
			int size = cursor.getCount();
			for (int position = 0; position < size; position++)
			{

				cursor = (Cursor) customSimpleCursorAdapter.getItem(position);

				long time;
				if (!isShowDateSelectorEnabled() && !isShowTimeSelectorEnabled())
				{
					//we will position the scroll on the beginning of the day
					time = Long.parseLong(cursor.getString(cursor.getColumnIndex(EntityColumns.START_DAY_EPOCH)));
				}
				else
				{
					time = DateTimeUtils.getStartOfTime(Long.parseLong(cursor.getString(cursor.getColumnIndex(EntityColumns.START_TIME_EPOCH)))).getTimeInMillis();
				}

				// Only the first row of each time is kept, and a time of 0 is never entered.
				if (time != 0 && !scrollPositionsByTime.containsKey(time))
				{
					int actualPosition = position + productCount + sectionCount;
					scrollPositionsByTime.put(time, actualPosition);
				}
			}

			sectionCount += size;
		}
	}
	
	public int getScrollToTimePosition(long timeMillis)
	{
		if (scrollPositionsByTime == null)
		{
			return 0;
		}
		
		if (scrollPositionsByTime.size() == 0)
		{
			return 0;
		}
		
		// Keys are walked in ascending order, each normalised with getStartOfTime and compared
		// exactly with the argument. The first match wins, and 0 is returned when nothing matches,
		// which is the same as the first row.
		TreeMap<Long, Integer> sortedMap = new TreeMap<>(scrollPositionsByTime);
		
		for (Map.Entry item : sortedMap.entrySet())
		{
			int position = (int) item.getValue();
			long timeFromList = DateTimeUtils.getStartOfTime((long) item.getKey()).getTimeInMillis();
			
			if (Long.toString(timeFromList).equalsIgnoreCase(Long.toString(timeMillis)) || timeMillis == timeFromList)
			{
				return position;
			}
		}
		
		return 0;
	}
	
	public void setCanDisplayOverlay(boolean flag)
	{
		canDisplayOverlay = flag;
	}

	// restarts the list loaders whenever one of the listed sessions starts
	private void scheduleListRefreshes(Cursor data)
	{
		// Empty or null results leave any previously scheduled reloads in place; a non-empty
		// result replaces them all.
		if (data == null)
		{
			return;
		}
		
		if (!data.moveToFirst())
		{
			data.close();
			return;
		}
		
		if (data.getCount() == 0)
		{
			data.close();
			return;
		}
		
		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		handler = new Handler();
		
		data.moveToPosition(-1);
		
		while (data.moveToNext())
		{
			long startTime = data.getLong(data.getColumnIndex(EntityColumns.START_TIME_EPOCH));

			if (startTime == 0)
			{
				continue;
			}

			// The delay is the time until the session starts. A session that has already started
			// gives a negative delay, which the handler runs as soon as it can.
			long delay = startTime - System.currentTimeMillis();

			handler.postDelayed(this::restartListLoaders, delay);
		}
		
		data.close();
	}


	@Override
	public void handleEmptyList() {

		if (emptyTextView == null) {
			return;
		}
		// Hide the list view if it's visible
		if (getView() != null) {
			// The list is hidden first and shown again only when the adapters have rows.
			getView().findViewById(android.R.id.list).setVisibility(View.GONE);
		}

		// Cleanup the empty text view first
		emptyTextView.setVisibility(View.GONE);

		// Do we have empty list? Then show the text view
		if (isCursorAdaptersEmpty()) {
			emptyTextView.setVisibility(View.VISIBLE);
			// For sessions we also display a label that refers to the current track
			String text = "";

			// A track message is built only when a track other than the first spinner entry is
			// selected.
			if (thirdSpinner != null
					&& thirdSpinner.getSelectedItemPosition() != 0) {
				Cursor spinnerCursor = (Cursor) thirdSpinner.getSelectedItem();
				if (spinnerCursor != null) {
					String trackName = spinnerCursor.getString(spinnerCursor.getColumnIndex(EntityColumns.TRACK.TITLE));
					if (!TextUtils.isEmpty(trackName)) {
						text = String.format(LocalizationManager.getString("empty_table_view_text_sessions_track_filter_on"), trackName);
					}
				}
			}

			// Any active search replaces the track message with the empty-search text.
			if (searchQueriesArray != null) {
				text = LocalizationManager.getString("empty_search_text");
			}
			emptyTextView.setText(text);

			isListEmpty = true;
		}
		else
		{
			if (getView() != null)
			{
				getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			}
			isListEmpty = false;
		}
	}

}
