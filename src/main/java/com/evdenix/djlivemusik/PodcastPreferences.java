package com.evdenix.djlivemusik;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.evdenix.djlivemusik.PodcastPreferences";
    private static final String KEY_PLAYER_MODE = "PLAYER_MODE";

    private PodcastPreferences() {
    } // PodcastPreferences()

    /**
     * The saved player mode; STREAM when none is saved.
     */
    public static PlayerMode getPlayerMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return PlayerMode.valueOf(preferences.getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    } // getPlayerMode()

} // class PodcastPreferences
