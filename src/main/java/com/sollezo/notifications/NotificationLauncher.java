/*
 * Turns the application's pending notification message into a link string to open, marks the
 * matching inbox message as read, and clears the pending message. The action type picks how the
 * link is found: type 5 builds a session detail link from the event identifier and uuid, type 4
 * wraps the uri, type 3 uses the uri as is, and any other type leaves it null.
 */
package com.sollezo.notifications;

import android.content.Context;

import com.sollezo.MultiEventsApplication;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.meglinks.MeglinkUtils;

public class NotificationLauncher {

    Context context;
    private final MessageManager messageManager;

    public NotificationLauncher(Context context) {
        this.context = context;
        messageManager = MessageManager.getInstance(context);
    }

    /**
     * Returns null with no side effects when no message is pending.
     */
    public String launchNotification() {
        String notificationMeglink = null;
        NotificationMessage message = MultiEventsApplication.getInstance().getNotificationMessage();
        if (message == null) return null;

        switch (message.getActionType()) {
            case 5:
                String notificationUuid = message.getNotificationUuid();
                notificationMeglink = (MeglinkUtils.getDetailViewWithIdentifierMeglink(message.getNotificationEventIdentifier(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION, notificationUuid));

                messageManager.markMessageAsRead(notificationUuid);
                message.markAsRead();
                break;

            case 4:
                notificationMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier(message.getNotificationUri());

                messageManager.markMessageAsReadByMeglink(notificationMeglink);
                message.markAsRead();
                break;

            case 3:
                notificationMeglink = message.getNotificationUri();

                messageManager.markMessageAsReadByMeglink(notificationMeglink);
                message.markAsRead();
                break;

            default:
                break;
        }

        // Clearing the pending message means a later call returns null until another message is
        // set.
        MultiEventsApplication.getInstance().setNotificationMessage(null);
        return MeglinkUtils.constructMeglinkWithEventIdentifier(notificationMeglink);
    }
}
