/*
 * Flattens a cursor of attendee sections into one list. Each section with a positive count
 * contributes a header row followed by that many cell rows, and the cells are bound from
 * per-section child cursors supplied separately. changeCursor installs the section cursor and
 * rebuilds the per-section counts. updateSectionCursor attaches or replaces one section's rows and
 * notifies listeners when that section's size changes. While building views, the adapter asks its
 * observer to sync or reload sections, and draws loading or failed placeholders for rows without
 * data. It also toggles favorites and tracks a multi-pane selection of attendee UUIDs.
 */
package com.sollezo.nativenetworking.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.listbottomlabel.ListViewBottomLabelUtils;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.tags.Tag;
import com.sollezo.nativenetworking.tags.TagsManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AttendeeSectionAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * UUIDs highlighted in multi-pane mode. toggleSelection removes an existing entry before it
     * would add one, so no UUID appears twice.
     */
    private ArrayList<String> selectedUuids = new ArrayList<String>();


    /**
     * These must match the literal 0 and 1 that getSectionInfo writes, and both must stay below
     * getViewTypeCount.
     */
    private final int headerViewType = 0,
            cellViewType = 1;


    /**
     * Rebinds visible rows in place by passing attached child i to getView as the convertView for
     * position firstVisiblePosition + i. Only rows that getView reuses are updated; any newly
     * inflated view it returns is discarded.
     */
    public void shouldNotifyList(ListView listView) {
        if (listView == null)
            return;

        int childCount = listView.getChildCount();
        int firstVisibleItem = listView.getFirstVisiblePosition();

        //update the list view if necessary manually
        for (int i = 0; i < childCount; i++) {
            View childView = listView.getChildAt(i);
            getView(firstVisibleItem + i, childView, listView);
        }
    }


    public static interface OnTagSelectedObserver {
        void onTagSelected(Tag selectedTag);
    }

    /**
     * Interface to notify the caller that a network call must be made to update or load a section.
     */
    public interface OnSectionRefreshRequiredObserver {

        /**
         * Called to request the refresh for a section.
         *
         * @param label label for the section
         * @param etag  etag of the section, requested only for verification purposes
         * @return true if the caller has scheduled the synchronization
         */
        boolean onSectionRefreshRequired(String label, String etag);

        /**
         * Called when a section's cursor is missing or closed and must be loaded again.
         *
         * @param label section label
         */
        void onSectionRequired(String label);
    }

    /**
     * One row per section with LABEL, ITEMS_COUNT and ETAG columns, in display order. Its cursor
     * position is shared by several methods, and each one moves it before reading.
     */
    private Cursor sectionCursor;
    private Map<String, Cursor> childCursors;
    /**
     * Cell rows per section label. A section counted 0 gets no header either.
     */
    private Map<String, Integer> sectionCounts;
    /**
     * Row index of each label in sectionCursor, so updateSectionCursor can reach that section's
     * ITEMS_COUNT.
     */
    private Map<String, Integer> sectionPositions;
    /**
     * One reused record for the last position looked up. Each new lookup overwrites it, which is
     * why getItem returns a clone.
     */
    private AttendeeSectionInfo cachedInfo;
    Context context;
    private LayoutInflater inflater;
    private int labelColumn, itemsCountColumn, etagColumn;
    private boolean placeholdersHidden,
            useCachedCounts;
    private int headerLayoutId, cellLayoutId;
    private int totalCount = -1; //total number of rows, -1 when it must be recomputed
    private OnSectionRefreshRequiredObserver sectionRefreshObserver;
    private OnTagSelectedObserver tagSelectedObserver;

    /**
     * Labels of sections that had rows on screen at the last recording. A section missing from
     * this set gets a refresh request on its next view.
     */
    private Set<String> renderedSections;

    public AttendeeSectionAdapter(Context context, int headerLayoutId, int cellLayoutId, OnSectionRefreshRequiredObserver observer, OnTagSelectedObserver tagSelectedObserver) {
        this.context = context;
        childCursors = new HashMap<String, Cursor>();
        sectionCounts = new HashMap<String, Integer>();
        sectionPositions = new HashMap<String, Integer>();
        cachedInfo = new AttendeeSectionInfo();
        this.headerLayoutId = headerLayoutId;
        this.cellLayoutId = cellLayoutId;
        this.inflater = LayoutInflater.from(context);
        this.sectionRefreshObserver = observer;
        this.tagSelectedObserver = tagSelectedObserver;
        renderedSections = new HashSet<String>();

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        if (totalCount < 0)
            computeTotalCount();
        return totalCount;
    }

    @Override
    public AttendeeSectionInfo getItem(int position) {
        return getSectionInfo(position).clone();
    }

    @Override
    public long getItemId(int position) {
        AttendeeSectionInfo info = getSectionInfo(position);
        // Ids add the child cursor's hash to the position values, so they change whenever a cursor
        // is replaced. Rows of a section without a child cursor all get id 0.
        if (info.getChildCursor() == null)
            return 0;
        else
            return info.getChildCursor().hashCode() + info.getTopCount() + info.getDecodedPosition() + info.getOriginalPosition();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View holderView = inflater.inflate(headerLayoutId, parent, false);
        AttendeeSectionInfo sectionInfo = getSectionInfo(position);
        // Must run after getSectionInfo, because refreshCurrentSection reads the section index
        // that the lookup just stored in cachedInfo.
        boolean requestedSync = refreshCurrentSection();
        boolean shouldShowSection = shouldShowSection(sectionInfo);
        boolean shouldRecordHeader = false;
        if (sectionInfo.getViewType() == headerViewType) {
            if (shouldShowSection) {
                ((ListView) parent).setDividerHeight(Utils.dpToPx(1, context));
                shouldRecordHeader = true;
                holderView = getHeaderView(sectionInfo, convertView, parent);
            } else {
                ((ListView) parent).setDividerHeight(0);
            }
        }

        if (sectionInfo.getViewType() == cellViewType) {
            holderView = getCellView(sectionInfo, convertView, parent, requestedSync);

        }

        if (holderView != null)
            holderView.setTag(R.id.lblListHeader, sectionInfo.getSectionLabel());

        // The set is rebuilt from the attached children, which may not yet include this view, so
        // this label is added after rebuilding.
        if (shouldRecordHeader || !renderedSections.contains(sectionInfo.getSectionLabel())) {
            recordRenderedHeaders((ListView) parent);
            renderedSections.add(sectionInfo.getSectionLabel());
        }
        return holderView;
    }

    @Override
    public int getItemViewType(int position) {
        return getSectionInfo(position).getViewType();
    }

    void changeCursor(Cursor cursor) {
        // totalCount may be -1 after invalidation, and that always counts as a size change.
        // Listeners are notified when the row count changes or a different cursor was installed.
        int originalSize = totalCount;
        Cursor old = swapCursor(cursor);
        if (old != null)
            old.close();

        int newSize = getCount();
        if (newSize != originalSize || old != cursor)
            MainUtils.notifyAdapters(context, Arrays.asList(this));
    }

    void updateSectionCursor(String sectionLabel, Cursor cursor) {
        // Example with cached counts off: the section row says ITEMS_COUNT 10 and the new cursor
        // holds 4 rows, so newSize is 10 and six cells show placeholders. With cached counts on,
        // newSize is 4.
        int newSize = cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        int savedSize = sectionCounts != null ? sectionCounts.get(sectionLabel) : 0;
        if (!isUseCachedCounts()) {
            Integer position = sectionPositions != null ? sectionPositions.get(sectionLabel) : null;
            if (position != null && sectionCursor != null && position < sectionCursor.getCount()) {
                if (sectionCursor.moveToPosition(position)) {
                    newSize = Math.max(sectionCursor.getInt(itemsCountColumn), newSize);
                }
            } else
                newSize = Math.max(0, newSize);
        }

        // The replaced cursor is closed here, so a caller must not keep using a cursor it passed
        // earlier for the same label.
        Cursor old = replaceChildCursor(sectionLabel, cursor);
        if (old != null)
            old.close();

        // Positions and the total depend only on the counts, so they are rebuilt and listeners
        // notified only when this section's size changed.
        if (newSize != savedSize) {
            sectionCounts.put(sectionLabel, newSize);
            invalidateCache();
            MainUtils.notifyAdapters(context, Arrays.asList(this));
        }
    }

    /**
     * Indicates if using cached values is set.
     * When not set, the item count stored for a section is used as a lower bound for its size.
     *
     * @return true if the flag setting is enabled
     */
    boolean isUseCachedCounts() {
        return useCachedCounts;
    }

    /**
     * Sets a boolean flag to indicate if this list should use cached values
     *
     * @param useCachedCounts indicates if the adapter should use cached values
     */
    void setUseCachedCounts(boolean useCachedCounts) {
        this.useCachedCounts = useCachedCounts;
    }

    /**
     * Sets the boolean value to hide placeholders. Setting this value to true will make the adapter remove ANY placeholders in the
     * result.
     *
     * @param hidden indicates if the placeholders should be hidden
     */
    void setPlaceholdersHidden(boolean hidden) {
        placeholdersHidden = hidden;
    }

    boolean arePlaceholdersHidden() {
        return placeholdersHidden;
    }


    /**
     * Walks the section rows in order, skipping sections counted 0, until the position falls
     * inside a block made of a header plus its cells. Example with counts A=2, B=0, C=3: position
     * 0 is A's header and 1–2 are A's cells. Position 3 is C's header, with topCount 3 and section
     * index 2, because B still advances the index. Position 5 is C's decoded row 2.
     */
    private AttendeeSectionInfo getSectionInfo(int originalPosition) {
        //check if we have the info in the cache
        if (this.cachedInfo.getOriginalPosition() == originalPosition && this.cachedInfo.getChildCursor() != null)
            return this.cachedInfo;

        if (sectionCursor != null && !sectionCursor.isClosed() && sectionCursor.moveToFirst()) {
            int positionInList, originalCount = 0,
                    sectionIndex = 0;

            do {
                String sectionLabel = sectionCursor.getString(labelColumn);
                int sectionSize = sectionCounts.get(sectionLabel);
                if (sectionSize > 0) {
                    positionInList = sectionSize + 1 + originalCount;
                    if (originalPosition < positionInList) {
                        this.cachedInfo.setOriginalPosition(originalPosition);
                        this.cachedInfo.setDecodedPosition(originalPosition - originalCount);
                        // Decoded position 0 is the header; cells are numbered from 1.
                        this.cachedInfo.setViewType(cachedInfo.getDecodedPosition() == 0 ? 0 : 1);
                        this.cachedInfo.setSectionLabel(sectionLabel);
                        this.cachedInfo.setChildCursor(childCursors.get(cachedInfo.getSectionLabel()));
                        this.cachedInfo.setTopCount(originalCount);
                        this.cachedInfo.setSectionIndex(sectionIndex);
                        break;
                    }
                    originalCount = positionInList;
                }
                sectionIndex++;
            }
            while (sectionCursor.moveToNext());
        }


        // If the position lies past the last row, or no section cursor is usable, the previous
        // cachedInfo contents are returned unchanged.
        return this.cachedInfo;

    }

    private View getHeaderView(AttendeeSectionInfo sectionInfo, View convertView, ViewGroup viewGroup) {
        Object tag = convertView != null ? convertView.getTag(headerLayoutId) : null;
        View cell = tag != null ? convertView : inflater.inflate(headerLayoutId, viewGroup, false);

        String headerText = sectionInfo.getSectionLabel();
        TextView labelView = (TextView) cell.findViewById(R.id.lblListHeader);
        labelView.setText(headerText);

        return cell;
    }

    private View getCellView(AttendeeSectionInfo sectionInfo, View convertView, ViewGroup viewGroup, boolean requestedSync) {
        // A recycled view is reused only if it carries the map tagged under cellLayoutId on its
        // first inflation; this keeps header views from being bound as cells.
        Object tag = convertView != null ? convertView.getTag(cellLayoutId) : null;
        View cell = tag != null ? convertView : inflater.inflate(cellLayoutId, viewGroup, false);
        if (tag == null)
            cell.setTag(cellLayoutId, new HashMap<String, Object>());

        Cursor cursor = sectionInfo.getChildCursor();
        ImageView userPicture = (ImageView) cell.findViewById(R.id.image);
        TextView loadingLabel = (TextView) cell.findViewById(R.id.txtLoading);
        loadingLabel.setText(LocalizationManager.getString("attendee_cell_loading"));
        // With data, the row is bound. With no data and placeholders hidden, the row collapses.
        // Otherwise a placeholder appears: loading text when a sync was requested, the failed
        // layout when not.
        if (cursor != null) {

            cell.setVisibility(View.VISIBLE);
            bindCell(context, cell, cursor, userPicture, this);
        } else {
            if (arePlaceholdersHidden()) {
                cell.setVisibility(View.GONE);
            } else if (requestedSync) {
                cell.findViewById(R.id.loadingIndicator).setVisibility(View.VISIBLE);
                NetworkingUtils.setupItemImageUrlWithPlaceHolder(context, (ImageView) cell.findViewById(R.id.loadingBackground), "...", null, 28);
                cell.findViewById(R.id.txtLoading).setVisibility(View.VISIBLE);
                cell.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
                cell.findViewById(R.id.layoutLoadingFailed).setVisibility(View.GONE);
                cell.findViewById(R.id.layoutCell).setVisibility(View.GONE);
                userPicture.setVisibility(View.GONE);
            } else {
                cell.findViewById(R.id.loadingIndicator).setVisibility(View.VISIBLE);
                NetworkingUtils.setupItemImageUrlWithPlaceHolder(context, (ImageView) cell.findViewById(R.id.loadingBackground), "...", null, 28);
                cell.findViewById(R.id.txtLoading).setVisibility(View.GONE);
                cell.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
                cell.findViewById(R.id.layoutLoadingFailed).setVisibility(View.VISIBLE);
                cell.findViewById(R.id.layoutCell).setVisibility(View.GONE);
                userPicture.setVisibility(View.GONE);
            }
        }

        return cell;
    }

    /**
     * Clears the lookup cache and marks the total for recomputation; sectionCounts itself is left
     * intact.
     */
    private void invalidateCache() {
        cachedInfo.clear();
        totalCount = -1;
    }

    /**
     * Example: counts A=2, B=0, C=3 give (2+1) + (3+1) = 7 rows. Map order does not matter because
     * only the sum is used.
     */
    private void computeTotalCount() {
        int count = 0;
        for (Map.Entry<String, Integer> entry : sectionCounts.entrySet()) {
            if (entry.getValue() > 0)
                count += entry.getValue() + 1;
        }

        totalCount = count;

    }

    /**
     * Returns true when an observer exists and either it scheduled a sync, or the section already
     * had an etag and was on screen. getCellView treats true as loading rather than failed.
     * Requires sectionCursor to be set.
     */
    private boolean refreshCurrentSection() {
        boolean requestedRefresh = false;
        //asks the observer to refresh the current section, or to reload its missing or closed cursor
        String currentSectionLabel;
        if (sectionCursor.moveToPosition(cachedInfo.getSectionIndex())
                && sectionRefreshObserver != null) {

            requestedRefresh = true;

            currentSectionLabel = sectionCursor.getString(labelColumn);
            String etag = sectionCursor.getString(etagColumn);
            // A section with no etag, or not on screen at the last recording, goes to the observer
            // for a network refresh. A rendered section that has an etag is only reloaded when its
            // cursor is missing or closed.
            if (TextUtils.isEmpty(etag) || !renderedSections.contains(currentSectionLabel)) {
                requestedRefresh = sectionRefreshObserver.onSectionRefreshRequired(currentSectionLabel, etag);
            } else {
                if (cachedInfo.getChildCursor() == null || cachedInfo.getChildCursor().isClosed()) {
                    sectionRefreshObserver.onSectionRequired(currentSectionLabel);
                }
            }
        }
        return requestedRefresh;
    }

    /**
     * Rebuilds the set from the labels tagged on attached rows, so sections scrolled away are
     * forgotten and ask for a refresh again when they return.
     */
    private void recordRenderedHeaders(ListView listView) {
        renderedSections.clear();
        int childCount = listView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = listView.getChildAt(i);
            String headerLabel = (String) childView.getTag(R.id.lblListHeader);
            renderedSections.add(headerLabel);
        }
    }

    /**
     * Installs the cursor without closing the old one, re-resolves the column indexes and rebuilds
     * the counts. The old cursor is returned for the caller to close.
     */
    private Cursor swapCursor(Cursor cursor) {
        Cursor old = sectionCursor;
        sectionCursor = cursor;

        if (sectionCursor != null) {
            labelColumn = sectionCursor.getColumnIndex("LABEL");
            itemsCountColumn = sectionCursor.getColumnIndex("ITEMS_COUNT");
            etagColumn = sectionCursor.getColumnIndex("ETAG");
        }

        invalidateCache();
        recomputeCounts();

        return old;
    }

    /**
     * Removing first means a null cursor clears the section's entry.
     */
    private Cursor replaceChildCursor(String sectionLabel, Cursor cursor) {
        Cursor old = childCursors.remove(sectionLabel);
        if (cursor != null)
            childCursors.put(sectionLabel, cursor);

        return old;
    }

    /**
     * Stores each section's cell count and row index and sets totalCount directly. Example with
     * cached counts off: ITEMS_COUNT 5 and a 2-row child cursor count as 5; with cached counts on,
     * as 2. A missing or closed child cursor counts as 0 rows.
     */
    private void recomputeCounts() {
        sectionCounts.clear();
        sectionPositions.clear();

        int count = 0, itemsCount, childCount, position = 0;
        if (sectionCursor != null && !sectionCursor.isClosed() && sectionCursor.moveToFirst()) {
            do {
                itemsCount = sectionCursor.getInt(itemsCountColumn);
                String sectionLabel = sectionCursor.getString(labelColumn);
                Cursor childCursor = childCursors.get(sectionLabel);
                childCount = childCursor != null && !childCursor.isClosed() ? childCursor.getCount() : 0;
                if (!isUseCachedCounts())
                    childCount = Math.max(itemsCount, childCount);
                sectionCounts.put(sectionLabel, childCount);

                sectionPositions.put(sectionLabel, position);
                position++;

                if (childCount > 0)
                    count += childCount + 1;
            } while (sectionCursor.moveToNext());
        }

        totalCount = count;
    }

    /**
     * Reads every column by name from the child cursor's current row, so the cursor must already
     * sit on this attendee.
     */
    private void bindCell(Context context,
                          View convertView,
                          Cursor cursor,
                          ImageView userPicture, View.OnClickListener clickListener) {
        String attendeeUuid = cursor.getString(cursor.getColumnIndex("UUID"));

        bindFavoriteIndicator(convertView, attendeeUuid, clickListener);
        convertView.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        convertView.findViewById(R.id.layoutCell).setVisibility(View.VISIBLE);
        // Hidden first so a recycled cell does not keep an earlier attendee's name when this one
        // has none.
        convertView.findViewById(R.id.txtFirstLine).setVisibility(View.GONE);
        String attendeeFullName = cursor.getString(cursor.getColumnIndex("FULL_NAME"));
        if (!TextUtils.isEmpty(attendeeFullName)) {
            ((TextView) convertView.findViewById(R.id.txtFirstLine)).setText(attendeeFullName);
            convertView.findViewById(R.id.txtFirstLine).setVisibility(View.VISIBLE);
        }

        ListViewBottomLabelUtils.configureRowBottomViewForEntity(context, convertView, cursor, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, null);

        //add the tags
        String attendeeTags = cursor.getString(cursor.getColumnIndex("TAGS"));
        TagsManager.addTagsToView(context, convertView, TagsManager.getAttendeeTagsList(attendeeTags), 11, tagSelectedObserver);

        userPicture.setVisibility(View.VISIBLE);
        loadInitialsImage(userPicture, cursor);


        View view = convertView.findViewById(R.id.mail_cell);
        if (view == null)
            return;

        // White is applied first so recycled cells lose any earlier highlight. Single-pane mode
        // stops here.
        int colorOfContainer = Color.parseColor("#FFFFFF");
        view.setBackgroundColor(colorOfContainer);
        boolean multiPaneEnabled = FragmentUtils.isMultiPaneEnabled(context);
        if (multiPaneEnabled == false)
            return;
        view.setBackgroundColor(attendeeUuid != null && getSelectedItems() != null && getSelectedItems().contains(attendeeUuid) && multiPaneEnabled ? context.getResources().getColor(R.color.default_selected_background_color) : colorOfContainer);
    }

    /**
     * The indicator is hidden for the logged-in attendee. For everyone else it shows the current
     * favorite state and carries the UUID and entity alias as tags for onClick.
     */
    private void bindFavoriteIndicator(View convertView, String attendeeUuid, View.OnClickListener clickListener) {
        ImageView button = (ImageView) convertView.findViewById(R.id.favoriteIndicator);
        if (button == null)
            return;

        button.setVisibility(View.GONE);
        if (NetworkingManager.getInstance(context).isLoggedAttendee(attendeeUuid))
            return;

        button.setVisibility(View.VISIBLE);

        boolean isAdded = FavoritesManager.getInstance(convertView.getContext()).isFavorited(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, attendeeUuid);
        setFavoriteIcon(button, isAdded);
        button.setOnClickListener(clickListener);

        button.setTag(R.id.myPlanTagUuid, attendeeUuid);
        button.setTag(R.id.myPlanTagEntity, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);

    }

    /**
     * Builds up to two letters from the first characters of the names, upper-cased in the app's
     * locale. For example, "ann" and "lee" give "AL", a missing last name gives one letter, and no
     * names give an empty string.
     */
    private void loadInitialsImage(ImageView imageView, Cursor cursor) {
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME")),
                lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        StringBuilder initials = new StringBuilder();
        if (!TextUtils.isEmpty(firstName) && firstName.length() > 0)
            initials.append(String.valueOf(firstName.charAt(0)));
        if (!TextUtils.isEmpty(lastName) && lastName.length() > 0)
            initials.append(String.valueOf(lastName.charAt(0)));

        initials.trimToSize();
        String initialsText = initials.toString().toUpperCase(LocalizationManager.getLocale(context));
        String tableImageUrl = cursor.getString(cursor.getColumnIndex("TABLE_IMAGE_URL"));
        NetworkingUtils.setupItemImageUrlWithPlaceHolder(context, imageView, initialsText.trim(), tableImageUrl, 28);
    }

    /**
     * Favorited items get the theme's "on" icon tinted with the event highlight color; the others
     * get the "off" icon tinted a fixed opaque gray.
     */
    private void setFavoriteIcon(ImageView button, boolean isAdded) {
        int drawableResId = StylesAndThemesUtils.getAppListResourceId(context, R.styleable.SollezoAppList_listMyplanIconOn);
        int emptyIconDrawable = StylesAndThemesUtils.getAppListResourceId(context, R.styleable.SollezoAppList_listMyplanIconOff);
        if (isAdded) {
            button.setColorFilter(CurrentEventConfigurationProvider.getFavoriteHighlightColor());
            button.setImageResource(drawableResId);
        } else {
            button.setColorFilter(0xFF888888);
            button.setImageResource(emptyIconDrawable);
        }

    }

    @Override
    public void onClick(View v) {
        // The previous state is logged and then flipped. v is the indicator itself, and
        // findViewById returns a view whose own id matches, so bindFavoriteIndicator redraws it in
        // place.
        if (v.getId() == R.id.favoriteIndicator) {
            String uuid = (String) v.getTag(R.id.myPlanTagUuid);
            boolean favoriteValue = FavoritesManager.getInstance(context).isFavorited(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
            FavoritesManager.logFavoriteClickInAnalytics(context, favoriteValue, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
            if (!favoriteValue)
                FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
            else
                FavoritesManager.getInstance(context).removeItemFromFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);

            Bundle bundle = new Bundle();
            bundle.putString("UUID_BUNDLE", uuid);
            BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED, bundle);
            bindFavoriteIndicator(v, uuid, this);

        }
    }

    /**
     * Returns whether the UUID is selected after the toggle.
     */
    boolean toggleSelection(String uuid) {
        if (selectedUuids == null)
            return false;
        if (selectedUuids.contains(uuid))
            this.selectedUuids.remove(uuid);
        else
            this.selectedUuids.add(uuid);

        MainUtils.notifyAdapters(context, Arrays.asList(this));

        return selectedUuids.contains(uuid);
    }


    void clearSelection() {

        selectedUuids.clear();

        MainUtils.notifyAdapters(context, Arrays.asList(this));

    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller affect highlighting.
     */
    public ArrayList<String> getSelectedItems() {
        return selectedUuids;
    }


    private boolean shouldShowSection(AttendeeSectionInfo sectionInfo) {
        // A section is shown unless placeholders are hidden and it has no child rows.
        int childCount = sectionInfo.getChildCount();
        return !arePlaceholdersHidden() || childCount != 0;
    }
}
