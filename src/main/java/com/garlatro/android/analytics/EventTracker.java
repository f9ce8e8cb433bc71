/*
 * Copies each extra of a push's Bundle into a map and wraps it as a JSONObject. It then passes the
 * event to ApsTracker.track with the context given at construction.
 */
package com.garlatro.android.analytics;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

// Push events, with the push's extras, for the attribution tracker
public final class EventTracker {
    private final Context context;

    public EventTracker(Context context) {
        this.context = context;
    }

    public final void send(String eventType, Bundle extras) {
        Map<String, Object> values = new HashMap<>();
        for (String key : extras.keySet()) {
            values.put(key, extras.get(key));
        }
        ApsTracker.track(eventType, new JSONObject(values), context);
    }
}
