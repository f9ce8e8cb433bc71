/*
 * Wraps the private "app_config" preferences file. Every instance from Provider.get reads and
 * writes that same file, so instances hold no state of their own. Writes use apply, which updates
 * the in-memory values at once and saves to disk in the background. The landing URL and pending
 * flag are written by ApsTracker's deep-link callback.
 */
package com.garlatro.android.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

// The app's settings, kept in SharedPreferences
public final class AppConfig {
    public static final AppConfig.Provider provider = new AppConfig.Provider();
    private final SharedPreferences prefs;

    private AppConfig(Context context) {
        this.prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    // made once for the install
    public String getDeviceId() {
        // With no stored id, the first call makes a random UUID and stores it. Later calls, and
        // other instances, then return that same value until the app's data is cleared.
        String deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    public String getGcmToken() {
        // Defaults to an empty string, not null, which is what isDataReady tests for.
        return prefs.getString("gcmToken", "");
    }

    public void setGcmToken(String gcmToken) {
        prefs.edit().putString("gcmToken", gcmToken).apply();
    }

    // ready once the push token is stored, so that the cookies carry it
    public boolean isDataReady() {
        return !getGcmToken().isEmpty();
    }

    public boolean isFirstLaunch() {
        // True until setFirstLaunch(false) has been stored.
        return prefs.getBoolean("firstLaunch", true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        prefs.edit().putBoolean("firstLaunch", firstLaunch).apply();
    }

    public boolean isLandingPending() {
        return prefs.getBoolean("landingPending", false);
    }

    public void setLandingPending(boolean landingPending) {
        prefs.edit().putBoolean("landingPending", landingPending).apply();
    }

    public String getLandingUrl() {
        return prefs.getString("landingUrl", null);
    }

    public void setLandingUrl(String landingUrl) {
        prefs.edit().putString("landingUrl", landingUrl).apply();
    }

    public void setMemberLogin(String memberLogin) {
        prefs.edit().putString("memberLogin", memberLogin).apply();
    }

    public void setGender(String gender) {
        prefs.edit().putString("gender", gender).apply();
    }

    public static final class Provider {
        public final AppConfig get(Context context) {
            return new AppConfig(context);
        }
    }
}
