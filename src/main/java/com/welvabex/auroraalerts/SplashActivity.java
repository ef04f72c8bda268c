package com.welvabex.auroraalerts;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.dispatch.DispatchRunnable;

/**
 * Launcher screen: shows the app background (AppBackground fills its image) for a moment, then
 * DispatchRunnable kind 17 opens MainActivity with this intent's extras and finishes it.
 */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        getWindow().getDecorView().postDelayed(new DispatchRunnable(this, 17), 1000L);
    }
}
