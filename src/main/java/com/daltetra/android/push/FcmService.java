/*
 * Receives Firebase token refreshes and data messages. A new token is saved in the "_" preferences
 * file, the sent-to-server flag is cleared, and RegistrationIntentService is started only when
 * FCMMessaging reports push enabled; that service later sets the flag back to true. Incoming data
 * maps go to Notification.display. The static helpers read and write the same token and flag for
 * the registration services.
 */
package com.daltetra.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmService extends FirebaseMessagingService {

    public FcmService() {
    }

    @Override
    public void onNewToken(String tokenRefresh) {
        super.onNewToken(tokenRefresh);

        // The token goes into the "_" preferences file, the same file getStoredToken and setToken use.
        SharedPreferences sharedPreferences = getSharedPreferences("_", MODE_PRIVATE);
        sharedPreferences.edit().putString(FCMPreferences.GCM_CALLBACK_ADDRESS, tokenRefresh).apply();

        // Cleared first so the flag stays false until the new token has reached the server.
        setIsSentToServer(this, false);
        if (FCMMessaging.PushEnabled(this)) {
            registerDevice();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage != null && remoteMessage.getData() != null)
            Notification.display(remoteMessage.getData(), this);
    }

    public static String getStoredToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("_", MODE_PRIVATE);
        // Null when no token has been stored yet; RegistrationIntentService then skips the server
        // call.
        return sharedPreferences.getString(FCMPreferences.GCM_CALLBACK_ADDRESS, null);
    }

    public static void setToken(Context context, String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("_", MODE_PRIVATE);
        sharedPreferences.edit().putString(FCMPreferences.GCM_CALLBACK_ADDRESS, token).apply();
    }

    public static void setIsSentToServer(Context context, Boolean sent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("_", MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(FCMPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
    }

    public static boolean getIsSentToServer(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("_", MODE_PRIVATE);
        // Defaults to false when the flag was never written.
        return sharedPreferences.getBoolean(FCMPreferences.SENT_TOKEN_TO_SERVER, false);
    }

    private void registerDevice() {
        Intent i = new Intent(this, RegistrationIntentService.class);
        startService(i);
    }
}
