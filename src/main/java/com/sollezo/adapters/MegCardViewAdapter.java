/*
 * Presents one detail-view section as a single card, since getCount is 1. getView inflates the
 * card, styles its container, adds footer views and puts the shared MegCursorAdapter inside an
 * ExpandableHeightListView. The section key read from the cursor adapter, such as "header",
 * "locations" or "note", decides the margins, the background, which footer buttons appear and what
 * they say. Each footer button is tagged with that key, and onClick dispatches on the tag to the
 * DetailViewActionListenerManager. Row clicks in the inner list go to the same manager.
 * setOnClickListenersManager and setFragment have to be called before any click, because the
 * handlers use those fields directly.
 */
package com.sollezo.adapters;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.detailview.DetailViewSectionManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.main.BaseActivity;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.widget.ExpandableHeightListView;
import com.sollezo.widget.MegTextView;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;

/**
 * Serves as the adapter of the outer card list and as the click listener for both footer buttons
 * and the rows of the inner list.
 */
public class MegCardViewAdapter extends BaseAdapter
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    private Context context;
    private MegCursorAdapter cursorAdapter;
    private DetailViewActionListenerManager listenerManager;
    /**
     * Passed through to the add-to-calendar and add-to-contacts actions.
     */
    private Fragment fragment;
    
    public MegCardViewAdapter(Context context, MegCursorAdapter megCursorAdapter) {
        this.context = context;
        this.cursorAdapter = megCursorAdapter;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cellView;
        if (convertView == null) {
            cellView = View.inflate(context, R.layout.km_detail_view_card_layout, null);
        } else {
            cellView = convertView;
        }
        
        // The section key comes from the cursor adapter rather than from position, so the single
        // card always shows the same section.
        String detailSection = cursorAdapter.getDetailSection();

        ViewGroup sectionLayout = (ViewGroup) cellView.findViewById(R.id.section_layout);
        configureSectionLayout(sectionLayout, detailSection);

        // A recycled cell already holds its footers, so they are added only once per list.
        ExpandableHeightListView listView = (ExpandableHeightListView) cellView.findViewById(R.id.card_view_list);
        // A recycled cell already holds its footers, so they are added only once per list.
        boolean footersAdded = listView.getFooterViewsCount() > 0;
        
        // Button footer rule: the section must allow a card footer. For "header" only, the footer
        // is also dropped when the attendee shown is the logged-in attendee, or when a scan is
        // set. For example, a header showing the user's own attendee profile gets no buttons.
        if (!footersAdded && DetailViewSectionManager.isCardViewFooterEnabled(detailSection)
                && (!detailSection.equals("header")
                || cursorAdapter.getAttendee() == null
                || !NetworkingManager.getInstance(context).isLoggedAttendee(cursorAdapter.getAttendee()))
                && (!detailSection.equals("header") || cursorAdapter.getScan() == null)) {

            View footer = createFooter(detailSection);
            if (footer != null) {
                listView.addFooterView(footer);
            }
        }

        // The shadow footer is added when the section allows neither a footer nor a bottom shadow,
        // and always for "header" and "news_header". A header can therefore carry both the button
        // footer and the shadow, with the shadow below the buttons.
        if (!footersAdded && ((!DetailViewSectionManager.isCardViewFooterEnabled(detailSection) && !DetailViewSectionManager.isCardViewLayoutBottomShadowEnabled(detailSection)) ||
                detailSection.equals("header") || detailSection.equals("news_header"))) {
            View shadow = View.inflate(context, R.layout.km_detail_view_related_bottom_shadow, null);
            listView.addFooterView(shadow);
        }

        // The same cursor adapter instance is set each time the card is rebuilt, and the row click
        // listener is registered along with it.
        listView.setAdapter(cursorAdapter);
        listView.setOnItemClickListener(this);
        listView.setExpanded(true);
        
        return cellView;
    }
    
    @Override
    public int getCount() {
        return 1;
    }
    
    @Override
    public Object getItem(int position) {
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View childView, int position, long id) {
        // Forwards the row position in the inner list together with the cursor adapter.
        // listenerManager must already be set.
        listenerManager.onListChildClickListener(getMegCursorAdapter(), position);
    }
    
    @Override
    public void onClick(View view) {
        // The tag is the section key that createFooter stored on both footer buttons.
        String detailSection = (String) view.getTag();
        
        //footer
        if (view.getId() == R.id.detail_view_card_footer_left_button) {
            // Only the "header" section reacts to the left button, which is the favorite toggle.
            switch (detailSection) {
                case "header":
                    listenerManager.onFavoritesClickListener();
                    // This cast requires the adapter's context to be a BaseActivity. The floating
                    // menu's favorite state is flipped so it mirrors the footer toggle.
                    CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) context).getFloatingActionsMenu();
                    floatingActionsMenu.setFavoriteFloatingMenuButtonState(!floatingActionsMenu.getFavoriteFloatingMenuButtonState());
                    floatingActionsMenu.updateFavoriteFloatingMenuButton();

                    // Here the view is the clicked left button, so the indicator and label are
                    // looked up inside it. Their state is re-read from FavoritesManager after the
                    // listener has run, not flipped locally.
                    ImageView favoriteIndicatorIV = (ImageView) view.findViewById(R.id.favoriteIndicator);
                    TextView leftButtonText = (TextView) view.findViewById(R.id.left_button_text);
                    updateFavoriteIndicator(favoriteIndicatorIV, cursorAdapter.getDetailSectionEntity(), leftButtonText);
                    break;
            }
        } else if (view.getId() == R.id.detail_view_card_footer_right_button) {
            switch (detailSection) {
                case "header": {
                    Cursor cursor = cursorAdapter.getCursor();
                    // The header's data is read from the cursor's first row.
                    cursor.moveToFirst();
                    if (cursorAdapter.getDetailSectionEntity().equals(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH)
                            || cursorAdapter.getDetailSectionEntity().equals(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT)) {
                        
                        String booth = null;
                        
                        if (cursorAdapter.getDetailSectionEntity().equals(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH)) {
                            // A booth is identified by its own UUID, while a product points to its
                            // booth through the BOOTH column. If no booth is found, nothing is
                            // shown on the map.
                            booth = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
                        } else if (cursorAdapter.getDetailSectionEntity().equals(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT)) {
                            booth = cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH));
                        }
                        if (booth != null) {
                            listenerManager.onShowBoothInMapClickListener(booth);
                        }
                        
                    } else if (cursorAdapter.getDetailSectionEntity().equals(DatabaseEntityHelper.DatabaseEntityAliases.SESSION)) {
                        
                        // Sessions are located on the map through their LOCATION column, and a
                        // null value skips the action.
                        String location = cursor.getString(cursor.getColumnIndex(EntityColumns.LOCATION));
                        if (location != null) {
                            listenerManager.onShowSessionInMapClickListener(location);
                        }
                    }
                    break;
                }
                case "locations":
                    // The navigation action receives the whole cursor and the meglink UUID. It is
                    // not called when either is missing.
                    Cursor cursor = cursorAdapter.getCursor();
                    String uuid = null;
                    if (cursorAdapter.getMeglink() != null) {
                        uuid = cursorAdapter.getMeglink().getUuid();
                    }
                    if (uuid != null && cursor != null) {
                        listenerManager.onNavigationClickListener(cursor, uuid);
                    }
                    break;
                case "date_and_time":
                    // The calendar action is always called with the SESSION entity, whatever the
                    // section entity is.
                    listenerManager.onAddToCalendarClickListener(DatabaseEntityHelper.DatabaseEntityAliases.SESSION, fragment);
                    break;
                case "contact_details":
                    listenerManager.onAddToContactsClickListener(fragment);
                    break;
                case "news_link":
                    listenerManager.onNewsEventLinkClickListener();
                    break;
                case "note":
                    listenerManager.onNotesClickListener();
                    break;
                case "share":
                    listenerManager.onShareClickListener();
                    break;
            }
        }
    }
    
    public MegCursorAdapter getMegCursorAdapter() {
        return cursorAdapter;
    }
    
    public void setOnClickListenersManager(DetailViewActionListenerManager _listenerManager) {
        listenerManager = _listenerManager;
    }
    
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Four sections without a header (networking_buttons, survey, share, news_link) pass 18
     * instead of 0 as the first numeric argument. The 12 is the same for every section.
     */
    private void configureSectionLayout(ViewGroup sectionLayout, String detailSection) {
        if (detailSection.equals("networking_buttons") ||
                detailSection.equals("survey") ||
                detailSection.equals("share") ||
                detailSection.equals("news_link")) {
            sectionLayout.setLayoutParams(DetailViewSectionManager.getCardViewLayoutParams(detailSection, 18, 12));
        } else {
            sectionLayout.setLayoutParams(DetailViewSectionManager.getCardViewLayoutParams(detailSection, 0, 12));
        }

        // The background is replaced only when the section has a bottom shadow. The same four
        // headerless sections then get the no-header background.
        if (DetailViewSectionManager.isCardViewLayoutBottomShadowEnabled(detailSection)) {
            Drawable background;
            if (detailSection.equals("share")
                    || detailSection.equals("survey")
                    || detailSection.equals("networking_buttons")
                    || detailSection.equals("news_link")) {
                background = context.getResources().getDrawable(R.drawable.km_detail_section_no_header_background);
            } else {
                background = context.getResources().getDrawable(R.drawable.km_detail_section_body_background);
            }
            sectionLayout.setBackground(background);
        }
    }
    
    /**
     * Builds the footer. Both buttons get the event's primary color, this adapter as click
     * listener, and the section key as tag. The right button is made visible only in the cases
     * below; otherwise it keeps the visibility set in the layout.
     */
    private View createFooter(String detailSection) {
        int mainColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
        View contentView = View.inflate(context, R.layout.km_detail_view_card_footer, null);
        
        View leftButton = contentView.findViewById(R.id.detail_view_card_footer_left_button);
        View rightButton = contentView.findViewById(R.id.detail_view_card_footer_right_button);
        ImageView rightButtonIcon = (ImageView) contentView.findViewById(R.id.right_button_icon);
        MegTextView footerLeftButtonText = (MegTextView) leftButton.findViewById(R.id.left_button_text);
        MegTextView footerRightButtonText = (MegTextView) rightButton.findViewById(R.id.right_button_text);
        View footerDivider = contentView.findViewById(R.id.detail_view_card_footer_divider);
        
        footerLeftButtonText.setTextColor(mainColor);
        leftButton.setOnClickListener(this);
        leftButton.setTag(detailSection);
        
        footerRightButtonText.setTextColor(mainColor);
        View rightIcon = rightButton.findViewById(R.id.right_button_icon);
        ((ImageView) rightIcon).setColorFilter(mainColor);
        rightButton.setOnClickListener(this);
        rightButton.setTag(detailSection);
        DatabaseEntityHelper.DatabaseEntityAliases entity = cursorAdapter.getDetailSectionEntity();
        
        switch (detailSection) {
            case "share":
                rightButton.setVisibility(View.VISIBLE);
                rightButtonIcon.setImageResource(R.drawable.action_share);
                footerRightButtonText.setText(LocalizationManager.getString("share"));
                break;
            case "header":
                // The favorite button is shown only for entities that FavoritesManager accepts as
                // favorites.
                if (FavoritesManager.getInstance(context).entityCanBeAddedToFavorites(entity)) {
                    showFavoriteButton(leftButton, footerLeftButtonText, entity);
                }
                if (entity == DatabaseEntityHelper.DatabaseEntityAliases.BOOTH
                        || entity == DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT
                        || entity == DatabaseEntityHelper.DatabaseEntityAliases.SESSION) {
                    String location = null;
                    // If reading LOCATION throws, for example because the column is missing or the
                    // cursor is not on a row, the exception is logged and treated as no location.
                    // The locate button and divider then stay as the layout sets them.
                    try {
                        location = cursorAdapter.getCursor().getString(cursorAdapter.getCursor().getColumnIndex(EntityColumns.LOCATION));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(location)) {
                        footerDivider.setVisibility(View.VISIBLE);
                        rightButton.setVisibility(View.VISIBLE);
                        footerRightButtonText.setText(LocalizationManager.getString("detail_view_button_locate"));
                    }
                }
                break;
            case "locations":
                // The navigate button appears only for booth-location entities, and only when the
                // event has map navigation enabled.
                if ((cursorAdapter.getDetailSectionEntity() == DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION)
                        && CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
                    rightButton.setVisibility(View.VISIBLE);
                    rightButtonIcon.setImageResource(R.drawable.navigate_icon);
                    footerRightButtonText.setText(LocalizationManager.getString("detail_view_button_navigate"));
                }
                break;
            case "note":
                    // The label depends on whether a note already exists for this entity and
                    // meglink UUID. The UUID is null when no meglink is set.
                    String uuid = null;
                    if (cursorAdapter.getMeglink() != null) {
                        uuid = cursorAdapter.getMeglink().getUuid();
                    }
                    if (NotesManager.getInstance(context).objectHasNote(entity, uuid)) {
                        rightButtonIcon.setImageResource(R.drawable.action_view);
                        footerRightButtonText.setText(LocalizationManager.getString("view_note"));
                    } else {
                        rightButtonIcon.setImageResource(R.drawable.action_add);
                        footerRightButtonText.setText(LocalizationManager.getString("add_a_note"));
                    }
                    
                    rightButton.setVisibility(View.VISIBLE);
                    break;
            case "date_and_time":
                rightButton.setVisibility(View.VISIBLE);
                rightButtonIcon.setImageResource(R.drawable.action_add);
                footerRightButtonText.setText(LocalizationManager.getString("add_to_calendar"));
                break;
            case "contact_details":
                rightButton.setVisibility(View.VISIBLE);
                rightButtonIcon.setImageResource(R.drawable.action_add);
                footerRightButtonText.setText(LocalizationManager.getString("add_to_contacts"));
                break;
            case "news_link":
                rightButton.setVisibility(View.VISIBLE);
                rightButtonIcon.setImageResource(R.drawable.action_view);
                footerRightButtonText.setText(LocalizationManager.getString("news_view_link"));
                break;
        }
        
        return contentView;
    }

    /**
     * Makes the favorite button visible and fills its indicator and label from the current
     * favorite state.
     */
    private void showFavoriteButton(
            @NonNull final View footerButton,
            @NonNull final TextView buttonText,
            @NonNull final DatabaseEntityHelper.DatabaseEntityAliases entityAlias
    ) {
        footerButton.setVisibility(View.VISIBLE);
        final ImageView favoriteIndicatorIV = (ImageView) footerButton.findViewById(R.id.favoriteIndicator);
        updateFavoriteIndicator(favoriteIndicatorIV, entityAlias, buttonText);
    }
    
    private void updateFavoriteIndicator(
            @NonNull final ImageView imageView,
            @NonNull final DatabaseEntityHelper.DatabaseEntityAliases entityAlias,
            @NonNull final TextView favoriteText
    ) {
        // Requires a meglink to be set on the cursor adapter. The favorite state is looked up by
        // entity alias and meglink UUID.
        String uuid = cursorAdapter.getMeglink().getUuid();
        boolean isFavorite = FavoritesManager.getInstance(context).isFavorited(entityAlias, uuid);
        if (isFavorite) {
            // When the item is a favorite, it gets the highlight color and the "on" icon, and the
            // label offers to unfavorite. Otherwise it gets a gray "off" icon and a label offering
            // to favorite.
            imageView.setColorFilter(CurrentEventConfigurationProvider.getFavoriteHighlightColor());
            imageView.setImageResource(StylesAndThemesUtils.getAppListResourceId(context, R.styleable.SollezoAppList_listMyplanIconOn));
            favoriteText.setText(LocalizationManager.getString("unfavorite"));
        } else {
            imageView.setColorFilter(Color.GRAY);
            imageView.setImageResource(StylesAndThemesUtils.getAppListResourceId(context, R.styleable.SollezoAppList_listMyplanIconOff));
            favoriteText.setText(LocalizationManager.getString("favorite"));
        }
    }
}
