/*
 * Calls the WebAppInterface object that MainActivity registers under the name fsNativeApp straight
 * from Java, as page script would, and checks each side effect. These cover device-data JSON,
 * analytics and attribution logs, toasts, stored login fields and cookies, and SMS code hand-off.
 * They also cover WhatsApp shares and the in-app review request. A fresh MainActivity and bridge
 * are built before every test.
 */
package com.garlatro.android.ui.main;

import static com.garlatro.android.ui.main.MainActivityTest.logged;
import static com.garlatro.android.ui.main.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.garlatro.android.storage.prefs.AppConfig;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

// The JavaScript bridge as the page calls it
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private MainActivity.WebAppInterface bridge;

    @Before
    public void startMain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getJavascriptInterface returns what was passed to addJavascriptInterface, so this cast
        // fails if that name or class changes.
        bridge = (MainActivity.WebAppInterface) webView(activity).getJavascriptInterface("fsNativeApp");
    }

    @Test
    public void getDataGivesDeviceDataAsJson() throws Exception {
        // The token is stored before getData runs, so the JSON must read it at call time, not at
        // activity start.
        AppConfig.provider.get(app).setGcmToken("token-1");
        JSONObject data = new JSONObject(bridge.getData());
        assertEquals("2.8.1", data.getString("appVersion"));
        assertEquals("android", data.getString("os"));
        assertEquals(AppConfig.provider.get(app).getDeviceId(), data.getString("deviceId"));
        assertEquals("token-1", data.getString("gcmToken"));
        assertTrue(data.has("osVersion") && data.has("manufacturer") && data.has("model"));
    }

    @Test
    public void trackEventReachesAnalyticsAndAttribution() {
        bridge.trackEvent("plan_bought", "{\"plan\":\"gold\",\"amount\":499}");
        // Each part is checked alone because the order of a Bundle's toString is not fixed;
        // amount=499.0 shows that toBundle turned the number into a double.
        assertTrue(logged("Analytics", "plan_bought Bundle[{") && logged("Analytics", "amount=499.0")
                && logged("Analytics", "plan=gold"));
        assertTrue(logged("AttributionLib", "plan_bought {") && logged("AttributionLib", "plan=gold"));

        // Unparseable JSON must be dropped before either tracker, so no log line names the event.
        bridge.trackEvent("broken", "not json");
        assertFalse(logged("Analytics", "broken") || logged("AttributionLib", "broken"));
    }

    @Test
    public void makeToastShowsTheMessage() {
        bridge.makeToast("Saved", true);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Passing true as the second argument is expected to give LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void loginIsStoredAndLogoutClearsItAndResetsCookies() {
        SharedPreferences prefs = app.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        bridge.onLogin("{\"memberlogin\":\"M123\",\"gender\":\"F\"}");
        assertEquals("M123", prefs.getString("memberLogin", null));
        assertEquals("F", prefs.getString("gender", null));

        CookieManager.getInstance().setCookie(".sangam.com", "session=abc; path=/");
        bridge.logout();
        // Logout's work is expected to finish on the main looper, so the looper runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Logout stores empty strings rather than removing the keys, so the null default is not
        // what comes back.
        assertEquals("", prefs.getString("memberLogin", null));
        assertEquals("", prefs.getString("gender", null));
        String cookies = CookieManager.getInstance().getCookie(".sangam.com");
        // The old session cookie must be gone and the device cookies set again; the cookie string
        // doubles as the failure message.
        assertTrue(cookies, !cookies.contains("session=abc") && cookies.contains("deviceId="));
    }

    /**
     * Sends the intent the SMS retriever would broadcast, then runs the main looper so that a
     * registered SmsReceiver handles it.
     */
    private void smsBroadcast(int statusCode, String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsCodeIsHandedToThePage() {
        bridge.startSmsListener();
        smsBroadcast(CommonStatusCodes.SUCCESS, "<#> 0821 is your code. ABCDEFGHIJK");
        // Only the code digits reach the page, passed to its onOTPRecieved function through a
        // javascript: URL.
        assertEquals("javascript:onOTPRecieved(\"0821\")", webView(activity).getLastLoadedUrl());
        assertTrue(logged("Analytics", "SMS_AUTO_READ_SUCCESS"));
    }

    @Test
    public void smsTimeoutAndErrorAreLoggedAndStopListening() {
        bridge.startSmsListener();
        smsBroadcast(CommonStatusCodes.TIMEOUT, null);
        assertTrue(logged("Analytics", "SMS_AUTO_READ_TIMEOUT"));
        // After a time-out the receiver is expected to be unregistered, so a later success logs
        // nothing.
        smsBroadcast(CommonStatusCodes.SUCCESS, "1234");
        assertFalse(logged("Analytics", "SMS_AUTO_READ_SUCCESS"));

        // Listening has to start again before the error case can reach a receiver.
        bridge.startSmsListener();
        smsBroadcast(CommonStatusCodes.ERROR, null);
        assertTrue(logged("Analytics", "SMS_AUTO_READ_FAIL"));
    }

    @Test
    public void profileTextIsSharedToWhatsapp() {
        bridge.shareProfileOverWhatsapp("{\"msg\":\"See my profile\",\"img\":\"\"}");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("See my profile", share.getStringExtra(Intent.EXTRA_TEXT));
        // An empty img value shares text only, with no stream extra.
        assertEquals(null, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void profileImageIsCachedAndSharedThroughFileProvider() throws Exception {
        File picture = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The bridge is expected to need this permission before it reads the image path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        bridge.shareProfileOverWhatsapp("{\"msg\":\"See my profile\",\"img\":\"" + picture.getPath() + "\"}");

        Intent share = null;
        // The image is written off the main thread, so the loop polls up to 100 times at 50 ms
        // each, about 5 seconds, running the looper each time until the share intent appears.
        for (int i = 0; i < 100 && share == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            share = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("See my profile", share.getStringExtra(Intent.EXTRA_TEXT));
        // The picture is saved again as ProfilePic.JPEG under a cache folder inside the cache
        // directory and exposed through the app's FileProvider authority.
        assertEquals(Uri.parse("content://com.sangam.patel.fileprovider/cache/ProfilePic.JPEG"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(app.getCacheDir(), "cache/ProfilePic.JPEG").length() > 0);
    }

    @Test
    public void missingWhatsappIsToldToThePage() {
        // checkActivities makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, which leads to ShareHelper's onNotFound path.
        shadowOf(app).checkActivities(true);
        bridge.shareProfileOverWhatsapp("{\"msg\":\"See my profile\",\"img\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The page is told through evaluateJavascript rather than loadUrl.
        assertEquals("javascript: whatsappNotFound()", webView(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void inAppReviewAsksPlayAndTheAppGoesOn() {
        bridge.askForInAppReview();
        shadowOf(Looper.getMainLooper()).idle();
        // no Play Store here: the review service answers and the app goes on
        assertTrue(logged("PlayCore", "requestInAppReview (com.sangam.patel)"));
        assertTrue(logged("MainActivity", "Request review flow failed"));
        assertFalse(activity.isFinishing());
    }
}
