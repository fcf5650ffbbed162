/*
 * Test helper for teardown. TurnManager's two statics are nulled by reflection, while the
 * database, sound and theme singletons are fetched through getInstance and told to dispose or
 * release themselves.
 */
package com.weltadex.juugo;

import android.content.Context;

import com.weltadex.juugo.domain.dao.GameDatabase;
import com.weltadex.juugo.fonts.SoundManager;
import com.weltadex.juugo.fonts.ThemeManager;
import com.weltadex.juugo.fonts.TurnManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app keeps its managers in statics, which outlive a test; each test ends by dropping them.
 */
public final class Singletons {

    public static void reset() {
        Context context = RuntimeEnvironment.getApplication();
        // The field names are plain strings, so renaming either static in TurnManager makes this
        // fail only when the test runs.
        ReflectionHelpers.setStaticField(TurnManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TurnManager.class, "controller", null);
        GameDatabase.getInstance(context).dispose();
        SoundManager.getInstance(context).release();
        ThemeManager.getInstance(context).release();
    }
}
