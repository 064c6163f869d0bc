/*
 * Stand-in for the device's side of Firebase Cloud Messaging (Google Play services), which can't
 * be had here. What Play services does when a data message for the app arrives, deliver(...) does:
 * it sends the app the broadcast com.google.android.c2dm.intent.RECEIVE, as a high-priority
 * message (FLAG_RECEIVER_FOREGROUND), with the sender id in "from" and each data key as a string
 * extra. The library's own FirebaseInstanceIdReceiver (declared in the app's manifest, as the
 * library's manifest does) takes it and starts the app's messaging service
 * (com.google.firebase.MESSAGING_EVENT), whose onMessageReceived gets the message; the host
 * (Robolectric) runs the started service.
 *
 * The token the app registered (com.google.firebase.iid.FirebaseInstanceId, stand-in) is the
 * address: deliver(context, token, data) drops a message sent to another token, as FCM never
 * brings it to this device. The messages the SNS stand-in (stubs.server.SnsApi) published to
 * this device's endpoint wait there; deliverPublished(context, snsUrl) fetches and delivers them,
 * as the device's connection to FCM would.
 */
package stubs.firebase;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sollezo.push.amazon.AWSConfiguration;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FirebaseMessagingDevice {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private FirebaseMessagingDevice() {
    }

    /**
     * A data message of the app's Firebase project (the sender id the app expects) arrives.
     * Returns false when the app has no token yet (it never registered), as then nothing reaches
     * it.
     */
    public static boolean deliver(Context context, Map<String, String> data) {
        String token = FirebaseInstanceId.getInstance().getToken();
        return token != null && deliver(context, token, data);
    }

    /** A data message sent to the token; only this device's token reaches it. */
    public static boolean deliver(Context context, String token, Map<String, String> data) {
        if (token == null || !token.equals(FirebaseInstanceId.getInstance().getToken())) {
            return false;
        }
        Intent intent = new Intent(ACTION_RECEIVE)
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", AWSConfiguration.GOOGLE_CLOUD_MESSAGING_SENDER_ID)
                .putExtra("message_type", "gcm");
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * Fetches the messages the SNS stand-in at snsUrl published to this device's token (and
     * forgets them there), then delivers each. Returns how many were delivered. Runs network I/O:
     * not on the main thread.
     */
    public static int deliverPublished(Context context, String snsUrl) throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            return 0;
        }
        URL url = new URL(snsUrl + (snsUrl.endsWith("/") ? "" : "/") + "fcm?token=" + URLEncoder.encode(token, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String body;
        try (InputStream in = connection.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONArray messages = new JSONObject(body).getJSONArray("messages");
        List<Map<String, String>> delivered = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            Map<String, String> data = new java.util.LinkedHashMap<>();
            for (java.util.Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, message.getString(key));
            }
            delivered.add(data);
        }
        for (Map<String, String> data : delivered) {
            deliver(context, token, data);
        }
        return delivered.size();
    }
}
