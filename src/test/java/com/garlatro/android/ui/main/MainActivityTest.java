/*
 * Exercises MainActivity in Robolectric. It checks which URL opens for a plain start, a view link
 * and a push-like intent, and the cookies the activity sets. It also covers back-key handling with
 * its exit and payment dialogs, the web view and chrome client callbacks, and the
 * battery-optimisation event. BridgeTest and PushTest share the static helpers webView and logged.
 */
package com.garlatro.android.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garlatro.android.service.fcm.FcmService;
import com.garlatro.android.storage.prefs.AppConfig;
import com.sangam.patel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://patel.sangam.com/";

    /**
     * Shadow of the activity's main web view, from which tests read loaded URLs, history and
     * clients.
     */
    public static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.actMain_webView));
    }

    public static boolean logged(String tag, String text) {
        // True when any log line under the tag contains the text; lines logged earlier in the same
        // test also match.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void landingOpensSiteLinksAndHomeOtherwise() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(HOME, webView(controller.get()).getLastLoadedUrl());

        // newIntent delivers a second intent to the running activity, as when a link is opened
        // while it is on screen.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sangam.com/profile/7")));
        assertEquals("https://www.sangam.com/profile/7", webView(controller.get()).getLastLoadedUrl());

        // A host that merely begins with the site's domain but belongs to another domain is
        // rejected, and home loads.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sangam.com.example.org/x")));
        assertEquals(HOME, webView(controller.get()).getLastLoadedUrl());

        // Neither these push extras nor an outside url move the page off home.
        controller.newIntent(new Intent().putExtra("notification_type_id", "4").putExtra("url", "https://example.org/x"));
        assertEquals(HOME, webView(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void cookiesCarryDeviceIdAndPushToken() {
        // The token is stored through FcmService before the activity starts, so the cookies built
        // during setup can include it.
        Robolectric.buildService(FcmService.class).create().get().onNewToken("token-1");
        Robolectric.buildActivity(MainActivity.class).setup();

        String cookies = CookieManager.getInstance().getCookie(".sangam.com");
        String deviceId = AppConfig.provider.get(RuntimeEnvironment.getApplication()).getDeviceId();
        assertTrue(cookies, cookies.contains("deviceId=" + deviceId) && cookies.contains("gcmToken=token-1"));
        assertTrue(cookies.contains("appVersion=2.8.1") && cookies.contains("os=android"));
    }

    private static void pressBack(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs two seconds of the main looper so any delayed work posted by the back handling
        // completes before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void confirm() {
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        // Reads the title from AppCompat's alert title view, because AlertDialog has no getter for
        // it.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void backGoesBackInHistoryThenAsksToExit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two history entries let the web view go back, so the first back press goes back in the
        // page instead of asking.
        webView(activity).pushEntryToHistory(HOME);
        webView(activity).pushEntryToHistory(HOME + "profile/7");

        pressBack(activity);
        assertEquals(1, webView(activity).getGoBackInvocations());
        assertEquals(null, ShadowDialog.getLatestDialog());

        // With one entry left there is no history to go back to, so the exit dialog appears.
        pressBack(activity);
        assertEquals("Confirm exit?", title(latestDialog()));
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnPaymentPageAsksBeforeLeavingIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView(activity).pushEntryToHistory(HOME);
        webView(activity).pushEntryToHistory(HOME + "payment/checkout");

        pressBack(activity);
        assertEquals("Cancel Payment?", title(latestDialog()));
        // On a payment page, back must not move the page until the dialog is confirmed.
        assertEquals(0, webView(activity).getGoBackInvocations());
        confirm();
        assertEquals(1, webView(activity).getGoBackInvocations());
        assertTrue(logged("Analytics", "PAYMENT_EXIT_CONFIRMATION_CONFIRM"));
    }

    @Test
    public void pageLoadShowsProgressToastsErrorsAndHandsOtherSchemesOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = activity.findViewById(R.id.actMain_webView);
        WebViewClient client = webView(activity).getWebViewClient();
        View progress = activity.findViewById(R.id.actMain_progressbar);

        client.onPageStarted(view, HOME, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(view, HOME);
        assertEquals(View.GONE, progress.getVisibility());

        // An error code passed straight to the client shows the failure toast.
        client.onReceivedError(view, -2, "offline", HOME);
        assertEquals("Failed loading app!", ShadowToast.getTextOfLatestToast());

        // Non-web schemes are handed to the system as ACTION_VIEW, and true tells the web view not
        // to load them.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:12345"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:12345", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, HOME + "search"));
        assertEquals(HOME + "search", webView(activity).getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Android does this for apps that target API 24 or later
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // With file URI exposure made fatal, a file: URL must still be handled, returning true
        // without the strict-mode exception.
        assertTrue(client.shouldOverrideUrlLoading(view, "file:///sdcard/a.pdf"));
        // Resets the VM policy so the fatal rule does not carry into later tests.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);

        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = activity.findViewById(R.id.actMain_webView);
        // A one-slot array lets the lambda store the result, since locals captured by a lambda
        // must be effectively final.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;

        // Returning true tells the web view that the app now owns the callback and will call it.
        assertTrue(webView(activity).getWebChromeClient().onShowFileChooser(view, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Feeds the picker's result back as onActivityResult would receive it; the chosen URI must
        // reach the page's callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/1")));
        assertEquals(Uri.parse("content://media/photo/1"), picked[0][0]);
    }

    @Test
    public void batteryOptimisationIsLoggedOnlyWhenOn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric's PowerManager reports the app as not ignoring battery optimisation by
        // default, so the event is logged.
        assertTrue(logged("Analytics", "POWER_OPTIMISE_MODE"));

        // Clears the log so the second start is judged on its own.
        ShadowLog.clear();
        PowerManager powerManager = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(logged("Analytics", "POWER_OPTIMISE_MODE"));
    }
}
