/*
 * Shows the app's events in a grid with optional Upcoming and Past tabs, a search filter,
 * pull-to-refresh and a floating action menu. createEventsListLayout reads the non-hidden events
 * from the EventsManager singleton and builds an adapter through showEvents. It shows the tabs
 * only when an estimated list height does not fit on screen, and each tab RadioButton carries its
 * own event list as its view tag, which is what showEvents receives on a tab click. Refreshing
 * goes through updateContent, which asks the hosting BaseActivity for a content update and starts
 * the spinner. Broadcast events handled on the main thread stop the spinner, rebuild the list or
 * post per-item redraws, and floating menu clicks come back to onClick, matched by string tags.
 */
package com.sollezo.listview;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.EventListItemAdapter;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.CustomSwipeRefreshLayout;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The host activity is cast to BaseActivity throughout, and to EventsListActivity for one
 * broadcast, so this fragment only works inside such an activity.
 */
public class EventsListFragment extends BaseFragment implements View.OnClickListener,
                                                                AbsListView.OnScrollListener,
                                                                SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Drives the pull-to-refresh spinner; it is null until onCreateView runs, so the start and
	 * stop spinner methods must not be called before that.
	 */
	CustomSwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Replaced with a new main-looper Handler on every scheduleEventViewUpdate call.
	 */
	private Handler handler = new Handler();
	GridView eventsGridView;
	View eventsTabsLayout;
	/**
	 * Set by the screen-height check in updateTabsVisibilityByHeight and by filterEvents; the
	 * adapter, the options menu and the tab setup all read it.
	 */
	private boolean tabsVisible;
	TextView noEventsText;
	/**
	 * True only while a non-empty search query is shown; passed to every new adapter.
	 */
	private boolean searchEventsListEnabled;
	/**
	 * Assigned only when networking attendee management is enabled, so onClick checks it for null
	 * before relabelling it.
	 */
	FloatingActionButton loginOrAttendeeButton;

	// views
	View upcomingTabLine;
	View pastTabLine;
	private RadioButton upcomingEventsRadio;
	private RadioButton pastEventsRadio;
	/**
	 * Either one of the two tab RadioButtons or null when tabs are hidden; its tag is the event
	 * list that gets shown, and it keeps its value across list rebuilds.
	 */
	private View selectedTabView;
	View pastEventsContainer;
	View upcomingEventsContainer;

	/**
	 * Rebuilt on every showEvents call; getEventsListHeight and updateEventViewAppearance read
	 * whichever adapter was built last.
	 */
	private EventListItemAdapter eventsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.events_list_fragment, container, false);
		eventsGridView = (GridView)v.findViewById(R.id.gridView);
		// The background color comes from the app configuration, not from the layout.
		eventsGridView.setBackgroundColor(AppConfigurationProvider.getBackgroundColor());

		// setup the grid view
		setGridView(eventsGridView);
		// Registers this fragment for scroll callbacks, whose bodies here are empty.
		setListViewScrollListener(this);

		// setup the tabs
		eventsTabsLayout = v.findViewById(R.id.eventsListTabs);
		upcomingTabLine = v.findViewById(R.id.bottom_upcoming_tab_line);
		pastTabLine = v.findViewById(R.id.bottom_past_tab_line);
		upcomingEventsRadio = (RadioButton)v.findViewById(R.id.rdBtnUpcomingEvents);
		pastEventsRadio = (RadioButton)v.findViewById(R.id.rdbPastEvents);
		pastEventsContainer = v.findViewById(R.id.pastEventsLayout);
		upcomingEventsContainer = v.findViewById(R.id.upcomingEventsLayout);
		noEventsText = (TextView) v.findViewById(R.id.txtNoEvents);

		swipeRefreshLayout = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		// The four color resources set the colors the refresh spinner uses.
		swipeRefreshLayout.setColorScheme(R.color.swip_refresh_layout_1,
				R.color.swip_refresh_layout_2, R.color.swip_refresh_layout_3,
				R.color.swip_refresh_layout_4);

		swipeRefreshLayout.setOnRefreshListener(this);

		// Without this flag onCreateOptionsMenu is never called and no search view is added.
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		
		super.onResume(); 

		// Runs on each resume, so returning from an event screen clears the current event,
		// rebuilds the list, starts a non-forced content update and rebuilds the floating menu.
		configureDrawerIndicatorVisibility(true);
		setMarginsToFragmentContainer(false);
		// Clears any event left selected, since the list screen has no current event.
		EventsManager.getInstance().setCurrentEvent(null);
		createEventsListLayout();

		// Passes false, so the activity decides whether an update is due; the spinner starts only
		// if it reports that one began.
		updateContent(false);

		configureFloatingMenu();
	}

	@Override
	public void onPause() {
		
		super.onPause();
		
		// Returns early when the activity has no floating menu; otherwise the menu is emptied and
		// hidden so other screens do not inherit these buttons.
		CustomFloatingActionsMenu floatingMenu = ((BaseActivity)getActivity()).getFloatingActionsMenu();
		
		if(floatingMenu == null)
		{
			return;
		}
		
		floatingMenu.reset();
		handleFloatingActionsMenuVisibility(View.GONE);
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// The guard covers a fragment destroyed before its view was created; setAcceptEvents is
		// called on the custom layout after the spinner stops.
		if(swipeRefreshLayout != null)
		{
			stopEventsListRefreshingAnimation();
			swipeRefreshLayout.setAcceptEvents();
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleBroadcastEvent(BroadcastEvent broadcastEvent)
	{
		// Let the BaseFragment handle the event first
		super.handleBroadcastEvent(broadcastEvent);

		// The parent handler runs first; a missing event or action is then ignored.
		if(broadcastEvent == null)
		{
			return;
		}

		BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();

		if(action == null)
		{
			return;
		}

		// After a logout attempt, success or failure, content is updated and the menu rebuilt so
		// the login button label matches the new login state.
		if(action == BroadcastEvent.BroadcastEventAction.LOGOUT_SUCCESSFUL
		   ||
		   action == BroadcastEvent.BroadcastEventAction.LOGOUT_FAILED)
		{
			updateContent(false);
			configureFloatingMenu();
		}
		else if(action == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED)
		{
			// A finished configuration download means the event set may have changed, so the whole
			// list and the menu are rebuilt, not single items.
			stopEventsListRefreshingAnimation();
			createEventsListLayout();

			configureFloatingMenu();
		}
		else if(action == BroadcastEvent.BroadcastEventAction.EVENT_STATUS_UPDATED)
		{
			Bundle bundle = broadcastEvent.getBundle();

			if(bundle == null)
			{
				return;
			}

			// The identifier is passed on even if absent; updateEventViewAppearance then looks it
			// up like any other.
			String eventIdentifier = bundle.getString("BROADCAST_PARAM_EVENT_IDENTIFIER");

			scheduleEventViewUpdate(eventIdentifier);
		}
		else if(action == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED)
		{
			stopEventsListRefreshingAnimation();
			// On failure no rebuild happens; each current event gets a posted redraw so items show
			// their content status again.
			ArrayList<Event> events = EventsManager.getInstance().getEvents();

			if(events != null)
			{
				for(Event event : events)
				{
					scheduleEventViewUpdate(event.getIdentifier());
				}
			}
		}
		else if(action == BroadcastEvent.BroadcastEventAction.DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED)
		{
			Bundle bundle = broadcastEvent.getBundle();

			if(bundle == null)
			{
				return;
			}

			// A meglink was passed along with the broadcast
			if(bundle.keySet().contains("BROADCAST_PARAM"))
			{
				// The meglink is only acted on once its event content has finished, so the target
				// screen can open with its data present.
				Meglink meglink = (Meglink) bundle.getParcelable("BROADCAST_PARAM");

				// Now that the event content is ready, handle the meglink
				FragmentLauncher.handleMeglink(getActivity(), meglink);
			}

			// Otherwise update only the view of the event that was updated
			else
			{
				// Without a meglink only the one finished event's grid item is redrawn.
				String eventIdentifier = bundle.getString("BROADCAST_PARAM_EVENT_IDENTIFIER");

				if(eventIdentifier == null)
				{
					return;
				}

				scheduleEventViewUpdate(eventIdentifier);
			}
		}
		else if(action == BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FAILED ||
				action == BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_STARTED ||
				action == BroadcastEvent.BroadcastEventAction.EXTRACT_EVENT_CONTENT_FINISHED ||
				action == BroadcastEvent.BroadcastEventAction.EXTRACT_EVENT_CONTENT_PROGRESS_INFO ||
				action == BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FINISHED ||
				action == BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO)
		{
			// All download and extract progress actions share this path: each redraws only the
			// item whose identifier is in the bundle.
			Bundle bundle = broadcastEvent.getBundle();

			if(bundle == null)
			{
				return;
			}

			String eventIdentifier = bundle.getString("BROADCAST_PARAM_EVENT_IDENTIFIER");

			if(eventIdentifier == null)
			{
				return;
			}

			scheduleEventViewUpdate(eventIdentifier);
		}
		else if(action == BroadcastEvent.BroadcastEventAction.COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED)
		{
			stopEventsListRefreshingAnimation();
			ArrayList<Event> events = EventsManager.getInstance().getEvents();

			if(events != null)
			{
				for(Event event : events)
				{
					scheduleEventViewUpdate(event.getIdentifier());
				}
			}
		}
		else if(action == BroadcastEvent.BroadcastEventAction.EXTRACT_PREBUNDLED_EVENTS_FINISHED)
		{
			// Nothing is done here when the events list is disabled in the app configuration.
			if(!AppConfigurationProvider.isEventsListEnabled())
			{
				return;
			}

			// The spinner stops only when no app content update and no event download or
			// extraction is still running, since those report their own end later.
			if(!((EventsListActivity)getActivity()).isPerformingAppContentUpdate() &&
			   !EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted())
			{
				// Now that the prebundled events were extracted, we may now stop the refreshing animation
				stopEventsListRefreshingAnimation();
			}
		}
		else if(action == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED)
		{
			stopEventsListRefreshingAnimation();
		}
		else if(action == BroadcastEvent.BroadcastEventAction.UPDATE_PERMISSIONS_FINISHED)
		{
			// Rebuild the list so the updated permissions are reflected
			createEventsListLayout();
		}
		else if(action == BroadcastEvent.BroadcastEventAction.EXTRACT_PREBUNDLED_EVENTS_FAILED)
		{
			stopEventsListRefreshingAnimation();
			ArrayList<Event> events = EventsManager.getInstance().getEvents();

			if(events != null)
			{
				for(Event event : events)
				{
					scheduleEventViewUpdate(event.getIdentifier());
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,
									MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		// The search view is added only when tabs are shown, which happens when the list is taller
		// than the screen.
		if(areTabsVisible() && getActivity() != null)
		{
			addSearchView(menu);
		}
	}
	
	@Override
	public boolean onQueryTextSubmit(String s)
	{
		// Returning false lets the SearchView go on with its default submit handling; the floating
		// menu comes back into view after the submit.
		filterEvents(s);
		handleFloatingActionsMenuVisibility(View.VISIBLE);
		
		return false;
	}
	
	@Override
	public boolean onQueryTextChange(String text)
	{
        // Filtering runs on every keystroke; an empty string restores the tab view.
        filterEvents(text);
		return false;
	}
	
	@Override
	public View getListFooterView()
	{
		// Inflated without a parent, so a new footer view is made on each call.
		View footerView = View.inflate(getActivity(), R.layout.events_list_footer, null);
		
		return footerView;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{}
	
	@Override
	public void onScroll(AbsListView view,
						 int firstVisibleItem,
						 int visibleItemCount,
						 int totalItemCount)
	{}
	
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		
		// The search close button is matched by id; all floating menu buttons carry a string tag
		// built from a resource id, matching the tags given in configureFloatingMenu.
		if(v.getId() == R.id.search_close_btn)
		{
			handleFloatingActionsMenuVisibility(View.VISIBLE);
			return;
		}
		else if (v.getTag() == null)
		{
			return;
		}
		
		else if(v.getTag().equals(Integer.toString(R.id.refresh)))
		{
			// A forced update, so the activity refreshes even if it would not have chosen to.
			updateContent(true);
		}
		else if(v.getTag().equals(Integer.toString(R.id.menu_section_general_settings)))
		{
			FragmentUtils.startSettingsActivity(getActivity());
		}
		else if(v.getTag().equals(Integer.toString(R.id.loginOrAttendeeName)))
		{
			// The login state is read before the login screen or logout dialog opens, and both the
			// action and the new label below depend on this one value.
			boolean isAttendeeLogged = NetworkingManager.getInstance(getActivity()).isAttendeeLogged();
			if(!isAttendeeLogged) {
				NetworkingFragmentUtils.openLoginScreen(getActivity(), new Meglink("meglink://events"));
			} else {
				new MegDialogManager(getActivity()).showLogoutDialog();
			}

			if(loginOrAttendeeButton == null)
			{
				return;
			}

			// Logged in gives the logout label and icon, otherwise login, the same choice
			// configureFloatingMenu makes.
			String label = LocalizationManager.getString(isAttendeeLogged ? "logout" : "login");
			int iconResId = isAttendeeLogged ? R.drawable.logout : R.drawable.login;
			Drawable iconDrawable = getActivity().getResources().getDrawable(iconResId);
			// mutate gives this drawable its own state, so the color filter is not shared with
			// other uses of the same resource.
			iconDrawable.mutate();
			iconDrawable.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
			loginOrAttendeeButton.setIconDrawable(iconDrawable);
			loginOrAttendeeButton.setTitle(label);
			// A relayout is requested so the menu re-measures after the title text changes.
			CustomFloatingActionsMenu floatingMenu = ((BaseActivity)getActivity()).getFloatingActionsMenu();
			
			if(floatingMenu != null)
			{
				floatingMenu.requestLayout();
			}
		}
		else if(v.getTag().equals(Integer.toString(R.id.menu_section_general_legal)))
		{
			FragmentUtils.openLegalFragment(getActivity());
		}

		// Reached after every tag branch, including tags that match no case, but not after the
		// early returns above.
		collapseFloatingActionsMenu();
	}
	
	@Override
	public boolean onMenuItemActionExpand(MenuItem item)
	{
		// The floating menu is hidden while the search action view is expanded and shown again
		// when it collapses.
		handleFloatingActionsMenuVisibility(View.GONE);
		return true;
	}
	
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		handleFloatingActionsMenuVisibility(View.VISIBLE);
		return true;
	}
	
	@Override
	public void updateFragment()
	{
		// Existing item views are refreshed first, then a non-forced content update runs.
		if(eventsAdapter != null)
		{
			eventsAdapter.notifyDataSetChanged();
		}

		updateContent(false);
	}
	
	/**
	* Receives call when the device configuration changes while this
	* activity is running. Note that this will only be called if
	* you have selected configurations you would like to handle with the
	* {@link android.R.attr#configChanges} attribute in your manifest.
	* If any configuration change occurs that is not selected to be reported
	* by that attribute, then instead of reporting it the system will stop
	* and restart the activity (to have it launched with the new
	* configuration).
	*
	* <p>At the time that this function has been called, your Resources
	* object will have been updated to return resource values matching the
	* new configuration.
	*
	* @param newConfig The new device configuration.
	*/
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Relayout the floating menu after a short delay
		EventsListFragment thisFragment = this;

		// The 500 ms delay lets the new configuration lay out before the menu is rebuilt; the
		// fragment may be detached by the time it runs, which relayoutFloatingMenu checks.
		new Handler(Looper.getMainLooper()).postDelayed(() -> thisFragment.relayoutFloatingMenu(),
														500);
	}

	private void relayoutFloatingMenu()
	{
		// Guards the delayed call, since getActivity is null once the fragment is detached.
		if(getActivity() == null)
		{
			return;
		}
		
		CustomFloatingActionsMenu floatingMenu = ((BaseActivity)getActivity()).getFloatingActionsMenu();
		
		if(floatingMenu != null)
		{
			floatingMenu.requestLayout();
		}
		
		configureFloatingMenu();
	}
	
	
	/*####################################
	 *               METHODS
	 *###################################*/
	private void showEvents(ArrayList<Event> events)
	{
		// Despite its name this list holds every passed event that EventsManager reports
		// accessible, past or upcoming, and only those reach the adapter.
		ArrayList<Event> filteredPastEvents = new ArrayList<>();
		
		for(Event event : events)
		{
			if(EventsManager.getInstance().isEventAccessible(event))
			{
				filteredPastEvents.add(event);
			}
		}
		
		// Configure the events list
		eventsAdapter = new EventListItemAdapter(getActivity(),
												 R.layout.events_list_item,
												 filteredPastEvents,
												 areTabsVisible(),
												 isSearchEventsListEnabled());
		// A new adapter replaces the old one on every call, so scroll position and item views are
		// rebuilt.
		eventsGridView.setAdapter(eventsAdapter);
	}
	
	/*
	 * Initialize listview layout
	 */
	public void createEventsListLayout()
	{
		// Rebuilds from the full upcoming-plus-past list with hidden events removed; an empty
		// result only shows the no-events text and changes nothing else.
		ArrayList<Event> objects = EventsManager.getInstance().getUpcomingAndPastEvents();
		
		ArrayList<Event> result = EventsManager.getInstance().getNonHiddenEvents(objects);
		
		if (result.size() > 0)
		{
			// The first showEvents call builds an adapter with every event, which the height check
			// in updateTabsVisibilityByHeight needs, since getEventsListHeight returns 0 without
			// an adapter.
			showEvents(result);

			updateTabsVisibilityByHeight();

			// Disable the search by default
			setSearchEventsListEnabled(false);
			noEventsText.setVisibility(View.GONE);
			
			// The "Upcoming" and "Past" events will be displayed only "if they are not empty"
			if (areTabsVisible())
			{
				eventsTabsLayout.setVisibility(View.VISIBLE);
				upcomingTabLine.setBackground(new ColorDrawable(ColorUtils.getPrimaryColor()));
				upcomingTabLine.setVisibility(View.VISIBLE);
				pastTabLine.setBackground(new ColorDrawable(ColorUtils.getPrimaryColor()));
				pastTabLine.setVisibility(View.VISIBLE);
				
				ArrayList<Event> nonHiddenFutureEvents = EventsManager.getInstance().getNonHiddenEvents(
						EventsManager.getInstance().getUpComingEvents());
				
				// Each tab keeps its own event list as its tag, and showEvents and the tab click
				// listener read it back.
				upcomingEventsRadio.setTag(EventsManager.getInstance().getNonHiddenEvents(nonHiddenFutureEvents));
				upcomingEventsRadio.setEnabled(true);
				upcomingEventsRadio.setOnClickListener(tabClickListener);
				upcomingEventsRadio.setText(LocalizationManager.getString("upcoming_events"));
				
				ArrayList<Event> nonHiddenPast = EventsManager.getInstance().getNonHiddenEvents(
						EventsManager.getInstance().getPastEvents());
				
				pastEventsRadio.setTag(nonHiddenPast);
				pastEventsRadio.setEnabled(true);
				pastEventsRadio.setOnClickListener(tabClickListener);
				pastEventsRadio.setText(LocalizationManager.getString("past_events"));
				
				// selectedTabView survives across rebuilds, so a previously chosen past tab stays
				// selected while it has events. The other tab gets the inactive background.
				if (selectedTabView != null && selectedTabView.getId() == R.id.rdbPastEvents
					&& nonHiddenPast != null && nonHiddenPast.size() > 0)
				{
					// If the past tab was chosen before this rebuild and past events still exist,
					// it stays selected, for example after a broadcast rebuild.
					selectedTabView = pastEventsRadio;
					pastEventsRadio.setBackground(createActiveTabBackground());
					upcomingEventsRadio.setBackground(createInactiveTabBackground());
				}
				else
				{
					// Default select the upcomingEventsRadio
					upcomingEventsRadio.setBackground(createActiveTabBackground());
					pastEventsRadio.setBackground(createInactiveTabBackground());
					// Set is as the selected tab
					selectedTabView = upcomingEventsRadio;
				}
				
				// Both tabs are made visible first, then the one whose list is empty is hidden
				// again.
				pastEventsContainer.setVisibility(View.VISIBLE);
				pastEventsRadio.setVisibility(View.VISIBLE);
				upcomingEventsContainer.setVisibility(View.VISIBLE);
				upcomingEventsRadio.setVisibility(View.VISIBLE);
				
				// Hide past or future events if is the case
				if(nonHiddenPast != null && nonHiddenPast.size() == 0)
				{
					pastEventsContainer.setVisibility(View.GONE);
					pastEventsRadio.setVisibility(View.GONE);
				}
				if(nonHiddenFutureEvents != null && nonHiddenFutureEvents.size() == 0)
				{
					// With no upcoming events the past tab is forced active, overriding the
					// default picked above.
					upcomingEventsContainer.setVisibility(View.GONE);
					upcomingEventsRadio.setVisibility(View.GONE);
					
					// Set that selected tabview as the other one
					selectedTabView = pastEventsRadio;
					pastEventsRadio.setBackground(createActiveTabBackground());
				}
			} else {
				// Hide the tabs, since we can display all events on one screen
				eventsTabsLayout.setVisibility(View.GONE);
				// And set the selected tab as null, since we don't display any
				selectedTabView = null;
			}

			// Swaps the all-events adapter for the selected tab's list; with tabs hidden
			// selectedTabView is null and the full list from the first showEvents call stays.
			if(selectedTabView != null)
			{
				showEvents((ArrayList<Event>) selectedTabView.getTag());
			}
		}
		else
		{
			// The no-events text is only set and shown here; the grid keeps whatever adapter it
			// had.
			noEventsText.setText(LocalizationManager.getString("no_events"));
			noEventsText.setVisibility(View.VISIBLE);
		}
	}

	@TargetApi(11)
	private void updateTabsVisibilityByHeight()
	{
		// Tabs appear only when the estimated list height plus the action bar reaches the display
		// height. Example: display 1920 px, action bar 168 px, list 1500 px gives 1668, which is
		// below 1920, so the tabs stay hidden.
		int displayHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

		TypedValue tv = new TypedValue();
		getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		// The theme's actionBarSize attribute is a complex dimension, converted here to pixels for
		// the current display metrics.
		int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

		int requiredHeight = getEventsListHeight() + actionBarHeight;

		if(requiredHeight < displayHeight)
		{
			setTabsVisible(false);
		}
		else
		{
			setTabsVisible(true);
		}
	}

    /**
     * Filters the events based on the text typed in the search EditText.
     * */
	private void filterEvents(String inputSearch)
	{
		// A previous no-events or empty-search message is cleared before each filter run.
		noEventsText.setVisibility(View.GONE);

		// Null or empty text takes the else branch, which restores the tab view instead of
		// filtering.
		if(inputSearch != null && !TextUtils.isEmpty(inputSearch))
		{
			// Filter the upcoming events list
			ArrayList<Event> tempUpcomingEvents = EventsManager.getInstance().getUpComingEvents();
			ArrayList<Event> nonHiddenFutureEvents = new ArrayList<>();
			ArrayList<Event> result = EventsManager.getInstance().getNonHiddenEvents(tempUpcomingEvents);
			for (Event event : result) {
				// An event matches when the query is a case-insensitive substring, using the
				// default locale, of its title, start date, end date or location; for example
				// "berl" matches location "Berlin".
				if (event.getEventTitle().toLowerCase(Locale.getDefault()).contains(inputSearch.toLowerCase(Locale.getDefault()))
					|| event.getStartDate().toLowerCase(Locale.getDefault())
						.contains(inputSearch.toLowerCase(Locale.getDefault()))
					|| event.getEndDate().toLowerCase(Locale.getDefault())
						.contains(inputSearch.toLowerCase(Locale.getDefault()))
					|| event.getEventLocation().toLowerCase(Locale.getDefault())
						.contains(inputSearch.toLowerCase(Locale.getDefault()))) {
					nonHiddenFutureEvents.add(event);
				}
			}

			// Filter the past events list
			ArrayList<Event> tempPastEvents = EventsManager.getInstance().getPastEvents();
			ArrayList<Event> nonHiddenPastEvents = new ArrayList<>();
			ArrayList<Event> pastEvents = EventsManager.getInstance().getNonHiddenEvents(tempPastEvents);
			for (Event event : pastEvents) {
				if (event.getEventTitle().toLowerCase(Locale.getDefault()).contains(inputSearch.toLowerCase(Locale.getDefault()))
					|| event.getStartDate().toLowerCase(Locale.getDefault())
						.contains(inputSearch.toLowerCase(Locale.getDefault()))
					|| event.getEndDate().toLowerCase(Locale.getDefault())
						.contains(inputSearch.toLowerCase(Locale.getDefault()))
					|| event.getEventLocation().toLowerCase(Locale.getDefault())
						.contains(inputSearch.toLowerCase(Locale.getDefault()))) {
					nonHiddenPastEvents.add(event);
				}
			}
			
			// The filtered lists are also stored in EventsManager, where other code can read the
			// current search result.
			EventsManager.getInstance().setTempPastEvents(nonHiddenPastEvents);
			EventsManager.getInstance().setTempUpComingEvents(nonHiddenFutureEvents);
			
			// Combine them in a single list
			ArrayList<Event> unfilteredEvents = new ArrayList<>(nonHiddenFutureEvents);
			// Upcoming matches come first in the combined list, then past matches.
			unfilteredEvents.addAll(nonHiddenPastEvents);

			// hide the tabs
			setTabsVisible(false);
			// Search results are shown as one flat list, so the tabs are hidden and search mode is
			// passed to the new adapter.
			eventsTabsLayout.setVisibility(View.GONE);
			setSearchEventsListEnabled(true);
			// Show the search events
			showEvents(unfilteredEvents);
			
			// If the filtered data is empty display a message for it
			if(unfilteredEvents.size() == 0)
			{
				// The empty-search message is shown in place of an empty grid.
				noEventsText.setText(LocalizationManager.getString("empty_search_text"));
				noEventsText.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Show the tabs
			setTabsVisible(true);
			// Clearing the search shows the tab strip and search mode is turned off;
			// selectedTabView chooses which list comes back.
			eventsTabsLayout.setVisibility(View.VISIBLE);
			setSearchEventsListEnabled(false);
			// Show the current visible tab
			if(selectedTabView != null)
			{
				showEvents((ArrayList<Event>) selectedTabView.getTag());
			}
		}
	}
	
	// Catch clicks on RadioButtons (upcoming or past events)
	private View.OnClickListener tabClickListener = view -> {

		// The clicked button becomes the selection, so a later rebuild or cleared search shows the
		// same tab.
		selectedTabView = view;

		if (view.getId() == R.id.rdbPastEvents) {
			pastEventsRadio.setBackground(createActiveTabBackground());
			upcomingEventsRadio.setBackground(createInactiveTabBackground());
		} else if (view.getId() == R.id.rdBtnUpcomingEvents) {
			upcomingEventsRadio.setBackground(createActiveTabBackground());
			pastEventsRadio.setBackground(createInactiveTabBackground());
		}

		// The clicked tab's tag holds its event list, set in createEventsListLayout.
		showEvents((ArrayList<Event>) selectedTabView.getTag());
	};

	private int getEventsListHeight()
	{
		// Returns 0 before any adapter exists, which makes the list count as fitting on screen.
		if(eventsAdapter == null)
		{
			return 0;
		}

		// calculate it
		int listviewItemsHeightSize = 0;
		int listviewItemsMarginSize = 0;

		// items height size
		eventsGridView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						   View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		// Measures the grid with unspecified size limits and multiplies the measured height by the
		// number of events in the current adapter.
		listviewItemsHeightSize = eventsGridView.getMeasuredHeight() * eventsAdapter.getEvents().size();

		// items margin/divider size
		listviewItemsMarginSize = eventsAdapter.getEvents().size() * 0;

		// footer height
		int footerHeight = Utils.dpToPx(35, getActivity());

		// calculate the events list total height
		int height = listviewItemsHeightSize + listviewItemsMarginSize + footerHeight;

		return height;
	}
	
	/**
	 * creates the layout-list-item_background_button_states drawable (for inactive states)
	 *
	 * @return the created StateListDrawable
	 */
	private Drawable createInactiveTabBackground()
	{
		// The colored rectangle starts borderThickness below the top of the tab, so only a strip
		// at the bottom shows. On a 60 dp tall tab the inactive inset of 51 dp leaves a 9 dp
		// strip.
		int borderThickness = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 51,
				getResources().getDisplayMetrics());
		
		ShapeDrawable border = new ShapeDrawable(new RectShape());
		
		border.getPaint().setColor(ColorUtils.getPrimaryColor());
		
		// Inactive drawable
		LayerDrawable shapeDrawable = new LayerDrawable(new Drawable[] { border });
		shapeDrawable.setLayerInset(0, 0, borderThickness, 0, 0);
		
		StateListDrawable stateListDrawableComp = new StateListDrawable();
		// The empty state set makes this drawable apply in every view state.
		stateListDrawableComp.addState(new int[] {}, shapeDrawable); // inactive
		
		return stateListDrawableComp;
	}
	
	/**
	 * creates the layout-list-item_background_button_states drawable (for active states)
	 *
	 * @return the created StateListDrawable
	 */
	private Drawable createActiveTabBackground()
	{
		// The active inset of 41 dp is 10 dp less than the inactive one, so the active strip is 10
		// dp taller; on a 60 dp tab it is 19 dp.
		int borderThickness = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 41,
				getResources().getDisplayMetrics());
		
		ShapeDrawable border = new ShapeDrawable(new RectShape());
		
		border.getPaint().setColor(ColorUtils.getPrimaryColor());
		
		// Active drawable
		LayerDrawable shapeDrawable =
				new LayerDrawable(new Drawable[] { border });
		
		shapeDrawable.setLayerInset(0, 0, borderThickness, 0, 0);
		
		StateListDrawable stateListDrawableComp = new StateListDrawable();
		stateListDrawableComp.addState(new int[] {}, shapeDrawable); // active
		
		// active state drawable
		return stateListDrawableComp;
	}
	
	/*##########################################
	 * Methods for reloading Events from server
	 ##########################################*/
	private void updateContent(boolean forceUpdate)
	{
		// The spinner starts only when the activity reports that an update actually began;
		// broadcasts later stop it.
		if(((BaseActivity)getActivity()).performAppContentUpdate(forceUpdate, false))
		{
			startEventsListRefreshingAnimation();
		}

		// Permission updates are checked on every content update, forced or not;
		// UPDATE_PERMISSIONS_FINISHED then rebuilds the list.
		PermissionsManager.getInstance(getActivity()).checkForPermissionsUpdates();
	}
	
	public void startEventsListRefreshingAnimation()
	{
		swipeRefreshLayout.setRefreshing(true);
	}
	
	public void stopEventsListRefreshingAnimation()
	{
		swipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * {@link SwipeRefreshLayout.OnRefreshListener#onRefresh()}
	 */
	@Override
	public void onRefresh()
	{
		// A pull gesture always forces an update, unlike the automatic update on resume.
		updateContent(true);
	}

	public boolean isSearchEventsListEnabled()
	{
		return searchEventsListEnabled;
	}

	public void setSearchEventsListEnabled(boolean searchEventsListEnabled)
	{
		this.searchEventsListEnabled = searchEventsListEnabled;
	}

	private boolean areTabsVisible()
	{
		return tabsVisible;
	}

	private void setTabsVisible(boolean tabsVisible)
	{
		this.tabsVisible = tabsVisible;
	}

	private void scheduleEventViewUpdate(String eventIdentifier)
	{
		// No item redraws are posted when the events list is disabled in the app configuration.
		if(!AppConfigurationProvider.isEventsListEnabled())
		{
			return;
		}

		// Posting on the main looper delays the redraw until the current broadcast handling has
		// finished.
		handler = new Handler(Looper.getMainLooper());
		
		EventsListFragment thisFragment = this;
		
		handler.post(() -> thisFragment.updateEventViewAppearance(eventIdentifier));
	}
	
	private void updateEventViewAppearance(String eventIdentifier)
	{

		// Grid items are found by using the Event object itself as the view tag, so only items
		// currently in the grid can match.
		Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);
		View eventItemView = eventsGridView.findViewWithTag(event);
		
		if(eventItemView != null)
		{
			// An item that is not found, for example one not in the current grid, is skipped; the
			// adapter redraws it when it is next bound.
			eventsAdapter.updateViewAppearanceAccordingToEventContentStatus(eventItemView);
		}
	}
	
	@Override
	public void configureFloatingMenu()
	{
		// Returns early when the host has no floating menu.
		CustomFloatingActionsMenu floatingMenu = ((BaseActivity)getActivity()).getFloatingActionsMenu();
		
		if(floatingMenu == null)
		{
			return;
		}
		
		// Remove all previous items
		if(floatingMenu.getListOfFloatingButtons().size() > 0)
		{	
			// Existing buttons are cleared first, since this runs on every resume, logout and
			// relayout and would otherwise add duplicates.
			floatingMenu.reset();
		}
		
		// Attach the floating button to the listview for hiding it
		if(eventsGridView != null)
		{
			// Hooks the menu to the grid's scroll detector so scrolling can hide the menu.
			floatingMenu.attachToListView(getListViewScrollDetector());
		}
		
		//
		// Update
		//
		FloatingActionButton updateButton = FloatingActionMenuUtils.getFloatingActionMenuButton(
				getActivity(),
				Integer.toString(R.id.refresh),
				LocalizationManager.getString("update"),
				R.drawable.menu_icons_update_normal,
				ColorUtils.getPrimaryColor());

		// Each button sends clicks back to onClick, which tells them apart by the string tag given
		// as the second argument.
		updateButton.setOnClickListener(this);
		floatingMenu.addButton(updateButton);
		
		//
		// Settings
		//
		FloatingActionButton settingsButton = FloatingActionMenuUtils.getFloatingActionMenuButton(
				getActivity(),
				Integer.toString(R.id.menu_section_general_settings),
				LocalizationManager.getString("settings"),
				R.drawable.menu_icons_settings_normal,
				ColorUtils.getPrimaryColor());

		settingsButton.setOnClickListener(this);
		floatingMenu.addButton(settingsButton);
		
		//
		// Legal
		//
		FloatingActionButton legalButton = FloatingActionMenuUtils.getFloatingActionMenuButton(
				getActivity(),
				Integer.toString(R.id.menu_section_general_legal),
				LocalizationManager.getString("licenses"),
				R.drawable.menu_icons_imprint_normal,
				ColorUtils.getPrimaryColor());

		legalButton.setOnClickListener(this);
		floatingMenu.addButton(legalButton);
		
		//
		// Networking
		//
		if(AppConfigurationProvider.isNetworkingAttendeeManagementEnabled())
		{
			// The button shows logout when an attendee is logged in and login otherwise, decided
			// at the time the menu is built.
			boolean isAttedeeLogged = NetworkingManager.getInstance(getActivity()).isAttendeeLogged();
			String loginOrLoutLabel = LocalizationManager.getString(isAttedeeLogged ? "logout" : "login");
			int loginOrLogoutIcon = isAttedeeLogged ? R.drawable.logout : R.drawable.login;

			this.loginOrAttendeeButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(),
					Integer.toString(R.id.loginOrAttendeeName),
					loginOrLoutLabel,
					loginOrLogoutIcon,
					ColorUtils.getPrimaryColor());

			loginOrAttendeeButton.setOnClickListener(this);
			floatingMenu.addButton(loginOrAttendeeButton);
		}
		
		// The menu is shown or hidden according to whether it ended up with any buttons.
		if(floatingMenu.getListOfFloatingButtons().size() == 0)
		{
			handleFloatingActionsMenuVisibility(View.GONE);
		}
		else
		{
			handleFloatingActionsMenuVisibility(View.VISIBLE);
		}
	}
}
