/*
 * Drives the push path end to end in Robolectric. An incoming message reaches FcmService, which
 * starts a service; the test then checks the posted notification, its tap into MainActivity and
 * the event logs. A second test shows that a deferred link from the attribution library opens on
 * the first MainActivity start only, and the next start goes back to home.
 */
package com.garlatro.android.service.fcm;

import static com.garlatro.android.ui.main.MainActivityTest.logged;
import static com.garlatro.android.ui.main.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.garlatro.android.ui.main.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import aps.sdk.AttributionLib;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushIsShownAndItsTapOpensItsUrl() {
        Bundle data = new Bundle();
        data.putString("notification_type_id", "4");
        data.putString("notification_type", "interest");
        data.putString("title", "New interest");
        data.putString("message", "Someone likes your profile");
        data.putString("url", "https://patel.sangam.com/interests");
        // RemoteMessage is built with the Bundle as its payload. FcmService must start
        // NotificationPushWrapper rather than post the notification itself, which the next lines
        // check.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationPushWrapper.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, running onStartCommand with the intent
        // FcmService sent.
        Robolectric.buildService(NotificationPushWrapper.class, started).create().startCommand(0, 1);

        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("New interest", shadowOf(notification).getContentTitle().toString());
        assertEquals("Someone likes your profile", shadowOf(notification).getContentText().toString());

        // getSavedIntent reads the intent inside the PendingIntent: the push extras plus the flag
        // and id that NotificationPushWrapper added.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://patel.sangam.com/interests", webView(activity).getLastLoadedUrl());
        // Opening MainActivity from the tap is expected to cancel the posted notification.
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(logged("Analytics", "notification_opened Bundle[{notificaton_type=interest}]"));
        // The attribution line is checked by fragments because the order of a HashMap in logged
        // text is not fixed.
        assertTrue(logged("AttributionLib", "click {") && logged("AttributionLib", "notification_type_id=4"));
    }

    @Test
    public void deferredLinkIsOpenedOnceAtTheNextStart() {
        // Set before the first start, so the listener that ApsTracker.init registers stores it as
        // pending when onCreate runs.
        AttributionLib.setDeferredDeepLink("https://patel.sangam.com/offer");
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://patel.sangam.com/offer", webView(first).getLastLoadedUrl());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://patel.sangam.com/", webView(second).getLastLoadedUrl());
    }
}
