package com.evdenix.djlivemusik;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads the ID3v2 tags at the start of a remote file over HTTP: execute(url); only the tag is
 * downloaded. Reports like LocalFileInfoTask.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoCallback infoCallback;
    private final TrackInfoCallback trackInfoCallback;
    private final AudioItem item;

    RemoteInfoTask(InfoCallback callback) {
        infoCallback = callback;
        trackInfoCallback = null;
        item = null;
    } // RemoteInfoTask()

    RemoteInfoTask(TrackInfoCallback callback, AudioItem item) {
        infoCallback = null;
        trackInfoCallback = callback;
        this.item = item;
    } // RemoteInfoTask()

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = openConnection(urls[0]);
            try {
                InputStream in = connection.getInputStream();
                try {
                    return TrackInfo.read(in);
                }
                finally {
                    in.close();
                }
            } // try
            finally {
                connection.disconnect();
            }
        } // try
        catch (IOException e) {
            error = e;
            return null;
        }
    } // doInBackground()

    @Override
    protected void onPostExecute(TrackInfo info) {
        reportTags(this, infoCallback, trackInfoCallback, item, info);
    } // onPostExecute()

    @Override
    protected void onCancelled(TrackInfo info) {
        if (trackInfoCallback != null) {
            trackInfoCallback.onGetInfoCancelled(item);
        }
    } // onCancelled()

} // class RemoteInfoTask
