/*
 * Binds database cursor rows into list rows for several kinds of entity, such as sessions, booths,
 * people, documents, map nodes and more-tab entries. getView lets the base adapter bind the row,
 * then runs a fixed series of bind steps on the same view. Each step looks up an optional child
 * view by id and skips it when the layout lacks it, so one adapter can serve many row layouts. The
 * entity kind comes from the base class's query provider, and flag setters choose which icon and
 * header logic applies. Section header state is recomputed on every cursor change. The selection
 * list and favorite clicks feed back into the list through adapter notification and a broadcast.
 */
package com.sollezo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.listbottomlabel.ListViewBottomLabelUtils;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoritesFilterItem;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.favorites.SessionReminderManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.map.MapUtils;
import com.sollezo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.tags.Tag;
import com.sollezo.nativenetworking.tags.TagViewLayout;
import com.sollezo.nativenetworking.tags.TagsManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class CustomSimpleCursorAdapter extends MegCursorAdapter implements View.OnClickListener, MEGAdapter {
    /**
     * Layout given to the base adapter, and also inflated unbound as a fallback row when binding
     * throws in getView.
     */
    int layoutResourceId;
    /**
     * Theme-resolved drawables for the favorite star in its on and off states, looked up once in
     * the constructor and used only by updateFavoriteIndicator.
     */
    private int iconOnResourceId;
    private int iconOffResourceId;
    private Context context;
    /**
     * Column holding the icon image URL for configureIconImageForItem. A null value skips the
     * generic icon, and setIconColumnName can point it at another column.
     */
    private String iconColumnName = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
    /**
     * Raw value of the section column for the most recently bound row that had one. Rows bind in
     * scroll order, so it follows the last bound row, not any fixed position.
     */
    private String sectionValue;
    private OnViewListener onViewListener;
    /**
     * Cursor index of the section column. -1 turns off the general header branch; it is rebuilt by
     * setDisplaySection and on every changeCursor.
     */
    private int sectionColumnIndex = -1;
    private String sectionColumnName;
    private boolean displaySectionEnabled;
    private boolean displayTimeSection = false;
    private boolean displayDaySection = false;
    private boolean inDetailView = false;
    private boolean subSession = false;
    private boolean document = false;
    private boolean starInListEnabled = true;
    private boolean locationListItem = false;
    private boolean moreTabIconEnabled = false;
    private boolean favoritesListEnabled;
    private boolean firstSectionTopShadowVisible = true;
    private boolean editMode = false;
    /**
     * UUIDs of selected rows, read by setSelectedBackground and changed by toggleSelectedItem and
     * clearSelectedItems.
     */
    private ArrayList<String> selectedItems = new ArrayList<>();
    /**
     * When this is BY_DATE, the first row of a preview session gets the preview label instead of
     * its section value.
     */
    private FavoritesFilterItem.FavoritesFilterType favoriteFilterType;

    public CustomSimpleCursorAdapter(Context context, int resource, Cursor c, String[] from, int[] to) {
        // Passes flags 0 to the base adapter, so no flag behaviour is requested from it.
        super(context, resource, c, from, to, 0);
        this.layoutResourceId = resource;
        this.context = context;
        this.iconOnResourceId = StylesAndThemesUtils.getAppListResourceId(this.context, R.styleable.SollezoAppList_listMyplanIconOn);
        this.iconOffResourceId = StylesAndThemesUtils.getAppListResourceId(this.context, R.styleable.SollezoAppList_listMyplanIconOff);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Column positions can differ in the new cursor, so the section index is re-resolved from
        // the stored name rather than kept.
        super.changeCursor(cursor);
        this.setDisplaySection(this.displaySectionEnabled, this.sectionColumnName);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception thrown while binding yields a freshly inflated, unbound layout, so the
        // list keeps drawing but that row shows the bare template.
        try {
            View row = super.getView(position, convertView, parent);
            // Bind order matters only for the listener, which runs last so it sees and can
            // override the fully bound row.
            this.setTrackListItemBackground(row);
            this.bindCategoryHeader(row, position);
            this.bindFavoriteIndicator(row, position);
            this.bindIcon(row, position);
            this.bindRowTop(row, position);
            this.bindRowTitle(row, position);
            this.bindRowBottom(row, position);
            this.bindTags(row, position);
            this.setSelectedBackground(row, position);
            if (this.onViewListener != null) {
                this.onViewListener.onGetView(position, row);
            }

            return row;
        } catch (Exception e) {
            e.printStackTrace();
            return View.inflate(this.context, this.layoutResourceId, null);
        }
    }

    @Override
    public long getItemId(int position) {
        // Stays 0 when the base lookup throws, so callers get 0 instead of an exception.
        long key = 0L;

        try {
            key = super.getItemId(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }

    @Override
    public void onClick(View v) {
        // Only the favorite star is handled; bindFavoriteIndicator registers this adapter as that
        // view's click listener.
        if (v.getId() == R.id.favoriteIndicator) {
            try {
                this.onFavoriteClicked(v);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void setOnViewListener(OnViewListener listener) {
        this.onViewListener = listener;
    }

    /**
     * Paints both the cell layout and its holder. Each call first resets them to white, because
     * recycled rows keep their last color. In edit mode or multi-pane mode, a selected row gets a
     * highlight; the edit-mode color is applied second, so it wins when both apply.
     */
    public void setSelectedBackground(View subView, int position) {
        if (subView != null) {
            View cellLayout = subView.findViewById(R.id.cell_layout);
            if (cellLayout != null) {
                String uuid = null;

                Cursor cursor = (Cursor) this.getItem(position);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(EntityColumns.UUID);
                    uuid = cursor.getString(columnIndex);
                    // The UUID is stored on the cell under R.id.uuid so other code can map the
                    // view back to its item.
                    cellLayout.setTag(R.id.uuid, uuid);
                }

                int backgroundColor = Color.parseColor("#FFFFFF");
                cellLayout.setBackgroundColor(backgroundColor);
                View cellHolder = subView.findViewById(R.id.cell_holder);
                if (cellHolder != null) {
                    cellHolder.setBackgroundColor(backgroundColor);
                    boolean screenDual = FragmentUtils.isMultiPaneEnabled(this.context);
                    // Outside edit mode and multi-pane mode the white set above is final; inside
                    // them both views are set again, which gives white for unselected rows.
                    if (this.isEditMode() || screenDual) {
                        if (uuid != null && this.getSelectedItems() != null) {
                            boolean selected = this.getSelectedItems().contains(uuid);
                            if (selected && screenDual) {
                                backgroundColor = this.context.getResources().getColor(R.color.default_selected_background_color);
                            }

                            if (selected && this.isEditMode()) {
                                backgroundColor = this.context.getResources().getColor(R.color.edit_mode_selected_item_background);
                            }
                        }

                        cellLayout.setBackgroundColor(backgroundColor);
                        cellHolder.setBackgroundColor(backgroundColor);
                    }

                }
            }
        }
    }

    /**
     * The column name is stored even when it can't be resolved yet, so changeCursor can resolve it
     * later. For example, enabled with a name the cursor lacks gives getColumnIndex -1, and
     * general headers stay off. With no cursor, disabled, or an empty name, the index is -1.
     */
    public void setDisplaySection(boolean enabled, String columnName) {
        this.displaySectionEnabled = enabled;
        this.sectionColumnName = columnName;
        if (this.getCursor() != null && enabled && !TextUtils.isEmpty(columnName)) {
            this.sectionColumnIndex = this.getCursor().getColumnIndex(columnName);
        } else {
            this.sectionColumnIndex = -1;
        }
    }

    private void setTrackListItemBackground(View v) {
        // Track rows take the event's primary color as a plain background on every bind.
        View trackListItem = v.findViewById(R.id.track_list_item);
        if (trackListItem != null) {
            trackListItem.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    /**
     * Chooses header text for the row by the section column name. RECOMMENDED and PREVIEW_SESSION
     * give a fixed label on row 0. Any other column gives a header wherever the converted value
     * differs from the previous row's. An empty result falls back to a row-0 title.
     */
    private void bindCategoryHeader(View v, int position) {
        View sectionView = v.findViewById(R.id.list_category_item);
        if (sectionView != null) {
            // 8 and 0 are View.GONE and View.VISIBLE, so the top shadow is hidden only on row 0
            // after setHideFirstSectionTopShadow.
            int shadowVisibility = position == 0 && !this.firstSectionTopShadowVisible ? 8 : 0;
            if (sectionView.findViewById(R.id.list_category_top_shadow) != null) {
                sectionView.findViewById(R.id.list_category_top_shadow).setVisibility(shadowVisibility);
            }

            String text = null;
            if (this.displaySectionEnabled && !TextUtils.isEmpty(this.sectionColumnName) && this.sectionColumnIndex >= 0) {
                // Recommended lists get one header, on row 0 only, worded by entity kind. Other
                // kinds, or no query provider, fall through to the generic recommendation label
                // below.
                if (EntityColumns.SESSION.RECOMMENDED.equals(this.sectionColumnName)) {
                    if (position == 0) {
                        if (this.getQueryProvider() != null) {
                            if (DatabaseUtils.isSessionEntity(this.getQueryProvider().entity)) {
                                text = LocalizationManager.getString("recommended_sessions");
                            } else if (DatabaseUtils.isPersonEntity(this.getQueryProvider().entity)) {
                                text = LocalizationManager.getString("recommended_people");
                            } else if (DatabaseUtils.isProductEntity(this.getQueryProvider().entity)) {
                                text = LocalizationManager.getString("recommended_products");
                            } else if (DatabaseUtils.isBoothEntity(this.getQueryProvider().entity)) {
                                text = LocalizationManager.getString("recommended_booths");
                            } else if (DatabaseUtils.isDocumentEntity(this.getQueryProvider().entity)) {
                                text = LocalizationManager.getString("recommended_documents");
                            }
                        }

                        // Fall back when no localized text exists for the key
                        if (text == null || text.contains("recommended_")) {
                            text = LocalizationManager.getString("recommendation");
                        }
                    }
                } else if (EntityColumns.SESSION.PREVIEW_SESSION.equals(this.sectionColumnName)) {
                    // Preview lists get a header only on row 0, and never in a detail view.
                    if (position == 0 && !this.inDetailView) {
                        if (this.isSubSession()) {
                            text = LocalizationManager.getString("subsession_preview_label");
                        } else {
                            text = LocalizationManager.getString("session_preview_label");
                        }
                    }
                } else {
                    // General branch: the header text is the row's own value from the section
                    // column.
                    Cursor cursor = (Cursor) this.getItem(position);
                    String sectionValue = cursor.getString(this.sectionColumnIndex);
                    boolean previewEnabled = false;

                    // If the cursor has no preview column, getColumnIndex gives -1, getInt throws,
                    // and previewEnabled stays false.
                    try {
                        previewEnabled = cursor.getInt(cursor.getColumnIndex(EntityColumns.SESSION.PREVIEW_SESSION)) == 1;
                    } catch (Exception e) {
                    }

                    // Reduces to: show the preview label only when previewEnabled, position is 0,
                    // and either the section value is null or the filter is BY_DATE. Every other
                    // row takes the normal section-value path.
                    if ((!previewEnabled || position != 0 || sectionValue != null) && (!previewEnabled || this.favoriteFilterType == null || !this.favoriteFilterType.equals(FavoritesFilterItem.FavoritesFilterType.BY_DATE) || position != 0)) {
                        if (!TextUtils.isEmpty(sectionValue)) {
                            // The raw value is stored before conversion, so getSectionValue
                            // returns unconverted text.
                            this.setSectionValue(sectionValue);
                            sectionValue = this.convertSectionValue(sectionValue);
                            String oldSectionValue = "";
                            // Row 0 compares against "", so a non-empty first value always gets a
                            // header. For rows "A","A","B", headers appear at 0 and 2 only. The
                            // compare ignores case.
                            if (position > 0) {
                                oldSectionValue = ((Cursor) this.getItem(position - 1)).getString(this.sectionColumnIndex);
                                if (!TextUtils.isEmpty(oldSectionValue)) {
                                    oldSectionValue = this.convertSectionValue(oldSectionValue);
                                }
                            }

                            // Only show a header where the section value changes
                            if (!sectionValue.equalsIgnoreCase(oldSectionValue)) {
                                text = sectionValue;
                            }
                        } else {
                            // An empty section value passes through as empty text, which leads to
                            // the row-0 fallback or no header.
                            text = sectionValue;
                        }
                    } else if (this.isSubSession()) {
                        text = LocalizationManager.getString("subsession_preview_label");
                    } else {
                        text = LocalizationManager.getString("session_preview_label");
                    }
                }
            }

            // Hidden first so a recycled row never keeps a stale header.
            sectionView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(text)) {
                // Fallback title on row 0 is the converted column name itself. It also applies
                // when sections are disabled but a column name was given, because
                // setDisplaySection stores the name either way.
                if (!TextUtils.isEmpty(this.sectionColumnName) && position == 0) {
                    String sectionTitle = this.convertSectionValue(this.sectionColumnName);
                    if (!TextUtils.isEmpty(sectionTitle)) {
                        sectionView.setVisibility(View.VISIBLE);
                        ((TextView) sectionView.findViewById(android.R.id.text1)).setText(sectionTitle);
                    }
                }
            } else {
                sectionView.setVisibility(View.VISIBLE);
                ((TextView) sectionView.findViewById(android.R.id.text1)).setText(text);
            }

        }
    }

    /**
     * Only SESSION and BOOTH rows get a track tag, and only when the cursor has both trackColor
     * and trackName and the name is non-empty. The color is integer text parsed with
     * Integer.parseInt; an empty color uses the event primary color. Text that fails to parse
     * throws, and getView's catch handles it.
     */
    private Tag createTrackTag(Cursor cursor, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        Tag tag;
        switch(entity) {
            case SESSION:
            case BOOTH:
                int colColorIndex = cursor.getColumnIndex("trackColor");
                int colName = cursor.getColumnIndex("trackName");
                if(colColorIndex != -1 && colName != -1) {
                    String trackName = cursor.getString(colName);
                    if (TextUtils.isEmpty(trackName)) {
                        trackName = null;
                    }
                    if(trackName == null) {
                        return null;
                    }
                    int color = CurrentEventConfigurationProvider.getEventPrimaryColor();
                    String colorValue = cursor.getString(colColorIndex);
                    if(!TextUtils.isEmpty(colorValue)) {
                        color = Integer.parseInt(colorValue);
                    }

                    // Text color is derived from the background so the label stays readable on any
                    // track color.
                    int foregroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(color);
                    tag = new Tag(trackName, color, foregroundColor, 10);
                    break;
                }
                return null;
            default:
                tag = null;
                break;
        }
        return tag;
    }

    private Tag createRecurringTag(Cursor cursor, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        // Non-session entities return early; sessions get a tag only when DatabaseUtils reports
        // recurring sessions for this row.
        if (!DatabaseUtils.isSessionEntity(entity)) {
            return null;
        }
        Tag tag = null;
        if (DatabaseUtils.entityHasRecurringSessions(entity, cursor)) {
            int backgroundColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
            int foregroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(backgroundColor);
            String title = LocalizationManager.getString("recurring_session");
            tag = new Tag(title, backgroundColor, foregroundColor, 10);
        }

        return tag;
    }

    /**
     * The star is hidden first, then shown only when stars are enabled and the entity can be
     * favorited. The row position is stored as the view's tag so onFavoriteClicked can find the
     * cursor row.
     */
    private void bindFavoriteIndicator(View v, int position) {
        ImageView favoriteIndicator = (ImageView)v.findViewById(R.id.favoriteIndicator);
        if (favoriteIndicator != null) {
            favoriteIndicator.setVisibility(View.GONE);
            if (this.isFavoritesEnabled() && this.getQueryProvider() != null && this.getQueryProvider().entity != null) {
                if (FavoritesManager.getInstance(this.context).entityCanBeAddedToFavorites(this.getQueryProvider().entity)) {
                    favoriteIndicator.setOnClickListener(this);
                    favoriteIndicator.setTag(position);
                    favoriteIndicator.setVisibility(View.VISIBLE);
                    Cursor cursor = (Cursor)this.getItem(position);
                    if (cursor != null) {
                        String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
                        boolean favorite = FavoritesManager.getInstance(this.context).isFavorited(this.getQueryProvider().entity, uuid);
                        this.updateFavoriteIndicator(favoriteIndicator, favorite);
                    }

                }
            }
        }
    }

    /**
     * Sets the icon and its tint together, so a recycled star never mixes one state's icon with
     * the other's color.
     */
    private void updateFavoriteIndicator(ImageView indicator, boolean isFavorite) {
        if (isFavorite) {
            indicator.setColorFilter(CurrentEventConfigurationProvider.getFavoriteHighlightColor());
            indicator.setImageResource(this.iconOnResourceId);
        } else {
            indicator.setColorFilter(-7829368);
            indicator.setImageResource(this.iconOffResourceId);
        }

    }

    /**
     * Icon precedence is location, then documents (only when the event enables document icons),
     * then the more-tab icon, then the generic image column.
     */
    private void bindIcon(View v, int position) {
        if (this.isLocationListItem()) {
            this.bindLocationIcon(v);
        } else if (this.isDocument() && CurrentEventConfigurationProvider.isDocumentListIconsEnabled()) {
            this.bindDocumentIcon(v, position);
        } else if (this.isMoreTabIconEnabled()) {
            this.bindMoreTabIcon(v, position);
        } else {
            this.configureIconImageForItem(v, position);
        }

    }

    private void bindLocationIcon(View v) {
        ImageView imageView = (ImageView)v.findViewById(R.id.location_image);
        if (imageView != null) {
            // Location rows only get their existing image tinted with the event primary color.
            imageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }

    }

    /**
     * Sizes the icon to 40dp, tints it, and loads the row's icon URL.
     */
    private void bindMoreTabIcon(View v, int position) {
        if (v != null) {
            ImageView imageView = (ImageView)v.findViewById(R.id.icon);
            if (imageView != null) {
                imageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
                imageView.getLayoutParams().height = Utils.dpToPx(40, this.context);
                imageView.getLayoutParams().width = Utils.dpToPx(40, this.context);
                Cursor cursor = (Cursor)this.getItem(position);
                if (cursor != null) {
                    String iconUrl = null;
                    int columnIndexIconUrl = cursor.getColumnIndex(EntityColumns.MORE_TAB.ICON_URL);
                    if (columnIndexIconUrl != -1) {
                        iconUrl = cursor.getString(columnIndexIconUrl);
                    }

                    // Bundled drawable used as placeholder for the icon url
                    Drawable drawable = null;
                    int resId = 0;

                    try {
                        String iconName = cursor.getString(cursor.getColumnIndex(EntityColumns.MORE_TAB.ICON));
                        resId = this.context.getResources().getIdentifier("menu_icons_" + iconName + "_normal", "drawable", this.context.getPackageName());
                        drawable = this.context.getResources().getDrawable(resId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ImageUtils.loadImage(this.context, iconUrl, drawable, imageView);
                }
            }
        }

    }

    /**
     * Maps the row's filetype to a bundled icon in two steps, text to index and index to drawable.
     * Unknown or null types leave the icon hidden.
     */
    private void bindDocumentIcon(View v, int position) {
        ImageView icon = (ImageView)v.findViewById(R.id.icon);
        if (icon != null) {
            icon.setTag(position);
            icon.setVisibility(View.GONE);
            Cursor cursor = (Cursor)this.getItem(position);
            if (cursor != null) {
                // Column indexes come from getCursor() while values come from the row cursor; both
                // address the same column layout.
                String filetype = cursor.getString(this.getCursor().getColumnIndex(EntityColumns.FILETYPE));
                if (filetype != null) {
                    int fileTypeIndex = -1;
                    switch(filetype) {
                        case "pdf":
                            fileTypeIndex = 0;
                            break;
                        case "audio":
                            fileTypeIndex = 3;
                            break;
                        case "image":
                            fileTypeIndex = 2;
                            break;
                        case "video":
                            fileTypeIndex = 1;
                            break;
                        default:
                            break;
                    }

                    int resId;
                    switch(fileTypeIndex) {
                        case 0:
                            resId = R.drawable.pdf_document;
                            break;
                        case 1:
                            resId = R.drawable.menu_icons_video_normal;
                            break;
                        case 2:
                            resId = R.drawable.menu_icons_photos_normal;
                            break;
                        case 3:
                            resId = R.drawable.audio_file;
                            break;
                        default:
                            resId = 0;
                    }

                    if (resId != 0) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
                        String url = cursor.getString(this.getCursor().getColumnIndex(EntityColumns.FILE_FULL_URL));
                        // Undownloaded documents show at 0.2 alpha, so downloaded ones stand out
                        // at full opacity.
                        icon.setAlpha(DocumentUtils.isDocumentDownloaded(url) ? 1.0F : 0.2F);
                        icon.getLayoutParams().height = Utils.dpToPx(48, this.context);
                        icon.getLayoutParams().width = Utils.dpToPx(48, this.context);
                        icon.setImageResource(resId);
                    }
                }
            }
        }
    }

    /**
     * Hides the icon, then starts loading only when the icon column exists and holds a non-null
     * URL. This method never makes the icon visible itself.
     */
    public void configureIconImageForItem(View v, int position) {
        if (v != null) {
            ImageView icon = (ImageView)v.findViewById(R.id.icon);
            if (icon != null) {
                icon.setVisibility(View.GONE);
                Cursor cursor = (Cursor)this.getItem(position);
                int columnIndex;
                if (cursor != null) {
                    String tableImageFullUrl = this.iconColumnName;
                    if (tableImageFullUrl != null) {
                        columnIndex = cursor.getColumnIndex(tableImageFullUrl);
                        if (columnIndex != -1) {
                            String url = cursor.getString(columnIndex);
                            if (url != null) {
                                // People rows can be drawn round. They get a round border
                                // background, and the loader call is passed true instead of false.
                                if (CurrentEventConfigurationProvider.isRoundImagesForPeopleEnabled() && DatabaseUtils.isPersonEntity(this.getQueryProvider().entity)) {
                                    icon.setBackground(this.context.getResources().getDrawable(R.drawable.round_border_style));
                                    ImageUtils.loadImageWithCallback(this.context, url, icon, true);
                                } else {
                                    ImageUtils.loadImageWithCallback(this.context, url, icon, false);
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only SESSION rows show a top line, their session type; for other entities or empty text it
     * stays hidden.
     */
    private void bindRowTop(View v, int position) {
        TextView rowTop = (TextView)v.findViewById(R.id.rowTop);
        if (rowTop != null) {
            rowTop.setVisibility(View.GONE);
            Cursor cursor = (Cursor)this.getItem(position);
            if (cursor != null) {
                String text = null;
                DatabaseEntityHelper.DatabaseEntityAliases entity = this.getQueryProvider().entity;
                if (entity != null) {
                    switch(entity) {
                        case SESSION:
                            text = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION_TYPE));
                            break;
                        default:
                            break;
                    }

                    if (!TextUtils.isEmpty(text)) {
                        rowTop.setVisibility(View.VISIBLE);
                        rowTop.setText(text);
                    }

                }
            }
        }
    }

    /**
     * Only NODE rows have their title replaced, with an entrance title built from the node label.
     * Other entities keep the text the base adapter bound, and an empty label leaves it as is.
     */
    private void bindRowTitle(View v, int position) {
        TextView rowTitle = (TextView)v.findViewById(R.id.rowTitle);
        if (rowTitle != null) {
            DatabaseEntityHelper.DatabaseEntityAliases entity = this.getQueryProvider().entity;
            if (entity != null) {
                switch(entity) {
                    case NODE:
                        Cursor cursor = (Cursor)this.getItem(position);
                        if (cursor == null) {
                            return;
                        }

                        String nodeLabel = cursor.getString(cursor.getColumnIndex(EntityColumns.LABEL));
                        if (TextUtils.isEmpty(nodeLabel)) {
                            return;
                        }

                        rowTitle.setText(MapUtils.getTitleForEntranceNode(nodeLabel));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * All bottom-line logic is delegated per entity; the row is left untouched when there is no
     * query provider or entity.
     */
    private void bindRowBottom(View v, int position) {
        Cursor cursor = (Cursor)this.getItem(position);
        if (cursor != null) {
            if (this.getQueryProvider() != null) {
                DatabaseEntityHelper.DatabaseEntityAliases entity = this.getQueryProvider().entity;
                if (entity != null) {
                    ListViewBottomLabelUtils.configureRowBottomViewForEntity(this.context, v, cursor, entity, this.getQueryProvider());
                }

            }
        }
    }

    /**
     * Tags are shown in a fixed order: track, documents, note, recurring, then live. The tag
     * container is emptied each bind and stays hidden when no tag applies.
     */
    private void bindTags(View v, int position) {
        Cursor cursor = (Cursor)this.getItem(position);
        if (cursor != null) {
            if (this.getQueryProvider() != null) {
                DatabaseEntityHelper.DatabaseEntityAliases entity = this.getQueryProvider().entity;
                if (entity != null) {
                    ArrayList<Tag> tags = new ArrayList<>();
                    Tag trackTag = this.createTrackTag(cursor, entity);
                    if (trackTag != null) {
                        tags.add(trackTag);
                    }

                    Tag documentTag = this.createDocumentsTag(cursor);
                    if (documentTag != null) {
                        tags.add(documentTag);
                    }

                    Tag noteTag = this.createNoteTag(cursor, entity);
                    if (noteTag != null) {
                        tags.add(noteTag);
                    }

                    Tag recurringTag = this.createRecurringTag(cursor, entity);
                    if (recurringTag != null) {
                        tags.add(recurringTag);
                    }

                    Tag liveIndicatorText = TagsManager.configureLiveSessionTagIndicatorForItem(cursor, entity);
                    if (liveIndicatorText != null) {
                        tags.add(liveIndicatorText);
                    }

                    TagViewLayout tagsView = (TagViewLayout)v.findViewById(R.id.tagsView);
                    if (tagsView != null) {
                        tagsView.removeAllViews();
                        tagsView.setVisibility(View.GONE);
                        if (tags.size() != 0) {
                            tagsView.setVisibility(View.VISIBLE);

                            for (Tag tag : tags) {
                                View tagView = TagsManager.getTagView(this.context, tag);
                                tagsView.addView(tagView);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * A single note tag is shown whenever NotesManager reports a note for this row's UUID.
     */
    private Tag createNoteTag(Cursor cursor, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
        if (NotesManager.getInstance(this.context).objectHasNote(entity, uuid)) {
            int backgroundColor = this.context.getResources().getColor(R.color.default_list_tag_background_color);
            int foregroundColor = Color.parseColor("#ffffff");
            String title = String.format("%s %s", "1", LocalizationManager.getString("note"));
            return new Tag(title, backgroundColor, foregroundColor, 10);
        } else {
            return null;
        }
    }

    /**
     * Document rows get no document tag. Other rows read a space-separated UUID list and count
     * only accessible documents. For example, "a b c" with c inaccessible gives 2 and the plural
     * key "documents". A count of 0 gives no tag.
     */
    private Tag createDocumentsTag(Cursor cursor) {
        if (this.isDocument()) {
            return null;
        } else {
            int col = cursor.getColumnIndex(EntityColumns.DOCUMENTS);
            if (col == -1) {
                return null;
            } else {
                String documents = cursor.getString(col);
                if (TextUtils.isEmpty(documents)) {
                    return null;
                } else {
                    String[] documentUuids = documents.split(" ");
                    int amount = this.countAccessibleDocuments(documentUuids);
                    if (amount == 0) {
                        return null;
                    } else {
                        int backgroundColor = this.context.getResources().getColor(R.color.default_list_tag_background_color);
                        int foregroundColor = Color.parseColor("#ffffff");
                        String textKey = amount == 1 ? "document" : "documents";
                        String text = LocalizationManager.getString(textKey);
                        String title = String.format("%s %s", amount, text);
                        return new Tag(title, backgroundColor, foregroundColor, 10);
                    }
                }
            }
        }
    }

    /**
     * Builds a document meglink for each UUID and drops the UUIDs whose link isn't accessible.
     * remove(Object) drops one occurrence per call, so a repeated UUID is dropped once for each
     * inaccessible occurrence.
     */
    private int countAccessibleDocuments(String[] documentUuids) {
        if (documentUuids == null) {
            return 0;
        } else {
            ArrayList<String> filteredUuids = new ArrayList<>(Arrays.asList(documentUuids));

            for (String uuid : documentUuids) {
                String meglink = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, uuid);
                if (!MeglinkUtils.isMeglinkAccessible(this.context, meglink)) {
                    filteredUuids.remove(uuid);
                }
            }

            return filteredUuids.size();
        }
    }

    /**
     * Reads the position that bindFavoriteIndicator stored in the tag, then flips the star at
     * once. Analytics receive the old state. The favorite is added or removed, and for sessions a
     * reminder is created or deleted when reminders are on. Favorite paths are recalculated where
     * supported. Finally the adapters are refreshed and a broadcast carries the UUID under
     * "UUID_BUNDLE".
     */
    private void onFavoriteClicked(View v) {
        if (v != null) {
            Integer position = (Integer)v.getTag();
            if (this.getQueryProvider() != null) {
                if (this.getQueryProvider().entity != null) {
                    Cursor cursor = (Cursor)this.getItem(position);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
                            boolean favorite = FavoritesManager.getInstance(this.context).isFavorited(this.getQueryProvider().entity, uuid);
                            // The star is found again through the clicked view's parent before its
                            // look is changed.
                            ImageView favoriteIndicator = (ImageView)((ViewGroup)v.getParent()).findViewById(R.id.favoriteIndicator);
                            if (favoriteIndicator == null) {
                                return;
                            }

                            // The icon shows the new state before the manager call, so the tap
                            // feels instant.
                            this.updateFavoriteIndicator(favoriteIndicator, !favorite);
                            FavoritesManager.logFavoriteClickInAnalytics(this.context, favorite, this.getQueryProvider().entity, uuid);
                            boolean favoriteRemoved = false;
                            boolean entityIsSession = DatabaseUtils.isSessionEntity(this.getQueryProvider().entity);
                            boolean sessionReminderEnabled = SessionReminderManager.getInstance(this.context).isSessionRemindersEnabled();
                            if (!favorite) {
                                FavoritesManager.getInstance(this.context).addItemToFavorites(this.getQueryProvider().entity, uuid);
                                if (entityIsSession && sessionReminderEnabled) {
                                    SessionReminderManager.getInstance(this.context).createSessionReminder(uuid);
                                }
                            } else {
                                FavoritesManager.getInstance(this.context).removeItemFromFavorites(this.getQueryProvider().entity, uuid);
                                favoriteRemoved = true;
                                if (entityIsSession && sessionReminderEnabled) {
                                    SessionReminderManager.getInstance(this.context).deleteSessionReminder(uuid);
                                }
                            }

                            // favoriteRemoved tells the path calculation whether this UUID left or
                            // joined the favorites.
                            if (MapFavoritesNavigationManager.getInstance(this.context).canCalculateShortestPaths(this.getQueryProvider().entity)) {
                                MapFavoritesNavigationManager.getInstance(this.context).calculateMapFavoritesNavigationShortestPathsTask(favoriteRemoved, uuid);
                            }

                            MainUtils.notifyAdapters(this.context, Arrays.asList(new Object[]{this}));
                            Bundle args = new Bundle();
                            args.putString("UUID_BUNDLE", uuid);
                            BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED, args);
                        }

                    }
                }
            }
        }
    }

    /**
     * Package-private, so only classes in this package can redirect the icon column.
     */
    void setIconColumnName(String name) {
        this.iconColumnName = name;
    }

    @Keep
    public String getSectionValue() {
        return this.sectionValue;
    }

    public void setSectionValue(String value) {
        this.sectionValue = value;
    }

    /**
     * Passes values through unchanged. It runs on header text, on the previous row's value before
     * comparison, and on the fallback title, so an override changes all three together.
     */
    public String convertSectionValue(String value) {
        return value;
    }

    boolean isDisplaySectionEnabled() {
        return this.displaySectionEnabled;
    }

    /**
     * Turning this off keeps the favorite star hidden in every row.
     */
    public void setStarInListEnabled(boolean enabled) {
        this.starInListEnabled = enabled;
    }

    private boolean isFavoritesEnabled() {
        return this.starInListEnabled;
    }

    public boolean isDocument() {
        return this.document;
    }

    /**
     * Document lists show file-type icons (when the event enables them) and skip the
     * document-count tag.
     */
    public void setIsDocument(boolean enabled) {
        this.document = enabled;
    }

    private boolean isLocationListItem() {
        return this.locationListItem;
    }

    /**
     * Location rows skip all other icon logic and only tint their location image.
     */
    public void setIsLocationListItem(boolean flag) {
        this.locationListItem = flag;
    }

    private boolean isMoreTabIconEnabled() {
        return this.moreTabIconEnabled;
    }

    /**
     * Takes effect only when neither the location nor the document icon path applies first.
     */
    void setMoreTabIconEnabled(boolean enabled) {
        this.moreTabIconEnabled = enabled;
    }

    /**
     * One-way switch with no matching reset, like the other parameterless setters.
     */
    public void setIsFavoritesList() {
        this.favoritesListEnabled = true;
    }

    /**
     * Only BY_DATE changes behaviour, in the preview rule of bindCategoryHeader.
     */
    public void setFavoriteFilterType(FavoritesFilterItem.FavoritesFilterType type) {
        this.favoriteFilterType = type;
    }

    boolean isFavoritesList() {
        return this.favoritesListEnabled;
    }

    /**
     * Stores a flag that only isDisplayDaySection reads.
     */
    public void setIsDisplayDaySectionEnabled(boolean enabled) {
        this.displayDaySection = enabled;
    }

    boolean isDisplayDaySection() {
        return this.displayDaySection;
    }

    /**
     * One-way; once set, the time-section flag stays on for this adapter.
     */
    public void setIsDisplayTimeSectionEnabled() {
        this.displayTimeSection = true;
    }

    boolean isDisplayTimeSection() {
        return this.displayTimeSection;
    }

    boolean isInDetailView() {
        return this.inDetailView;
    }

    /**
     * One-way; once set, preview headers stay suppressed for this adapter.
     */
    public void setIsInDetailView() {
        this.inDetailView = true;
    }

    boolean isSubSession() {
        return this.subSession;
    }

    /**
     * Switches the preview labels to their subsession wording.
     */
    public void setIsSubSession(boolean enabled) {
        this.subSession = enabled;
    }

    /**
     * One-way; once set, row 0 always hides its header's top shadow.
     */
    public void setHideFirstSectionTopShadow() {
        this.firstSectionTopShadowVisible = false;
    }

    boolean isEditMode() {
        return this.editMode;
    }

    /**
     * Entering or leaving edit mode does not redraw rows by itself; the next bind uses the new
     * mode.
     */
    void setEditMode(boolean enabled) {
        this.editMode = enabled;
    }

    /**
     * Adds the UUID if absent or removes it if present, refreshes the adapters so backgrounds
     * update, and returns whether it is now selected. A null list returns false and changes
     * nothing.
     */
    boolean toggleSelectedItem(String uuid) {
        if (this.selectedItems == null) {
            return false;
        } else {
            if (this.selectedItems.contains(uuid)) {
                this.selectedItems.remove(uuid);
            } else {
                this.selectedItems.add(uuid);
            }

            MainUtils.notifyAdapters(this.context, Arrays.asList(new Object[]{this}));
            return this.selectedItems.contains(uuid);
        }
    }

    /**
     * Empties the selection and refreshes so every highlight clears.
     */
    void clearSelectedItems() {
        this.selectedItems.clear();
        MainUtils.notifyAdapters(this.context, Arrays.asList(new Object[]{this}));
    }

    /**
     * Returns the live list, so changes a caller makes alter this adapter's selection.
     */
    public ArrayList<String> getSelectedItems() {
        return this.selectedItems;
    }

    @Override
    public void initFrom(ContentValues contentValues, Hashtable<String, Object> resultCache) {
    }

    /**
     * Called at the end of each successful getView with the bound row, for extra per-row work.
     */
    public interface OnViewListener {
        void onGetView(int position, View view);
    }

    @Override
    public MEGAdapter getAdapterWithItemIndex(int position) {
        return this;
    }

    @Override
    public int decodeAdapterIndex(int position) {
        return position;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
