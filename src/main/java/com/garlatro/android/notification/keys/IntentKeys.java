package com.garlatro.android.notification.keys;

// Names of the extras that a push notification hands to MainActivity
public final class IntentKeys {
    // the URL in the push's data
    public static String dataKey() {
        return "url";
    }

    /**
     * NotificationPushWrapper sets this to true and puts the posted notification's id under idKey.
     */
    public static String flagKey() {
        return "from_notification";
    }

    public static String idKey() {
        return "notification_id";
    }
}
