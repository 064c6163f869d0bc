package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Reading a push from the extras of the broadcasts that carry it: the data payload as
 * CustomFirebaseMessagingService forwards it, and the open intents of the app's own notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushPayloadExtrasTest {

    @Test
    public void payloadFieldsAreReadByTheirKeys() {
        Bundle extras = new Bundle();
        extras.putString("title", "Keynote moved");
        extras.putString("message", "The keynote starts at 10:30 in Hall B.");
        extras.putString("uuid", "push-1");
        extras.putString("meglink", "meglink://sessions/s-1");
        extras.putString("type", "push");
        extras.putString("event_uuid", "ev-1");

        assertEquals("Keynote moved", PushPayloadExtras.getTitle(extras));
        assertEquals("The keynote starts at 10:30 in Hall B.", PushPayloadExtras.getContent(extras));
        assertEquals("push-1", PushPayloadExtras.getUuid(extras));
        assertEquals("meglink://sessions/s-1", PushPayloadExtras.getMeglink(extras));
        assertEquals("push", PushPayloadExtras.getType(extras));
        assertEquals("ev-1", PushPayloadExtras.getEventUuid(extras));
        assertEquals("", PushPayloadExtras.getSilentFlag(extras));
    }

    @Test
    public void theSilentFlagIsNeverNull() {
        assertEquals("", PushPayloadExtras.getSilentFlag(new Bundle()));

        Bundle silent = new Bundle();
        silent.putString("silent", " 1 ");
        assertEquals("1", PushPayloadExtras.getSilentFlag(silent));

        Bundle silentAsBoolean = new Bundle();
        silentAsBoolean.putBoolean("silent", true);
        assertEquals("true", PushPayloadExtras.getSilentFlag(silentAsBoolean));
    }

    @Test
    public void theOpenIntentOfANotificationIsReadToo() {
        Bundle extras = new Bundle();
        extras.putInt("BROADCAST_PARAM_PUSH_NOTIFICATION_ID", 7);
        extras.putString("BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA", "Doors open");
        extras.putString("BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA", "meglink://message/push-2");
        extras.putString("BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA", "ev-2");

        assertEquals("Doors open", PushPayloadExtras.getContent(extras));
        assertEquals("meglink://message/push-2", PushPayloadExtras.getMeglink(extras));
        assertEquals("ev-2", PushPayloadExtras.getEventUuid(extras));
        assertNull(PushPayloadExtras.getTitle(extras));
        assertNull(PushPayloadExtras.getUuid(extras));
    }

    @Test
    public void aSessionReminderGivesItsEvent() {
        Bundle extras = new Bundle();
        extras.putString("NOTIFICATION_SESSION_EVENT_UUID", "ev-3");

        assertEquals("ev-3", PushPayloadExtras.getEventUuid(extras));
    }

    @Test
    public void thePayloadKeyWinsOverTheOpenIntentKey() {
        Bundle extras = new Bundle();
        extras.putString("event_uuid", "from-payload");
        extras.putString("BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA", "from-intent");

        assertEquals("from-payload", PushPayloadExtras.getEventUuid(extras));
    }

    @Test
    public void emptyValuesCountAsMissing() {
        Bundle extras = new Bundle();
        extras.putString("title", "");
        extras.putString("BROADCAST_PARAM_PUSH_NOTIFICATION_TITLE_EXTRA", "Fallback title");

        assertEquals("Fallback title", PushPayloadExtras.getTitle(extras));
        assertNull(PushPayloadExtras.getMeglink(extras));
    }
}
