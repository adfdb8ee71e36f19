// Stand-in for Firebase's FirebaseMessagingService: the real one receives pushes from Google's
// servers, which are out of reach. A push reaches the app's subclass as onMessageReceived(new
// RemoteMessage(data)), called on the running service; the base methods do nothing, and the service
// binds to nothing.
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
    public IBinder onBind(Intent intent) {
        return null;
    }
}
