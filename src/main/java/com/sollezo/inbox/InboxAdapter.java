/*
 * Shows inbox entries as list rows: a flat list of Inboxable items built from groups keyed by a
 * model position, plus a selection map keyed by list position. getView inflates a new row from the
 * item's own layout id, colours its background from the selection and edit mode, then bindItem
 * maps the item type to an entity kind and fills the time, unread dot, image, title and bottom
 * labels. Bottom labels come from a per-entity list, and getBottomLabelText computes each label's
 * text; labels with empty text are skipped. Changes to the selection and deletes call
 * MainUtils.notifyAdapters with this adapter so rows repaint, but replaceItems does not notify.
 */
package com.sollezo.inbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.listbottomlabel.BottomLabel;
import com.sollezo.adapters.listbottomlabel.ListViewBottomLabelUtils;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.interfaces.Inboxable;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.meeting.Meeting;
import com.sollezo.nativenetworking.meeting.MeetingsManager;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.HtmlToTextViewTagHandler;
import com.sollezo.widget.MegTextView;
import com.sollezo.widget.URLImageParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InboxAdapter extends BaseAdapter {
    private Context context;
    /**
     * Flat list that getCount and getItem read, holding the groups' items in the order
     * replaceItems appended them.
     */
    private List<Inboxable> items;
    /**
     * Maps a model position to the exact items that group added, so replaceItems can later remove
     * those same items from the flat list.
     */
    private SparseArray<List<Inboxable>> itemGroups;
    /**
     * Keyed by position in items, not by item. Deselected positions stay as false entries rather
     * than being removed.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    // Properties used to support multiple view types
    private int viewTypeCount;
    /**
     * Indices into this list are the view type ids returned by getItemViewType.
     */
    private ArrayList<Integer> viewTypes;

    private boolean editMode;

    /**
     * viewTypeCount is handed back unchanged by getViewTypeCount. The number passed to the
     * ArrayList only sets its capacity, so viewTypes starts empty.
     */
    public InboxAdapter(Context context, int viewTypeCount) {
        this.context = context;
        items = new ArrayList<>();
        itemGroups = new SparseArray<>();
        this.viewTypeCount = viewTypeCount;
        this.viewTypes = new ArrayList<>(viewTypeCount);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Inboxable getItem(int position) {
        if (items == null) return null;
        // Positions past the end give null. A negative position passes this test and makes
        // items.get throw.
        if (items.size() > position) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Inboxable item = getItem(position);
        if (item == null) return null;
        int layoutID = item.getCellLayoutId();
        // convertView is never reused. Each call inflates the item's own layout, so a row always
        // matches its item's layout, at the cost of one inflation per row shown.
        View rowView = View.inflate(context, layoutID, null);
        // Stores the layout id under itself as the key. The keyed setTag requires a resource id as
        // the key, and a layout id is one.
        rowView.setTag(layoutID, layoutID);

        updateBackground(rowView, position);

        bindItem(rowView, item);

        return rowView;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the value 1 is ever looked up or added. For example, the first call finds no match
        // (-1), adds 1 and returns index 0, and every later call finds it at 0, so all positions
        // share view type 0.
        final int idx = viewTypes.indexOf(1);

        if (idx < 0) {
            viewTypes.add(1);
            return viewTypes.size() - 1;
        }
        return idx;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    // ---------------------- CUSTOM METHODS -------------------------------

    void replaceItems(int modelPosition, List<Inboxable> newItems) {
        // Example: with groups 0 -> [a, b] and 1 -> [c], items is [a, b, c]. Replacing group 0
        // with [d] removes a and b, then appends d, giving [c, d]. A replaced group therefore
        // moves to the end of the list.
        final List<Inboxable> oldItems = itemGroups.get(modelPosition);

        // Remove old display models from the list
        if (oldItems != null) {
            itemGroups.remove(modelPosition);
            // removeAll drops every element equal to any of the old items, matching by equals
            // rather than by position.
            items.removeAll(oldItems);
        }

        // Add new display models to the list
        if (newItems != null && newItems.size() > 0) {
            // SparseArray.append falls back to a normal put when the key is not above the largest
            // key, so any model position is accepted.
            itemGroups.append(modelPosition, newItems);
            items.addAll(newItems);
        }
    }

    boolean isEditMode() {
        return editMode;
    }

    void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    boolean toggleSelection(int position) {
        // SparseBooleanArray.get returns false for a missing key, so the first toggle of a
        // position selects it.
        boolean selected = !selectedItems.get(position);
        selectedItems.put(position, selected);

        // Notifying makes getView run again, so updateBackground repaints the row with the new
        // selection state.
        MainUtils.notifyAdapters(context, Arrays.<Object>asList(this));

        return selected;
    }

    void setSelected(int position, boolean selected) {
        selectedItems.put(position, selected);

        MainUtils.notifyAdapters(context, Arrays.<Object>asList(this));
    }

    void clearSelection() {
        selectedItems.clear();

        MainUtils.notifyAdapters(context, Arrays.<Object>asList(this));
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    /**
     * Each selected item is deleted through MessageManager as it is found, and only afterwards
     * removed from the adapter list. Neither selectedItems nor itemGroups is changed here.
     */
    void deleteSelectedItems() {
        //Instead of removing the items as we iterate the selection, we build a list
        //with them to remove. That saves us from messing with indexes.
        List<Inboxable> toRemove = new ArrayList<>();

        for (int i = 0; i < selectedItems.size(); i++) {
            final int pos = selectedItems.keyAt(i);
            // Keys toggled off are still present with false, so the value must be checked and not
            // only the key.
            if (selectedItems.get(pos)) {
                final Inboxable item = getItem(pos);
                if (item != null) {
                    toRemove.add(item);

                    MessageManager.getInstance(context).deleteMessage(item);
                }
            }
        }
        // Removal by object after the loop keeps the positions read above valid while iterating.
        items.removeAll(toRemove);

        MainUtils.notifyAdapters(context, Arrays.<Object>asList(this));
    }

    private void updateBackground(View view, int position) {
        final View layout = view.findViewById(R.id.inbox_item_layout);
        if (layout == null) return;

        // The selection is looked up by position, so it follows whatever item currently sits at
        // that index.
        final boolean selected = selectedItems.get(position);

        int defaultColor = Color.parseColor("#FFFFFF");

        boolean isTablet = FragmentUtils.isMultiPaneEnabled(context);

        int backgroundColor = defaultColor;

        // Outside edit mode, a selected row is highlighted only when multi-pane is enabled. On a
        // single pane it stays white.
        if (selected && isTablet) {
            backgroundColor = context.getResources().getColor(R.color.default_selected_background_color);
        }

        // Edit mode wins over everything else. Selected in edit mode gives
        // edit_mode_selected_item_background. Selected on multi-pane outside edit mode gives
        // default_selected_background_color. Any other case gives white.
        layout.setBackgroundColor(selected && isEditMode() ? context.getResources().getColor(R.color.edit_mode_selected_item_background) : backgroundColor);
    }

    private void bindItem(View rowView, Inboxable item) {
        final int type = item.getType();

        Attendee remoteAttendee = null;
        Meeting meeting = null;

        // Only NetworkingMessage items carry an attendee and a meeting. For other items both stay
        // null, and the bind methods below treat null as absent.
        if (item instanceof NetworkingMessage) {
            NetworkingMessage message = (NetworkingMessage) item;
            remoteAttendee = message.getRemoteAttendee();
            meeting = message.getMeeting();
        }
        // Time and unread state are bound for every entity kind, before the kind is worked out.
        bindTime(context, rowView, item, remoteAttendee);

        bindUnreadDot(rowView, item.isRead());

        DatabaseEntityHelper.DatabaseEntityAliases entity;

        // Item types: 1 = conversation, 2 = meeting, anything else = message
        if (type == 1) {
            entity = DatabaseEntityHelper.DatabaseEntityAliases.Conversation;
        } else if (type == 2) {
            entity = DatabaseEntityHelper.DatabaseEntityAliases.Meeting;
        } else {
            entity = DatabaseEntityHelper.DatabaseEntityAliases.Message;
        }

        bindImage(rowView, entity, remoteAttendee, item);

        bindTitle(rowView, entity, remoteAttendee, item);

        bindBottomLabels(context, rowView, remoteAttendee, meeting, entity, item);
    }

    private void bindImage(View rowView, DatabaseEntityHelper.DatabaseEntityAliases entity, Attendee remoteAttendee, Inboxable item) {
        if (entity == null)  return;

        if (item == null)  return;

        // Any type other than 1 or 2 reaches this branch, and both sub-branches cast the item to
        // Message.
        if (entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Message)) {

            ImageView imgInbox = (ImageView) rowView.findViewById(R.id.imgInbox);
            imgInbox.setVisibility(View.VISIBLE);

            // Type 3 messages with a table image load it through ImageUtils with a tinted
            // placeholder. Otherwise the static icon is shown and tinted directly.
            if (item.getType() == 3) {

                Message message = (Message)item;

                if(message.getTableImage() != null) {

                    // The placeholder is the message's own icon, tinted with the event primary
                    // colour so it matches the non-image rows.
                    Drawable placeholder = context.getResources().getDrawable(message.getIconLayoutId());

                    placeholder.setColorFilter(new PorterDuffColorFilter(
                            CurrentEventConfigurationProvider.getEventPrimaryColor(),
                            PorterDuff.Mode.SRC_IN));

                    ImageUtils.loadImage(context, message.getTableImage(), placeholder, imgInbox);
                } else {

                    imgInbox.setImageResource(((Message) item).getIconLayoutId());

                    imgInbox.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
                }

            } else {

                imgInbox.setImageResource(((Message) item).getIconLayoutId());

                imgInbox.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
            }

        } else if (entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Conversation)) {
            // Conversation rows without an attendee keep whatever image the inflated layout has.
            if (remoteAttendee == null) return;

            final ImageView poiImageView = (ImageView) rowView.findViewById(R.id.image);

            // We don't need to worry about the image url, since the attendee is opted out
            if(remoteAttendee.isOptedOut()) {
                // Make sure we clean up the current image, in case the view has been reused
                poiImageView.setImageBitmap(null);
                poiImageView.setBackground(null);

                // Opted-out attendees get a generic bitmap and an empty text argument, so neither
                // their image URL nor their initials are shown.
                Bitmap attendeeLoggedOutImage = NetworkingUtils.getLoggedOutAttendeeBitmap(context);

                NetworkingUtils.setupItemImageBitmapWithPlaceHolder(context,
                        attendeeLoggedOutImage,
                        poiImageView,
                        "",
                        19);
            } else {
                final String tableImageUrl = remoteAttendee.getTableImageUrl();
                // Non-opted-out attendees get their initials and table image URL passed to the
                // image helper.
                NetworkingUtils.setupItemImageUrlWithPlaceHolder(context,
                        poiImageView,
                        remoteAttendee.getInitials(),
                        tableImageUrl,
                        19);
            }
        } else if (entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Meeting)) {

            // Meeting rows always use the fixed meetings icon, tinted with the event primary
            // colour.
            final ImageView imageView = (ImageView) rowView.findViewById(R.id.imgInboxMeeting);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.menu_icons_meetings_normal);
            imageView.setColorFilter(
                    CurrentEventConfigurationProvider.getEventPrimaryColor(),
                    PorterDuff.Mode.SRC_IN);

        }
    }

    private void bindTitle(View rowView, DatabaseEntityHelper.DatabaseEntityAliases entity, Attendee remoteAttendee, Inboxable item) {
        if (entity == null)  return;

        if (item == null)  return;

        if (entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Message)) {

            TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);

            String title = ((Message) item).getListViewTitle();

            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(title);

        } else if (entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Conversation)) {
            // Without an attendee the title view keeps its layout text.
            if (remoteAttendee == null) return;

            // Full name of the attendee will be displayed in this view
            MegTextView txtRemoteAttendeeFullName = (MegTextView) rowView.findViewById(R.id.txtRemoteAttendeeFullName);

            if(txtRemoteAttendeeFullName == null) return;

            // Opted-out attendees get the localized opted-out label instead of their real name.
            if(remoteAttendee.isOptedOut()) {
                txtRemoteAttendeeFullName.setText(LocalizationManager.getString("opted_out_attendee_label"));
            } else {
                String remoteAttendeeFullName = remoteAttendee.getFullName();
                txtRemoteAttendeeFullName.setText(remoteAttendeeFullName);
            }

        } else if (entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Meeting)) {

            NetworkingMessage message = (NetworkingMessage)item;

            Meeting meeting = message.getMeeting();

            // Copies the item's meeting status onto the Meeting object before formatting the
            // status text. This changes that Meeting instance, and the status must be set first or
            // the text would reflect the object's previous status.
            meeting.setStatus(message.getMeetingStatus());

            MegTextView txtStatus = (MegTextView) rowView.findViewById(R.id.txtMeetingStatus);

            if(txtStatus == null) {
                return;
            }
            txtStatus.setVisibility(View.VISIBLE);
            txtStatus.setText(MeetingsManager.getMeetingStatusText(meeting, true));
        }
    }

    private void bindTime(Context context, View rowView, Inboxable item, Attendee remoteAttendee) {
        MegTextView txtTime = (MegTextView) rowView.findViewById(R.id.txtTime);

        // If we're viewing an item for an opted out attendee, we'll hide the time
        if(remoteAttendee != null && remoteAttendee.isOptedOut()) {
            // INVISIBLE rather than GONE keeps the time's space in the row, so the layout does not
            // shift for opted-out attendees.
            txtTime.setVisibility(View.INVISIBLE);
        } else {
            txtTime.setVisibility(View.VISIBLE);
            txtTime.setText(item.getFormattedDate(context));
        }
    }

    private void bindUnreadDot(View rowView, boolean read) {
        if(rowView == null) return;

        View unreadDot = rowView.findViewById(R.id.unread_dot);

        if(unreadDot == null) return;

        if(read) {
            // INVISIBLE keeps the dot's space, so read and unread rows line up.
            unreadDot.setVisibility(View.INVISIBLE);
        } else {
            unreadDot.setVisibility(View.VISIBLE);
            int eventColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
            // A new 20dp circle in the event primary colour is built for each unread row, so a
            // change in event colour shows up on the next bind.
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());

            circle.setIntrinsicWidth(Utils.dpToPx(20, context));
            circle.setIntrinsicHeight(Utils.dpToPx(20, context));
            circle.getPaint().setColor(eventColor);

            unreadDot.setBackground(circle);
        }
    }

    private static void bindBottomLabels(final Context context, View rowView, Attendee remoteAttendee, Meeting meeting, DatabaseEntityHelper.DatabaseEntityAliases entity, Inboxable item) {
        if (entity == null)  return;

        LinearLayout bottomRowlayout = (LinearLayout) rowView.findViewById(R.id.row_bottom_layout);

        if(bottomRowlayout == null) return;

        // Clears any children the inflated layout had before adding labels, so only the computed
        // labels appear.
        bottomRowlayout.removeAllViews();

        // Labels appear in the order of this per-entity list. Each label's identifier selects
        // which text rule in getBottomLabelText applies.
        List<BottomLabel> list = ListViewBottomLabelUtils.getBottomLabelsListForEntity(entity);

        if(list == null) return;

        for(BottomLabel bottomLabel : list) {

            if (bottomLabel == null) continue;

            ListViewBottomLabelUtils.BottomLabelIdentifier identifier = bottomLabel.getIdentifier();

            if(identifier == null) continue;

            String bottomLabelText = getBottomLabelText(context, remoteAttendee, meeting, entity, identifier, item);

            // A null or empty text drops that label entirely, so each null return from
            // getBottomLabelText means "omit this label".
            if(TextUtils.isEmpty(bottomLabelText)) {
                continue;
            }

            View view = createBottomLabelView(context, bottomLabelText, identifier, bottomLabel);

            if (view != null) {
                bottomRowlayout.addView(view);
            }
        }
    }

    /**
     * getBottomLabelText method determines the text which should be rendered according given
     * Entity and given Bottom layout identifier. This method handles all the logic which concerning the
     * changes of those texts.
     *
     * @param context     Context needed for string localization
     * @param entity      Given entity to which the list belongs
     * @param identifier  Given type of the Bottom Label
     * @return            Returns String which is ment to be rendered on the screen
     */
    private static String getBottomLabelText(Context context, Attendee remoteAttendee, Meeting meeting, DatabaseEntityHelper.DatabaseEntityAliases entity, ListViewBottomLabelUtils.BottomLabelIdentifier identifier, Inboxable item) {
        if (entity == null) return null;

        if (identifier == null) return null;

        String bottomLabelText = null;

        // PEOPLE only yields text for meeting rows, showing either the attendee's full name or the
        // opted-out label.
        if (identifier.equals(ListViewBottomLabelUtils.BottomLabelIdentifier.PEOPLE)) {

            // For non-meeting entities this returns the initial null, which hides the label.
            if(!entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Meeting))
                return bottomLabelText;

            if(remoteAttendee == null) return null;

            if(remoteAttendee.isOptedOut()) {
                bottomLabelText = LocalizationManager.getString("opted_out_attendee_label");
            } else {
                bottomLabelText = remoteAttendee.getFullName();
            }

        } else if (identifier.equals(ListViewBottomLabelUtils.BottomLabelIdentifier.TIME)) {

            // For a meeting, the text is the localized meeting_date_and_time pattern filled with
            // the start date and a time range. For example, a start at 10:00 and an end at 10:30
            // give the range part "10:00 - 10:30", in the format DateTimeUtils produces. For other
            // entities the result stays null.
            if(entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Meeting)) {
                long startTime = meeting.getStartDate();

                long endTime = meeting.getEndDate();

                String meetingDateFormatted = DateTimeUtils.getFormattedDate(context, startTime);

                String meetingTimeFormatted = DateTimeUtils.getFormattedTime(context, startTime).concat(" - ").concat(DateTimeUtils.getFormattedTime(context, endTime));

                bottomLabelText = String.format(LocalizationManager.getString("meeting_date_and_time"), meetingDateFormatted, meetingTimeFormatted);
            }
        } else if (identifier.equals(ListViewBottomLabelUtils.BottomLabelIdentifier.LOCATION)) {

            // LOCATION only gives text for meetings that have a Meeting object.
            if(entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Meeting)) {
                if(meeting == null) return null;
                bottomLabelText = meeting.getLocation();
            }

        } else if (identifier.equals(ListViewBottomLabelUtils.BottomLabelIdentifier.COMPANY)) {

            // COMPANY and POSITION apply only to conversation rows, and both return null for
            // opted-out attendees so no personal details appear.
            if(!entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Conversation))
                return bottomLabelText;

            if(remoteAttendee == null) return null;

            if(remoteAttendee.isOptedOut()) return bottomLabelText;

            bottomLabelText = remoteAttendee.getCompany();

        } else if (identifier.equals(ListViewBottomLabelUtils.BottomLabelIdentifier.POSITION)) {

            if(!entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Conversation))
                return bottomLabelText;

            if(remoteAttendee == null) return null;

            if(remoteAttendee.isOptedOut()) return bottomLabelText;

            bottomLabelText = remoteAttendee.getPosition();

        } else if (identifier.equals(ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION)) {
            // DESCRIPTION shows the message text for plain messages and the conversation's text
            // for conversations. The localized no_messages label replaces an empty conversation
            // text.
            if(entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Message)) {

                if(item == null) return null;

                bottomLabelText = ((Message) item).getText();

            } else if(entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.Conversation)) {
                if(item == null) return null;

                if(remoteAttendee == null) return null;

                bottomLabelText = ((NetworkingMessage)item).getText();

                // Checked after reading the text, so an opted-out attendee's row shows no
                // description at all, not even the no_messages fallback.
                if(remoteAttendee.isOptedOut()) return null;

                if(TextUtils.isEmpty(bottomLabelText)) {
                    bottomLabelText = LocalizationManager.getString("no_messages");
                }
            }
        }

        return bottomLabelText;
    }

    private static View createBottomLabelView(Context context, String labelContent, ListViewBottomLabelUtils.BottomLabelIdentifier identifier, BottomLabel bottomLabel) {

        View view = View.inflate(context, R.layout.list_item_first_row_bottom_layout,
                null);
        // The inflated label view starts visible. The icon view below becomes visible only when
        // the label has an icon.
        view.setVisibility(View.VISIBLE);

        TextView rowBottom = (TextView) view.findViewById(R.id.rowBottom);
        rowBottom.setText(labelContent);
        rowBottom.setVisibility(View.VISIBLE);

        // Descriptions are parsed as HTML with the image getter and tag handler, then limited to
        // two lines ending in an ellipsis. Other labels keep the plain text set above.
        if(identifier.equals(ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION)) {
            URLImageParser imageGetter = new URLImageParser(context, rowBottom);
            Spanned htmlSpan = Html.fromHtml(labelContent, imageGetter, new HtmlToTextViewTagHandler());
            SpannableStringBuilder builder = new SpannableStringBuilder(htmlSpan);
            // toString keeps only the characters, so the row shows the HTML's plain text with
            // surrounding whitespace trimmed, not styled spans.
            String trimmedText = builder.toString().trim();
            rowBottom.setText(trimmedText);
            rowBottom.setSingleLine(false);
            rowBottom.setMaxLines(2);
            rowBottom.setEllipsize(TextUtils.TruncateAt.END);
        }

        int labelIconID = bottomLabel.getLabelIconID();

        // -1 means the label has no icon
        if (labelIconID != -1) {

            // The icon is tinted with the list's bottom-font colour so it matches the label text.
            // Without an icon, the icon view keeps the visibility set in the layout.
            ImageView imageView = (ImageView) view.findViewById(R.id.row_bottom_icon);
            imageView.setVisibility(View.VISIBLE);
            imageView.setColorFilter(context.getResources().getColor(R.color.list_row_bottom_font_color), PorterDuff.Mode.SRC_IN);
            imageView.setImageResource(labelIconID);
        }

        return view;
    }
}
