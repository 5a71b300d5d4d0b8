/*
 * STAND-IN: a small media server on this machine's loopback address, standing in for the internet
 * radio and file servers that Audio495021's tracks point at and that can't be had here. It does the
 * real work on a small scale, with no canned answers:
 *   /stream          an endless live MP3 stream (a "station" playing the files below in a loop,
 *                    paced to their bitrate, with icy- headers),
 *   /files/NAME.mp3  the MP3 files in its media folder (ID3v2-tagged, made with sox and lame),
 *   /playlist.m3u    the files as an M3U playlist, by their URLs on this server's host:port,
 *   /playlist.pls    the same as a PLS playlist,
 *   /7.html          the SHOUTcast v1 stats line, counted from its own open /stream connections:
 *                    current listeners, status, peak, max, unique listeners, bitrate, song title.
 * Settings (system properties): media.server.port (default 8765, 0 = any free port),
 * media.server.dir (default stubs/media), media.server.maxListeners (default 32).
 * Run alone: java -cp <classes> com.evdenix.djlivemusik.MediaServer
 */
package com.evdenix.djlivemusik;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaServer {

    public static final int DEFAULT_PORT = 8765;

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /** Bitrates (kbit/s) of MPEG-1 layer III, and of MPEG-2/2.5 layer III, by header index. */
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /** Each listener is sent this much audio at a time. */
    private static final int SLICE_MS = 250;

    /**
     * One MP3 file of the media folder: its tags, its audio (the bytes after the ID3v2 tag) and the
     * bitrate of its first frame.
     */
    static final class Track {
        final File file;
        final String title;
        final String artist;
        final byte[] audio;
        final int bitrate;

        Track(File file) throws IOException {
            this.file = file;
            byte[] bytes = Files.readAllBytes(file.toPath());
            Map<String, String> tags = new HashMap<String, String>();
            int start = readTags(bytes, tags);
            audio = Arrays.copyOfRange(bytes, start, bytes.length);
            bitrate = readBitrate(audio);
            title = tags.containsKey("TIT2") ? tags.get("TIT2") : file.getName();
            artist = tags.containsKey("TPE1") ? tags.get("TPE1") : "";
        } // Track()

        int bytesPerSecond() {
            return bitrate * 1000 / 8;
        } // bytesPerSecond()

        long durationMs() {
            return audio.length * 1000L / bytesPerSecond();
        } // durationMs()

        String displayName() {
            return (artist.length() > 0) ? artist + " - " + title : title;
        } // displayName()
    } // class Track

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Track> tracks = new ArrayList<Track>();
    private final int maxListeners;
    private final long startedAt = System.currentTimeMillis();
    /** Open /stream connections and their client addresses. */
    private final Map<HttpExchange, String> listeners = new HashMap<HttpExchange, String>();
    private int peakListeners;
    private volatile boolean stopped;

    /**
     * Loads the .mp3 files of dir (by name) and starts serving on the loopback address.
     */
    public MediaServer(int port, File dir, int maxListeners) throws IOException {
        this.maxListeners = maxListeners;
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith(".mp3")) {
                    tracks.add(new Track(file));
                }
            }
        }
        if (tracks.isEmpty()) {
            throw new IOException("No .mp3 files in " + dir.getAbsolutePath());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                }
                finally {
                    exchange.close();
                }
            } // handle()
        });
        server.start();
    } // MediaServer()

    /**
     * Starts a server with the settings from the system properties.
     */
    public static MediaServer start() throws IOException {
        return new MediaServer(Integer.getInteger("media.server.port", DEFAULT_PORT),
                new File(System.getProperty("media.server.dir", "stubs/media")),
                Integer.getInteger("media.server.maxListeners", 32));
    } // start()

    public static void main(String[] args) throws IOException {
        MediaServer mediaServer = start();
        System.out.println("Stand-in media server on http://localhost:" + mediaServer.getPort() + "/");
    } // main()

    public int getPort() {
        return server.getAddress().getPort();
    } // getPort()

    /**
     * Stops serving and ends the open streams.
     */
    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    } // stop()

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/stream".equals(path)) {
            stream(exchange);
        }
        else if ("/7.html".equals(path)) {
            send(exchange, HttpURLConnection.HTTP_OK, "text/html", statsPage());
        }
        else if ("/playlist.m3u".equals(path)) {
            send(exchange, HttpURLConnection.HTTP_OK, "audio/x-mpegurl", m3u(baseUrl(exchange)));
        }
        else if ("/playlist.pls".equals(path)) {
            send(exchange, HttpURLConnection.HTTP_OK, "audio/x-scpls", pls(baseUrl(exchange)));
        }
        else if (path.startsWith("/files/") && findTrack(path.substring(7)) != null) {
            byte[] bytes = Files.readAllBytes(findTrack(path.substring(7)).file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        else {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found: " + path + "\n");
        }
    } // route()

    private Track findTrack(String name) {
        for (Track track : tracks) {
            if (track.file.getName().equals(name)) {
                return track;
            }
        }
        return null;
    } // findTrack()

    private static void send(HttpExchange exchange, int status, String type, String text)
            throws IOException {
        byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    } // send()

    /**
     * "http://host:port" as the client addressed this server.
     */
    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + getPort();
        }
        return "http://" + host;
    } // baseUrl()

    private String m3u(String base) {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (Track track : tracks) {
            text.append("#EXTINF:").append(track.durationMs() / 1000).append(',')
                .append(track.displayName()).append('\n')
                .append(base).append("/files/").append(track.file.getName()).append('\n');
        }
        return text.toString();
    } // m3u()

    private String pls(String base) {
        StringBuilder text = new StringBuilder("[playlist]\n");
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            text.append("File").append(i + 1).append('=').append(base).append("/files/")
                .append(track.file.getName()).append('\n')
                .append("Title").append(i + 1).append('=').append(track.displayName()).append('\n')
                .append("Length").append(i + 1).append('=').append(track.durationMs() / 1000)
                .append('\n');
        }
        text.append("NumberOfEntries=").append(tracks.size()).append("\nVersion=2\n");
        return text.toString();
    } // pls()

    /**
     * The SHOUTcast v1 page: currentListeners,status,peakListeners,maxListeners,uniqueListeners,
     * bitrate,songTitle inside the body.
     */
    private String statsPage() {
        int current;
        int unique;
        int peak;
        synchronized (listeners) {
            current = listeners.size();
            unique = new HashSet<String>(listeners.values()).size();
            peak = peakListeners;
        }
        Track playing = tracks.get(positionAt(System.currentTimeMillis())[0]);
        String title = playing.title.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;");
        // The second field is always 1 here, whereas a SHOUTcast v1 server reports its stream
        // status there, 0 while no source is connected.
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + current
               + ",1," + peak + "," + maxListeners + "," + unique + "," + playing.bitrate + ","
               + title + "</body></html>";
    } // statsPage()

    /**
     * Where the station is at time now: {track index, byte offset into its audio}. The station
     * started playing the first track when the server started and loops through them all.
     */
    private int[] positionAt(long now) {
        long total = 0;
        for (Track track : tracks) {
            total += track.durationMs();
        }
        long ms = (now - startedAt) % total;
        int index = 0;
        while (ms >= tracks.get(index).durationMs()) {
            ms -= tracks.get(index).durationMs();
            index++;
        }
        return new int[] {index, (int) (ms * tracks.get(index).bytesPerSecond() / 1000)};
    } // positionAt()

    /**
     * Sends the station's audio from where it is now, paced to the bitrate, until the listener
     * goes away or the server stops.
     */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (listeners) {
            if (listeners.size() >= maxListeners) {
                send(exchange, HttpURLConnection.HTTP_UNAVAILABLE, "text/plain", "Server full\n");
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            long now = System.currentTimeMillis();
            int[] position = positionAt(now);
            Track track = tracks.get(position[0]);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "DJ Live Musik stand-in station");
            exchange.getResponseHeaders().set("icy-genre", "Test tones");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(track.bitrate));
            exchange.getResponseHeaders().set("icy-pub", "0");
            // Request headers are never read, so a client that sends Icy-MetaData: 1 gets no
            // icy-metaint header and no titles inside the stream, unlike a SHOUTcast server, which
            // interleaves them.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            int index = position[0];
            int offset = position[1];
            long due = now;
            while (!stopped) {
                track = tracks.get(index);
                int count = Math.min(track.audio.length - offset, track.bytesPerSecond() * SLICE_MS / 1000);
                out.write(track.audio, offset, count);
                out.flush();
                offset += count;
                due += count * 1000L / track.bytesPerSecond();
                if (offset >= track.audio.length) {
                    index = (index + 1) % tracks.size();
                    offset = 0;
                }
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            } // while
        } // try
        catch (IOException e) {
            // the listener went away
        }
        catch (InterruptedException e) {
            // the server stops
        }
        finally {
            synchronized (listeners) {
                listeners.remove(exchange);
            }
        }
    } // stream()

    /**
     * Reads the text frames of the ID3v2.3/2.4 tag at the start of bytes into tags (frame id to
     * text) and returns where the audio starts (0 when there is no tag).
     */
    static int readTags(byte[] bytes, Map<String, String> tags) {
        if (bytes.length < 10 || bytes[0] != 'I' || bytes[1] != 'D' || bytes[2] != '3') {
            return 0;
        }
        int version = bytes[3];
        int end = 10 + syncsafe(bytes, 6);
        int pos = 10;
        while (pos + 10 <= end && bytes[pos] != 0) {
            String id = new String(bytes, pos, 4, LATIN1);
            int size = (version == 4) ? syncsafe(bytes, pos + 4)
                                      : ((bytes[pos + 4] & 0xff) << 24) | ((bytes[pos + 5] & 0xff) << 16)
                                        | ((bytes[pos + 6] & 0xff) << 8) | (bytes[pos + 7] & 0xff);
            pos += 10;
            if (id.startsWith("T") && size > 1) {
                String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
                String text = new String(bytes, pos + 1, size - 1,
                        Charset.forName(charsets[bytes[pos] & 3]));
                tags.put(id, text.replace("\0", "").trim());
            }
            pos += size;
        } // while
        return end;
    } // readTags()

    private static int syncsafe(byte[] b, int at) {
        return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7)
               | (b[at + 3] & 0x7f);
    } // syncsafe()

    /**
     * The bitrate (kbit/s) in the first MPEG audio layer III frame header of audio.
     */
    static int readBitrate(byte[] audio) throws IOException {
        for (int i = 0; i + 3 < audio.length; i++) {
            if ((audio[i] & 0xff) == 0xff && (audio[i + 1] & 0xe6) == 0xe2) {
                boolean mpeg1 = (audio[i + 1] & 0x18) == 0x18;
                int index = (audio[i + 2] >> 4) & 0x0f;
                if (index > 0 && index < 15) {
                    return mpeg1 ? BITRATES_V1[index] : BITRATES_V2[index];
                }
            }
        } // for
        throw new IOException("No MPEG layer III frame");
    } // readBitrate()

} // class MediaServer
