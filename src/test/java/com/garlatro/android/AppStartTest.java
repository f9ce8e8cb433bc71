/*
 * Starts the app as the launcher would. It finds the activity declared for the launcher intent,
 * runs it through setup, then advances the main looper past the splash's wait. The activity the
 * splash started next is built as MainActivity. The test checks that the splash finished and that
 * the web view loaded the home page.
 */
package com.garlatro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.garlatro.android.ui.main.MainActivity;
import com.sangam.patel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

// The app's start in Robolectric: the launcher activity, the splash, then the screen it opens
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherSplashOpensMainAtHomePage() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match, so the test fails with an index error if no launcher activity is
        // declared.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> splashClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(splashClass, launcher).setup().get();
        System.out.println("started: " + splashClass.getSimpleName());

        // first launch, no push token yet: the splash polls until its time-out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Only the intent the splash itself started is used, so any extras it adds reach
        // MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Reads the last URL loaded into the web view, which is the one MainActivity chose from
        // that intent.
        String url = shadowOf((WebView) main.findViewById(R.id.actMain_webView)).getLastLoadedUrl();
        System.out.println("opened: " + main.getClass().getSimpleName() + " at " + url);

        assertEquals(true, splash.isFinishing());
        assertEquals("https://patel.sangam.com/", url);
    }
}
