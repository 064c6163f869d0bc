/*
 * Lists the child categories of one product category and, when a booth list is supplied, the
 * matching booths through a second adapter. newInstance stores the meglink, sibling query,
 * category uuid and booths in the arguments. onCreate reads them back and registers adapters
 * through addAdapter, each with its own ListQueryProvider. onResume sets the title and restarts
 * the list loaders, so the queries rerun each time the fragment returns.
 */
package com.sollezo.listview;

import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;

public class CategoriesListViewFragment extends ListViewFragment {

	private static String categoryUuidKey = "categoryUuid", boothsKey = "booths", siblingQueryKey = "siblingQuery";

	private String categoryUuid, booths, siblingQuery;

	public static CategoriesListViewFragment newInstance(Meglink meglink, String siblingQuery, String categoryUuid, String booths){

		CategoriesListViewFragment fragment = new CategoriesListViewFragment();
		fragment.setMeglink(meglink);
		// Reuses an arguments bundle that is already attached, so its existing entries are kept.
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
        args.putString(siblingQueryKey, siblingQuery);
		args.putString(categoryUuidKey, categoryUuid);
		args.putString(boothsKey, booths);
		fragment.setArguments(args);

		return fragment;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
	public void onResume() {
		super.onResume();
		configureDrawerIndicatorVisibility(showErrorToast());
		if(!TextUtils.isEmpty(getTitle())){
			getActivity().setTitle(MeglinkUtils.getTitleForEntity(DatabaseEntityAliases.PRODUCT_CATEGORY, getTitle()));
		}
		restartListLoaders();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments have not been read yet, so siblingQuery is still null and this passes
		// true; the call below repeats it with the real value.
		configureDrawerIndicatorVisibility(showErrorToast());
		if(getArguments() != null){
			categoryUuid = getArguments().getString(categoryUuidKey);
            siblingQuery = getArguments().getString(siblingQueryKey);
            booths = getArguments().getString(boothsKey);
		}
        configureDrawerIndicatorVisibility(showErrorToast());
		setEmptyListText(LocalizationManager.getString("empty_table_view_text_category_details"));
		setShowSearchBox(false);
		updateBottomAdView();
		// The booth adapter is added only for a non-empty booths string, and always after the
		// category adapter.
		if(!TextUtils.isEmpty(booths)) {
			String query = DBQueriesProvider.getCategoryExhibitorsQuery(booths, false);

			setupBoothList(query, EntityColumns.FIRST_LETTER);
		}
	}

	/**
	 * Builds the PRODUCT_CATEGORY adapter with sections by first letter. With a category uuid,
	 * rows are limited to those whose parent uuid equals it, escaped by sqlEscapeString, so abc
	 * becomes 'abc'; without one, the provider query stays as the adapter supplied it.
	 */
	private void updateBottomAdView() {

		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityAliases.PRODUCT_CATEGORY);

		ListQueryProvider provider = adapter.getQueryProvider();

		provider.entity = DatabaseEntityAliases.PRODUCT_CATEGORY;
		provider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PRODUCT_CATEGORY);
		if(!TextUtils.isEmpty(categoryUuid)) {
			String selection = EntityColumns.PRODUCT_CATEGORY.PARENT_UUID+"="+android.database.DatabaseUtils.sqlEscapeString(categoryUuid);

			provider.query = DBQueriesProvider.getOnClickProductCategoryQuery(DatabaseEntityAliases.PRODUCT_CATEGORY, selection, null);
		}
		adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
		addAdapter(adapter);

	}
	private void setupBoothList(String query, String sectionLoopColumn){

		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityAliases.BOOTH);

		ListQueryProvider provider = adapter.getQueryProvider();

		provider.entity = DatabaseEntityAliases.BOOTH;
		provider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.BOOTH);
		provider.query = DBQueriesProvider.getOnClickProductCategoryQuery(DatabaseEntityAliases.BOOTH, query, null);

		adapter.setDisplaySection(true, sectionLoopColumn);
		addAdapter(adapter);
	}

    /**
     * True when siblingQuery is null or empty; the result is used only to drive the drawer
     * indicator.
     */
    private boolean showErrorToast() {
        return TextUtils.isEmpty(siblingQuery);
    }

}
