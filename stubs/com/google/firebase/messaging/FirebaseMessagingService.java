// Stand-in for Firebase Cloud Messaging's service base class (Firebase is not served): no messages
// or tokens arrive; subclasses override the two callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound, unlike the library's class.
        return null;
    }
}
