package aps.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the attribution vendor's SDK, which no registry here serves: it logs the events it takes,
 * and hands a deferred deep link, once, to the listener. Only a test's own call sets such a link.
 */
public final class AttributionLib {
    private static String deferredDeepLink;

    public interface DeepLinkListener {
        void onDeepLink(String url);
    }

    public static void start(Context context, DeepLinkListener listener) {
        if (deferredDeepLink != null) {
            listener.onDeepLink(deferredDeepLink);
            deferredDeepLink = null;
        }
    }

    public static void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(AttributionLib.class.getSimpleName(), eventName + " " + eventValues);
    }

    public static void setDeferredDeepLink(String url) {
        deferredDeepLink = url;
    }
}
