/*
 * Runs the app's two Firebase services under Robolectric by starting each one directly with the
 * intent Firebase would deliver, then checks what the user or the app would see. A messaging event
 * must post a notification whose tap opens MainActivity. A token refresh must be announced inside
 * the app through LocalBroadcastManager. Results are read back through Robolectric shadows of
 * NotificationManager and the main looper.
 */
package com.weltara.app.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.weltara.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pushMessageShowsANotificationThatOpensMainActivity() {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Spring sale").putExtra("body", "Shoes -30%").putExtra("goodsSeq", "7");
        // The assertions below run without idling the looper, so the notification must already be
        // posted by the time startCommand returns.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        // The service is expected to post under id 20000, and no other id is looked up.
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(20000);
        assertEquals("Spring sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shoes -30%", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP means a tap returns to a running MainActivity and clears the
        // screens above it.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // This second push has only goodsSeq and no title or body. The count must stay at one, so
        // the service either posts it under id 20000, replacing the first notification, or posts
        // nothing.
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("goodsSeq", "8")).create().startCommand(0, 2);
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void refreshedTokenIsBroadcastInTheApp() {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.weltara.beta.RECEIVED_TOKEN"));

        Robolectric.buildService(MyFirebaseInstanceIdService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // LocalBroadcastManager delivers on the main looper, so the looper must be idled before
        // received is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // The broadcast must carry, under the token extra, the same value FirebaseInstanceId
        // reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), received.get(0).getStringExtra("token"));
    }
}
