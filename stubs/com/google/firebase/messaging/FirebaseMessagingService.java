package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's FirebaseMessagingService: a push message arrives as the intent that
 * starts the service (startService). Its extras "title" and "body" are the notification's title and
 * body (a message with neither has no notification); every other extra is a data entry, its value
 * as a string. The message goes to onMessageReceived on the main thread, then the service stops.
 */
public class FirebaseMessagingService extends Service {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BODY = "body";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                if (!key.equals(EXTRA_TITLE) && !key.equals(EXTRA_BODY)) {
                    data.put(key, String.valueOf(extras.get(key)));
                }
            }
            RemoteMessage.Notification notification = null;
            if (extras.containsKey(EXTRA_TITLE) || extras.containsKey(EXTRA_BODY)) {
                notification = new RemoteMessage.Notification(
                        extras.getString(EXTRA_TITLE), extras.getString(EXTRA_BODY));
            }
            onMessageReceived(new RemoteMessage(data, notification));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
