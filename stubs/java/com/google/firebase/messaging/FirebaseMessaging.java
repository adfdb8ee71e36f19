// Stand-in for Firebase's FirebaseMessaging: the real one gets the device's push token from Google's
// servers, which are out of reach. This one makes a random token on the device the first time it is
// asked and keeps it in the application's preferences, so every later call returns the same token.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        // The real library finds the application through its own start-up provider; the stand-in
        // asks the framework for it.
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences(PREFERENCES, 0);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return new Task<String>(token);
    }
}
