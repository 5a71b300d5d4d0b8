/*
 * Shared parent of the background lookups, holding their failure and the one HTTP helper they open
 * requests with.
 */
package com.evdenix.djlivemusik;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base type of the screens' track-info lookups (their metadataTask / loadTask field). Each lookup
 * runs in the background and reports to its callback on the main thread; cancel(true) stops it,
 * after which its callback hears at most onGetInfoCancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Connect and read timeout of the lookups' HTTP requests, in milliseconds. */
    static final int TIMEOUT_MS = 10000;

    /** The failure of the last doInBackground, or null. */
    Exception error;

    /**
     * Opens a GET request to url and checks that the server answered 2xx.
     */
    static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are set, so an unresponsive server fails the lookup after 10 seconds
        // instead of holding the task.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // SHOUTcast v1 servers answer a browser with their html pages and anyone else with audio.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
        // getResponseCode sends the request and waits for the status; network failures surface
        // here as IOException.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            // A refused answer is disconnected before throwing, since the caller never receives
            // it; on success the caller owns the connection and must disconnect it.
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        return connection;
    } // openConnection()

} // class TrackInfoTask
