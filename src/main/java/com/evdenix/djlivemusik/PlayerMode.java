/*
 * Names the only way the screens pass tracks to the player.
 */
package com.evdenix.djlivemusik;

/**
 * How the screens hand tracks to the player. Tracks are streamed (played from where they are,
 * or from the cache when a copy is there).
 */
public enum PlayerMode {
    STREAM
} // enum PlayerMode
