/*
 * Loads one remote attendee's messages through MessageQueries and watches a per-conversation key
 * in UserDatabaseHelper, so changes posted under that key can trigger a reload.
 */
package com.sollezo.nativenetworking.messaging.conversation;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.sollezo.database.MEGCursorLoader;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.user_database.UserDatabaseHelper;

public class ConversationLoader extends MEGCursorLoader {

    private String conversationKey;

    private final String remoteUuid;

    ConversationLoader(Context context, String remoteUuid) {
        super(context);
        this.remoteUuid = remoteUuid;
        // The key is the uuid with "conversation" appended, so "abc" becomes "abcconversation".
        // Register and unregister use the same key.
        this.conversationKey = remoteUuid + "conversation";
    }

    @Override
    public void registerObserver(ContentObserver contentObserver) {
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver(conversationKey, contentObserver);
    }

    @Override
    public Cursor loadCursor() {
        return MessageQueries.getInstance(getContext()).getConversationsCursor(remoteUuid);
    }

    @Override
    public void unregisterObserver(ContentObserver contentObserver) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(conversationKey, contentObserver);
    }
}
