/*
 * Static shortcuts that fetch the SoundManager instance for the given context and pass each play
 * request on to it.
 */
package com.weltadex.juugo.util;

import android.content.Context;

import com.weltadex.juugo.fonts.SoundManager;

public class SoundControls {
	
	public static void playRandomLoseSound(Context context) {
		
		SoundManager.getInstance(context).playRandomLoseSound(context);
    }
    
	public static void playRandomWinSound(Context context) {
		
		SoundManager.getInstance(context).playRandomWinSound(context);
    }

	public static void playSound(Context context, int soundId) {

		SoundManager.getInstance(context).play(context, soundId);
	}
}
