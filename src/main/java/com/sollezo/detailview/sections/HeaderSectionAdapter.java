/*
 * Binds the first cursor row into a single, cached header view made of an image area, text fields
 * and a row of tags. The from and to arrays are paired by index, and when the image is enabled
 * index 0 is the image, so text starts at index 1. Attendee entities get a header background
 * image, a profile image that prefers an external URL, and an edit button shown only for the
 * logged-in attendee. Other entities load one image URL chosen through column fallbacks. Tags come
 * from the track, recurring-session and live-session checks, in that order. The setters configure
 * the entity kind, title, placeholder and image options that getView reads on each bind.
 */
package com.sollezo.detailview.sections;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.tags.Tag;
import com.sollezo.nativenetworking.tags.TagsManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HeaderSectionAdapter extends MegCursorAdapter {

    int layoutResId;
    Context context;
    private DatabaseEntityHelper.DatabaseEntityAliases entity;

    /**
     * Inflated on the first getView and reused afterwards; convertView is ignored.
     */
    View headerView;
    private boolean imageEnabled = true, withRoundedImage = false;
    /**
     * toViewIds[i] is filled from fromColumns[i], so fromColumns must be at least as long as
     * toViewIds.
     */
    private int[] toViewIds;
    private String imagePlaceHolderText, title;
    private String[] fromColumns;
    private ProfileImage profileImage;

    public HeaderSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layoutResId = layout;
        this.fromColumns = from;
        this.toViewIds = to;
    }

    @Override
    public int getCount() {
        return super.hasDataToDisplay() ? 1 : 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Unlike a change-checked adapter, every call rebinds the image, text and tags into the
        // same cached view.
        if (headerView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(layoutResId, null, false);
        }

        Cursor c = getCursor();
        if (c != null && !c.isClosed() && c.getCount() > 0 && c.moveToFirst()) {

            ContentValues entity = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(c, entity);

            // The image binding runs only when imageEnabled is set, but text and tags are bound on
            // every call.
            if (imageEnabled) bindHeaderImage(headerView, entity);
            bindTextFields(headerView, entity, title);
            bindTags(headerView, c, entity);
        }
        return headerView;
    }

    private void bindHeaderImage(final View headerView, ContentValues entity) {

        // IMAGE
        ImageView iv = (ImageView) headerView.findViewById(toViewIds[0]);
        if (iv == null) return;
        iv.setVisibility(View.VISIBLE);

        // PLACE HOLDER
        View imageLayout = headerView.findViewById(R.id.image_layout);
        // The placeholder layout, header image and edit button are hidden first because the view
        // is reused. The branches below show again only what the current entity needs.
        if (imageLayout != null) imageLayout.setVisibility(View.GONE);

        // HEADER IMAGE
        ImageView headerImage = (ImageView) headerView.findViewById(R.id.header_image);

        // HEADER IMAGE VISIBILITY
        if (headerImage != null) headerImage.setVisibility(View.GONE);

        // HEADER IMAGE HEIGHT
        if (headerImage != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerImage.getLayoutParams();
            if (params != null) {
                // The header image is sized to 30% of the screen height; for example, a 2000 px
                // screen gives 600 px.
                params.height = (int) (0.3f * Utils.getScreenHeight(context));
                params.setMargins(0, 0, 0, 0);
            }
        }

        // HEADER EDIT BUTTON
        ImageView headerEdit = (ImageView) headerView.findViewById(R.id.header_image_edit);
        if (headerEdit != null) headerEdit.setVisibility(View.GONE);

        // The attendee branch depends on setEntity having been called; with no entity set, the
        // generic image path runs instead.
        if (DatabaseUtils.isAttendeeEntity(this.entity)) {

            if (headerImage != null) headerImage.setVisibility(View.VISIBLE);
            if (headerEdit != null) headerEdit.setVisibility(View.GONE);

            Attendee attendee = AttendeeQueries.getInstance(context).getAttendee(uuid);

            // Default drawable
            Drawable itemPlaceholderDrawable;
            // Any exception while resolving the profile image's drawable falls back to a fixed
            // background. That includes a null profileImage, because calling a method on it
            // throws.
            try {
                int drawableId = profileImage.getDrawableResource();
                Resources resource = context.getResources();
                itemPlaceholderDrawable = resource.getDrawable(drawableId);
            } catch (Exception e) {
                itemPlaceholderDrawable = context.getResources().getDrawable(R.drawable.profile_header_background_1);
            }

            // A missing attendee gives a null URL, so only the placeholder drawable is shown.
            String headerBackgroundUrl = attendee != null ? attendee.getHeaderBackgroundUrl() : null;
            ImageUtils.loadImage(context, headerBackgroundUrl, itemPlaceholderDrawable, headerImage);

            // HEADER EDIT BUTTON
            if (NetworkingManager.getInstance(context).isLoggedAttendee(attendee)) {
                // The edit button appears only when NetworkingManager reports this attendee as the
                // logged-in one.
                if (headerEdit != null) {
                    headerEdit.setVisibility(View.VISIBLE);
                    headerEdit.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
                    headerEdit.setOnClickListener(v -> openEditHeaderBackground(v));
                }
            }

            // IMAGE LAYOUT VISIBLE
            if (imageLayout != null) imageLayout.setVisibility(View.VISIBLE);

            // IMAGE LAYOUT IN BOTTOM
            View roundedImageLayout = headerView.findViewById(R.id.rounded_image_layout);
            if (roundedImageLayout != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) roundedImageLayout.getLayoutParams();
                if (mlp != null) {
                    // The 50 dp negative top margin pulls the round profile image up so it
                    // overlaps the bottom of the header image.
                    mlp.setMargins(0, Utils.dpToPx(-50, context), 0, 0);
                    roundedImageLayout.setLayoutParams(mlp);
                }
            }

            String localValue = entity.getAsString(fromColumns[0]);
            String externalValue = entity.getAsString("TABLE_IMAGE_URL");
            String imageName = localValue;
            // A non-empty TABLE_IMAGE_URL takes priority over the first mapped column.
            if (!TextUtils.isEmpty(externalValue)) imageName = externalValue;

            NetworkingUtils.setupItemImageUrlWithPlaceHolder(context, iv, imagePlaceHolderText, imageName, 42);

        } else {

            String imageUrl;

            // For MORE_TAB items, the LINK column is used when the first mapped column is empty or
            // holds the literal text "null".
            if (DatabaseUtils.isMoreTabItemEntity(this.entity)) {
                imageUrl = entity.getAsString(fromColumns[0]);
                if (TextUtils.isEmpty(imageUrl) || (!TextUtils.isEmpty(imageUrl) && imageUrl.equalsIgnoreCase("null"))) {
                    imageUrl = entity.getAsString(EntityColumns.MORE_TAB.LINK);
                }
            } else {
                // For other entities the full detail image URL comes first, and the first mapped
                // column is the fallback when it is empty or "null".
                imageUrl = entity != null ? entity.getAsString(EntityColumns.MEG_DETAIL_IMAGE_FULL_URL) : null;
                if (TextUtils.isEmpty(imageUrl) || imageUrl.equalsIgnoreCase("null")) {
                    imageUrl = entity.getAsString(fromColumns[0]);
                }
            }

            // Only try to load image is not empty
            if (!(TextUtils.isEmpty(imageUrl) || imageUrl.equalsIgnoreCase("null"))) {

                // IMAGE LAYOUT VISIBLE
                if (imageLayout != null) imageLayout.setVisibility(View.VISIBLE);

                // Border style
                View roundImageLayout = headerView.findViewById(R.id.round_image_layout);
                // The border drawable is applied only in rounded mode; otherwise any previous
                // background is removed.
                if (roundImageLayout != null) {
                    if (!isWithRoundedImage()) {
                        roundImageLayout.setBackground(null);
                    } else {
                        Drawable borderDrawable = context.getResources().getDrawable(R.drawable.round_border_style);
                        roundImageLayout.setBackground(borderDrawable);
                    }
                }

                // Round vs squared
                ImageUtils.loadImage(context, imageUrl, null, iv, isWithRoundedImage());
            }
        }
    }

    private void openEditHeaderBackground(View v) {
        Bundle b = new Bundle();
        // Opens the header-background editor through a fixed meglink and passes the current
        // profileImage as the extra.
        Meglink localMeglink = new Meglink("meglink://networking/edit_header_background");
        b.putParcelable("MEGLINK_BUNDLE", localMeglink);
        ProfileImage profileImage = this.profileImage;
        b.putParcelable("EXTRA_BUNDLE", profileImage);
        FragmentLauncher.handleMeglink((Activity) context, b);
    }

    private void bindTextFields(View headerView, ContentValues entity, String fullTitle) {

        // MORE_TAB items show no text fields at all.
        if (DatabaseUtils.isMoreTabItemEntity(this.entity)) {
            return;
        }

        // Skip the first view when it holds the image
        int index = imageEnabled ? 1 : 0;

        // Example: with the image enabled and three view IDs, indexes 1 and 2 are filled from
        // fromColumns[1] and fromColumns[2].
        for (; index < toViewIds.length; index++) {

            TextView tv = (TextView) headerView.findViewById(toViewIds[index]);
            if (tv != null) {

                String text = entity.getAsString(fromColumns[index]);
                // Every empty column falls back to the same title, so two empty fields would both
                // show it. When the title is empty too, the view keeps whatever it showed before.
                if (TextUtils.isEmpty(text)) text = fullTitle;
                if (!TextUtils.isEmpty(text)) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(text);
                }
            }
        }
    }

    private void bindTags(View headerView, Cursor c, ContentValues entity) {

        if (c == null) return;
        if (this.entity == null) return;

        // The order of tags in the grid follows the order they are added: track, recurring, live.
        List<Tag> tags = new ArrayList<>();

        Tag trackTag = trackTag(entity);
        if (trackTag != null) tags.add(trackTag);

        Tag recurringTag = recurringSessionTag(c);
        if (recurringTag != null) tags.add(recurringTag);

        Tag liveTag = TagsManager.configureLiveSessionTagIndicatorForItem(c, this.entity);
        if (liveTag != null) tags.add(liveTag);

        GridLayout tagsGridLayout = (GridLayout) headerView.findViewById(R.id.tagsView);
        if (tagsGridLayout == null) return;

        // Old tag views are removed on every bind so that tags do not pile up in the reused grid.
        tagsGridLayout.removeAllViews();

        tagsGridLayout.setVisibility(View.GONE);
        if (tags.size() > 0) {
            tagsGridLayout.setVisibility(View.VISIBLE);

            for (Tag tag : tags) {
                View groupView = TagsManager.getTagView(context, tag);
                tagsGridLayout.addView(groupView);
            }
        }
    }

    private Tag recurringSessionTag(Cursor c) {

        // Return null if item is not a session
        if (c == null) return null;
        if (entity == null) return null;
        // Only session entities can carry the recurring tag.
        if (!DatabaseUtils.isSessionEntity(entity)) return null;

        if (DatabaseUtils.entityHasRecurringSessions(entity, c)) {

            int color = CurrentEventConfigurationProvider.getEventPrimaryColor();
            int foregroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(color);
            String text = LocalizationManager.getString("recurring_session");

            // The tag uses the event color with a foreground color chosen to contrast with it.
            return new Tag(text, color, foregroundColor, 10);
        }
        return null;
    }

    private Tag trackTag(ContentValues entity) {

        if (entity == null) return null;
        if (this.entity == null) return null;
        ContentValues track = null;
        Tag tag = null;

        // Only SESSION and BOOTH entities look up a track tag; every other alias returns null.
        switch (this.entity) {

            case SESSION:
            case BOOTH:

                // Get track info
                String trackId = entity.getAsString(EntityColumns.TRACK_UUID);
                // Fetches the first TRACK row whose UUID equals this row's TRACK_UUID.
                Cursor resultCursor = DBQueriesProvider.getFirstRowQueryForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.TRACK, EntityColumns.UUID, trackId, true).toCursor(context);

                if (resultCursor == null) return null;
                if (resultCursor.getCount() > 0 && resultCursor.moveToFirst()) {

                    track = new ContentValues();
                    DatabaseUtils.copyCursorToContentValues(resultCursor, track);

                    // SHORT TITLE
                    String shortTitle = track.getAsString(EntityColumns.TRACK.SHORT_TITLE);
                    // A track without a short title produces no tag, and the cursor is closed
                    // before returning.
                    if (TextUtils.isEmpty(shortTitle)) shortTitle = null;
                    if (shortTitle == null) {
                        resultCursor.close();
                        return null;
                    }

                    // COLOR
                    int eventColor = CurrentEventConfigurationProvider.getEventPrimaryColor();

                    String colorStr = track.getAsString(EntityColumns.TRACK.COLOR);
                    // The stored color is parsed as a signed decimal int; for example, "-65536"
                    // becomes 0xFFFF0000. An empty value keeps the event color.
                    if (!TextUtils.isEmpty(colorStr)) eventColor = Integer.parseInt(colorStr);

                    int foregroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(eventColor);

                    tag = new Tag(shortTitle, eventColor, foregroundColor, 10);
                }
                resultCursor.close();
                break;

            default:
                break;
        }
        return tag;
    }

    /**
     * The setters below change fields that getView reads, so they take effect at the next bind.
     */
    public void setImagePlaceHolderText(String imagePlaceHolderText) {
        this.imagePlaceHolderText = imagePlaceHolderText;
    }

    public void setProfileImage(ProfileImage profileImage) {
        this.profileImage = profileImage;
    }

    public void setImageEnabled(boolean enabled) {
        this.imageEnabled = enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEntity(DatabaseEntityHelper.DatabaseEntityAliases de) {
        this.entity = de;
    }

    public boolean isWithRoundedImage() {
        return withRoundedImage;
    }

    public void setWithRoundedImage(boolean withRoundedImage) {
        this.withRoundedImage = withRoundedImage;
    }
}
