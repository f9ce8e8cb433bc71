/*
 * Robolectric tests that advance the main looper's virtual clock to check when SplashActivity
 * starts MainActivity and finishes, with FcmService.onNewToken called directly to supply a push
 * token.
 */
package com.garlatro.android.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garlatro.android.service.fcm.FcmService;
import com.garlatro.android.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Runs tasks posted to the paused main looper within this much virtual time, so delays are
     * tested without real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertOpensMain(SplashActivity splash) {
        // Returns null if nothing was started, so the next line would throw rather than fail an
        // assertion.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstLaunchPollsUntilThePushTokenArrives() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(2500);
        assertFalse(splash.isFinishing());

        Robolectric.buildService(FcmService.class).create().get().onNewToken("token-1");
        idleFor(1000);
        assertOpensMain(splash);
    }

    @Test
    public void laterLaunchWithDataReadyWaitsTheShortDelay() {
        // The token arrives before any splash exists, so both launches below already have it.
        Robolectric.buildService(FcmService.class).create().get().onNewToken("token-1");
        idleFor(1000);
        SplashActivity firstLaunch = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(1000);
        assertOpensMain(firstLaunch);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Together with the next step, 1500 + 600 = 2100 ms brackets the expected delay.
        idleFor(1500);
        assertFalse(splash.isFinishing());
        idleFor(600);
        assertOpensMain(splash);
    }
}
