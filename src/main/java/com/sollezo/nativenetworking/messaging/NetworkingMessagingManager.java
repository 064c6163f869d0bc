/*
 * Keeps one XMPP chat connection for the logged-in attendee, sends locally queued conversation
 * messages over it, and turns incoming chat and meeting stanzas into stored messages and meetings.
 * The main-thread connectTask calls startConnecting, which runs a ConnectTask on a new thread to
 * connect, log in, request older messages and register for chats. A failed attempt is retried 5
 * seconds later, and a successful one starts sendTask. sendConversation stores an outgoing message
 * as unsent and triggers sendTask, which drains the pending rows through Smack Chat objects cached
 * in chats. Incoming stanzas enter through processPacket (forwarded and meeting messages) and
 * processMessage (live chat messages), and registered listeners get connected and disconnected
 * callbacks posted on the main thread.
 */
package com.sollezo.nativenetworking.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.logging.inapp.OnScreenLogging;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MeetingQueries;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.meeting.Meeting;
import com.sollezo.nativenetworking.meeting.MeetingsManager;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.time.EntityTimeManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * One object serves as connection listener, async stanza listener, chat-manager listener and
 * chat-message listener, so every XMPP callback for the connection lands in this class.
 */
public class NetworkingMessagingManager implements ConnectionListener, ExceptionCallback, StanzaListener, ChatManagerListener, ChatMessageListener{

    /**
     * volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile NetworkingMessagingManager instance;
    private Context context;
    private Set<OnXMPPConnectionListener> listeners;
    /**
     * True from scheduleSend until the end of sendTask.run, so at most one sender thread runs at a
     * time.
     */
    private boolean sendScheduled;
    /**
     * Set under the lock in startConnecting before the connect thread starts, and cleared at the
     * end of onConnectionAttemptFinished. While it is true no second attempt starts, and
     * disconnect defers itself.
     */
    private boolean connecting;
    /**
     * Built lazily by ConnectTask and reused across attempts. It is set back to null after a
     * failed attempt, so the next attempt builds a fresh connection.
     */
    private AbstractXMPPConnection connection;
    /**
     * Main-thread runnable used for both immediate and 5-second delayed attempts. Each run first
     * removes its other queued copies.
     */
    private Runnable connectTask;
    /**
     * Maps a remote attendee UUID (not a JID) to its Chat. Access is synchronized on the map
     * itself, and the map is cleared after each successful login.
     */
    private HashMap<String, Chat> chats;
    private Handler handler;
    /**
     * Configured XMPP host, used as the connection host and as the domain part of every JID built
     * by toJid.
     */
    private String host;
    private int port;
    /**
     * Out-result of sendNetworkingMessage, read right afterwards on the same sender thread by
     * sendPendingMessages.
     */
    private boolean lastSendSucceeded;
    private ToneGenerator toneGenerator;

    // parse messages
    private static String namespace = "http://meg-xmpp-extensions";

    /**
     * Child names inside the message_info and attendee extensions. Outgoing extensions always use
     * namespace, while incoming ones are looked up in namespace or jabber:client.
     */
    private static String messageInfoElement = "message_info";
    private static String eventUuidName = "event_uuid";
    private static String dateSentName = "date_sent";
    private static String senderAttendeeName = "sender_attendee";
    private static String recipientAttendeeName = "recipient_attendee";
    private static String uuidName = "uuid";
    private static String urlName = "url";
    private static String titleName = "title";
    private static String fullNameName = "full_name";
    private static String firstNameName = "first_name";
    private static String lastNameName = "last_name";
    private static String companyName = "company";
    private static String positionName = "position";
    private static String tableImageUrlName = "table_image_url";
    private static String tagsName = "tags";
    private static String optedOutName = "opted_out";
    private static String hiddenInAppName = "hidden_in_app";

    /**
     * Keys of the meeting extension. Location entries have no fixed key and are found by substring
     * match in processMeetingMessage.
     */
    private static String meetingElement = "meeting";
    private static String endTimeName = "end_time";
    private static String startTimeName = "start_time";
    private static String initiatorUuidName = "initiator_uuid";
    private static String inviteeUuidName = "invitee_uuid";
    private static String statusName = "status";

    /**
     * One connect-and-login attempt, run on its own thread with the credentials captured when
     * startConnecting created it. The two flags become true only after connect, login, the history
     * request and chat-listener registration all succeed.
     */
    class ConnectTask implements Runnable {

        String jid;
        String password;
        boolean connectionEstablished;
        boolean loginSucceeded;

        private ConnectTask(String jid, String password) {
            this.jid = jid;
            this.password = password;
        }

        /**
         * Runs on the connect thread after every attempt, whether it succeeded or failed. On
         * success it drops chats from any earlier connection and starts sending. Otherwise it
         * queues a retry in 5000 ms. connecting is cleared only at the end, so no second attempt
         * can begin while this one is still deciding.
         */
        protected void onConnectionAttemptFinished() {
            if (isConnectedAndAuthenticated()) {
                synchronized (chats) {
                    chats.clear();
                }
                scheduleSend();
            } else {
                handler.postDelayed(connectTask, 5000L);
            }
            connecting = false;
        }

        @Override
        public void run() {
            try {
                // The resource id is generated once and kept in shared preferences, so every
                // connection from this install logs in with the same XMPP resource.
                SharedPreferences prefs = ApplicationManager.getInstance(context).getAppSharedPreferences();
                String xmppResId = prefs.getString("XMPPResourceId", null);
                if (TextUtils.isEmpty(xmppResId)) {
                    xmppResId = UUID.randomUUID().toString();
                    prefs.edit().putString("XMPPResourceId", xmppResId).apply();
                }

                // The connection is built only when none exists; a retry on a kept connection
                // skips straight to connect and login.
                if (connection == null) {
                    String serviceName = AppConfigurationProvider.getNetworkXmppHost();
                    // TLS is required, and compression is on with a 10-second connect timeout. The
                    // service name is the configured host parsed as a domain JID, while host and
                    // port come from the fields.
                    XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration
                            .builder()
                            .setUsernameAndPassword(jid, password)
                            .setServiceName(JidCreate.domainBareFrom(serviceName).toString())
                            .setHost(host)
                            .setPort(port)
                            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                            .setCompressionEnabled(true)
                            .setDebuggerEnabled(false)
                            .setConnectTimeout(10000)
                            .setResource(xmppResId)
                            .build();
                    XMPPTCPConnection xmpptcpConnection = new XMPPTCPConnection(conf);
                    xmpptcpConnection.setPacketReplyTimeout(10000);
                    // Registering the manager here routes connection events to the
                    // ConnectionListener methods and incoming stanzas to processPacket.
                    xmpptcpConnection.addConnectionListener(NetworkingMessagingManager.this);
                    xmpptcpConnection.addAsyncStanzaListener(NetworkingMessagingManager.this, null);
                    connection = xmpptcpConnection;
                    // Registered for each new connection so that archive result wrappers are
                    // unwrapped before processPacket sees them.
                    registerResultProvider();
                }

                // Each step runs only if needed, so an attempt on a connection that is still
                // connected only repeats the login.
                if (!connection.isConnected()) {
                    connection.connect();
                }
                if (!connection.isAuthenticated()) {
                    connection.login(jid, password, xmppResId);
                }
                // A failed history request is logged and does not fail the login.
                try {
                    getOldMessages();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Removing before adding keeps a single registration when several attempts reuse
                // the same connection.
                ChatManager chatManager = ChatManager.getInstanceFor(connection);
                chatManager.removeChatListener(instance);
                chatManager.addChatListener(instance);

                loginSucceeded = true;
                connectionEstablished = true;
            } catch (Exception e) {
                OnScreenLogging.logcat(context, "********** XMPP: Connection or authentication failed! **********");
                e.printStackTrace();
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
            onConnectionAttemptFinished();
        }

        /**
         * Registers a global provider for the result element in namespace urn:xmpp:mam:tmp. It
         * returns the first child extension instead of the wrapper, so a Forwarded child appears
         * directly among the message's extensions, where processPacket looks for it. Each result
         * is expected to have at least one child.
         */
        private void registerResultProvider() {
            ProviderManager.addExtensionProvider(
                    "result",
                    "urn:xmpp:mam:tmp",
                    new EmbeddedExtensionProvider<ExtensionElement>() {
                        @Override
                        public ExtensionElement createReturnExtension(String currentElement, String currentNamespace,
                                                                      Map<String, String> attributeMap,
                                                                      List<? extends ExtensionElement> content) {
                            return content.get(0);
                        }
                    });
        }
    }

    /**
     * Callbacks are delivered on the main thread through handler.
     */
    public interface OnXMPPConnectionListener {

        void onXMPPConnected();

        void onXMPPDisconnected(Exception e);
    }

    // task for sending pending conversation messages to the XMPP server
    private final Runnable sendTask = new Runnable() {

        @Override
        public void run() {
            try {
                // Runs on the thread started by scheduleSend.
                sendPendingMessages();
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
            // Cleared only after sending ends. A scheduleSend call made while sending returns
            // early, and its message is picked up by the requery loop in sendPendingMessages.
            sendScheduled = false;
        }
    };

    /**
     * The handler is bound to the main looper, so connect attempts are started, and listeners
     * notified, from the main thread.
     */
    private NetworkingMessagingManager(Context context) {

        this.context = context.getApplicationContext();
        this.host = AppConfigurationProvider.getNetworkXmppHost();
        this.port = AppConfigurationProvider.getNetworkXmppPort();
        this.chats = new HashMap<>();
        this.listeners = new HashSet<>();
        this.handler = new Handler(Looper.getMainLooper());

        this.connectTask = new Runnable() {
            @Override
            public void run() {
                // Removing queued copies of itself keeps delayed retries from piling up when
                // connect is also requested directly.
                handler.removeCallbacks(this);
                startConnecting();
            }
        };
    }

    /**
     * Double-checked locking creates at most one manager. The application context is passed so the
     * singleton holds no activity.
     */
    public static NetworkingMessagingManager getInstance(Context context) {

        if (instance != null) {
            return instance;
        }
        synchronized(NetworkingMessagingManager.class) {
            if (instance == null) {
                instance = new NetworkingMessagingManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    @Override
    public void connected(XMPPConnection connection) {
        handler.removeCallbacks(connectTask);
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        onAuthenticatedNotify();
    }

    @Override
    public void connectionClosed() {
        handler.removeCallbacks(connectTask);
        notifyDisconnectedAsync(null);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        e.printStackTrace();
        scheduleReconnect();
        notifyDisconnectedAsync(e);
    }

    @Override
    public void reconnectionSuccessful() {
        handler.removeCallbacks(connectTask);
    }

    @Override
    public void reconnectingIn(int seconds) {
        // Stub method
    }

    @Override
    public void reconnectionFailed(Exception e) {
        scheduleReconnect();
    }

    @Override
    public void processPacket(Stanza packet) {

        if (!(packet instanceof Message)) {
            return;
        }

        Message message = (Message) packet;

        // Check for forwarded messages and meeting messages
        Iterable<ExtensionElement> extensions = packet.getExtensions();
        for (ExtensionElement extension : extensions) {
            if (extension instanceof Forwarded) {
                Stanza forwardedMessage = ((Forwarded) extension).getForwardedPacket();
                processForwardedStanza(forwardedMessage);
            }
            else if (extension.getElementName().equals(meetingElement)) {
                processMessage(null, message);
            }
        }
    }

    @Override
    public void processException(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        if (createdLocally) {
            return;
        }
        chat.addMessageListener(this);
    }

    @Override
    public void processMessage(Chat chat, Message message) {
        // Get the namespace of the "message_info" extension
        String ext_namespace = "jabber:client";
        // Uses the app namespace when the message carries any extension in it, otherwise
        // jabber:client.
        if (message.hasExtension(namespace)) {
            ext_namespace = namespace;
        }

        // Stays 0 when date_sent is absent or not a number.
        long dateTime = 0L;
        String eventUuid = null;

        DefaultExtensionElement messageInfoExtension = (DefaultExtensionElement) message.getExtension(messageInfoElement, ext_namespace);
        if (messageInfoExtension != null) {
            dateTime = parseDateSent(messageInfoExtension);
            if (messageInfoExtension.getNames().contains(eventUuidName)) {
                eventUuid = messageInfoExtension.getValue(eventUuidName);
            }
        } else {
            // Mandatory extension not present
            return;
        }

        // grab the sender and the receiver
        Attendee senderAttendee;
        Attendee receiverAttendee;

        DefaultExtensionElement senderExtension = (DefaultExtensionElement) message.getExtension(senderAttendeeName, ext_namespace);
        if (senderExtension != null) {
            senderAttendee = parseAttendee(senderExtension);
        } else {
            // Mandatory extension not present
            return;
        }

        DefaultExtensionElement receiverExtension = (DefaultExtensionElement) message.getExtension(recipientAttendeeName, ext_namespace);
        if (receiverExtension != null) {
            receiverAttendee = parseAttendee(receiverExtension);
        } else {
            // Mandatory extension not present
            return;
        }

        // Attendee rows are updated only for non-live messages; failures to store them are ignored
        // and do not stop processing.
        if (chat == null) {
            try {
                AttendeeQueries.getInstance(context).insertOrUpdateAttendee(senderAttendee);
            } catch (Exception e) {
            }
            try {
                AttendeeQueries.getInstance(context).insertOrUpdateAttendee(receiverAttendee);
            } catch (Exception e) {
            }
        }

        // A meeting extension sends the message down the meeting path, which ignores chat and the
        // parsed attendees.
        DefaultExtensionElement meetingExtension = (DefaultExtensionElement) message.getExtension(meetingElement, ext_namespace);
        if (meetingExtension != null) {
            processMeetingMessage(message, dateTime, eventUuid);
        } else {
            processChatMessage(chat, message, dateTime, senderAttendee, receiverAttendee, eventUuid);
        }
    }

    /**
     * Empty or null fields are left out, so parseAttendee on the receiving side reads them back as
     * null. Both flags are always written as "true" or "false".
     */
    private static DefaultExtensionElement fillAttendeeExtension(DefaultExtensionElement extension, Attendee attendee) {
        setValueIfPresent(extension, uuidName, attendee.getUuid());
        setValueIfPresent(extension, urlName, attendee.getUrl());
        setValueIfPresent(extension, titleName, attendee.getTitle());
        setValueIfPresent(extension, fullNameName, attendee.getFullName());
        setValueIfPresent(extension, firstNameName, attendee.getFirstName());
        setValueIfPresent(extension, lastNameName, attendee.getLastName());
        setValueIfPresent(extension, companyName, attendee.getCompany());
        setValueIfPresent(extension, tagsName, attendee.getTags());
        setValueIfPresent(extension, optedOutName, attendee.isOptedOut() ? "true" : "false");
        setValueIfPresent(extension, hiddenInAppName, attendee.isHidden() ? "true" : "false");
        setValueIfPresent(extension, positionName, attendee.getPosition());
        setValueIfPresent(extension, tableImageUrlName, attendee.getTableImageUrl());

        return extension;
    }

    private static void setValueIfPresent(DefaultExtensionElement ext, String name, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        ext.setValue(name, value);
    }

    /**
     * Any exception from the connection counts as not connected.
     */
    public boolean isConnectedAndAuthenticated() {
        try {
            return connection != null && connection.isConnected() && connection.isAuthenticated();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isConnected() {
        try {
            return connection != null && connection.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs a logged attendee and network access, and otherwise returns without queuing a retry.
     * The state is checked once cheaply, then again under the lock, so two callers cannot both
     * start threads. The JID and session token captured here become the login credentials.
     */
    private void startConnecting() {
        Attendee loggedAttendee = NetworkingManager.getInstance(context).getLoggedAttendee();
        if (loggedAttendee == null) {
            return;
        }
        if (connecting || (connection != null && connection.isConnected() && connection.isAuthenticated())) {
            return;
        }
        synchronized (this) {
            if (connecting || (connection != null && connection.isConnected() && connection.isAuthenticated())) {
                return;
            }
            // Being offline returns with connecting still false, so a later call can try again.
            if (! NetworkStateManager.getInstance().isConnectedToNetwork(context)) {
                return;
            }
            connecting = true;
            ConnectTask connectTask = new ConnectTask(loggedAttendee.getJabberId(), NetworkingManager.getInstance(context).getSessionToken());
            new Thread(connectTask).start();
        }
    }

    private void scheduleReconnect() {
        handler.postDelayed(connectTask, 5000L);
    }

    /**
     * Cancels any delayed attempt and queues one for the next turn of the main loop.
     */
    public void connectToMessagingServerImmediate() {
        handler.removeCallbacks(connectTask);
        handler.post(connectTask);
    }

    /**
     * With forceRemoveInstance set, the singleton reset is posted first. An authenticated
     * connection is closed at once, and connectionClosed then tells listeners. While an attempt is
     * running, the call repeats every 100 ms until connecting clears. Each repeat also removes the
     * retry that a failed attempt queues, so no reconnect follows the disconnect.
     */
    public void disconnect(final boolean forceRemoveInstance) {

        if (forceRemoveInstance) {
            resetInstanceAsync();
        }

        if (handler == null) return;

        handler.removeCallbacks(connectTask);
        if (isConnectedAndAuthenticated()) {
            if (connection != null) {
                connection.disconnect();
            }
            return;
        }
        if (connecting) {
            handler.postDelayed(() -> disconnectDeferred(forceRemoveInstance), 100L);
        }
    }

    // Retries the disconnect while a connect attempt is still running.
    private void disconnectDeferred(final boolean forceRemoveInstance) {
        disconnect(forceRemoveInstance);
    }

    private void resetInstanceAsync() {
        if (handler == null) return;
        handler.post(() -> { resetInstance(); });
    }

    /**
     * Listeners get a disconnect notice with no exception, and the next getInstance builds a new
     * manager.
     */
    private void resetInstance() {
        if (listeners != null) {
            for (OnXMPPConnectionListener listener : listeners) {
                listener.onXMPPDisconnected(null);
            }
        }
        instance = null;
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * Marks the message as outgoing, unsent, read and type 1, then stores it. The network send
     * happens later, when sendPendingMessages finds it among the pending conversations.
     */
    public void sendConversation(Context context, NetworkingMessage message) {
        message.setSent(false);
        message.setIncoming(false);
        message.setRead(true);
        message.setType(1);
        MessageManager.getInstance(context).storeMessage(message);
        scheduleSend();
    }

    /**
     * lastSendSucceeded is cleared first, so an early return or any exception, including a null
     * chat, counts as a failed send.
     */
    private void sendNetworkingMessage(Chat chat, Attendee senderAttendee, Attendee receiverAttendee, NetworkingMessage networkingMessage) {

        lastSendSucceeded = false;
        if (!isConnectedAndAuthenticated()) {
            return;
        }
        try {
            Message message = new Message();
            // The stanza id is the local message UUID, so a copy of this message received later
            // can be matched to its stored row by stanza id.
            message.setStanzaId(networkingMessage.getUuid());
            message.setType(Message.Type.chat);
            message.setFrom(JidCreate.from(toJid(senderAttendee.getJabberId())).toString());
            // The remote participant UUID is turned into uuid@host; for example, "u1" with host
            // "h" gives "u1@h".
            message.setTo(JidCreate.from(toJid(networkingMessage.getRemoteParticipantUuid())).toString());
            message.setBody(networkingMessage.getText());

            ExtensionElement infoExt = createInfoExtension(networkingMessage.getDate(), networkingMessage.getEvent());
            message.addExtension(infoExt);

            ExtensionElement senderExt = createSenderExtension(senderAttendee);
            message.addExtension(senderExt);

            ExtensionElement recipientExt = createRecipientExtension(receiverAttendee);
            message.addExtension(recipientExt);

            chat.sendMessage(message);
            lastSendSucceeded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an XEP313 stanza built from the last stored fetch time. Replies arrive asynchronously
     * through processPacket. The next fetch time is then saved as the server's time, or the device
     * clock when that query fails. Any failure leaves the stored time unchanged.
     */
    public void getOldMessages() {
        try {
            long lastFetchTime = ApplicationManager.getInstance(context).getAppSharedPreferences().getLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", 0);
            connection.sendStanza(new XEP313(lastFetchTime, context));
            Date serverTime = getServerTime();
            if (serverTime == null) {
                ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", System.currentTimeMillis()).apply();
            } else {
                ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", serverTime.getTime()).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerXMPPConnectionListener(OnXMPPConnectionListener listener) {
        // The set ignores a listener that is already registered.
        listeners.add(listener);
    }

    public void unRegisterXMPPConnectionListener(OnXMPPConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Chats are cached by remote UUID and created with this manager as message listener. The
     * result is null when there is no connection and no cached chat.
     */
    private Chat getOrCreateChat(String remoteParticipantUuid) throws XmppStringprepException {
        String remoteJid = toJid(remoteParticipantUuid);
        synchronized (chats) {
            Chat chat = chats.get(remoteParticipantUuid);
            if (chat == null && connection != null) {
                chat = ChatManager.getInstanceFor(connection).createChat(JidCreate.from(remoteJid).toString(), NetworkingMessagingManager.this);
                chats.put(remoteParticipantUuid, chat);
            }
            return chat;
        }
    }

    private ExtensionElement createInfoExtension(long dateTime, Event event) {

        DefaultExtensionElement infoExtension = new DefaultExtensionElement(messageInfoElement, namespace);
        // Sent in whole seconds; for example, 12345678 ms is written as "12345", and the
        // sub-second part is dropped.
        infoExtension.setValue(dateSentName, String.valueOf(dateTime / 1000L));
        if (event != null) {
            infoExtension.setValue(eventUuidName, event.getUuid());
        }
        return infoExtension;
    }

    private ExtensionElement createSenderExtension(Attendee attendee) {

        DefaultExtensionElement senderAttendeeExtension = new DefaultExtensionElement(senderAttendeeName, namespace);
        return fillAttendeeExtension(senderAttendeeExtension, attendee);
    }

    private ExtensionElement createRecipientExtension(Attendee attendee) {

        DefaultExtensionElement receiverAttendeeExtension = new DefaultExtensionElement(recipientAttendeeName, namespace);
        return fillAttendeeExtension(receiverAttendeeExtension, attendee);
    }

    /**
     * Reverses the seconds encoding by appending three zeros, so "12345" becomes 12345000 ms. An
     * empty or non-numeric value gives 0.
     */
    private long parseDateSent(DefaultExtensionElement infoExtension) {
        String dateTimeStr = infoExtension.getValue(dateSentName);
        if (! TextUtils.isEmpty(dateTimeStr)) {
            try {
                return Long.parseLong(dateTimeStr + "000");
            } catch (Exception e) {
                // nothing here - default will be returned
            }
        }
        return 0L;
    }

    /**
     * Absent fields come back as null. The two flags are true only for a case-insensitive "true".
     */
    private Attendee parseAttendee(DefaultExtensionElement attendeeExtension) {

        // 1. UUID
        String uuid = attendeeExtension.getValue(uuidName);

        // 2. Picture URL
        String pictureUrl = attendeeExtension.getValue(urlName);

        // 3. Title
        String title = attendeeExtension.getValue(titleName);

        // 4. Full name
        String fullName = attendeeExtension.getValue(fullNameName);

        // 5. First name
        String firstName = attendeeExtension.getValue(firstNameName);

        // 6. Last name
        String lastName = attendeeExtension.getValue(lastNameName);

        // 7. Company name
        String company = attendeeExtension.getValue(companyName);

        String position = attendeeExtension.getValue(positionName);
        String tableImageUrl = attendeeExtension.getValue(tableImageUrlName);

        // 8. Tags
        String tags = attendeeExtension.getValue(tagsName);

        // 9. Opted out of Networking
        boolean isOptedOut = "true".equalsIgnoreCase(attendeeExtension.getValue(optedOutName));

        // 10. Hidden in Networking
        boolean isHidden = "true".equalsIgnoreCase(attendeeExtension.getValue(hiddenInAppName));

        return new Attendee(uuid, title, fullName, firstName, lastName, company, position, pictureUrl, tableImageUrl, tags, isOptedOut, isHidden);
    }

    /**
     * Returns null when either the host or the UUID is null.
     */
    private String toJid(String uuid) {

        if ((host != null) && (uuid != null)) {
            return String.format("%s@%s", uuid, host);
        } else {
            return null;
        }
    }

    /**
     * Skips the notice if authentication was already lost, and posts it so listeners run on the
     * main thread.
     */
    private void onAuthenticatedNotify() {
        if (!isConnectedAndAuthenticated()) {
            return;
        }
        handler.post(() -> notifyListenersConnected());
    }

    private void notifyListenersConnected() {
        // Checked again on the main thread because the state may have changed since the post.
        if (listeners != null && isConnectedAndAuthenticated()) {
            for (OnXMPPConnectionListener listener : listeners) {
                listener.onXMPPConnected();
            }
        }
    }

    /**
     * Skips the notice if the connection is already authenticated again, and checks once more on
     * the main thread before calling listeners.
     */
    private void notifyDisconnectedAsync(Exception e) {
        if (isConnectedAndAuthenticated()) {
            return;
        }
        handler.post(() -> notifyListenersDisconnected(e));
    }

    private void notifyListenersDisconnected(Exception e) {
        if (listeners != null && !isConnectedAndAuthenticated()) {
            for (OnXMPPConnectionListener listener : listeners) {
                listener.onXMPPDisconnected(e);
            }
        }
    }

    public Date getServerTime() {
        // Returns null on any failure.
        Date serverTime = null;
        try {
            // The server's clock (its XEP-0202 time), asked of the service; without a connection
            // (server down) null is returned and callers use the device clock.
            EntityTimeManager manager = EntityTimeManager.getInstanceFor(connection);
            serverTime = manager.getTime(connection.getServiceName()).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serverTime;
    }

    /**
     * Stores the meeting described by the message, stores a matching meeting message, notifies
     * observers, plays a tone and broadcasts the meeting UUID, status and event UUID.
     */
    private void processMeetingMessage (Message message, long dateTime, String eventUuid) {

        // Get the namespace of the "meeting" extension
        String ext_namespace = "jabber:client";
        if (message.hasExtension(namespace)) {
            ext_namespace = namespace;
        }

        DefaultExtensionElement meetingExtension = (DefaultExtensionElement) message.getExtension(meetingElement, ext_namespace);

        String meetingUuid = meetingExtension.getValue(uuidName);
        String endTimeValue = meetingExtension.getValue(endTimeName);
        String initiatorUuid = meetingExtension.getValue(initiatorUuidName);
        String startTimeValue = meetingExtension.getValue(startTimeName);
        String inviteeUuid = meetingExtension.getValue(inviteeUuidName);
        String status = meetingExtension.getValue(statusName);
        boolean meetingInitiatedLocally = false;
        String remoteattendeeuuid = null;
        boolean isEventUuidAvailable = !(TextUtils.isEmpty(eventUuid));

        StringBuilder locationString = new StringBuilder();
        // Every key containing "location" adds LABEL:value followed by " ,", where LABEL is the
        // text after the last underscore, in upper case. For example, location_room=A and
        // location_table=5 give "ROOM:A ,TABLE:5 ,", and removing the last character leaves
        // "ROOM:A ,TABLE:5 ". The order follows getNames.
        for (String key : meetingExtension.getNames()) {
            if (key.contains("location")) {
                int location = key.lastIndexOf("_");
                String label = key.substring(location+1).toUpperCase(Locale.ROOT);
                locationString.append(label).append(":").append(meetingExtension.getValue(key)).append(" ,");
            }
        }

        if (locationString.length() > 0) {
            locationString.deleteCharAt(locationString.length() - 1);
        }

        String myUuid = NetworkingManager.getInstance(context).getLoggedAttendee().getUuid();
        // The remote attendee is the initiator when the logged attendee is the invitee, and
        // otherwise the invitee.
        meetingInitiatedLocally = myUuid.equals(inviteeUuid);
        remoteattendeeuuid = meetingInitiatedLocally ? initiatorUuid : inviteeUuid;

        Meeting meeting = new Meeting();

        meeting.setUuid(meetingUuid);
        meeting.setEventUuid(eventUuid);
        // The times arrive in seconds and are stored in milliseconds. A missing or non-numeric
        // value throws NumberFormatException out of processMessage before anything is stored.
        meeting.setEndDate(Long.parseLong(endTimeValue) * 1000L);
        meeting.setStartDate(Long.parseLong(startTimeValue) * 1000L);
        meeting.setInitiatedByRemoteAttendee(meetingInitiatedLocally);
        meeting.setRemoteAttendeeUuid(remoteattendeeuuid);
        meeting.setStatus(MeetingsManager.statusToInt(status));
        meeting.setLocation(locationString.toString());

        NetworkingMessage networkingMessage = new NetworkingMessage();
        networkingMessage.setDateTime(new Date(dateTime));
        networkingMessage.setEventUuidAvailable(isEventUuidAvailable);
        networkingMessage.setEvent(NetworkingManager.getMessageOrMeetingEvent(eventUuid, null, isEventUuidAvailable));
        networkingMessage.setIncoming(true);
        networkingMessage.setRemoteParticipantUuid(meeting.getRemoteAttendeeUuid());
        // Type 2 here, against type 1 for chat messages, marks this stored message as a meeting
        // message.
        networkingMessage.setType(2);
        networkingMessage.setMeetingUuid(meetingUuid);
        networkingMessage.setMeetingStatus(meeting.getStatus());

        UserDatabaseHelper userDatabaseHelper = UserDatabaseHelper.getInstance(context);

        // The meeting row is written before the message, and observers are notified both for the
        // list key "allMeetings" and for this meeting's UUID.
        MeetingQueries.getInstance(context).insertOrUpdateMeeting(meeting.toContentValues());
        MessageManager.getInstance(context).storeMessage(networkingMessage);

        userDatabaseHelper.notifyObserversOnUIThread("allMeetings");
        userDatabaseHelper.notifyObserversOnUIThread(meeting.getUuid());

        playTone();

        Bundle b = new Bundle();
        b.putString("BROADCAST_PARAM", meeting.getUuid());
        b.putInt("BROADCAST_SECOND_PARAM", MeetingsManager.statusToInt(meeting.getStatusString()));
        b.putString("BROADCAST_THIRD_PARAM", networkingMessage.getEvent() != null ? networkingMessage.getEvent().getUuid() : null);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.NETWORKING_MEETING_RECEIVED, b);
    }

    private void processChatMessage(Chat chat, Message message, long dateTime, Attendee senderAttendee, Attendee receiverAttendee, String eventUuid) {
        // A message sent by the logged attendee, compared ignoring case, is stored as outgoing
        // with the recipient as the remote party; any other message is incoming from the sender.
        String myUuid = NetworkingManager.getInstance(context).getLoggedAttendee().getUuid();
        boolean attendeeUuid = myUuid.equalsIgnoreCase(senderAttendee.getUuid());
        Attendee remoteAttendee = attendeeUuid ? receiverAttendee : senderAttendee;

        // A live chat is cached under the remote UUID if none is cached yet, so replies reuse it
        // instead of creating a new one.
        synchronized (chats) {
            if (chat != null && !chats.containsKey(remoteAttendee.getUuid())) {
                chats.put(remoteAttendee.getUuid(), chat);
            }
        }

        boolean isEventUuidAvailable = !TextUtils.isEmpty(eventUuid);
        // The stanza id becomes the message id, so a message already stored under that id is the
        // same row again.
        NetworkingMessage networkingMessage = new NetworkingMessage(message.getStanzaId());
        networkingMessage.setDateTime(new Date(dateTime));
        networkingMessage.setIncoming(!attendeeUuid);
        networkingMessage.setRead(false);
        networkingMessage.setEventUuidAvailable(isEventUuidAvailable);
        networkingMessage.setEvent(NetworkingManager.getMessageOrMeetingEvent(eventUuid, null, isEventUuidAvailable));
        networkingMessage.setRemoteParticipantUuid(remoteAttendee.getUuid());
        networkingMessage.setSent(true);
        networkingMessage.setText(message.getBody());
        networkingMessage.setType(1);

        // we are checking if message is already in db, to avoid ui update (append conversation)
        Cursor cursor = MessageQueries.getInstance(context).getMessageCursor(message.getStanzaId());
        // True when a row with this stanza id existed before storing, in which case conversation
        // observers are not notified.
        boolean currentConversationVisible = false;
        if (cursor != null) {
            currentConversationVisible = cursor.getCount() > 0;
            cursor.close();
        }

        MessageManager.getInstance(context).storeMessage(networkingMessage);

        // The tone and broadcast happen only for live chat messages, not for forwarded ones.
        if (chat != null) {
            playTone();
            Bundle b = new Bundle();
            b.putString("BROADCAST_PARAM", remoteAttendee.getUuid());
            b.putString("BROADCAST_SECOND_PARAM", networkingMessage.getEvent() != null ? networkingMessage.getEvent().getUuid() : null);

            BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.NETWORKING_MESSAGE_RECEIVED, b);
        }

        // Conversation observers are keyed by the remote UUID followed by "conversation".
        if (!currentConversationVisible) {
            String id = remoteAttendee.getUuid() + "conversation";
            UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(id);
        }
    }

    /**
     * Checked once without the lock and again under it, so concurrent callers start at most one
     * sender thread.
     */
    private void scheduleSend() {
        if (sendScheduled) {
            return;
        }
        synchronized(sendTask) {
            if (sendScheduled) {
                return;
            }
            sendScheduled = true;
            new Thread(sendTask).start();
        }
    }

    /**
     * Sends pending conversation rows one by one through the cached or new chat and marks each
     * sent in the database. After a pass, the same query is run again, so rows stored meanwhile go
     * out too. For example, with pending A and B, both are sent; the requery finds none,
     * moveToFirst fails and the loop ends. A lost connection or failed send stops at that row,
     * which stays pending and is resent after the next login, because onConnectionAttemptFinished
     * calls scheduleSend.
     */
    private void sendPendingMessages() throws XmppStringprepException {

        Attendee loggedAttendee = NetworkingManager.getInstance(context).getLoggedAttendee();

        Cursor cursor = null;
        do {
            // Without an authenticated connection a connect attempt is requested and sending
            // stops; nothing is retried from here.
            if (!isConnectedAndAuthenticated()) {
                startConnecting();
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            if (cursor != null) {
                // Re-runs the cursor's original query instead of opening a second cursor.
                cursor.requery();
            } else {
                cursor = MessageQueries.getInstance(context).getPendingConversations();
            }

            if (cursor != null && cursor.moveToFirst()) {
                // One object is reused for every row and refilled by initFromCursor.
                NetworkingMessage msg = new NetworkingMessage();

                do {
                    if (!isConnectedAndAuthenticated()) {
                        startConnecting();
                        cursor.close();
                        return;
                    }

                    msg.initFromCursor(cursor);
                    String remoteParticipantUuid = msg.getRemoteParticipantUuid();
                    Attendee remoteAttendee = AttendeeQueries.getInstance(context).getAttendee(remoteParticipantUuid);
                    sendNetworkingMessage(getOrCreateChat(remoteParticipantUuid), loggedAttendee, remoteAttendee, msg);
                    if (!lastSendSucceeded) {
                        cursor.close();
                        return;
                    }

                    // Only a successful send marks the row sent, so its pending state drops out of
                    // the next requery.
                    msg.setSent(true);
                    MessageQueries.getInstance(context).updateNetworkingMessage(msg);

                } while (cursor.moveToNext());
            }
        } while (cursor != null && cursor.moveToFirst());

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * The generator is built once, on the notification stream at volume 100, and the lock keeps
     * concurrent callers from building two. Errors are only logged.
     */
    private void playTone() {
        try {
            synchronized (this) {
                if (toneGenerator == null) {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                }
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processForwardedStanza(Stanza forwardedPacket) {

        // Only forwarded messages are handled, each with a null chat like any other non-live
        // message.
        if (forwardedPacket instanceof Message) {
            processMessage(null, (Message) forwardedPacket);
        }
    }

}
