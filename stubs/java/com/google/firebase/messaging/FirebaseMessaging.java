// Stand-in for Firebase's FirebaseMessaging: the real one gets the device's push token from Google's
// servers, which are out of reach. This one makes a random token on the device the first time it is
// asked (FirebaseInitProvider asks at the app's start) and keeps it in the application's preferences,
// so every later call returns the same token. A new token is handed to the app's MESSAGING_EVENT
// service, whose onNewToken gets it.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    static final String EXTRA_TOKEN = "token";
    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // The real library finds the application through its own start-up provider; the stand-in
        // asks the framework for it.
        return new Task<String>(getToken(ActivityThread.currentApplication()));
    }

    public synchronized String getToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, 0);
        String token = preferences.getString(EXTRA_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(EXTRA_TOKEN, token).apply();
            context.startService(new Intent("com.google.firebase.MESSAGING_EVENT")
                    .setPackage(context.getPackageName()).putExtra(EXTRA_TOKEN, token));
        }
        return token;
    }
}
