/*
 * Loads four bundled TrueType fonts once and serves them from a shared map. The first getInstance
 * call creates the map, reads each name in FONT_NAMES from fonts/<name>.ttf in the assets, then
 * sets the singleton, so Context arguments on later calls are ignored. getTypeface falls back to
 * the wds font for unknown names.
 */
package com.weltadex.juugo.fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontManager {

    private static Map<String, Typeface> fontCache;

    public static final String[] FONT_NAMES = { "neuropol", "lunchds", "arcade", "wds" };

    private static FontManager instance = null;

    private FontManager() { }

    public static FontManager getInstance( Context c ) {
        if ( instance == null ) {
            fontCache = new HashMap<String, Typeface>();
            loadFonts( c );
            instance = new FontManager();
        }
        return instance;
    }

    private static void loadFonts( Context c ) {
        for ( String fn : FONT_NAMES ) {
            Typeface typeface = Typeface.createFromAsset( c.getAssets(), "fonts/" +  fn + ".ttf" );
            fontCache.put( fn, typeface );
        }
    }

    public boolean isFontAvailable( String fontName ) {
        return fontCache.containsKey( fontName );
    }

    /**
     * An unknown name such as "arial" yields the wds typeface rather than null.
     */
    public Typeface getTypeface( String fontName ) {
        if ( !isFontAvailable( fontName ) )
            fontName = "wds";
        return fontCache.get( fontName );
    }
}
