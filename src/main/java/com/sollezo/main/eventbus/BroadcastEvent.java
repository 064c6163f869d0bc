/*
 * Carries one notification through the app's event bus. It pairs a BroadcastEventAction naming
 * what happened with optional payload slots: a Meglink, an Android Bundle, a success flag, a
 * by-user flag and three untyped objects. Constructors fill the action and at most two payload
 * slots, and every other slot keeps its Java default of null or false until a setter changes it.
 * Receivers read the action with getBroadcastEventAction, then read only the slots that action's
 * sender filled.
 */
package com.sollezo.main.eventbus;

import android.os.Bundle;

import com.sollezo.meglinks.Meglink;

public class BroadcastEvent {
	
	/**
	 * Each constant is a bare name with no fields or methods, so which payload slots go with an
	 * action is settled entirely by the code that builds and reads the event.
	 */
	public static enum BroadcastEventAction {
		
		START_UPDATE_TIMER,
		STORE_UPDATE,
		LAST_FRAGMENT_REMOVED,
		MULTI_EVENT_LAUNCH_EVENTS_LIST,
		WELCOME_SCREEN_DISPLAYED,
		UPDATE_MENU,
		UPDATE_CONTENT,
		UPDATE_ALL,
		UPDATE_SHORTCUTS_ADAPTER,
		UPDATE_PERMISSIONS_FINISHED,
		UPDATE_CONTENT_PERMISSIONS_FINISHED,
		ITEM_FAVORITED_STATE_CHANGED,
		
		
		
		NEWS_UPDATED,
	    NEWS_UPDATE_FAILED,

        NEW_SCANS_FINISHED,
	    LIST_SCANS_FINISHED,

	    NETWORK_STATE_CHANGED,
	    EXTRACT_BUNDLE_FAILED,
	    EXTRACT_PREBUNDLED_EVENTS_FAILED,
	    EXTRACT_BUNDLE_FINISHED,
	    EXTRACT_PREBUNDLED_EVENTS_FINISHED,
	    DOWNLOAD_EVENT_CONTENT_FAILED,
	    DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED,
	    DOWNLOAD_EVENT_CONTENT_STARTED,
	    DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO,
	    DOWNLOAD_EVENT_CONTENT_FINISHED,
	    EXTRACT_EVENT_CONTENT_FINISHED,
	    EXTRACT_EVENT_CONTENT_STARTED,
	    EXTRACT_PREBUNDLED_EVENTS_PROGRESS_INFO,
	    EXTRACT_EVENT_CONTENT_PROGRESS_INFO,
	    CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED,
	    CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED,
	    CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED,
	    EVENT_PACKAGE_UPDATE_READY_TO_INSTALL,
	    EVENT_STATUS_UPDATED,
	    EVENT_PACKAGE_UPDATE_INSTALLED,
		EXTRACT_BUNDLE_PROGRESS_INFO,
		EXTRACT_PACKAGE_STARTED,
	    EXTRACT_PACKAGE_FINISHED,
	    EXTRACT_PACKAGE_PROGRESS_INFO,
		CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED,
		COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED,
		LOGOUT_SUCCESSFUL,
		LOGOUT_FAILED,
		DELETE_SUCCESSFUL,
		DELETE_FAILED,
		ATTENDEE_DOWNLOAD_DATA,
		NETWORKING_LOGOUT_SUCCESSFUL,
		NETWORKING_STATUS_CHANGED,

		SOCIAL_LOGIN_URL,
		SOCIAL_REGISTRATION_URL,

		LOGIN_WITH_EMAIL_AND_PASSWORD,
		GLOBIT_LOGIN,
		SIGN_UP_LOGIN_FAILED,
		LOGIN_WITH_XING,
		LOGIN_WITH_LINKEDIN,
		LOGIN_WITH_FACEBOOK,
		LOGIN_WITH_SOLLEZO,

		CLOSED_SIGN_UP_WITH_EMAIL_AND_PASSWORD,
		OPEN_SIGN_UP_WITH_EMAIL_AND_PASSWORD,
		SIGN_UP_WITH_XING,
		SIGN_UP_WITH_LINKEDIN,
		SIGN_UP_WITH_FACEBOOK,
		SIGN_UP_WITH_SOLLEZO,
		DYNAMIC_WITH_SOLLEZO,
		INVALID_SESSION_TOKEN,
		ATTENDEE_NOT_ACTIVATED,
		LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE,
		NETWORKING_ATTENDEES_SYNC_FINISHED,

		SYNC_FINISHED,
		SYNC_MESSAGES_FINISHED,

		TAGS_FETCHED_FROM_SERVER_FAILURE,
		SESSION_TOKEN_INVALID,

		ACCESS_CODE_AUTHENTICATION_FINISHED,
		ACCESS_CODE_CLOSED_NETWORKING_AUTHENTICATION_FINISHED,

		SYNC_FAILED,
		TAGS_FETCHED_FROM_SERVER,
		ACCESS_CODE_RESEND_FINISHED,
		CHANGE_PASSWORD_FINISHED,
		PASSWORD_RESEND_FINISHED,

		NETWORKING_MESSAGE_RECEIVED,
		NETWORKING_MEETING_RECEIVED,

		ATTENDEE_DETAILS_UPDATE_FINISHED,

		LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER,
		ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED
	}

	private BroadcastEventAction action;
	private Bundle bundle;
	/**
	 * Stays false unless setSuccess is called, since no constructor sets it, so a receiver cannot
	 * tell an unset flag from a reported failure.
	 */
	private boolean success;
	private Meglink meglink;
	/**
	 * byUser and object have no setters, so the three-argument constructor is the only way to fill
	 * them.
	 */
	private boolean byUser;
	/**
	 * Typed as Object so any payload fits, which means receivers must cast to whatever type the
	 * sender stored.
	 */
	private Object message, secondMessage;
	private Object object;

	/**
	 * Leaves every slot null or false, including the action. Call setBroadcastEventAction before
	 * posting so receivers have something to dispatch on.
	 */
	public BroadcastEvent(){
		
	}
	
	public BroadcastEvent (BroadcastEventAction broadcastEventAction) {
		this.action = broadcastEventAction;
	}

	public BroadcastEvent (BroadcastEventAction broadcastEventAction, Meglink meglink) {
		this.action = broadcastEventAction;
		this.meglink = meglink;
	}

	/**
	 * The String lands in the Object message slot, so getMessage returns it as Object and the
	 * receiver casts it back.
	 */
	public BroadcastEvent (BroadcastEventAction broadcastEventAction, String message) {
		this.action = broadcastEventAction;
		this.message = message;
	}

	/**
	 * This is the only constructor that sets byUser, and it leaves message, meglink and bundle
	 * null.
	 */
	public BroadcastEvent (BroadcastEventAction broadcastEventAction, Object object, boolean byUser) {
		this.action = broadcastEventAction;
		this.object = object;
		this.byUser = byUser;
	}

	public void setMeglink(Meglink meglink) {
		this.meglink = meglink;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public Object getMessage() { return message; }

	public Object getSecondMessage() {
		return secondMessage;
	}

	public void setSecondMessage(Object secondMessage) {
		this.secondMessage = secondMessage;
	}

	public boolean isSuccess() {
		return success;
	}

	public Meglink getMeglink() {
		return meglink;
	}

	public boolean isByUser() {
		return byUser;
	}

	public Object getObject() { return object; }

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}


	public BroadcastEventAction getBroadcastEventAction() {
		return action;
	}

	public void setBroadcastEventAction(BroadcastEventAction action) {
		this.action = action;
	}
}
