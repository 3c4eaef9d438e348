/*
 * Stand-in for Firebase Cloud Messaging's service (the push server and Google Play services are
 * not rebuilt here). The host plays the push service: it starts the app's subclass and calls
 * onNewToken and onMessageReceived as the real service would.
 */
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
