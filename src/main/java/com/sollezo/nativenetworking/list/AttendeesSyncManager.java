package com.sollezo.nativenetworking.list;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.VolleyNetworkQueue;
import com.sollezo.nativenetworking.database.AttendeeSectionQueries;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the current event's attendee list in the user database: fetches the section metadata
 * (AttendeeInfoRequest, which stores the ATTENDEE_SECTIONS rows), drops the sections the server no
 * longer lists, then fetches every section's attendees (AttendeeSectionContentRequest, which
 * stores them with the section's ETag). When the last answer is in, NETWORKING_ATTENDEES_SYNC_FINISHED
 * is broadcast with Succeeded, or RequestFailed if any request failed.
 *
 * One sync runs at a time; sync() while one runs does nothing. Nothing is fetched without a logged
 * attendee, a current event or a network.
 */
public class AttendeesSyncManager {

    private static volatile AttendeesSyncManager instance;

    private final Context context;

    private boolean syncInProgress;
    private int pendingSections;
    private boolean sectionFailed;

    private AttendeesSyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AttendeesSyncManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AttendeesSyncManager.class) {
                if (instance == null) {
                    instance = new AttendeesSyncManager(context);
                }
            }
        }
        return instance;
    }

    public void sync() {
        if (syncInProgress) {
            return;
        }
        if (!NetworkingManager.getInstance(context).isAttendeeLogged()) {
            return;
        }
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            return;
        }

        AttendeeInfoRequest request = AttendeeInfoRequest.newRequest(context, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray sections) {
                onSectionsReceived(sections);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finishSync(false);
            }
        });
        // Null without a current event.
        if (request == null) {
            return;
        }

        syncInProgress = true;
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(request);
    }

    private void onSectionsReceived(JSONArray sections) {
        Set<String> labels = new LinkedHashSet<>();
        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section != null) {
                    labels.add(section.optString("label"));
                }
            }
        }

        removeSectionsNotIn(labels);

        if (labels.isEmpty()) {
            finishSync(true);
            return;
        }

        pendingSections = labels.size();
        sectionFailed = false;
        for (String label : labels) {
            requestSection(label);
        }
    }

    private void requestSection(String label) {
        ContentValues section = AttendeeSectionQueries.getInstance(context).getSection(label);
        String etag = section != null ? section.getAsString("ETAG") : null;

        AttendeeSectionContentRequest request = AttendeeSectionContentRequest.newRequest(context, label,
                // An empty If-None-Match never matches, so a section without an ETag is fetched whole.
                etag != null ? etag : "",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onSectionFinished(true);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onSectionFinished(false);
                    }
                });

        if (request == null) {
            onSectionFinished(false);
            return;
        }
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(request);
    }

    private void onSectionFinished(boolean succeeded) {
        if (!succeeded) {
            sectionFailed = true;
        }
        pendingSections--;
        if (pendingSections <= 0) {
            finishSync(!sectionFailed);
        }
    }

    private void finishSync(boolean succeeded) {
        syncInProgress = false;
        BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.NETWORKING_ATTENDEES_SYNC_FINISHED,
                succeeded ? NetworkingConstants.NetworkResult.Succeeded : NetworkingConstants.NetworkResult.RequestFailed);
    }

    /**
     * Deletes the current event's sections whose label the server no longer lists, with their
     * links to attendees (the link table's cascade needs foreign keys, which the user database
     * does not switch on). The attendees themselves stay, for their detail views and meetings.
     */
    void removeSectionsNotIn(Set<String> labels) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return;
        }

        ArrayList<String> args = new ArrayList<>();
        args.add(event.getUuid());
        String sectionCondition = "EVENT_UUID = ?";
        if (!labels.isEmpty()) {
            ArrayList<String> placeholders = new ArrayList<>();
            for (String label : labels) {
                placeholders.add("?");
                args.add(label);
            }
            sectionCondition += " AND LABEL NOT IN (" + TextUtils.join(",", placeholders) + ")";
        }
        String[] whereArgs = args.toArray(new String[0]);

        UserDatabaseHelper database = UserDatabaseHelper.getInstance(context);
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete("ATTENDEE_SECTION_ATTENDEES",
                "ATTENDEE_SECTION_UUID IN (SELECT UUID FROM ATTENDEE_SECTIONS WHERE " + sectionCondition + ")", whereArgs);
        int removed = db.delete("ATTENDEE_SECTIONS", sectionCondition, whereArgs);

        if (removed > 0) {
            database.notifyObserversOnUIThread(UserDatabaseHelper.SECTION_INFO_OBSERVER);
        }
    }
}
