package com.evdenix.djlivemusik;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v2 tags of an asset file: execute(assetFileDescriptor); the descriptor is closed
 * when done. Reports on the main thread to an InfoCallback (the TrackInfo, or null when the file
 * could not be read) or to a TrackInfoCallback (onInfoReady / onGetInfoError / onGetInfoCancelled).
 */
class LocalFileInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback infoCallback;
    private final TrackInfoCallback trackInfoCallback;
    private final AudioItem item;

    LocalFileInfoTask(InfoCallback callback) {
        infoCallback = callback;
        trackInfoCallback = null;
        item = null;
    } // LocalFileInfoTask()

    LocalFileInfoTask(TrackInfoCallback callback, AudioItem item) {
        infoCallback = null;
        trackInfoCallback = callback;
        this.item = item;
    } // LocalFileInfoTask()

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        try {
            InputStream in = file.createInputStream();
            try {
                return TrackInfo.read(in);
            }
            finally {
                in.close();
            }
        } // try
        catch (IOException e) {
            error = e;
            return null;
        }
        finally {
            try {
                file.close();
            }
            catch (IOException e) {
                // already read or already failed
            }
        } // finally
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

} // class LocalFileInfoTask
