/*
 * Shows the header background choices as a list. Each row loads the image's URL over its bundled
 * drawable as a placeholder and shows a tinted mark on the one selected image. The list is held by
 * reference, so changes the caller makes to it appear after notifyDataSetChanged. The selection is
 * only stored here, so the caller must notify to redraw.
 */
package com.sollezo.nativenetworking.profile;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollezo.R;
import com.sollezo.detailview.sections.ProfileImage;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.ImageUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ProfileImageAdapter extends RecyclerView.Adapter<ProfileImageAdapter.ProfileImageViewHolder> {

    /**
     * May be null, in which case the list shows no rows.
     */
    private List<ProfileImage> images;
    /**
     * Matched against each row with equals when binding.
     */
    private ProfileImage selectedImage;
    private Context context;

    class ProfileImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image, selectedMark;

        ProfileImageViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.profile_header_image);
            selectedMark = view.findViewById(R.id.selected_profile_image);
        }
    }

    ProfileImageAdapter(Context context, List<ProfileImage> images) {
        this.context = context;
        this.images = images;
    }

    @NotNull
    @Override
    public ProfileImageViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View imageView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_header_background_item, parent, false);

        return new ProfileImageViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NotNull ProfileImageViewHolder holder, int position) {
        ProfileImage image = images.get(position);
        Drawable placeholderDrawable = context.getResources().getDrawable(image.getDrawableResource());

        ImageUtils.loadImage(context, image.getUrl(), placeholderDrawable, holder.image);
        // Hidden first because holders are reused: without this, a row recycled from the selected
        // one would keep its mark.
        holder.selectedMark.setVisibility(View.GONE);
        if (getSelectedImage() != null && getSelectedImage().equals(image)){
            holder.selectedMark.setVisibility(View.VISIBLE);
            // Tints the mark drawable in place with the primary colour.
            holder.selectedMark.getDrawable().setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    /**
     * Only stores the value; rows change after the caller calls notifyDataSetChanged.
     */
    void setSelectedImage(ProfileImage image) {
        this.selectedImage = image;
    }

    ProfileImage getSelectedImage() {
        return this.selectedImage;
    }
}
