package com.garlatro.android.service.fcm;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.garlatro.android.storage.prefs.AppConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class FcmService extends FirebaseMessagingService {
    // keep the push token, read for the cookies and the bridge's getData
    @Override
    public void onNewToken(String token) {
        AppConfig.provider.get(this).setGcmToken(token);
    }

    // receive message from fcm, pass its data to NotificationPushWrapper as extras
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(FcmService.class.getSimpleName(), "message recieved");
        Map<String, String> data = remoteMessage.getData();
        Intent pushIntent = new Intent(this, NotificationPushWrapper.class);

        // Every data-payload entry is copied as a string extra under its own key, so
        // NotificationPushWrapper reads fields by the names the sender used.
        for (String key : data.keySet()) {
            pushIntent.putExtra(key, data.get(key));
        }

        // From Android O (API 26) on, a service started from here goes through
        // startForegroundService; older releases use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(pushIntent);
        } else {
            this.startService(pushIntent);
        }

    }

}
