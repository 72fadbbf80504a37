package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltara.beta.WeltaraApplication;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId: the app instance's token is a random UUID made on the
 * first getToken and kept in the app's preferences "firebase_iid" under "token", so it stays the
 * same until the app's data is cleared.
 */
public class FirebaseInstanceId {
    private static final String PREFS_NAME = "firebase_iid";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = WeltaraApplication.getAppContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
