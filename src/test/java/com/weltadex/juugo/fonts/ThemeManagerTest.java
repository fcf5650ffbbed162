/*
 * Reads the theme from the THEME preference through the ThemeManager singleton. getInstance keeps
 * the theme it first loaded, so a changed id shows only after reload, and a missing or unknown id
 * gives chibaniTheme.
 */
package com.weltadex.juugo.fonts;

import static org.junit.Assert.assertSame;

import android.content.Context;

import com.weltadex.juugo.Singletons;
import com.weltadex.juugo.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The theme comes from the stored "THEME" id, read again on reload.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Singletons.reset();
    }

    @Test
    public void theStoredIdChoosesTheTheme() {
        assertSame(ThemeManager.chibaniTheme, ThemeManager.getInstance(context).loadCurrentTheme(context));

        // Id 3 maps to ch3aybiaTheme, but the instance still returns Chibani until reload reads
        // the preference again.
        PreferenceHelper.putInt(context, "THEME", 3);
        assertSame(ThemeManager.chibaniTheme, ThemeManager.getInstance(context).loadCurrentTheme(context));
        assertSame(ThemeManager.ch3aybiaTheme, ThemeManager.getInstance(context).reload(context).loadCurrentTheme(context));
    }

    @Test
    public void anUnknownIdFallsBackToTheFirstTheme() {
        PreferenceHelper.putInt(context, "THEME", 9);

        assertSame(ThemeManager.chibaniTheme, ThemeManager.getInstance(context).loadCurrentTheme(context));
    }
}
