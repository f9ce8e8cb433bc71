/*
 * Posts one notification per start command, built from the title and message extras of the
 * starting intent, then stops itself. The tap target is a PendingIntent for MainActivity. It
 * carries every extra of the push plus the from-notification flag and the notification id, so
 * MainActivity can tell a tapped push apart from other starts.
 */
package com.garlatro.android.service.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.garlatro.android.notification.keys.IntentKeys;
import com.garlatro.android.ui.main.MainActivity;
import com.sangam.patel.R;

// Shows a push's data as a notification; tapping it opens MainActivity with the push's extras
public final class NotificationPushWrapper extends Service {
    private static final String CHANNEL_ID = "push";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Casting the millisecond clock to int keeps only its low 32 bits, so the id can be
        // negative. The id serves as both the notification id and the PendingIntent request code,
        // so each push gets its own PendingIntent.
        int notificationId = (int) System.currentTimeMillis();
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtras(intent);
        mainIntent.putExtra(IntentKeys.flagKey(), true);
        mainIntent.putExtra(IntentKeys.idKey(), notificationId);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A mutability flag is required when targeting API 31 or later. FLAG_UPDATE_CURRENT
        // replaces the extras if a request code repeats.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // started as a foreground service: show the notification as its own, then leave it posted
        this.startForeground(notificationId, notification);
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        // stopSelf(startId) stops the service only if no later start command has arrived since.
        this.stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
