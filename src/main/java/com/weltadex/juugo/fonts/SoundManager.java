/*
 * Plays game audio through one process-wide SoundPool whose clips and ids live in static fields.
 * getInstance loads into the pool the current theme's win and lose clips, the generic win and lose
 * clips and the fixed effects, recording each raw resource id against its pool sample id in
 * soundIdMap. The random win and lose methods pick theme clips without repeating one until all
 * have played, and every play path checks the sound preference first. release empties the shared
 * state so the next getInstance rebuilds it.
 */
package com.weltadex.juugo.fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.weltadex.juugo.R;
import com.weltadex.juugo.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class SoundManager {

    /**
     * Maps a raw resource id to the sample id SoundPool returned when loading it; the random-clip
     * methods look clips up here by resource id.
     */
    public static Map<Integer, Integer> soundIdMap = new HashMap<Integer, Integer>();
    public static int drawSoundId;
    public static int playSoundId;
    public static int achievementSoundId;
    public static int buttonSoundId;
    public static int transitSoundId;
    /**
     * Indices into the theme's lose and win lists that have already played in the current cycle.
     */
    static List<Integer> loseClipsPlayed = new ArrayList<Integer>();
    static List<Integer> winClipsPlayed = new ArrayList<Integer>();
    static SoundPool soundPool;
    private static SoundManager instance;
    private static Theme soundSet;
    /**
     * Stream id of the last clip started with oneTime set; stopSound stops only this one.
     */
    private static int streamId;

    private SoundManager() {
        log("++++ SoundManager START");
    }

    private static void log(String msg) {
        Log.d("SoundManager", msg);
    }

    public static SoundManager getInstance(Context context) {
        if (instance == null) {
            // load default theme sound
            load(context, null);
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Passing null takes the theme ThemeManager currently reports. Loading again adds the new
     * theme's clips to the same pool and map without removing other entries.
     */
    public static SoundPool load(Context context, Theme soundSet) {

        ensurePool();

        if (soundSet == null) {
            SoundManager.soundSet = ThemeManager.getInstance(context).loadCurrentTheme(context);
        } else {
            SoundManager.soundSet = soundSet;
        }
        // the played-clip history holds indices into the previous theme's lists
        loseClipsPlayed.clear();
        winClipsPlayed.clear();

        List<Integer> resources = new ArrayList<>();
        resources.addAll(SoundManager.soundSet.winSounds);
        resources.addAll(SoundManager.soundSet.loseSounds);

        for (int res : resources) {
            soundIdMap.put(res, soundPool.load(context, res, 1));
        }

        soundIdMap.put(R.raw.win, soundPool.load(context, R.raw.win, 1));
        soundIdMap.put(R.raw.lose, soundPool.load(context, R.raw.lose, 1));

        loadEffects(context);

        return soundPool;
    }

    private static void ensurePool() {
        if (soundPool == null) {
            // At most four streams play at once, on the music stream.
            SoundManager.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        }
    }

    private static void loadEffects(Context context) {

        drawSoundId = SoundManager.soundPool.load(context, R.raw.draw, 1);
        playSoundId = SoundManager.soundPool.load(context, R.raw.play, 1);

        buttonSoundId = SoundManager.soundPool.load(context, R.raw.button, 1);
        achievementSoundId = SoundManager.soundPool.load(context, R.raw.achievementunlocked, 1);
        transitSoundId = SoundManager.soundPool.load(context, R.raw.transit, 1);
    }


    /**
     * Plays a randomly chosen clip from a list of lose clips.
     */
    public void playRandomLoseSound(Context context) {


        if (!PreferenceHelper.isSoundOn(context)) {
            return;
        }

        boolean playedClip = false;

        // once every clip has been played, start over
        if (loseClipsPlayed.size() == soundSet.loseSounds.size()) {
            loseClipsPlayed.clear();
        }

        // Draws random indices until an unplayed one comes up. After the check above at least one
        // unplayed index exists, so the loop ends: with [0, 2] played out of three, it repeats
        // until it draws 1.
        do {
            int whichClip = (int) (Math.random() * soundSet.loseSounds.size());

            if (!loseClipsPlayed.contains(whichClip)) {

                playSound(context, soundIdMap.get(soundSet.loseSounds.get(whichClip)), true);

                loseClipsPlayed.add(whichClip);

                playedClip = true;
            }
        } while (playedClip == false);
    }

    public void playRandomWinSound(Context context) {


        if (!PreferenceHelper.isSoundOn(context)) {
            return;
        }

        boolean playedClip = false;

        // once every clip has been played, start over
        if (winClipsPlayed.size() == soundSet.winSounds.size()) {
            winClipsPlayed.clear();
        }

        do {
            int whichClip = (int) (Math.random() * soundSet.winSounds.size());

            if (!winClipsPlayed.contains(whichClip)) {

                playSound(context, soundIdMap.get(soundSet.winSounds.get(whichClip)), true);

                winClipsPlayed.add(whichClip);

                playedClip = true;
            }
        } while (playedClip == false);
    }

    public static void stopSound() {

        // SoundPool.play returns 0 when it fails, so a failed or absent one-time clip leaves
        // nothing to stop.
        if (streamId > 0) {
            try {
                soundPool.stop(streamId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Effects played here are not recorded in streamId, so stopSound cannot stop them.
     */
    public void play(Context ctx, int sound) {
        playSound(ctx, sound, false);
    }

    public void playSound(Context context, int soundId, boolean oneTime) {

        if (!PreferenceHelper.isSoundOn(context)) {
            return;
        }

        int streamIdTmp = 0;

        try {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Scales playback to the user's music volume as a fraction, so 7 of 15 gives about
            // 0.47 on both channels. The cast makes the division floating point.
            float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            streamIdTmp = soundPool.play(soundId, volume, volume, 1, 0, 1f);
            if (oneTime) {
                streamId = streamIdTmp;
            }
        } catch (IllegalStateException e) {
            Log.e("SoundUtils", "Error while playing sound", e);
        }
    }

    public void release() {
        log("++++ SoundManager STOP");
        // Does nothing when the pool is already gone. Otherwise it drops the pool, clip state and
        // singleton so that getInstance starts fresh.
        if (soundPool != null) {
            soundSet = null;
            loseClipsPlayed.clear();
            winClipsPlayed.clear();
            soundIdMap.clear();
            soundPool.release();
            soundPool = null;
            instance = null;
        }
    }
}
