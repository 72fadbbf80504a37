package com.weltara.app.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weltara.app.activity.MainActivity;
import com.weltara.app.constant.TSConstant;
import com.weltara.app.logger.TSLogger;
import com.weltara.beta.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService{

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		TSLogger.i("onMessageReceived");
		TSLogger.d("data = " + remoteMessage.getData().toString());
		// Only the notification payload's title and body are shown; the data map is only logged, and
		// a data-only message shows nothing.
		if (remoteMessage.getNotification() != null) {
			showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
		}
	}

	private void showNotification(String title, String body) {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity to the front instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The fixed request code REQUEST_CODE_NOTIFICATION with FLAG_CANCEL_CURRENT cancels the
		// previous pending intent, so only the newest notification's tap intent stays valid.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, TSConstant.REQUEST_CODE_NOTIFICATION , intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
	        .setSmallIcon(R.mipmap.icon)
	        .setContentTitle(title)
	        .setContentText(body)
	        .setAutoCancel(true)
	        .setSound(defaultSoundUri)
	        .setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id NOTIFICATION_ID makes each new message replace the previous notification
		// instead of adding another.
		notificationManager.notify(TSConstant.NOTIFICATION_ID, notificationBuilder.build());
	}

}
