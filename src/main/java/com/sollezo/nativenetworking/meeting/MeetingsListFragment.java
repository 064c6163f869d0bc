/*
 * Shows meetings in a pull-to-refresh list that reads from a loader cursor and is refreshed from
 * the network. Creating the view, pulling to refresh and a network-state callback with its second
 * flag set all send GetAllMeetingRequest through redirectToLogin, which turns the spinner on.
 * onResponse and onErrorResponse turn it off, and a successful response restarts loader 0 so that
 * MeetingLoader's new cursor reaches MeetingsAdapter through onLoadFinished. The adapter starts
 * with no cursor, so the list stays empty until the first load finishes. Tapping a row opens the
 * detail screen for that row's UUID.
 */
package com.sollezo.nativenetworking.meeting;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.CustomSwipeRefreshLayout;

import java.util.Arrays;

public class MeetingsListFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
	{
	private MeetingsAdapter adapter;

	private String title;

	public CustomSwipeRefreshLayout swipeRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		this.adapter = new MeetingsAdapter(getActivity(), null);
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View fragmentView = inflater.inflate(R.layout.fragment_meetings, container, false);

		this.swipeRefreshLayout = fragmentView.findViewById(R.id.swipe_container);
		this.swipeRefreshLayout.setColorScheme(R.color.swip_refresh_layout_1, R.color.swip_refresh_layout_2, R.color.swip_refresh_layout_3, R.color.swip_refresh_layout_4);
		this.swipeRefreshLayout.setOnRefreshListener(this);

		// Pull-to-refresh is enabled only if NetworkStateManager reports a connection at this
		// moment, and this is evaluated once, here.
		setRefreshEnabled(true);
		// The spinner starts before any request, so loading shows until the first response or
		// error arrives.
		setSwipeRefreshing(true);
		this.setHasOptionsMenu(true);

		return fragmentView;
		}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
		{
		super.onViewCreated(view, savedInstanceState);

		ListView listView = view.findViewById(R.id.lstVwMessages);

		View footer = getListFooterView();
		// The footer is added as non-selectable, so taps on it never reach onItemClick. It goes in
		// before setAdapter, which older ListView versions require.
		if (footer != null)
			listView.addFooterView(footer, null, false);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		setListView(listView);

		setListViewScrollListener(this);

		TextView emptyTextView = view.findViewById(R.id.txtVwNoMessages);
		emptyTextView.setText(LocalizationManager.getString("no_meetings"));
		listView.setEmptyView(emptyTextView);

		// restartLoader drops any loader already registered under id 0 and starts a fresh
		// MeetingLoader.
		getLoaderManager().restartLoader(0x00, null, this);

		// The request is sent every time the view is created, not just the first time.
		redirectToLogin();
		}

	@Override
	public void onResume()
		{
		// The stored title is reapplied before the base class resumes.
		setTitle(this.title);
		super.onResume();
		}

	@Override
	public void onPause()
		{
		super.onPause();

		if (swipeRefreshLayout == null)
			return;

		// Stops the spinner while paused. A response arriving later calls
		// setSwipeRefreshing(false) anyway.
		this.swipeRefreshLayout.setRefreshing(false);
		this.swipeRefreshLayout.destroyDrawingCache();
		this.swipeRefreshLayout.clearAnimation();
		}

	@Override
	public void onDestroy()
		{
		super.onDestroy();

		if (swipeRefreshLayout != null)
			this.swipeRefreshLayout.setAcceptEvents();
		}

	@Override
	public void onRefresh()
		{
		this.redirectToLogin();
		}

	@Override
	public void handleNetworkStateChange(boolean isOffline, boolean isConnectedToWifi)
		{
		super.handleNetworkStateChange(isOffline, isConnectedToWifi);

		// BaseFragment passes whether the device was online, then whether it is online now.
		if (isConnectedToWifi)
			redirectToLogin();
		}

	@Override
	public void onResponse(Object response)
		{
		super.onResponse(response);

		// The spinner is stopped before the activity check, so a late response still clears it.
		setSwipeRefreshing(false);

		// Volley can answer after the fragment is detached. With no activity there is no loader
		// manager to restart.
		if (getActivity() == null)
			return;

		getLoaderManager().restartLoader(0x00, null, this);
		}

	@Override
	public void onErrorResponse(VolleyError error)
		{
		super.onErrorResponse(error);

		setSwipeRefreshing(false);

		if (getActivity() == null)
			return;

		NetworkingManager networkingManager = NetworkingManager.getInstance(getActivity());
		Attendee attendee = networkingManager.getLoggedAttendee();

		// The failure toast is shown only to a logged attendee who has not opted out. Otherwise
		// the only visible effect of the error is the stopped spinner.
		if (attendee != null && !attendee.isOptedOut())
			Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
		}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
		// Every loader id gets the same MeetingLoader, and args are ignored.
		return new MeetingLoader(getActivity(), null, true);
		}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
		{
		// changeCursor closes the previous cursor, so nothing else may keep using it after this.
		adapter.changeCursor(cursor);
		MainUtils.notifyAdapters(getActivity(), Arrays.asList((Object) adapter));
		}

	/**
	 * Nothing is released here: the adapter keeps its last cursor until the next changeCursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
		{
		}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{

		}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
		{

		}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		// For a CursorAdapter the item is the shared cursor moved to that row, so the UUID has to
		// be read now, before anything moves the cursor.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);

		int uuidColumnIndex = cursor.getColumnIndex("UUID");
		String uuid = cursor.getString(uuidColumnIndex);
		NetworkingFragmentUtils.openMeetingDetailViewScreen(getActivity(), uuid, this.isShowSubFragment());
		}

	@Override
	public void setTitle(String s)
		{
		// A null or empty title falls back to the general meetings key. Whatever is stored is then
		// looked up as a localization key, so callers pass keys, not display text.
		this.title = TextUtils.isEmpty(s) ? "menu_section_general_meetings" : s;
		this.title = LocalizationManager.getString(this.title);
		}

	private void redirectToLogin()
		{
		setSwipeRefreshing(true);
		// The fragment itself fills both listener slots of the request.
		getVolleyNetworkQueue().sendJSONRequest(GetAllMeetingRequest.createRequest(getActivity(), null, this, this));
		}

	private void setSwipeRefreshing(boolean refreshing)
		{
		if (swipeRefreshLayout == null)
			return;

		// A request to start spinning while the spinner is already running returns early, so
		// back-to-back refreshes don't restart the animation. Stopping always goes through.
		if (refreshing && swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
			return;

		this.swipeRefreshLayout.setRefreshing(refreshing);
		}

	private void setRefreshEnabled(boolean enabled)
		{
		if (swipeRefreshLayout == null)
			return;

		// Disabling always applies. A request to enable is replaced by the current connection
		// state, so passing true on an offline device still disables the gesture.
		if (!enabled)
			this.swipeRefreshLayout.setEnabled(enabled);

		else
			{
			NetworkStateManager networkStateManager = NetworkStateManager.getInstance();

			enabled = networkStateManager.isConnectedToNetwork(getActivity());
			this.swipeRefreshLayout.setEnabled(enabled);
			}
		}
	}
