/*
 * Runs doInBackground on the task's worker thread: it opens the URL with the inherited
 * openConnection and hands the response body to TrackInfo.read.
 */
package com.evdenix.djlivemusik;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads the ID3v2 tags at the start of a remote file over HTTP: execute(url); only the tag is
 * downloaded. Reports as TagInfoTask says.
 */
class RemoteInfoTask extends TagInfoTask<String> {

    RemoteInfoTask(InfoCallback callback) {
        super(callback);
    } // RemoteInfoTask()

    RemoteInfoTask(TrackInfoCallback callback, AudioItem item) {
        super(callback, item);
    } // RemoteInfoTask()

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            // Only the first URL is used; any further arguments are ignored.
            HttpURLConnection connection = openConnection(urls[0]);
            try {
                InputStream in = connection.getInputStream();
                try {
                    return TrackInfo.read(in);
                }
                finally {
                    // The stream is closed before the connection is disconnected, on success and
                    // on failure alike.
                    in.close();
                }
            } // try
            finally {
                connection.disconnect();
            }
        } // try
        catch (IOException e) {
            // Failure is signalled by a null result, with the exception kept in the inherited
            // error field.
            error = e;
            return null;
        }
    } // doInBackground()

} // class RemoteInfoTask
