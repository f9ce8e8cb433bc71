/*
 * Shows the splash screen, then opens the main screen after either a short fixed wait or a
 * readiness poll. On a repeat launch whose data AppConfig already marks ready, a CountDownTimer
 * opens the main screen after the delay. Otherwise PollingTimer rechecks the ready flag each
 * interval until it is set or the budget runs out. Both paths end in openMainAndFinish, which
 * clears the first-launch flag.
 */
package com.garlatro.android.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.garlatro.android.base.BaseActivity;
import com.garlatro.android.storage.prefs.AppConfig;
import com.garlatro.android.ui.main.MainActivity;

public final class SplashActivity extends BaseActivity {
    private final long delayMillis = 2000;
    /**
     * Poll budget: at 1000 ms steps the poll checks readiness seven times, then opens the main
     * screen on the eighth tick, about 8 s after start, ready or not.
     */
    private final long timeoutMillis = 7000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startSplashTimer() {
        AppConfig config = AppConfig.provider.get(this.getApplicationContext());
        // Short fixed delay when not a first launch and already ready; otherwise poll until ready or timed out
        if (!config.isFirstLaunch()) {
            if (config.isDataReady()) {
                (new CountDownTimer(delayMillis, 1000) {
                    @Override
                    public void onFinish() {
                        launchMain(SplashActivity.this);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                }).start();
                return;
            }
        }

        (new PollingTimer(timeoutMillis, 1000)).startPolling();

    }

    private void openMainAndFinish() {
        // Timers can fire after the user has left the splash, and this check stops the main screen
        // from being started out of a destroyed activity.
        if (this.isDestroyed()) {
            return;
        }
        // Clearing the flag before leaving lets the next launch take the short fixed delay.
        AppConfig.provider.get(this).setFirstLaunch(false);
        Intent mainIntent = new Intent(this, MainActivity.class);
        this.startActivity(mainIntent);
        this.finish();
    }

    public static final void launchMain(SplashActivity activity) {
        activity.openMainAndFinish();
    }

    public final class PollingTimer {
        private long remainingMillis;
        private final long intervalMillis;

        public final void startPolling() {
            final Handler handler = new Handler();
            Log.v("status", "starting");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The budget is spent, so the main screen opens without checking readiness.
                    if (remainingMillis <= 0) {
                        launchMain(SplashActivity.this);
                        Log.v("status", "done");
                    } else {
                        remainingMillis -= intervalMillis;
                        if (AppConfig.provider.get(SplashActivity.this.getApplicationContext()).isDataReady()) {
                            launchMain(SplashActivity.this);
                        } else {
                            // Reposting the same Runnable keeps exactly one pending check on the
                            // Handler, which is bound to the thread that called startPolling.
                            handler.postDelayed(this, intervalMillis);
                        }
                    }

                }
            }, this.intervalMillis);
        }

        public PollingTimer(long remainingMillis, long intervalMillis) {
            this.remainingMillis = remainingMillis;
            this.intervalMillis = intervalMillis;
        }

    }
}
