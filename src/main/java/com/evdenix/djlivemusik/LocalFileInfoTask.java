/*
 * Reads the tags of a file packaged with the app on a worker thread. It opens a stream on the
 * asset descriptor and passes it to TrackInfo.read(), then closes both the stream and the
 * descriptor. The two constructors only choose which kind of callback TagInfoTask reports to.
 */
package com.evdenix.djlivemusik;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v2 tags of an asset file: execute(assetFileDescriptor); the descriptor is closed
 * when done. Reports as TagInfoTask says.
 */
class LocalFileInfoTask extends TagInfoTask<AssetFileDescriptor> {

    LocalFileInfoTask(InfoCallback callback) {
        super(callback);
    } // LocalFileInfoTask()

    LocalFileInfoTask(TrackInfoCallback callback, AudioItem item) {
        super(callback, item);
    } // LocalFileInfoTask()

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor given to execute() is read.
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
            // The failure is kept in the inherited error field, and null is returned as the
            // result.
            error = e;
            return null;
        }
        finally {
            // Runs on success and failure alike, after the stream has already been closed.
            try {
                file.close();
            }
            catch (IOException e) {
                // already read or already failed
            }
        } // finally
    } // doInBackground()

} // class LocalFileInfoTask
