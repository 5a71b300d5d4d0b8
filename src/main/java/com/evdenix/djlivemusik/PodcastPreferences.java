/*
 * Answers every screen with PlayerMode.STREAM without reading the context, and the private
 * constructor keeps the class from being instantiated.
 */
package com.evdenix.djlivemusik;

import android.content.Context;

/**
 * The player settings the screens read when they start. The app has no settings screen, so they
 * are fixed at their defaults: tracks are streamed.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    } // PodcastPreferences()

    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    } // getPlayerMode()

} // class PodcastPreferences
