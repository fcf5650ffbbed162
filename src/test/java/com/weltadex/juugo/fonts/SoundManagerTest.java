/*
 * Checks SoundManager against Robolectric's ShadowSoundPool, which records every resource played.
 * The tests that expect sound set SON to true and choose a THEME before calling getInstance, and
 * that theme decides which win and lose clips are used. The last test plays on a daemon thread
 * with a time limit, so a clip picker that loops forever fails the test instead of hanging it.
 */
package com.weltadex.juugo.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.weltadex.juugo.R;
import com.weltadex.juugo.Singletons;
import com.weltadex.juugo.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Sounds play only with sound on, and a theme's clips each play once before any repeats.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Singletons.reset();
    }

    @Test
    public void withSoundOffNothingPlays() {
        SoundManager sounds = SoundManager.getInstance(context);

        sounds.playRandomWinSound(context);
        sounds.playRandomLoseSound(context);
        // No preference was written, so sound is off by default and even the button sound stays
        // silent.
        sounds.play(context, SoundManager.buttonSoundId);

        ShadowSoundPool pool = shadowOf(SoundManager.soundPool);
        assertFalse(pool.wasResourcePlayed(R.raw.button));
        assertFalse(pool.wasResourcePlayed(R.raw.win));
        assertFalse(pool.wasResourcePlayed(R.raw.lose));
    }

    @Test
    public void eachClipPlaysOnceBeforeRepeats() {
        PreferenceHelper.putBoolean(context, "SON", true);
        PreferenceHelper.putInt(context, "THEME", ThemeManager.kabourTheme.id);
        SoundManager sounds = SoundManager.getInstance(context);
        ShadowSoundPool pool = shadowOf(SoundManager.soundPool);

        // Playing exactly as many wins as the theme has clips must play each clip once, so the
        // picker does not repeat a clip until the whole list is used.
        for (int i = 0; i < ThemeManager.kabourTheme.winSounds.size(); i++) {
            sounds.playRandomWinSound(context);
        }
        for (int clip : ThemeManager.kabourTheme.winSounds) {
            assertEquals(1, pool.getResourcePlaybacks(clip).size());
        }

        sounds.playRandomWinSound(context);
        int played = 0;
        for (int clip : ThemeManager.kabourTheme.winSounds) {
            played += pool.getResourcePlaybacks(clip).size();
        }
        // One more play brings the total to 6, which means Kabour has five win clips and the sixth
        // play starts a new cycle.
        assertEquals(6, played);

        sounds.play(context, SoundManager.buttonSoundId);
        // The button sound is counted apart from the win clips and plays exactly once.
        assertEquals(1, pool.getResourcePlaybacks(R.raw.button).size());
    }

    @Test
    public void aThemeLoadedAfterAnotherPlaysEachOfItsClips() throws InterruptedException {
        PreferenceHelper.putBoolean(context, "SON", true);
        PreferenceHelper.putInt(context, "THEME", ThemeManager.kabourTheme.id);
        SoundManager sounds = SoundManager.getInstance(context);
        for (int i = 0; i < ThemeManager.kabourTheme.loseSounds.size(); i++) {
            sounds.playRandomLoseSound(context);
        }

        // Every Kabour lose clip has been used at this point, so loading Ch3aybia must restart the
        // picker's tracking; otherwise it could search forever for an unplayed clip, which the
        // join timeout turns into a failure.
        SoundManager.load(context, ThemeManager.ch3aybiaTheme);
        Thread playing = new Thread(() -> {
            for (int i = 0; i < ThemeManager.ch3aybiaTheme.loseSounds.size(); i++) {
                sounds.playRandomLoseSound(context);
            }
        });
        playing.setDaemon(true);
        playing.start();
        playing.join(10000);
        assertFalse("the clip is never picked", playing.isAlive());
        ShadowSoundPool pool = shadowOf(SoundManager.soundPool);
        for (int clip : ThemeManager.ch3aybiaTheme.loseSounds) {
            assertEquals(1, pool.getResourcePlaybacks(clip).size());
        }
    }
}
