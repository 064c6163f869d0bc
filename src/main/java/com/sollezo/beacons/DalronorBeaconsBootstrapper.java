package com.sollezo.beacons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.dalronor.sdk.bootstrapper.DalronorApplicationBootstrapper;

/**
 * The app's bootstrapper of the Dalronor beacon SDK. The SDK hands each beacon action to
 * DalronorNotificationReceiver, which posts it on the "group_dalronor_notifications" channel, so
 * that channel is created before the service starts. A user who turned beacons off in the beacons
 * settings keeps them off: activateService then leaves the service stopped.
 */
public class DalronorBeaconsBootstrapper extends DalronorApplicationBootstrapper {

    public static final String NOTIFICATION_CHANNEL_ID = "group_dalronor_notifications";

    private final MultiEventsApplication application;

    public DalronorBeaconsBootstrapper(MultiEventsApplication application) {
        super(application);
        this.application = application;
    }

    @Override
    public void activateService(String apiKey) {
        if (!BeaconsManager.getInstance(application).isBeaconServiceEnabled()) {
            return;
        }

        createNotificationChannel();
        super.activateService(apiKey);
    }

    private void createNotificationChannel() {

        // Notification channels exist only from API 26. Below that, the builder's channel ID is
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null || notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) {
            return;
        }

        NotificationChannel notificationChannel =
            new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                LocalizationManager.getString("beacons_notification_channel_title"),
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setShowBadge(true);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
