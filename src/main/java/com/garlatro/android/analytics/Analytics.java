/*
 * Holds one process-wide Firebase Analytics handle, set by init, which must run before sendEvent
 * or logEvent. Each send first writes the event and its params to the debug log, then hands them
 * to Firebase. toBundle turns a JSON object's pairs into the params Bundle.
 */
package com.garlatro.android.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import java.util.Iterator;

// App events and their GA params, sent to Firebase Analytics
public final class Analytics {
    private static FirebaseAnalytics firebaseAnalytics;

    public static void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void sendEvent(String eventName, Bundle params) {
        Log.d(Analytics.class.getSimpleName(), eventName + " " + params);
        firebaseAnalytics.logEvent(eventName, params);
    }

    public static void logEvent(String eventName) {
        sendEvent(eventName, null);
    }

    // numbers stay numbers, anything else is sent as text
    public static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof Number) {
                // Every number becomes a double, so 499 arrives as 499.0.
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else {
                // String.valueOf keeps a nested object as its JSON text and JSONObject.NULL as
                // "null".
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
