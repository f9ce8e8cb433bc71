package com.garlatro.android.ui.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.garlatro.android.base.BaseActivity;
import com.garlatro.android.storage.prefs.AppConfig;
import com.garlatro.android.ui.main.MainActivity;

public final class SplashActivity extends BaseActivity {
    private final long delayMillis = (long) 2000;
    private final long timeoutMillis = (long) 7000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startSplashTimer() {
        AppConfig.Provider provider;
        Context appContext;
        provider = AppConfig.provider;
        appContext = this.getApplicationContext();
        // Short fixed delay when not a first launch and already ready; otherwise poll until ready or timed out
        if (!provider.get(appContext).isFirstLaunch()) {
            provider = AppConfig.provider;
            appContext = this.getApplicationContext();
            if (provider.get(appContext).isDataReady()) {
                (new CountDownTimer(delayMillis, (long) 1000) {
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

        (new SplashActivity.PollingTimer(timeoutMillis, (long) 1000)).startPolling();

    }

    private void openMainAndFinish() {
        if (this.isDestroyed()) {
            return;
        }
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
                    if (PollingTimer.this.remainingMillis <= (long) 0) {
                        launchMain(SplashActivity.this);
                        Log.v("status", "done");
                    } else {
                        long secondsLeft = PollingTimer.this.remainingMillis / (long) 1000;
                        PollingTimer.this.remainingMillis -= PollingTimer.this.intervalMillis;
                        AppConfig.Provider provider = AppConfig.provider;
                        Context appContext = SplashActivity.this.getApplicationContext();
                        if (provider.get(appContext).isDataReady()) {
                            launchMain(SplashActivity.this);
                        } else {
                            handler.postDelayed(this, PollingTimer.this.intervalMillis);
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
