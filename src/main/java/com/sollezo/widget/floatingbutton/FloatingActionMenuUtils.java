package com.sollezo.widget.floatingbutton;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;

/**
 * Builds the entries of the floating actions menu. An entry's tag is the string form of a
 * resource id (Integer.toString(R.id.share)), which the screens' onClick compares against.
 */
public class FloatingActionMenuUtils {

    /**
     * A mini white button with the icon tinted in the given color and the label as its title. The
     * caller sets the click listener and adds the button to a menu.
     */
    public static FloatingActionButton getFloatingActionMenuButton(Activity activity, String tag, String label, int iconResId, int color) {
        FloatingActionButton button = new FloatingActionButton(activity);
        button.setTag(tag);
        button.setTitle(label);
        button.setSize(FloatingActionButton.SIZE_MINI);
        button.setColorNormal(Color.WHITE);
        button.setColorPressed(activity.getResources().getColor(android.R.color.darker_gray));

        // mutate keeps the tint off other users of the same icon resource.
        Drawable icon = activity.getResources().getDrawable(iconResId).mutate();
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        button.setIconDrawable(icon);

        return button;
    }

    /**
     * Adds the "My Plan" entry for a document: its icon shows whether the document is in the
     * favorites. Nothing is added when documents cannot be favorited. A click reaches the listener
     * with the tag R.id.favoriteIndicator.
     */
    public static void addMyPlanItem(Activity activity, CustomFloatingActionsMenu floatingActionsMenu, String uuid, View.OnClickListener listener) {
        if (activity == null || floatingActionsMenu == null) {
            return;
        }

        FavoritesManager favoritesManager = FavoritesManager.getInstance(activity);
        if (!favoritesManager.entityCanBeAddedToFavorites(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT)) {
            return;
        }

        boolean isFavorited = favoritesManager.isFavorited(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, uuid);

        FloatingActionButton favoriteButton = getFloatingActionMenuButton(activity, Integer.toString(R.id.favoriteIndicator),
                LocalizationManager.getString("menu_section_meg_myplan"),
                R.drawable.action_myplan_off,
                CurrentEventConfigurationProvider.getEventPrimaryColor());
        favoriteButton.setOnClickListener(listener);

        // The menu sets the on/off icon from the state.
        floatingActionsMenu.setFavoriteFloatingMenuButton(favoriteButton);
        floatingActionsMenu.setFavoriteFloatingMenuButtonState(isFavorited);
        floatingActionsMenu.updateFavoriteFloatingMenuButton();
        floatingActionsMenu.addButton(favoriteButton);
    }

    /**
     * Adds the notes entry for a document: its tint shows whether the document has a note.
     * Nothing is added when documents cannot have notes. A click reaches the listener with the tag
     * R.id.note_indicator.
     */
    public static void addNotesMenuItem(Activity activity, CustomFloatingActionsMenu floatingActionsMenu, String uuid, View.OnClickListener listener) {
        if (activity == null || floatingActionsMenu == null) {
            return;
        }

        NotesManager notesManager = NotesManager.getInstance(activity);
        if (!notesManager.canEntityHaveNotes(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT)) {
            return;
        }

        boolean hasNote = notesManager.objectHasNote(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, uuid);

        FloatingActionButton noteButton = getFloatingActionMenuButton(activity, Integer.toString(R.id.note_indicator),
                LocalizationManager.getString("menu_section_meg_mynotes"),
                R.drawable.menu_icons_notes_normal,
                CurrentEventConfigurationProvider.getEventPrimaryColor());
        noteButton.setOnClickListener(listener);

        floatingActionsMenu.setNoteFloatingMenuButton(noteButton);
        floatingActionsMenu.setNoteFloatingMenuButtonState(hasNote);
        floatingActionsMenu.updateNoteFloatingMenuButton();
        floatingActionsMenu.addButton(noteButton);
    }
}
