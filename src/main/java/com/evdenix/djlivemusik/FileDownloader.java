/*
 * Runs HTTP downloads as a started service: each start intent becomes a Download queued on a
 * single-thread executor, so requests run one after another, while cancel intents only flag the
 * matching Downloads. The download thread streams the body to a .part file, renames it, and
 * reports each stage through local broadcasts that copy the request's extras. When a Download's
 * run ends, its removal is posted back to the main thread, so the downloads list is only touched
 * there. The service stops once that list is empty.
 */
package com.evdenix.djlivemusik;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time in the order they arrive. The
 * body goes to TO_PATH + ".part" and is renamed when complete, so TO_PATH only ever holds a whole
 * file. Every broadcast (DOWNLOADING when a request starts, PROGRESS, DOWNLOADED, CANCELLED, ERROR
 * with ERROR_MESSAGE) carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, AUTOPLAY_INTENT. FileDownloader.action.CANCEL stops the running and the waiting
 * requests for FROM_URI; the running one's connection is cut, so a stalled server cannot hold it.
 * The service stops itself when no request is left.
 */
public class FileDownloader extends Service {

    /** Least time between two PROGRESS broadcasts of a download. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Single thread, so a second request waits until the first one's run returns; onDestroy calls
     * shutdownNow, which drops the requests still queued.
     */
    private ExecutorService executor;
    private Handler mainHandler;
    /** Requests not finished yet; changed on the main thread only. */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * The newest start id seen. stopSelf(lastStartId) stops the service only if no newer start has
     * arrived, so a request that comes in after this one keeps the service running.
     */
    private int lastStartId;

    /**
     * One request. cancelled is set on the main thread and read by the download's thread, which
     * sets connection while it is open.
     */
    private final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra("com.evdenix.djlivemusik.extra.FROM_URI");
        } // Download()

        @Override
        public void run() {
            // The finally posts finished even if download throws, so the entry always leaves the
            // list and the service can still stop.
            try {
                download(this);
            } finally {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finished(Download.this);
                    }
                });
            }
        } // run()
    } // class Download

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    } // onCreate()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A cancel intent adds no Download; it flags every waiting or running request with the
        // same FROM_URI, so duplicates queued for that URI are all cancelled.
        if ("com.evdenix.djlivemusik.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.evdenix.djlivemusik.extra.FROM_URI");
            for (Download download : downloads) {
                if (download.fromUri.equals(fromUri)) {
                    // A Download still waiting in the queue sees this flag at the start of
                    // download and broadcasts CANCELLED without connecting.
                    download.cancelled = true;
                    // A read blocked on the connection ends with an IOException. The disconnect
                    // runs on its own thread because some implementations wait for that read.
                    final HttpURLConnection connection = download.connection;
                    if (null != connection) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                connection.disconnect();
                            }
                        }).start();
                    }
                }
            }
            // With nothing queued, the cancel start is the only work, so its start id is released
            // at once; otherwise finished stops the service later.
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        } else {
            // Added to the list before the executor sees it, so a cancel that arrives while this
            // request waits can still find it.
            Download download = new Download(intent);
            downloads.add(download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    } // onStartCommand()

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    } // onDestroy()

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    } // onBind()

    /**
     * Runs on the main thread through mainHandler, the same thread as onStartCommand, so the list
     * needs no lock.
     */
    private void finished(Download download) {
        downloads.remove(download);
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    } // finished()

    /**
     * Runs on the download thread. The connection asks for ACCEPT_HEADER; an answer other than 200
     * or of a type in UNACCEPTABLE_MIME_TYPES ends in ERROR and leaves no file.
     */
    private void download(Download download) {
        Intent request = download.request;
        String toPath = request.getStringExtra("com.evdenix.djlivemusik.extra.TO_PATH");
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;

        // A request cancelled while it waited ends here, with no connection and no DOWNLOADING
        // broadcast.
        if (download.cancelled) {
            send("com.evdenix.djlivemusik.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        send("com.evdenix.djlivemusik.FileDownloader.broadcast.DOWNLOADING", request);
        try {
            connection = (HttpURLConnection) new URL(download.fromUri).openConnection();
            // Published before the blocking getResponseCode, so a cancel that arrives during the
            // connect or the read can disconnect it.
            download.connection = connection;
            String accept = request.getStringExtra("com.evdenix.djlivemusik.extra.ACCEPT_HEADER");
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                sendError(request, getString(R.string.error_download_failed, download.fromUri,
                        responseCode + " " + connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            if (null != contentType) {
                // Keeps only the media type, dropped of any parameters and lower-cased: for
                // example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before the list lookup.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.evdenix.djlivemusik.extra.UNACCEPTABLE_MIME_TYPES");
                if ((null != unacceptable) && unacceptable.contains(mimeType)) {
                    sendError(request, getString(R.string.error_download_not_audio, download.fromUri, mimeType));
                    return;
                }
            }
            // getContentLength answers -1 when the length is unknown, and then PROGRESS carries no
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always broadcast; later chunks broadcast only
            // after 500 ms, so chunks arriving every 100 ms give about one PROGRESS in five.
            long lastProgressTime = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read, so a chunk read after a cancel is not written; the
                    // partial file is deleted below.
                    if (download.cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = new Intent();
                        progress.putExtra("com.evdenix.djlivemusik.extra.PROGRESS_BYTES", progressBytes);
                        if (totalBytes >= 0) {
                            progress.putExtra("com.evdenix.djlivemusik.extra.TOTAL_BYTES", totalBytes);
                        }
                        // Adds the request's extras so receivers can match PROGRESS to its
                        // FROM_URI and TO_PATH.
                        progress.putExtras(request);
                        send("com.evdenix.djlivemusik.FileDownloader.broadcast.PROGRESS", progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (download.cancelled) {
                partFile.delete();
                send("com.evdenix.djlivemusik.FileDownloader.broadcast.CANCELLED", request);
            } else if (partFile.renameTo(new File(toPath))) {
                send("com.evdenix.djlivemusik.FileDownloader.broadcast.DOWNLOADED", request);
            } else {
                partFile.delete();
                sendError(request, getString(R.string.error_download_failed, download.fromUri, toPath));
            }
        } catch (IOException e) {
            // Also reached when a cancel's disconnect breaks a blocked read; the cancelled flag
            // tells that apart from a real network error.
            partFile.delete();
            if (download.cancelled) {
                send("com.evdenix.djlivemusik.FileDownloader.broadcast.CANCELLED", request);
            } else {
                sendError(request, getString(R.string.error_download_failed, download.fromUri, e.toString()));
            }
        } finally {
            if (null != connection) {
                // Also runs after an early return on a bad status or a rejected type, so the
                // connection is closed in every case.
                connection.disconnect();
            }
        }
    } // download()

    private void sendError(Intent request, String message) {
        Intent error = new Intent();
        error.putExtras(request);
        error.putExtra("com.evdenix.djlivemusik.extra.ERROR_MESSAGE", message);
        send("com.evdenix.djlivemusik.FileDownloader.broadcast.ERROR", error);
    } // sendError()

    /**
     * Broadcasts the extras of the given intent under the action.
     */
    private void send(String action, Intent extras) {
        Intent broadcast = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // send()

} // class FileDownloader
