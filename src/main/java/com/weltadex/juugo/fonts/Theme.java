/*
 * Plain holder: the constructor sets the three ids, and both sound lists start empty for whoever
 * builds the theme to fill with raw resource ids.
 */
package com.weltadex.juugo.fonts;

import java.util.ArrayList;
import java.util.List;

/**
 * One opponent theme: its id (stored as the "THEME" preference), avatar, name and the raw ids of
 * its win and lose clips.
 */
public class Theme {

    public int id;
    public int iconResId;
    public int nameResId;
    public List<Integer> winSounds = new ArrayList<Integer>();
    public List<Integer> loseSounds = new ArrayList<Integer>();

    public Theme(int id, int iconResId, int nameResId) {
        this.id = id;
        this.iconResId = iconResId;
        this.nameResId = nameResId;
    }
}
