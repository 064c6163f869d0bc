package com.sollezo.nativenetworking.messaging;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.server.XmppServer;

/**
 * Another attendee's device on the XMPP server stand-in, as a small Smack client: signed in with
 * the attendee's uuid and session token, it sends chats and meeting notices with the app's
 * elements (namespace http://meg-xmpp-extensions) and keeps the messages it receives.
 */
public final class XmppPeer {

    private static final String NAMESPACE = "http://meg-xmpp-extensions";

    public final String uuid;
    private final String fullName;
    private final XMPPTCPConnection connection;
    private final List<Message> received = new ArrayList<>();

    public XmppPeer(XmppServer server, String uuid, String sessionToken, String fullName) throws Exception {
        this.uuid = uuid;
        this.fullName = fullName;
        XMPPTCPConnectionConfiguration configuration = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(uuid, sessionToken)
                .setServiceName(XmppServer.DOMAIN)
                .setHost("127.0.0.1")
                .setPort(server.port)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setResource("peer-" + UUID.randomUUID())
                .build();
        connection = new XMPPTCPConnection(configuration);
        // In the order they arrive (an async listener takes a burst, such as the offline store's, in any order).
        connection.addSyncStanzaListener(this::receive, stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        connection.connect();
        connection.login();
    }

    private void receive(Stanza stanza) {
        synchronized (received) {
            received.add((Message) stanza);
        }
    }

    /** The chats received so far. */
    public List<Message> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The bodies of the chats received so far. */
    public List<String> receivedTexts() {
        List<String> texts = new ArrayList<>();
        synchronized (received) {
            for (Message message : received) {
                texts.add(message.getBody());
            }
        }
        return texts;
    }

    /** A chat to the attendee, as the app sends one (its three elements). */
    public void send(String toUuid, String text, String eventUuid) throws Exception {
        Message message = new Message(jid(toUuid), Message.Type.chat);
        message.setBody(text);
        message.addExtension(info(eventUuid));
        message.addExtension(attendee("sender_attendee", uuid, fullName));
        message.addExtension(attendee("recipient_attendee", toUuid, null));
        connection.sendStanza(message);
    }

    /** A meeting notice (a headline, as the meeting service sends it): the meeting this attendee asks the invitee for, times in seconds. */
    public void requestMeeting(String inviteeUuid, String meetingUuid, long startSeconds, long endSeconds, String location, String eventUuid) throws Exception {
        Message message = new Message(jid(inviteeUuid), Message.Type.headline);
        message.addExtension(info(eventUuid));
        message.addExtension(attendee("sender_attendee", uuid, fullName));
        message.addExtension(attendee("recipient_attendee", inviteeUuid, null));
        DefaultExtensionElement meeting = new DefaultExtensionElement("meeting", NAMESPACE);
        meeting.setValue("uuid", meetingUuid);
        meeting.setValue("start_time", String.valueOf(startSeconds));
        meeting.setValue("end_time", String.valueOf(endSeconds));
        meeting.setValue("initiator_uuid", uuid);
        meeting.setValue("invitee_uuid", inviteeUuid);
        meeting.setValue("status", "pending");
        meeting.setValue("location_en", location);
        message.addExtension(meeting);
        connection.sendStanza(message);
    }

    /** Signs in again after the server went away and came back. */
    public void reconnect() throws Exception {
        for (int i = 0; !connection.isConnected(); i++) {
            try {
                connection.connect();
            } catch (Exception e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        if (!connection.isAuthenticated()) {
            connection.login();
        }
    }

    public void disconnect() {
        connection.disconnect();
    }

    private static String jid(String uuid) {
        return uuid + "@" + XmppServer.DOMAIN;
    }

    private static DefaultExtensionElement info(String eventUuid) {
        DefaultExtensionElement info = new DefaultExtensionElement("message_info", NAMESPACE);
        info.setValue("date_sent", String.valueOf(System.currentTimeMillis() / 1000L));
        if (eventUuid != null) {
            info.setValue("event_uuid", eventUuid);
        }
        return info;
    }

    private static DefaultExtensionElement attendee(String element, String uuid, String fullName) {
        DefaultExtensionElement attendee = new DefaultExtensionElement(element, NAMESPACE);
        attendee.setValue("uuid", uuid);
        if (fullName != null) {
            attendee.setValue("full_name", fullName);
        }
        attendee.setValue("opted_out", "false");
        attendee.setValue("hidden_in_app", "false");
        return attendee;
    }
}
