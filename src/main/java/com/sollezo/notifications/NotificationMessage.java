/*
 * Holds one push notification's data: ids, texts, the uri, group and type, optional event fields
 * that setters fill after construction, and a read flag. It is Parcelable, so it can travel in
 * Intents or Bundles, and the parcel constructor must read fields in exactly the order
 * writeToParcel writes them. NotificationLauncher reads the action type and uuid and calls
 * markAsRead, all three package-private or public for it. getNotificationEvent hands the event
 * uuid, uri and availability flag to NetworkingManager to look up the related event.
 */
package com.sollezo.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.sollezo.eventsmanager.Event;
import com.sollezo.nativenetworking.NetworkingManager;

public class NotificationMessage implements Parcelable {

    public static final int TYPE_STACK = -1000;
    /**
     * Keep stops code shrinking from removing or renaming this field; both public constructors
     * start it at false and only markAsRead sets it true.
     */
    @Keep
    private boolean notificationRead;
    private int actionType, notificationId;
    private String notificationTitle, notificationContent, notificationUri, notificationGroup, notificationType, notificationIcon, notificationEventName;
    private String notificationUuid;
    private String notificationMeglinkTitle;
    private String notificationEventIdentifier;
    private String notificationEventUuid;
    /**
     * Defaults to false, so unless setEventUuidAvailable(true) is called the lookup in
     * getNotificationEvent is told the event uuid is not available.
     */
    private boolean eventUuidAvailable = false;

    public NotificationMessage(int notificationId, int actionType, String notificationUuid, String notificationTitle, String notificationContent, String notificationUri, String notificationGroup, String notificationType) {
        this.actionType = actionType;
        this.notificationId = notificationId;
        this.notificationUuid = notificationUuid;
        this.notificationTitle = notificationTitle;
        this.notificationContent = notificationContent;
        this.notificationUri = notificationUri;
        this.notificationGroup = notificationGroup;
        this.notificationType = notificationType;
        this.notificationRead = false;
    }

    /**
     * Same as the other constructor but without a uuid, so notificationUuid stays null until
     * setNotificationUuid is called; NotificationLauncher's type 5 path passes that uuid on.
     */
    public NotificationMessage(int notificationId, int actionType, String notificationTitle, String notificationContent, String notificationUri, String notificationGroup, String notificationType) {
        this.actionType = actionType;
        this.notificationId = notificationId;
        this.notificationTitle = notificationTitle;
        this.notificationContent = notificationContent;
        this.notificationUri = notificationUri;
        this.notificationGroup = notificationGroup;
        this.notificationType = notificationType;
        this.notificationRead = false;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; adding a field means adding it at
     * the same position in both, or every later value shifts. Booleans travel as one byte, nonzero
     * meaning true.
     */
    private NotificationMessage(Parcel in) {
        notificationRead = in.readByte() != 0;
        actionType = in.readInt();
        notificationTitle = in.readString();
        notificationContent = in.readString();
        notificationUuid = in.readString();
        notificationId = in.readInt();
        notificationUri = in.readString();
        notificationGroup = in.readString();
        notificationType = in.readString();
        notificationMeglinkTitle = in.readString();
        notificationIcon = in.readString();
        notificationEventUuid = in.readString();
        notificationEventIdentifier = in.readString();
        notificationEventName = in.readString();
        eventUuidAvailable = in.readByte() != 0;
    }

    public void setNotificationUri(String notificationUri){
        this.notificationUri = notificationUri;
    }

    public void setNoticationIcon(String noticationIcon){
        this.notificationIcon = noticationIcon;
    }

    public void setNotificationEventIdentifier(String notificationEventIdentifier){
        this.notificationEventIdentifier = notificationEventIdentifier;
    }

    public void setNotificationEventUuid(String notificationEventUuid){
        this.notificationEventUuid = notificationEventUuid;
    }

    public void setNotificationMeglinkTitle(String notificationMeglinkTitle){
        this.notificationMeglinkTitle = notificationMeglinkTitle;
    }

    public void setNotificationEventName(String notificationEventName){
        this.notificationEventName = notificationEventName;
    }

    public void setNotificationUuid(String notificationUuid){
        this.notificationUuid = notificationUuid;
    }

    /**
     * Whether the event uuid is passed along with the notification uri when
     * looking up the message or meeting event.
     */
    public boolean isEventUuidAvailable() {
        return eventUuidAvailable;
    }

    public void setEventUuidAvailable(boolean eventUuidAvailable) {
        this.eventUuidAvailable = eventUuidAvailable;
    }

    public String getNotificationUuid() {
        return notificationUuid;
    }

    /**
     * Only flips the in-memory flag; a copy already written to a Parcel keeps its old value.
     */
    void markAsRead() {
        this.notificationRead = true;
    }

    public static final Creator<NotificationMessage> CREATOR = new Creator<NotificationMessage>() {
        @Override
        public NotificationMessage createFromParcel(Parcel in) {
            return new NotificationMessage(in);
        }

        @Override
        public NotificationMessage[] newArray(int size) {
            return new NotificationMessage[size];
        }
    };

    /**
     * Private because the event uuid is read only for the lookup in getNotificationEvent.
     */
    private String getNotificationEventUuid() {
        return notificationEventUuid;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationContent() {
        return notificationContent;
    }

    public int getNotificationID() {
        return notificationId;
    }

    public String getNotificationUri() {
        return notificationUri;
    }

    /**
     * Does a fresh lookup on each call rather than caching the result; the event uuid is null if
     * setNotificationEventUuid was never called.
     */
    public Event getNotificationEvent() {
        return NetworkingManager.getMessageOrMeetingEvent(getNotificationEventUuid(), getNotificationUri(), isEventUuidAvailable());
    }

    public String getNotificationGroup() {
        return notificationGroup;
    }

    public String getNotificationMeglinkTitle(){
        return notificationMeglinkTitle;
    }

    public String getNoticationIcon(){
        return notificationIcon;
    }

    public String getNotificationEventIdentifier(){
        return notificationEventIdentifier;
    }

    public String getNotificationEventName(){
        return notificationEventName;
    }

    int getActionType() {
        return actionType;
    }

    public String getNotificationType() {
        return notificationType;
    }


    @Override
    public String toString() {
        // Gives just the numeric id, for example an id of 42 prints as 42.
        return Integer.toString(notificationId);
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order is the contract with the Parcel constructor: read flag, action type, title,
        // content, uuid, id, uri, group, type, link title, icon, event uuid, event identifier,
        // event name, then the uuid-available flag.
        parcel.writeByte((byte) (notificationRead ? 1 : 0));
        parcel.writeInt(actionType);
        parcel.writeString(notificationTitle);
        parcel.writeString(notificationContent);
        parcel.writeString(notificationUuid);
        parcel.writeInt(notificationId);
        parcel.writeString(notificationUri);
        parcel.writeString(notificationGroup);
        parcel.writeString(notificationType);
        parcel.writeString(notificationMeglinkTitle);
        parcel.writeString(notificationIcon);
        parcel.writeString(notificationEventUuid);
        parcel.writeString(notificationEventIdentifier);
        parcel.writeString(notificationEventName);
        parcel.writeByte((byte)(eventUuidAvailable ? 1 : 0));
    }
}
