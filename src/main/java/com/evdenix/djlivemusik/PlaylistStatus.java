package com.evdenix.djlivemusik;

/**
 * What a playlist manager is doing or last did. The managers persist name() in their shared
 * preferences and send it in their broadcasts, so the names must stay as they are.
 */
public enum PlaylistStatus {
    /** Nothing recorded yet. */
    UNKNOWN,
    /** LOAD is reading the saved file. */
    LOADING,
    /** The saved file was young enough and has been loaded. */
    FRESH,
    /** The saved file is older than the max age (or dated in the future); it was not used. */
    STALE,
    /** There is no saved file. */
    NOT_FOUND,
    /** The saved file could not be read, or the LOAD intent had no file name. */
    ERROR_LOADING,
    /** A CANCEL arrived during or before the LOAD. */
    CANCELLED_LOADING,
    /** EXPAND is building the playlist from the resource arrays and the remote playlists. */
    EXPANDING,
    /** The expanded playlist is ready. */
    EXPANDED,
    /** The playlist could not be expanded (no current playlist, a remote playlist unreachable). */
    ERROR_EXPANDING,
    /** A CANCEL arrived during or before the EXPAND. */
    CANCELLED_EXPANDING,
    /** The playlist is being written. */
    SAVING,
    /** The playlist has been written. */
    SAVED,
    /** The playlist could not be written, or there was no playlist or file name. */
    ERROR_SAVING
} // enum PlaylistStatus
