package com.garlatro.android.analytics;

import android.content.Context;
import android.util.Log;

import com.garlatro.android.storage.prefs.AppConfig;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import aps.sdk.AttributionLib;

// The attribution tracker: takes the app's events and hands over the deferred landing link
public final class ApsTracker {
    // a deferred landing link is kept as the pending landing that MainActivity opens once
    public static void init(final Context context) {
        AttributionLib.start(context, new AttributionLib.DeepLinkListener() {
            @Override
            public void onDeepLink(String url) {
                Log.d("aps", "landing " + url);
                AppConfig config = AppConfig.provider.get(context);
                // The URL is stored before the flag, so whoever sees the flag set also finds the
                // URL.
                config.setLandingUrl(url);
                config.setLandingPending(true);
            }
        });
    }

    public static void track(String eventName, JSONObject eventValues, Context context) {
        Map<String, Object> values = new HashMap<>();
        // Values pass as JSONObject holds them, nested objects and JSONObject.NULL included;
        // eventValues must not be null.
        Iterator<String> keys = eventValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, eventValues.opt(key));
        }
        AttributionLib.logEvent(context, eventName, values);
    }
}
