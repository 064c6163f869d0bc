package com.sollezo.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;

/**
 * Maps entity aliases to menu icons and loads images into ImageViews through Glide. URL loads go
 * through DocumentUtils.getUrlWithHeaders, so any request headers it attaches apply to every image
 * request. The load methods print and swallow exceptions, so a bad URL leaves the view as it was
 * rather than crashing.
 */
public class ImageUtils {

    /**
     * Aliases that share a kind of content share an icon: every person-like alias uses the person
     * icon, and every location alias uses the maps icon. A null alias, or any alias not listed,
     * returns 0, which is not a drawable id, so callers need to check for it.
     */
    public static int getIconIdForAlias(DatabaseEntityHelper.DatabaseEntityAliases alias) {
        int iconId = 0;
        if (alias == null) {
            return iconId;
        }
        switch (alias) {
            case BOOTH:
                iconId = R.drawable.menu_icons_exhibitors_normal;
                break;
            case SESSION:
                iconId = R.drawable.menu_icons_sessions_normal;
                break;
            case PRODUCT:
            case PRODUCT_SPECIAL:
                iconId = R.drawable.menu_icons_products_normal;
                break;
            case PERSON:
            case SPEAKER:
            case PEOPLE:
            case MODERATOR:
            case RELATED_MODERATORS:
                iconId = R.drawable.menu_icons_person_normal;
                break;
            case DOCUMENT:
                iconId = R.drawable.menu_icons_documents_normal;
                break;
            case ATTENDEES:
                iconId = R.drawable.menu_icons_matchmaking_normal;
                break;
            case BRAND:
                iconId = R.drawable.menu_icons_brands_normal;
                break;
            case SCAN:
                iconId = R.drawable.menu_icons_scans_normal;
                break;
            case MORE_TAB:
                iconId = R.drawable.menu_icons_information_normal;
                break;
            case EVENT_NEWS:
                iconId = R.drawable.menu_icons_eventnews_normal;
                break;
            case PRODUCT_CATEGORY:
                iconId = R.drawable.menu_icons_categories_normal;
                break;
            case MAP:
            case LOCATION:
            case BOOTH_LOCATION:
            case SESSION_LOCATION:
                iconId = R.drawable.menu_icons_maps_normal;
                break;
            case Conversation:
            case Message:
            case Meeting:
                iconId = R.drawable.menu_icons_meetings_normal;
                break;
            case Inbox:
                iconId = R.drawable.menu_icons_inbox_normal;
                break;
        }
        return iconId;
    }

    public static void loadGif(final Context context, String url, final ImageView imageView) {

        // The help icon is shown while the GIF loads. No headers are attached, because the plain
        // URL string is loaded directly.
        RequestOptions myOptions = new RequestOptions().placeholder(R.drawable.menu_icons_help_normal);

        Glide.with(context)
                .asGif()
                .load(url)
                .apply(myOptions)
                .into(imageView);
    }

    public static void loadImage(final Context context, String url, final Drawable placeHolderDrawable, final ImageView imageView) {
        loadImage(context, url, placeHolderDrawable, imageView, false);
    }

    /**
     * The same URL is also requested as a thumbnail, so Glide can show whichever arrives first.
     * When isForAvatar is set, the image is cropped to a circle. A null placeholder simply means
     * no placeholder is shown.
     */
    public static void loadImage(final Context context, String url, final Drawable placeHolderDrawable, final ImageView imageView, boolean isForAvatar) {
        try {
            GlideUrl optimizedUrl = DocumentUtils.getUrlWithHeaders(context, url);

            RequestOptions myOptions;
            if (placeHolderDrawable != null)
                myOptions = new RequestOptions().placeholder(placeHolderDrawable);
            else
                myOptions = new RequestOptions();

            if(isForAvatar) {
                myOptions.circleCrop();
            }

            Glide.with(context)
                    .load(optimizedUrl)
                    .thumbnail(Glide.with(context).load(optimizedUrl))
                    .load(optimizedUrl)
                    .apply(myOptions)
                    .into(imageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads without a placeholder and shows or hides the view depending on whether the load
     * succeeds.
     */
    public static void loadImageWithCallback(final Context context, String url, final ImageView imageView, boolean isForAvatar) {
        loadImageWithListener(context, url, null, imageView, isForAvatar);
    }

    /**
     * Mirrors loadImage, but adds a listener that switches the view's visibility. The view becomes
     * visible when an image arrives and GONE when the load fails, so an image slot that fails
     * collapses out of the layout.
     */
    private static void loadImageWithListener(final Context context, String url, final Drawable placeHolderDrawable, final ImageView imageView, boolean isForAvatar) {
        try {
            GlideUrl optimizedUrl = DocumentUtils.getUrlWithHeaders(context, url);

            RequestOptions myOptions;
            if (placeHolderDrawable != null)
                myOptions = new RequestOptions().placeholder(placeHolderDrawable);
            else
                myOptions = new RequestOptions();

            if(isForAvatar) {
                myOptions.circleCrop();
            }

            Glide.with(context)
                    .load(optimizedUrl)
                    .thumbnail(Glide.with(context).load(optimizedUrl))
                    .listener(new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            // Glide reports thumbnail and full-size results through the same
                            // callback, so the view can become visible as soon as the thumbnail is
                            // ready.
                            boolean onImageLoadingCompleted = showImageView((Drawable) resource);

                            // Returns false so that Glide still sets the resource on the target.
                            // Returning true would mean the listener had handled the display
                            // itself, and the view would stay empty.
                            return onImageLoadingCompleted;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                            // Returning false lets Glide continue its normal failure handling for
                            // the target after the view has been hidden.
                            imageView.setVisibility(View.GONE);
                            return false;
                        }

                        public boolean showImageView(Drawable loadedImage) {
                            imageView.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .load(optimizedUrl)
                    .apply(myOptions)
                    .into(imageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
