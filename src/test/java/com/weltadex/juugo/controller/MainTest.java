/*
 * Starts the Main activity under Robolectric and checks its three menu buttons: the labels they
 * show, and which activity each one launches when clicked. tap builds a fresh Main for every call,
 * clicks one view and reads the class name of the next started intent, so each navigation test
 * sees only its own click.
 */
package com.weltadex.juugo.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.weltadex.juugo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the menu and its three ways in. showsTheMenu is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void showsTheMenu() {
        Main main = Robolectric.setupActivity(Main.class);

        String[] entries = new String[3];
        int[] ids = { R.id.play_cpu, R.id.play_bluetooth, R.id.settings };
        for (int i = 0; i < ids.length; i++) {
            // The label is read from the Button's text and printed, so a failing run shows what
            // the menu actually displayed.
            entries[i] = ((Button) main.findViewById(ids[i])).getText().toString();
            System.out.println("Main shows: [" + entries[i] + "]");
        }
        // The expected strings are the French labels from the app's default resources, so changing
        // those strings fails this test.
        assertEquals("Jouer contre l'ordinateur", entries[0]);
        assertEquals("Jouer en Bluetooth", entries[1]);
        assertEquals("Paramètres", entries[2]);
    }

    @Test
    public void computerEntryOpensTheGame() {
        assertEquals(GameController.class.getName(), tap(R.id.play_cpu));
    }

    @Test
    public void bluetoothEntryOpensTheBluetoothGame() {
        assertEquals(GameBluetoothController.class.getName(), tap(R.id.play_bluetooth));
    }

    @Test
    public void settingsEntryOpensTheSettings() {
        assertEquals(Settings.class.getName(), tap(R.id.settings));
    }

    private String tap(int id) {
        Main main = Robolectric.setupActivity(Main.class);
        main.findViewById(id).performClick();
        // getNextStartedActivity gives null when the click started nothing, so a missing
        // navigation ends in a NullPointerException on the next line rather than in a failed
        // assertion.
        Intent started = shadowOf(main).getNextStartedActivity();
        return started.getComponent().getClassName();
    }
}
