// Stand-in for Firebase (com.google.firebase), which no registry here serves. Not Google's code.
// No messages ever arrive: a plain Service that cannot be bound.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
