/*
 * Whenever Firebase refreshes the instance token, reads the new token, logs it and broadcasts it
 * within the app under the action com.weltara.beta.RECEIVED_TOKEN, carrying the token as the extra
 * "token" for local receivers.
 */
package com.weltara.app.firebase;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.weltara.app.logger.TSLogger;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		TSLogger.d("onTokenRefresh = " + refreshedToken);
		Intent intent = new Intent("com.weltara.beta.RECEIVED_TOKEN");
		intent.putExtra("token", refreshedToken);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
}
