package com.sollezo.menu;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.beacons.BeaconsManager;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.news.NewsRSSDownloadManagerTask;
import com.sollezo.news.NewsRSSUtils;
import com.sollezo.news.NewsUrlItem;
import com.sollezo.utils.ActionBarUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.ShortcutsManager;
import com.sollezo.widget.MegTextView;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Instrumented
public class MenuFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AbsListView.OnScrollListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
	View rootView;
    ExpandableListView menuList;
    View footerView;

    NewsRSSDownloadManagerTask newsRssTask;
    private MenuAdapter adapter;
    private List<MenuSection> menuSections;

    /**
     * Loader id of the news tab query. Per-feed loaders use ids from 1008 upward (first feed: 10 +
     * 1 + 997), so they never collide with 998.
     */
    private int newsLoaderId = 998;
    /**
     * Set on the list in onCreateView; onChildClick ignores any list that lacks this tag.
     */
    private String menuListTag = "menu_list";
    /**
     * Maps each per-feed loader id to its tab uuid, with an empty uuid stored as "news_feed", so
     * onLoadFinished can zero a badge when a cursor comes back empty. restartNewsLoaders
     * overwrites entries and nothing removes them.
     */
    private Hashtable<Integer, String> tabLoaderUuids = new Hashtable<Integer, String>();

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only fills menuSections; the adapter gets no groups until rebuildMenuList runs, at the
        // latest when the news loader started in onResume finishes.
        loadMenuSections();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.menu_fragment, null);
        // Starts with no groups; rebuildMenuList clears it and adds the sections.
        adapter = new MenuAdapter(getActivity(), new Vector<>());

        styleHeader(rootView);

        menuList = (ExpandableListView)rootView.findViewById(R.id.menu_list);
        menuList.setTag(menuListTag);
        menuList.setVisibility(View.VISIBLE);

		// In landscape the cached footer view is added to the list so it scrolls with the items;
		// in portrait the fixed footer in the layout is styled instead, and styleFooter hides that
		// fixed footer in landscape.
		if (OrientationUtils.INSTANCE.isInLandscapeMode(getActivity())) {
			menuList.addFooterView(this.getFooterView());
		}
		else {
			styleFooter(rootView);
		}

        menuList.setAdapter(adapter);
        menuList.setOnChildClickListener(this);
        menuList.setOnGroupClickListener(this);
        // A zero (transparent) cache color hint keeps the list from drawing a solid color behind
        // its rows while scrolling.
        menuList.setCacheColorHint(0);
        menuList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        menuList.setOnScrollListener(this);

        // Remove default group indicator.
        menuList.setGroupIndicator(null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting the loaders on every resume recounts the unread badges, and the news loader's
        // completion rebuilds the menu and starts a fresh RSS download.
        this.restartNewsLoaders();

		this.styleFooter(this.getView());
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		this.updateFragment();

		// getFooterView returns one cached instance, so the view added here is the same one the
		// portrait branch removes before restyling the fixed footer.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (this.menuList != null) {
				this.menuList.addFooterView(this.getFooterView());
			}
		}
		else {
			if (this.menuList != null) {
				this.menuList.removeFooterView(this.getFooterView());
				this.styleFooter(this.getView());
			}
		}
	}


	@Override
    public void updateFragment() {
        // Without a current event nothing is refreshed. Otherwise both menu configurations are
        // updated before reloadMenu reads the sections, and header and footer are restyled only
        // once a view exists.
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            return;
        }

        currentEvent.getConfiguration("android_menu").update();

        currentEvent.getConfiguration("android_menu_icons").update();

        this.reloadMenu();

        if (this.getView() == null) {
	        return;
        }

		this.styleFooter(this.getView());
		this.styleHeader(this.getView());
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view
     * 		The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_menu_icon) {
	        MainUtils.closeNavigationDrawer(getActivity()); // hides the navigation drawers
        } else if (view.getId() == R.id.meg_text) {
			Bundle fragmentBundle = new Bundle();
			fragmentBundle.putString("TITLE_BUNDLE", LocalizationManager.getString("about_this_app_label"));
			fragmentBundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://general/about_this_app"));

			FragmentLauncher.handleMeglink(getActivity(), fragmentBundle);
        } else if (view.getId() == R.id.loginOrAttendeeName || view.getId() == R.id.image_layout || view.getId() == R.id.img_indicator) {
            // A user who is not logged in gets the drawer closed and the my_profile meglink
            // launched; a logged user goes straight to openMyProfileScreen.
            if (!NetworkingManager.getInstance(getActivity()).isAttendeeLogged()) {
	            MainUtils.closeNavigationDrawer(getActivity());

	            Bundle fragmentBundle = new Bundle();
	            Meglink meglink = new Meglink("meglink://networking/my_profile");
	            fragmentBundle.putParcelable("MEGLINK_BUNDLE", meglink);

	            FragmentLauncher.handleMeglink(getActivity(), fragmentBundle);
            } else {
                NetworkingFragmentUtils.openMyProfileScreen(getActivity());
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View arg1, int groupPosition, int childPosition, long id) {
        // Only clicks on the tagged menu list that land on a MenuShortcutItem launch anything. The
        // restricted item is copied onto the meglink, the shortcut is marked selected before
        // launching, and CLEAN_SUB_BACKSTACK is set to true. Every path returns false, so the
        // click is never reported as consumed.
        if (parent.getTag() == null) { return false; }
        if (!parent.getTag().equals(menuListTag)) { return false; }

        if (!(adapter.getChild(groupPosition, childPosition) instanceof MenuShortcutItem)) {
            return false;
        }
        MenuShortcutItem item = (MenuShortcutItem)adapter.getChild(groupPosition, childPosition);
        if (item == null) {
	        return false;
        }

        Meglink meglink = new Meglink(item.getLocation());
        if (item.getRestrictedItem() != null) {
            meglink.setRestrictedItem(item.getRestrictedItem());
        }

	    // mark the shortcut as selected on the ShortcutsManager
	    ShortcutsManager.getInstance(getActivity()).setShortcutSelected(meglink);

        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putString("TITLE_BUNDLE", item.getTitle());
        fragmentBundle.putParcelable("MEGLINK_BUNDLE", meglink);
        fragmentBundle.putBoolean("CLEAN_SUB_BACKSTACK", true);

        FragmentLauncher.handleMeglink(getActivity(), fragmentBundle);
	    return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The news loader id gets the news_feed tab query. Any other id is a per-feed loader that
        // needs both bundle strings from restartNewsLoaders; with no bundle, no loader is created.
        if (loaderId == newsLoaderId) {
            return DBQueriesProvider.getMoreTabQuery(getActivity(), EntityColumns.TITLE, "news_feed",
                    null, false, true).toCursorLoader(getActivity());
        }

        if (args == null) { return null; }

        return DBQueriesProvider.getUnReadEventNewsQuery(args.getString("moreTabUuid"),
                args.getString("moreTabLink")).toCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> menuLoader, Cursor cursor) {
        // The news cursor itself is not read. A new RSS task starts only when none exists yet or
        // the previous one has FINISHED, so a pending or running download is never duplicated.
        if (menuLoader.getId() == newsLoaderId) {
            // Always refresh feeds to get the newest news in every time we access the MenuFragment

            if (newsRssTask != null) {
                if (newsRssTask.getStatus() == AsyncTask.Status.FINISHED) {
                    newsRssTask = new NewsRSSDownloadManagerTask(getActivity());
	                AsyncTaskInstrumentation.execute(newsRssTask);
                }
            } else {
                newsRssTask = new NewsRSSDownloadManagerTask(getActivity());
	            AsyncTaskInstrumentation.execute(newsRssTask);
            }

            this.rebuildMenuList();
            return;
        }

        if (adapter == null || cursor == null) {
	        return;
        }

        // The badge is the number of unread rows. For example, three rows whose first
        // MORE_TAB_UUID is "abc" set badge "abc" to 3. An empty cursor for loader 1008, mapped to
        // "news_feed", sets that badge to 0, and an empty cursor with no mapping changes nothing.
        // An empty uuid in a row also falls back to "news_feed".
        int count = cursor.getCount();
        // An empty result uses the tab uuid recorded for this loader, so its badge is set to zero.
        String moreTabUuid = tabLoaderUuids.get(menuLoader.getId());
        if (cursor.moveToFirst()) {
            moreTabUuid = cursor.getString(cursor
                    .getColumnIndex(EntityColumns.EVENT_NEWS.MORE_TAB_UUID));
        } else if (moreTabUuid == null) {
	        return;
        }
        if (TextUtils.isEmpty(moreTabUuid)) {
            moreTabUuid = "news_feed";
        }

        // The count is stored first, and the adapter is then notified so the rows redraw with the
        // new badge.
        MenuManager.getInstance(getActivity()).putBadgeCount(moreTabUuid, count);
        MainUtils.notifyAdapters(getActivity(), Arrays.asList((Object) adapter));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadCastEvent) {
        // The base class handles the event first. After that, only the first matching action below
        // runs, because each branch returns.
        super.handleBroadcastEvent(broadCastEvent);

        if (broadCastEvent == null) {
	        return;
        }

        BroadcastEvent.BroadcastEventAction action = broadCastEvent.getBroadcastEventAction();
        if (action == null) {
	        return;
        }
        if (action == BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER) {
            this.rebuildMenuList();
	        return;
        }

        if (action == BroadcastEvent.BroadcastEventAction.UPDATE_MENU) {
	        this.reloadMenu();
	        return;
        }

        if (action == BroadcastEvent.BroadcastEventAction.NETWORKING_LOGOUT_SUCCESSFUL
                || action == BroadcastEvent.BroadcastEventAction.NETWORKING_STATUS_CHANGED) {
            this.styleFooter(this.getView());
	        return;
        }

        if (action == BroadcastEvent.BroadcastEventAction.UPDATE_PERMISSIONS_FINISHED) {
			this.updateFragment();
	        return;
        }

        if (action == BroadcastEvent.BroadcastEventAction.NETWORKING_MESSAGE_RECEIVED
                || action == BroadcastEvent.BroadcastEventAction.NETWORKING_MEETING_RECEIVED) {
            this.rebuildMenuList();
	        return;
        }

		if (action == BroadcastEvent.BroadcastEventAction.EVENT_PACKAGE_UPDATE_INSTALLED) {
			// Update if the installed package affects the menu
			Bundle parameters = broadCastEvent.getBundle();
			if (parameters == null) {
				return;
			}

			String packageName = parameters.getString("BROADCAST_PARAM_PACKAGE_NAME");
			if (packageName == null) {
				return;
			}

			// Only these five configuration packages trigger a full update; any other installed
			// package is ignored.
			if (packageName.equals("android_general") ||
					packageName.equals("android_i18n") ||
					packageName.equals("android_menu_icons") ||
					packageName.equals("android_menu") ||
					packageName.equals("android_data")) {
				this.updateFragment();
			}

			return;
		}

		if (action == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED) {
			this.updateFragment();
			return;
		}

		if (action == BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED) {
			this.styleFooter(this.getView());
		}
    }

	//region Private methods
	private void loadMenuSections() {
		// If the provider throws, the exception is printed and menuSections keeps its previous
		// value, which is null on the first call.
		try {
			this.menuSections = CurrentEventConfigurationProvider.getMenuSectionsList();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (this.menuSections != null) {
			for (int i = 0; i < this.menuSections.size(); i++) {
				MenuSection section = this.menuSections.get(i);

				if (section != null) {
					ArrayList<MenuShortcutItem> shortcutItems = section.getMenuItems();

					if (shortcutItems != null) {
						MenuShortcutItem itemToRemove = null;

						// remove beacons settings shortcut if beacons are not available on the device
						for (MenuShortcutItem shortcutItem : shortcutItems) {
							if (shortcutItem.getTitle().equals("menu_section_general_ibeacons_settings")) {
								if (!BeaconsManager.getInstance(this.getActivity().getApplicationContext()).isBeaconServiceAvailable()) {
									itemToRemove = shortcutItem;
									break;
								}
							}
						}

						if (itemToRemove != null) {
							shortcutItems.remove(itemToRemove);
						}
					}
				}
			}
		}
	}

    private void rebuildMenuList() {
        try {
	        // Without an adapter there is nothing to fill, for instance before onCreateView has
	        // run.
	        if (adapter == null) {
		        return;
	        }

	        // Remember which groups are expanded, clean the adapter, then re-add the groups and expand the groups.
            adapter.clear();
            // Group index equals the section's position in menuSections. Expandable sections
            // restore their own flag, and non-expandable ones are always expanded so their
            // children stay visible.
            Hashtable<Integer, Boolean> groupExpandStatus = new Hashtable<Integer, Boolean>();

            if (menuSections != null && menuSections.size() > 0) {
                for (int i = 0; i < menuSections.size(); i++) {
                    MenuSection section = menuSections.get(i);

                    adapter.addSection(section);
                    if (section.isExpandable()) {
                        groupExpandStatus.put(i, section.isExpanded());
                    } else {
                        groupExpandStatus.put(i, true);
                    }
                }
            }

            // The adapter is notified before the expand and collapse calls so that the list
            // already knows the new groups. Any exception in this method is caught and printed,
            // which can leave the menu partly rebuilt.
            MainUtils.notifyAdapters(getActivity(), Arrays.asList((Object) adapter));
            for (Integer groupIndex : groupExpandStatus.keySet()) {
                if (groupExpandStatus.get(groupIndex)) {
                    menuList.expandGroup(groupIndex);
                } else {
                    menuList.collapseGroup(groupIndex);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void styleHeader(View rootView) {
        if (rootView == null) {
	        return;
        }

        View header = rootView.findViewById(R.id.menu_header);

	    // From KitKat on, the header is padded at the top by the status bar height.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    header.setPadding(0, ActionBarUtils.getStatusBarHeight(getActivity()), 0, 0);
	    }

        int color = CurrentEventConfigurationProvider.getEventPrimaryColor();
        // The text color is derived from the primary background color, and it is used for both the
        // event name and the close icon tint.
        int textColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

        header.setBackgroundColor(color);

        TextView requestCodeTextView = (TextView)header.findViewById(R.id.menu_header_text);
	    if (requestCodeTextView != null) {
		    requestCodeTextView.setText(CurrentEventConfigurationProvider.getEventDisplayName());
		    requestCodeTextView.setTextColor(textColor);
	    }

        ImageView closeMenuIcon = (ImageView)header.findViewById(R.id.close_menu_icon);

	    if (closeMenuIcon != null) {
		    // Set the color filter for the close icon.
		    closeMenuIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		    closeMenuIcon.setOnClickListener(this);
        }
    }

    private View getFooterView() {
        // Inflated and styled only once, then cached. onConfigurationChanged relies on getting the
        // same instance back when it adds and removes the footer.
        if (footerView != null) {
	        return footerView;
        }

        footerView = View.inflate(getActivity(), R.layout.menu_footer, null);
        footerView.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

		this.styleFooter(footerView);

        return footerView;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        MenuSection section = (MenuSection)adapter.getGroup(groupPosition);
        if (section == null) {
	        return false;
        }

        // A section with a location opens it like a shortcut, being marked selected and launched
        // by meglink, before its expansion is handled.
        if (!TextUtils.isEmpty(section.getLocation())) {
            Meglink meglink = new Meglink(section.getLocation());

            if (section.getRestrictedItem() != null) {
                meglink.setRestrictedItem(section.getRestrictedItem());
            }

	        // Mark the shortcut as selected on the ShortcutsManager.
	        ShortcutsManager.getInstance(getActivity()).setShortcutSelected(meglink);

            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putString("TITLE_BUNDLE", section.getTitle());
            fragmentBundle.putParcelable("MEGLINK_BUNDLE", meglink);

            FragmentLauncher.handleMeglink(getActivity(), fragmentBundle);
        }

        // An expandable section toggles its flag in menuSections, which rebuildMenuList restores
        // later, and returns false so the list performs its own expand or collapse. A
        // non-expandable section returns true, consuming the click so it stays expanded. The index
        // lookup depends on rebuildMenuList adding the groups in menuSections order.
        if (section.isExpandable()) {
			this.menuSections.get(groupPosition).toggleExpanded();

            return false;
        } else {
            return true;
        }
    }

	private void styleFooter(View rootView) {
		if (rootView == null) {
			return;
		}

		View footer = rootView.findViewById(R.id.menu_footer_fixed);

		if (footer != null) {
			footer.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

			if (OrientationUtils.INSTANCE.isInLandscapeMode(getActivity())) {
				footer.setVisibility(View.GONE);
			} else {
				footer.setVisibility(View.VISIBLE);
				rootView = footer;
			}
		}

		this.setCopyrightText(rootView);
		this.styleNetworkingSection(rootView);
	}

	private void setCopyrightText(View rootView) {
		if (rootView == null) {
			return;
		}

		rootView.findViewById(R.id.meg_text).setVisibility(View.GONE);

		String copyrightText = AppConfigurationProvider.isGlobitApp() ? LocalizationManager.getString("copyright_by_globit") :
				LocalizationManager.getString("copyright_by");
		if (TextUtils.isEmpty(copyrightText)) {
			return;
		}

		rootView.findViewById(R.id.meg_text).setVisibility(View.VISIBLE);
		String currentYear = new SimpleDateFormat("yyyy", LocalizationManager.getLocale(getActivity())).format(Calendar.getInstance().getTime());

		((TextView) rootView.findViewById(R.id.meg_text)).setText("© ".concat(currentYear).concat(" ").concat(copyrightText));
		rootView.findViewById(R.id.meg_text).setOnClickListener(this);
	}

	private void styleNetworkingSection(View rootView) {
		if (rootView == null) {
			return;
		}

		MegTextView loginOrAttendeeName = (MegTextView) rootView.findViewById(R.id.loginOrAttendeeName);
		loginOrAttendeeName.setOnClickListener(this);

		ImageView imgIndicator = (ImageView) rootView.findViewById(R.id.img_indicator);
		imgIndicator.setColorFilter(getActivity().getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
		imgIndicator.setOnClickListener(this);

		//hide loginOrAttendeeNameLayout in menu footer if attendee management is not enabled
		rootView.findViewById(R.id.loginOrAttendeeNameLayout).setVisibility(View.GONE);
		if (!AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) {
			return;
		}

		rootView.findViewById(R.id.loginOrAttendeeNameLayout).setVisibility(View.VISIBLE);
		View imageLayout = rootView.findViewById(R.id.image_layout);
		View menuFooterTop = rootView.findViewById(R.id.menu_footer_top);

		Attendee attendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
		// The logged branch needs both the login flag and a non-null attendee. It adds 30 px of
		// top padding, shows the photo and top area, and aligns the name to the start. Otherwise
		// the photo is hidden and a right-aligned login label is shown, with its wording chosen by
		// isGlobitApp.
		if (NetworkingManager.getInstance(getActivity()).isAttendeeLogged() && attendee != null) {
			imgIndicator.setPadding(0, 30, 0, 0);
			loginOrAttendeeName.setPadding(0, 30, 0, 0);

			menuFooterTop.setVisibility(View.VISIBLE);
			imageLayout.setVisibility(View.VISIBLE);
			imageLayout.setOnClickListener(this);

			loginOrAttendeeName.setText(attendee.getFullName());
			loginOrAttendeeName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

			// load image
			ImageView image = (ImageView) rootView.findViewById(R.id.image);
			Drawable placeholder = getActivity().getResources().getDrawable(R.drawable.logged_out_attendee);
			// The logged_out_attendee drawable serves as the placeholder while the attendee image
			// URL loads.
			ImageUtils.loadImage(getActivity(), attendee.getTableImageUrl(), placeholder, image, true);
		} else {
			imgIndicator.setPadding(0, 0, 0, 0);
			loginOrAttendeeName.setPadding(0, 0, 0, 0);

			imageLayout.setVisibility(View.GONE);
			menuFooterTop.setVisibility(View.GONE);

			loginOrAttendeeName.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

			if (AppConfigurationProvider.isGlobitApp()) {
				loginOrAttendeeName.setText(LocalizationManager.getString("menu_section_networking_login"));
			} else {
				loginOrAttendeeName.setText(LocalizationManager.getString("menu_section_networking_login_registration"));
			}
		}
	}

	private void restartNewsLoaders() {
		// Reload tabs list when updating.
		this.getLoaderManager().restartLoader(newsLoaderId, null, this);

		ArrayList<NewsUrlItem> newsFeedUrlItems = NewsRSSUtils.getNewsFeedUrls(getActivity());
		if (newsFeedUrlItems == null) {
			return;
		}

		// Feed n, counting from 1, gets loader id 10 + n + 997, for example 1008 for the first
		// feed and 1009 for the second. Its uuid is recorded before the restart, so onLoadFinished
		// can find it even for an empty result.
		int tabLoaderId = 10;
		for (NewsUrlItem newsFeedUrlItem : newsFeedUrlItems) {
			tabLoaderId++;
			Bundle bundle = new Bundle();

			bundle.putString("moreTabUuid", newsFeedUrlItem.getMoreTabUuid());
			String feedTabUuid = newsFeedUrlItem.getMoreTabUuid();
			tabLoaderUuids.put(tabLoaderId + 997, TextUtils.isEmpty(feedTabUuid) ? "news_feed" : feedTabUuid);
			bundle.putString("moreTabLink", newsFeedUrlItem.getNewsFeedUrl());

			this.getLoaderManager().restartLoader(tabLoaderId + 997, bundle, this);
		}
	}

	private void reloadMenu() {
		// The adapter is recreated only when missing. The sections are then reloaded and the list
		// rebuilt, and restarting the loaders refreshes the badges.
		if (adapter == null) {
			adapter = new MenuAdapter(this.getActivity(), new Vector<>());
		}

		this.loadMenuSections();
		this.rebuildMenuList();
		this.restartNewsLoaders();
	}

	//endregion Private methods

	public static List<String> moreTabItemsBlackList = Arrays.asList("justbook",
            "hotels", "parking", "trains",
            "flights", "car_rental", "city_info",
            "matchmaking", "event_information",
            "information", "tickets", "travel_info",
            "imprint", "news_feed");
}
