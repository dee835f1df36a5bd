// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served): a plain service whose
// callbacks a subclass overrides; no push arrives here, tests deliver a RemoteMessage themselves.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
