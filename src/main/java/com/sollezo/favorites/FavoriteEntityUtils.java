/*
 * Builds the query conditions and per-entity summaries behind the favorites screens.
 * getFavoriteListQuery returns the condition for one entity type and list type.
 * getFavoriteEntities walks each favorited or noted entity alias and builds a FavoriteEntity with
 * a label and a count from getCountForEntity. It keeps only the aliases that pass its availability
 * checks.
 */
package com.sollezo.favorites;

import android.content.Context;

import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FavoriteEntityUtils {

    /**
     * Returns the favorites condition, the notes condition, or both joined by OR; for example,
     * favorites "A" and notes "B" give "(A OR (B))". A null list type returns null, and any other
     * list type leaves the result null.
     */
    public static String getFavoriteListQuery(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity, DatabaseEntityHelper.DatabaseEntityAliases enumListType) {

        FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        NotesManager notesManager = NotesManager.getInstance(context);
        String entityAliasesQuery = null;
        if (enumListType == null) {
            return null;
        }

        switch (enumListType) {

            case FAVORITES_ONLY:
                entityAliasesQuery = favoritesManager.getFavoriteUuidsQueryForEntity(entity);
                break;

            case NOTES_ONLY:
                entityAliasesQuery = notesManager.getNoteUuidsQueryForEntity(entity);
                break;

            case FAVORITES_AND_NOTES:
                entityAliasesQuery = "(" + favoritesManager.getFavoriteUuidsQueryForEntity(entity);
                entityAliasesQuery += " OR (";
                entityAliasesQuery += notesManager.getNoteUuidsQueryForEntity(entity) + "))";
                break;
        }

        return entityAliasesQuery;
    }

    /**
     * NOTES_ONLY reads the noted aliases; any other list type, null included, reads the favorited
     * ones. Entries keep the alias order and are not sorted here.
     */
    static List<FavoriteEntity> getFavoriteEntities(Context context, DatabaseEntityHelper.DatabaseEntityAliases enumListType) {
        List<FavoriteEntity> favoritesItemsList = new ArrayList<>();

        String[] entityAliasesList;
        if (enumListType == DatabaseEntityHelper.DatabaseEntityAliases.NOTES_ONLY) {
            entityAliasesList = NotesManager.getInstance(context).getNotedEntityAliases();
        } else {
            FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
            entityAliasesList = favoritesManager.getFavoritedEntityAliases();
        }
        DatabaseEntityHelper.DatabaseEntityAliases enumEntityType;
        for (String entityAlias : entityAliasesList) {
            enumEntityType = DatabaseEntityHelper.resolveToDatabaseEntity(entityAlias);
            String friendlyName = FavoriteEntity.getAliasLabel(enumEntityType);
            // The count is computed for every alias, even for ones that are then left out.
            int entityCount = getCountForEntity(context, enumEntityType,enumListType);

            // Attendees are listed only when networking attendee management is on and a logged-in
            // attendee has not opted out. Scans need that setting plus at least one favorite or
            // note. Attendees failing their checks, and scans with the setting off, fall to the
            // last branch, where any entity is kept once its table has rows, even with a count of
            // zero.
            Attendee attendee = NetworkingManager.getInstance(context).getLoggedAttendee();
            if (enumEntityType.equals(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES) && AppConfigurationProvider.isNetworkingAttendeeManagementEnabled() && attendee != null && !attendee.isOptedOut()) {
                FavoriteEntity favoritesItemsListObject = new FavoriteEntity(enumEntityType, friendlyName, entityCount);
                favoritesItemsList.add(favoritesItemsListObject);
            } else if(enumEntityType.equals(DatabaseEntityHelper.DatabaseEntityAliases.SCAN) && AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) {
                int countFavoritesScans = FavoritesManager.getInstance(context).getFavoritesCountForEntity(enumEntityType);
                int countScanNotes = NotesManager.getInstance(context).getNotesCountForEntity(enumEntityType);
                if(countFavoritesScans > 0 || countScanNotes > 0) {
                    FavoriteEntity favoritesItemsListObject = new FavoriteEntity(enumEntityType, friendlyName, entityCount);
                    favoritesItemsList.add(favoritesItemsListObject);
                }
            } else {
                if (DatabaseUtils.isTablePopulated(context, enumEntityType)) {
                    FavoriteEntity favoritesItemsListObject = new FavoriteEntity(enumEntityType, friendlyName, entityCount);
                    favoritesItemsList.add(favoritesItemsListObject);
                }
            }
        }
        return favoritesItemsList;
    }

    public static int getCountForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases entityAlias, DatabaseEntityHelper.DatabaseEntityAliases enumListType) {

        FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        NotesManager notesManager = NotesManager.getInstance(context);
        int count;

        if (enumListType == DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_ONLY) {

            // only favorites are counted
            count = favoritesManager.getFavoritesCountForEntity(entityAlias);

        } else if (enumListType == DatabaseEntityHelper.DatabaseEntityAliases.NOTES_ONLY) {

            // only notes are counted
            count = notesManager.getNotesCountForEntity(entityAlias);

        } else {

            // Any list type other than the two above counts the union, less any UUID with no
            // record. For example, favorites "a,b" plus notes [b,c] give {a,b,c}; if c has no
            // record, the result is 2.
            List<String> favUuidsList = splitUuids(favoritesManager.getFavoritesUuids(entityAlias));
            List<String> notesUuidsList = notesManager.getNoteUuidsForEntity(entityAlias);

            // put both lists into a HashSet to avoid duplication
            Set<String> allUuidsSet = new HashSet<>(favUuidsList);
            for(String uuid : notesUuidsList) {
                if(!allUuidsSet.contains(uuid)) {
                    allUuidsSet.add(uuid);
                }
            }

            // Removals go to a copy, because removing from allUuidsSet while iterating over it
            // would throw ConcurrentModificationException.
            Set<String> finalUuidSet = new HashSet<>();
            finalUuidSet.addAll(allUuidsSet);

            // drop uuids that have no matching record in the database
            for(String uuid : allUuidsSet) {
                if(!DatabaseUtils.uuidForEntityExistsInDB(context, entityAlias, uuid)) {
                    finalUuidSet.remove(uuid);
                }
            }

            // the final count is the size of the HashSet
            count = finalUuidSet.size();
        }
        return count;
    }

    private static List<String> splitUuids(String uuidsString) {
        if (uuidsString == null) {
            return new ArrayList<>();
        } else {
            // StringUtils.split drops empty tokens, so "a,,b" yields [a, b]. The list from
            // Arrays.asList is fixed-size and is only read.
            return Arrays.asList(StringUtils.split(uuidsString, ','));
        }
    }
}
