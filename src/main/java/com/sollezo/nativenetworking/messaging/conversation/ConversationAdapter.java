/*
 * Feeds a chat list from a cursor of stored messages. Each row is read into one shared
 * NetworkingMessage, which picks an incoming or outgoing layout, an avatar, a date header and
 * either a GIF or linkified HTML text. Callers must call setCursor before the list asks for views.
 * Because getItem and getView both reuse the same message object, an item stays valid only until
 * the next read.
 */
package com.sollezo.nativenetworking.messaging.conversation;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.utils.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConversationAdapter extends BaseAdapter {

    private Context context;
    /**
     * Used only to check whether a message falls on today, by comparing yyyyMMdd strings.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;

    private Cursor cursor;

    private Attendee localAttendee;
    private Attendee remoteAttendee;

    /**
     * Refilled for each position by readMessage, so that scrolling does not create a new message
     * per row.
     */
    private NetworkingMessage reusableMessage;

    ConversationAdapter(Context context, Attendee localAttendee, Attendee remoteAttendee) {
        this.context = context;

        this.timeFormat = new SimpleDateFormat("HH:mm",
                LocalizationManager.getLocale(context));
        this.dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                LocalizationManager.getLocale(context));
        this.dateFormat = new SimpleDateFormat("yyyyMMdd",
                LocalizationManager.getLocale(context));

        this.localAttendee = localAttendee;
        this.remoteAttendee = remoteAttendee;

        reusableMessage = new NetworkingMessage();
    }

    /**
     * Returns 1 for incoming and 0 for outgoing, which stays within the two types declared by
     * getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        NetworkingMessage message = getItem(position);
        if (message.isIncoming()) {
            return 1;
        } else {
            return 0;
        }

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return getMessageCount();
    }

    /**
     * Returns the shared reusable message, which the next getItem or getView call overwrites.
     */
    @Override
    public NetworkingMessage getItem(int position) {
        return readMessage(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        NetworkingMessage message = readMessage(position);
        int layoutId;
        Attendee messageAttendee;
        if (message.isIncoming()) {
            layoutId = R.layout.nn_list_item_incoming_message;
            messageAttendee = remoteAttendee;
        } else {
            layoutId = R.layout.nn_list_item_outgoing_message;
            messageAttendee = localAttendee;
        }

        // The tag is keyed by the layout id, so a recycled view inflated from the other layout has
        // no tag under this key and is inflated again.
        if (view == null || view.getTag(layoutId) == null) {
            view = LayoutInflater.from(context).inflate(layoutId, parent, false);
            view.setTag(layoutId, message.isIncoming());
        }

        TextView dateTime = (TextView) view.findViewById(R.id.txtVwDate);
        TextView messageText = (TextView) view.findViewById(R.id.txtVwMessage);

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);

        // Incoming rows from an opted-out remote attendee get the logged-out placeholder with
        // empty initials. Every other row loads the sender's table image, with their initials as a
        // fallback.
        Bitmap placeHolder;
        // An opted-out remote attendee gives the placeholder on the incoming rows.
        if (message.isIncoming() && remoteAttendee.isOptedOut()) {
            imageView.setBackground(null);
            imageView.setImageBitmap(null);
            imageView.setBackground(null);

            placeHolder = NetworkingUtils.getLoggedOutAttendeeBitmap(context);
            NetworkingUtils.setupItemImageBitmapWithPlaceHolder(context, placeHolder, imageView, "",
                    19);
        } else {
            String url = messageAttendee.getTableImageUrl();

            NetworkingUtils.setupItemImageUrlWithPlaceHolder(context, imageView, messageAttendee.getInitials(),
                    url, 19);
        }


        // The date header shows on positions 0, 3, 6 and so on, and stays hidden on the rows
        // between.
        if (position % 3 == 0) {
            dateTime.setVisibility(View.VISIBLE);
            // Same yyyyMMdd string as now means today, which shows as "today" plus HH:mm; any
            // other day shows the full date and time.
            if (dateFormat.format(new Date()).equals(dateFormat.format(message.getDateTime()))) {
                dateTime.setText(
                        String.format("%s %s", LocalizationManager.getString("today"),
                                timeFormat.format(message.getDateTime()))
                );
            } else {
                dateTime.setText(dateTimeFormat.format(message.getDateTime()));
            }
        } else {
            dateTime.setVisibility(View.GONE);
        }

        // The text doubles as a URL, and its file extension decides whether it renders as a GIF.
        // A meeting notice (type 2) has no text.
        final String url = message.getText() != null ? message.getText() : "";
        String mime = null;
        // The extension is lowercased before the MIME lookup. For example, text ending in "a.GIF"
        // gives gif, which maps to image/gif.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.getDefault());
        if (extension != null)
            mime =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // A GIF hides the text and loads the animation into the icon. Anything else is bound as
        // HTML with clickable links.
        if (mime != null && mime.equalsIgnoreCase("image/gif")) {
            messageText.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);

            ImageUtils.loadGif(context, url, icon);
        } else {
            icon.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);

            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            messageText.setLinksClickable(true);
            HtmlUtils.bindHtmlToTextView(context, url, messageText);

            // Linkify runs after the HTML is bound, so plain web addresses in the text also become
            // links.
            Linkify.addLinks(messageText, Linkify.WEB_URLS);
        }

        return view;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * The cursor must be non-null and the position within its count. Each call overwrites
     * reusableMessage and moves the cursor.
     */
    private NetworkingMessage readMessage(int position) {
        cursor.moveToPosition(position);
        reusableMessage.initFromCursor(cursor);
        return reusableMessage;
    }

    /**
     * Drops the reference without closing the cursor. The count then reads 0.
     */
    public void clear() {
        cursor = null;
    }

    /**
     * Returns 0 for a null or closed cursor, so the list shows nothing rather than reading from
     * it.
     */
    private int getMessageCount() {
        if (cursor == null || cursor.isClosed()) {
            return 0;
        } else {
            return cursor.getCount();
        }
    }
}
