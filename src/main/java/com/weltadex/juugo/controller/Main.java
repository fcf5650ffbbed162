/*
 * Routes the three menu buttons through one onClick that compares view ids, and exposes two static
 * helpers that the game screens use for their ads. A game screen is started with a plain intent,
 * so the menu stays in the back stack for returnToMenu to bring forward.
 */
package com.weltadex.juugo.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.weltadex.juugo.R;

/**
 * The menu that starts the app: a game against the computer, a game over Bluetooth, or the
 * settings. The game screens come back here.
 */
public class Main extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        findViewById(R.id.play_cpu).setOnClickListener(this);
        findViewById(R.id.play_bluetooth).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the two play buttons falls through to Settings, so another view given
        // this listener would also open Settings.
        Class<?> screen;
        if (v.getId() == R.id.play_cpu) {
            screen = GameController.class;
        } else if (v.getId() == R.id.play_bluetooth) {
            screen = GameBluetoothController.class;
        } else {
            screen = Settings.class;
        }
        startActivity(new Intent(this, screen));
    }

    /**
     * The game against the computer takes its interstitials from the Google ads, not Chartboost.
     */
    public static boolean isChartboostOnly() {
        return false;
    }

    /**
     * Each call builds a new request with no targeting set.
     */
    public static AdRequest buildAdRequest() {
        return new AdRequest();
    }
}
