/*
 * Android service that can run in the foreground under a fixed notification id and removes that
 * notification when it is destroyed. onCreate caches the NotificationManager that onDestroy later
 * uses to cancel the notification, and binding is not supported. createNotificationChannel
 * registers the channel whose id makeForeground puts on its notification. On Android 8 and later
 * that channel must exist before makeForeground is called, or the notification is not shown.
 */
package io.vivi.display.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.IBinder;

import io.vivi.display.R;
import io.vivi.display.util.Logger;

public class RouserService extends Service {

    private static final String NOTIFICATION_TITLE = "Vivi Display";
    private static final String NOTIFICATION_TEXT = "Vivi Display Started";
    private static final String CHANNEL_ID = "RouserServiceChannelId";
    private static final String CHANNEL_NAME = "RouserServiceChannel";
    private static final String CHANNEL_DESC = "Notification Channel for RouserService";
    /**
     * Both startForeground and cancel use this id, so onDestroy removes the notification that
     * makeForeground posted.
     */
    private static final int NOTIFICATION = 2826;
    private static final Logger LOGGER = new Logger("RouserService");
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        LOGGER.info("RouserService created");
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only through start
        // requests.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // notificationManager is set in onCreate, which the framework runs before onDestroy.
        notificationManager.cancel(NOTIFICATION);
    }

    protected void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(CHANNEL_DESC);
        channel.setSound(Uri.EMPTY, new AudioAttributes.Builder()
                // Setting the AudioAttributes is important as it identifies the purpose of your
                // notification sound.
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());

        // Calling this again with the same id creates no duplicate channel, and an existing
        // channel keeps its sound settings.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    protected void makeForeground() {

        Notification notification = new Notification.Builder(this)

                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(NOTIFICATION_TEXT)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(NOTIFICATION_TITLE)
                .setContentText(NOTIFICATION_TEXT)
                .setChannelId(CHANNEL_ID)

                .build();

        startForeground(NOTIFICATION, notification);
    }
}
