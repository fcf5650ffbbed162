/*
 * Base activity for the app's screens that consumes menu-key presses and passes every other key to
 * AppCompatActivity; asBaseActivity returns the same instance.
 */
package com.weltadex.juugo.controller;

import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

public class BaseActivity extends AppCompatActivity {

    protected Class<?> activityClass;

    public BaseActivity asBaseActivity() {
        return this;
    }

    // Swallow the menu key so the options menu never opens
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        boolean handled = false;
        if ( event.getKeyCode() == KeyEvent.KEYCODE_MENU ) {
            handled = true;
        } else {
            // Non-menu keys keep the platform behaviour, such as back navigation.
            handled = super.onKeyDown( keyCode, event );
        }
        return handled;
    }
}
