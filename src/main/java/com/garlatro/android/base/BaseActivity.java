package com.garlatro.android.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garlatro.android.analytics.Analytics;
import com.garlatro.android.analytics.ApsTracker;

public abstract class BaseActivity extends AppCompatActivity {
    // sets the activity going: the trackers get the app's context, then the screen starts its own work
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The trackers start before initialize so that a subclass can send events there. The
        // ApsTracker listener keeps its context, which is why it gets the application context.
        Analytics.init(this.getApplicationContext());
        ApsTracker.init(this.getApplicationContext());
        this.initialize();
        this.startSplashTimer();
    }

    public void initialize() {
    }

    public void startSplashTimer() {
    }
}
