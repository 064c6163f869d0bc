/*
 * List fragment that draws its own title bar: onCreateView puts a bar built from the title
 * argument above the list view created by ListViewFragment, inside a vertical LinearLayout.
 */
package com.sollezo.listview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sollezo.meglinks.Meglink;

public class ListViewFragmentWithFakeActionBar extends ListViewFragment {
	
	private static String sessionTypeKey = "sessionType", titleKey = "title";
		
	int sessionType;
	
	String title;
	
	/**
	 * Wraps the raw link string in a new Meglink and stores sessionType and title in the
	 * arguments, reusing a bundle that is already attached.
	 */
	public static ListViewFragmentWithFakeActionBar newInstance(String title, String link, int sessionType){
		
		ListViewFragmentWithFakeActionBar fragment = new ListViewFragmentWithFakeActionBar();
		fragment.setMeglink(new Meglink(link));
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putInt(sessionTypeKey, sessionType);
		args.putString(titleKey, title);
		fragment.setArguments(args);

		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View listView = super.onCreateView(inflater, container, savedInstanceState);
		// The arguments are read here, not in onCreate, so title stays null until the view is
		// created.
		if(getArguments() != null){
			sessionType = getArguments().getInt(sessionTypeKey);
			title = getArguments().getString(titleKey);
		}		
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(getLayoutLikeActionBarWithUpIcon(title));
		layout.addView(listView);
		
		return layout;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the Holo Light theme and hides the drawer indicator; the bar built in onCreateView
		// carries the up icon instead.
		setStyle(2, android.R.style.Theme_Holo_Light);
		configureDrawerIndicatorVisibility(false);
	}
}
