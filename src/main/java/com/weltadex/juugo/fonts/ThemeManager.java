/*
 * Defines three fixed voice themes with their win and lose clip lists, and keeps one shared record
 * of which theme is current. The current theme is read once from the stored "THEME" preference and
 * cached until setTheme replaces it or release clears it. SoundManager reads it when loading
 * clips.
 */
package com.weltadex.juugo.fonts;

import android.content.Context;
import android.util.Log;

import com.weltadex.juugo.R;
import com.weltadex.juugo.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class ThemeManager {

    public static List<Theme> themes = new ArrayList<Theme>();
    public static Theme chibaniTheme = new Theme(1, R.drawable.ic_acteur_chibani, R.string.chibani);
    public static Theme kabourTheme = new Theme(2, R.drawable.ic_acteur_kabour, R.string.kabour);
    public static Theme ch3aybiaTheme = new Theme(3, R.drawable.ic_acteur_ch3aybia, R.string.ch3aybia);

    static {
        themes.add(chibaniTheme);
        themes.add(kabourTheme);
        themes.add(ch3aybiaTheme);

        chibaniTheme.loseSounds.add(R.raw.win);
        chibaniTheme.winSounds.add(R.raw.lose);

        ch3aybiaTheme.loseSounds.add(R.raw.ch3aybia_sound_lose_hchouma);
        ch3aybiaTheme.loseSounds.add(R.raw.ch3aybia_sound_lose_matksabch_lkbda);
        ch3aybiaTheme.loseSounds.add(R.raw.ch3aybia_sound_lose_nta_ghatb9a_mgabelni);
        ch3aybiaTheme.winSounds.add(R.raw.ch3aybia_sound_win_dwa);
        ch3aybiaTheme.winSounds.add(R.raw.ch3aybia_sound_win_jma3_nawda);
        ch3aybiaTheme.winSounds.add(R.raw.ch3aybia_sound_win_khasser);
        ch3aybiaTheme.winSounds.add(R.raw.ch3aybia_sound_win_malk_mnwi);
        ch3aybiaTheme.winSounds.add(R.raw.ch3aybia_sound_win_yoyo);
        kabourTheme.loseSounds.add(R.raw.kabour_sound_lose_ana_mqalaq);
        kabourTheme.loseSounds.add(R.raw.kabour_sound_lose_m9tou3);
        kabourTheme.loseSounds.add(R.raw.kabour_sound_lose_makardach);
        kabourTheme.loseSounds.add(R.raw.kabour_sound_lose_nodo_3lia);
        kabourTheme.loseSounds.add(R.raw.kabour_sound_lose_talguini_3liha);
        kabourTheme.winSounds.add(R.raw.kabour_sound_win_haha);
        kabourTheme.winSounds.add(R.raw.kabour_sound_win_haha_2);
        kabourTheme.winSounds.add(R.raw.kabour_sound_win_lil_ya_lil);
        kabourTheme.winSounds.add(R.raw.kabour_sound_win_makaynch_m3amn);
        kabourTheme.winSounds.add(R.raw.kabour_sound_win_zmatak_fhadi);
    }

    private static ThemeManager instance;
    private Theme currentTheme;

    private ThemeManager() {
        log("++++ ThemeManager START");
    }

    private static void log(String msg) {
        Log.d("ThemeManager", msg);
    }

    public static ThemeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeManager();
            // Resolving the theme name here means a new instance always reads the preference right
            // away.
            log("Theme : " + context.getString(instance.loadCurrentTheme(context).nameResId));
        }
        return instance;
    }

    /**
     * Dropping the singleton first forces the theme to be read again from preferences, for example
     * after the stored id has changed.
     */
    public ThemeManager reload(Context context) {
        release();
        return getInstance(context);
    }

    public Theme loadCurrentTheme(Context context) {
        if (currentTheme == null) {
            // Example: a stored id of 2 selects kabourTheme, and any id that matches no theme
            // falls back to chibaniTheme.
            int themeId = PreferenceHelper.getInt(context, "THEME");
            currentTheme = chibaniTheme;
            for (Theme theme : themes) {
                if (theme.id == themeId) {
                    currentTheme = theme;
                    break;
                }
            }
        }
        return currentTheme;
    }

    public void setTheme(Context context, Theme theme) {
        log("Set Theme : " + context.getString(theme.nameResId));
        // Changes only the cached theme. Nothing here writes the preference, so reload or a new
        // instance goes back to the stored id.
        currentTheme = theme;
    }

    public void release() {
        log("++++ ThemeManager STOP");
        // The static themes and their sound lists are kept; only the cached choice and the
        // singleton are cleared.
        currentTheme = null;
        instance = null;
    }
}
