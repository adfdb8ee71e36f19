// Stand-in for Firebase's FirebaseMessagingService: the real one receives pushes from Google's
// servers, which are out of reach. A new token that FirebaseMessaging starts the service with reaches
// the app's subclass as onNewToken; a push reaches it as onMessageReceived(new RemoteMessage(data)),
// called on the running service. The base methods do nothing, and the service binds to nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(FirebaseMessaging.EXTRA_TOKEN))
            onNewToken(intent.getStringExtra(FirebaseMessaging.EXTRA_TOKEN));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
