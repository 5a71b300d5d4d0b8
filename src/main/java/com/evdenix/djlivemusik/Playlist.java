/*
 * Holds an unmodifiable list of tracks with a current position and, in SHUFFLE mode, a dealt play
 * order that advance() and previous() step through while positions keep their list order.
 * PlaylistBuilder makes a Playlist from resource arrays, fetching remote .m3u/.pls entries over
 * HTTP on a worker thread and splicing in their entries. PlaylistLoader saves a Playlist as JSON
 * in the files directory and rebuilds it from that file. Both build the Playlist while holding the
 * static LOCK, and checkState() takes the same lock on the main thread before the playlist is
 * handed on. The current position and the play order are guarded by the playlist's own monitor,
 * which toJson() also takes, so a saved file holds a matching pair.
 */
package com.evdenix.djlivemusik;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of tracks, shared by the screen (which shows it) and AudioService (which plays
 * it). Positions are the tracks' own order in both modes; SHUFFLE mode changes only the order
 * advance() and previous() play them in.
 */
public class Playlist {

    /**
     * What happens at the end of a track. The names are persisted in the screens' preferences.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    } // enum RepeatMode

    /**
     * The order tracks are played in. The names are persisted in the screens' preferences.
     */
    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    } // enum PlaylistMode

    /**
     * Why advance() is called: MANUAL for the next button, AUTOMATIC when a track has ended.
     * Repeating one track only holds the position for AUTOMATIC.
     */
    public enum TriggerType {
        MANUAL,
        AUTOMATIC
    } // enum TriggerType

    /**
     * How the playlist is loaded: AUTOMATIC, when the screen opens.
     */
    public enum LoadPolicy {
        AUTOMATIC
    } // enum LoadPolicy

    /**
     * Guards the hand-over of a playlist built on a worker thread (see checkState()).
     */
    private static final Object LOCK = new Object();

    /**
     * One generator shared by every playlist's shuffle().
     */
    private static final Random RANDOM = new Random();

    public final String id;
    public final String name;
    /** The assets folder the asset tracks are in. */
    public final String folder;
    public LoadPolicy loadPolicy;
    /**
     * These modes are public and written without the playlist's monitor, so volatile makes a
     * change seen by the next advance() or previous() on another thread.
     */
    public volatile RepeatMode repeatMode;
    public volatile PlaylistMode playlistMode;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Descriptive fields the playlist managers carry over when they expand a playlist.
    public long timestamp;
    public String metadata;
    public String options;
    public String extras;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String genre;
    public String coverImage;

    /** The tracks in their own (sequential) order. */
    final List<AudioItem> items;

    /** The play order of SHUFFLE mode: order[n] is the position of the n-th track played. */
    private int[] order;

    /** Position of the current track, -1 for none. */
    private int current;

    /**
     * Copies the builder's list into an unmodifiable one, so tracks the builder adds later never
     * reach this playlist. A non-empty list starts with position 0 current, so the first advance()
     * in SEQUENTIAL mode moves to position 1.
     */
    Playlist(PlaylistBuilder builder, List<AudioItem> items) {
        this.id = builder.id;
        this.name = builder.name;
        this.folder = builder.assetPath;
        this.loadPolicy = builder.loadPolicy;
        this.repeatMode = builder.repeatMode;
        this.playlistMode = builder.playlistMode;
        this.timestamp = builder.timestamp;
        this.metadata = builder.metadata;
        this.options = builder.options;
        this.extras = builder.extras;
        this.description = builder.description;
        this.imageUrl = builder.imageUrl;
        this.author = builder.author;
        this.link = builder.link;
        this.genre = builder.genre;
        this.coverImage = builder.coverImage;
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        this.current = items.isEmpty() ? -1 : 0;
    } // Playlist()

    /**
     * Called on the main thread before a playlist from a manager's worker thread is synced with
     * the service: taking the lock that build() and PlaylistLoader.read() release makes every
     * field they wrote visible here.
     */
    public static void checkState() {
        synchronized (LOCK) {
            // Nothing to do inside: entering and leaving the lock is the whole point.
        }
    } // checkState()

    /**
     * True when the track arrays hold an entry that must be expanded by a playlist manager: a
     * remote .m3u or .pls playlist.
     */
    public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
        Resources resources = ctx.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Pairs types and files by index. If the files array is shorter, element() gives null,
        // which isExpandableEntry() rejects.
        for (int i = 0; i < types.length; i++) {
            if (isExpandableEntry(types[i], element(files, i))) {
                return true;
            }
        }
        return false;
    } // isExpandable()

    static boolean isExpandableEntry(String type, String file) {
        // Only a PLAYLIST-type entry that has a file can be expanded.
        if (AudioItem.Source.fromType(type) != AudioItem.Source.PLAYLIST || file == null) {
            return false;
        }
        // Lowercasing and cutting at the first '?' or '#' makes the extension test see only the
        // path. For example, 'Live.PLS?x=1#a' becomes 'live.pls' and expands, while 'list.m3u8'
        // does not end in .m3u and stays a single entry.
        String path = file.toLowerCase(Locale.US);
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        // A '#' after the '?' lies inside the query and is already cut off; only a '#' before the
        // '?' moves the end.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    } // isExpandableEntry()

    private static String element(String[] array, int i) {
        // A resource array may be shorter than the one being looped over; a missing entry reads as
        // null instead of throwing.
        return (array != null && i < array.length) ? array[i] : null;
    } // element()

    /**
     * Same playlist: the same id, whatever object holds it.
     */
    public boolean matches(Playlist other) {
        // A playlist with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    } // matches()

    /**
     * The very same object.
     */
    public boolean isSameAs(Playlist other) {
        return this == other;
    } // isSameAs()

    public int size() {
        return items.size();
    } // size()

    public boolean isValidIndex(int position) {
        return position >= 0 && position < items.size();
    } // isValidIndex()

    /**
     * The track at a list position, null for an invalid position.
     */
    public AudioItem getItem(int position) {
        return isValidIndex(position) ? items.get(position) : null;
    } // getItem()

    /**
     * The key the cache knows the track at this position by: its uri.
     */
    public String getItemKey(int position) {
        AudioItem item = getItem(position);
        return (item != null) ? item.uri : null;
    } // getItemKey()

    public synchronized int getCurrentIndex() {
        return current;
    } // getCurrentIndex()

    /**
     * An invalid position (such as -1) leaves no current track.
     */
    public synchronized void setCurrentIndex(int position) {
        // Keeps current either -1 or a valid position, which getCurrentItem() relies on to index
        // items without a range check.
        current = isValidIndex(position) ? position : -1;
    } // setCurrentIndex()

    public synchronized boolean isCurrent(int position) {
        // The current >= 0 test keeps a position of -1 from matching when there is no current
        // track.
        return current >= 0 && position == current;
    } // isCurrent()

    public synchronized AudioItem getCurrentItem() {
        return (current >= 0) ? items.get(current) : null;
    } // getCurrentItem()

    /**
     * Position of the first track matching item, -1 when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).matches(item)) {
                return position;
            }
        }
        return -1;
    } // indexOf()

    /**
     * Position of the first track at this uri, -1 when there is none.
     */
    public int indexOfUri(String uri) {
        for (int position = 0; position < items.size(); position++) {
            String itemUri = items.get(position).uri;
            // A null uri argument never matches, because String.equals(null) is false.
            if (itemUri != null && itemUri.equals(uri)) {
                return position;
            }
        }
        return -1;
    } // indexOfUri()

    /**
     * Deals the tracks into a new random play order for SHUFFLE mode. The list and the current
     * track stay as they are.
     */
    public synchronized void shuffle() {
        // Shuffling the positions 0..size-1 makes order a permutation: each position appears once,
        // and its length equals items.size(), which playedAt() checks. An empty list gives an
        // empty order.
        List<Integer> dealt = new ArrayList<Integer>(items.size());
        for (int position = 0; position < items.size(); position++) {
            dealt.add(position);
        }
        Collections.shuffle(dealt, RANDOM);
        order = new int[dealt.size()];
        for (int n = 0; n < order.length; n++) {
            order[n] = dealt.get(n);
        }
    } // shuffle()

    /**
     * The position of the n-th track played: through the dealt order in SHUFFLE mode (dealing
     * one when there is none that fits), else the position itself.
     */
    private synchronized int playedAt(int n) {
        // Outside SHUFFLE the play order is the list order, so any dealt order is ignored but
        // kept.
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return n;
        }
        // If there is no order yet, or its length does not fit the list, a fresh one is dealt
        // before indexing.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[n];
    } // playedAt()

    /**
     * Where the current track is in the play order, -1 for none.
     */
    private synchronized int currentTurn() {
        // Searches the play order for the current position. For example, with the 4-track order
        // {2,0,3,1} and current 3, this gives turn 2. The search is linear in the track count and
        // may deal an order through playedAt().
        for (int n = 0; current >= 0 && n < items.size(); n++) {
            if (playedAt(n) == current) {
                return n;
            }
        }
        return -1;
    } // currentTurn()

    /**
     * True when both hold the same tracks and play them in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int n = 0; n < size(); n++) {
            // Compares the tracks at each list position and the position played at each turn.
            // Calling playedAt() on either playlist may deal it an order if it has none.
            if (!AudioItem.areSame(items.get(n), other.items.get(n))
                    || playedAt(n) != other.playedAt(n)) {
                return false;
            }
        }
        return true;
    } // hasSameOrder()

    /**
     * Moves to the next track of the play order. A track that ended (AUTOMATIC) is played again
     * when repeating one track. Past the last track the play order starts over when repeating;
     * with repeat OFF there is no next track and the current one stays. With no current track the
     * first track of the play order becomes current.
     *
     * @return the new current position, or -1 when there is no next track
     */
    public synchronized int advance(TriggerType trigger) {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        int turn = currentTurn();
        // If there is no current track, or it is not found in the play order, the first turn
        // becomes current. In SHUFFLE mode that is order[0], not position 0.
        if (turn < 0) {
            current = playedAt(0);
            return current;
        }
        // A MANUAL trigger falls through, so the next button still moves on while one track
        // repeats.
        if (trigger == TriggerType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return current;
        }
        int next = turn + 1;
        // Example: 3 tracks in SEQUENTIAL mode with current 2 give turn 2 and next 3. ALL_TRACKS,
        // or ONE_TRACK on a MANUAL trigger, wraps to turn 0 and position 0. OFF or null returns -1
        // and leaves current at 2.
        if (next >= count) {
            if (repeatMode == null || repeatMode == RepeatMode.OFF) {
                return -1;
            }
            next = 0;
        }
        current = playedAt(next);
        return current;
    } // advance()

    /**
     * Moves to the previous track of the play order. Before the first track it wraps to the last
     * one when repeating; with repeat OFF there is no previous track and the current one stays.
     * With no current track the first track of the play order becomes current.
     *
     * @return the new current position, or -1 when there is no previous track
     */
    public synchronized int previous() {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        int turn = currentTurn();
        if (turn < 0) {
            current = playedAt(0);
            return current;
        }
        // From turn 0, both ALL_TRACKS and ONE_TRACK wrap to the last turn, count - 1. previous()
        // has no hold for ONE_TRACK, so it always moves when it can.
        int previous = turn - 1;
        if (previous < 0) {
            if (repeatMode == null || repeatMode == RepeatMode.OFF) {
                return -1;
            }
            previous = count - 1;
        }
        current = playedAt(previous);
        return current;
    } // previous()

    @Override
    public String toString() {
        return "Playlist " + id + " (" + items.size() + " tracks)";
    } // toString()

    /**
     * Builds a Playlist from the screens' four resource arrays (loadResources), or, in a playlist
     * manager's EXPAND, from the arrays with every remote .m3u/.pls entry fetched over HTTP and
     * replaced by its entries (addTracks). cancel() stops an expansion from another thread.
     */
    public static class PlaylistBuilder {

        /**
         * Applied to both connecting and reading, so a stalled server fails the expansion instead
         * of blocking the worker indefinitely.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        /** The assets folder of the asset tracks; it becomes Playlist.folder. */
        public String assetPath;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public String metadata;
        public String options;
        public String extras;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String genre;
        public String coverImage;

        /**
         * The tracks collected so far. PlaylistLoader.read() also fills this list directly before
         * handing it to the Playlist constructor.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * Written by addTracks() on the worker and by cancel() from any thread, hence volatile.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** The request of a running expansion, so that cancel() can cut it off. */
        private volatile HttpURLConnection connection;

        /**
         * Leaves id and name null; timestamp is the time of creation.
         */
        public PlaylistBuilder(Context ctx) {
            this.timestamp = System.currentTimeMillis();
        } // PlaylistBuilder()

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
            this.timestamp = System.currentTimeMillis();
        } // PlaylistBuilder()

        /**
         * Adds one track per entry of the arrays, as they are (nothing is fetched).
         */
        public PlaylistBuilder loadResources(Context ctx, int filesRes, int titlesRes,
                                             int descriptionsRes, int typesRes) {
            Resources resources = ctx.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the track count. Shorter titles, descriptions or types arrays
            // give null for the missing entries. The state is left untouched, so build() sees no
            // failure.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], element(titles, i), element(descriptions, i),
                                        null, null, null,
                                        AudioItem.Source.fromType(element(types, i))));
            }
            return this;
        } // loadResources()

        /**
         * Adds the entries of the arrays; a remote playlist entry is fetched and its entries are
         * added in its place, each with the entry's description. A playlist that cannot be
         * fetched fails the whole build (build() gives null), and so does cancel().
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // If cancel() came before the worker started, the whole call does nothing, and build()
            // then gives null.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // Checked before each entry, so a cancel stops the loop between entries. A cancel
                // during expand() is handled by disconnecting its request.
                if (isCancelled()) {
                    return this;
                }
                String file = files[i];
                String type = element(types, i);
                if (isExpandableEntry(type, file)) {
                    try {
                        // The fetched entries take the place of the playlist entry, in order; the
                        // entry's own title is not used.
                        items.addAll(expand(file, element(descriptions, i)));
                    } catch (IOException e) {
                        // cancel() disconnects the running request, which surfaces here as an
                        // IOException. In that case the state stays CANCELLED and nothing is
                        // reported as a failure.
                        if (!isCancelled()) {
                            e.printStackTrace();
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                        return this;
                    }
                } else {
                    items.add(new AudioItem(file, element(titles, i), element(descriptions, i),
                                            null, null, null, AudioItem.Source.fromType(type)));
                }
            }
            // A cancel that arrives during the last entry stays CANCELLED instead of being
            // overwritten by FINISHED.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        } // addTracks()

        /**
         * The playlist, shuffled if built in SHUFFLE mode; null when an expansion failed or was
         * cancelled.
         */
        public Playlist build() {
            // A builder never passed to addTracks() stays PENDING and still builds.
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // Building inside LOCK pairs with checkState(): the main thread, taking the same lock
            // afterwards, sees every field written here, including by shuffle().
            synchronized (LOCK) {
                Playlist playlist = new Playlist(this, items);
                if (playlistMode == PlaylistMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            }
        } // build()

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        } // isPending()

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        } // isRunning()

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        } // isCancelled()

        /**
         * Stops an expansion: may be called from any thread; a request in progress is cut off.
         */
        public void cancel() {
            // The state is set before the disconnect, so when the worker's request fails it sees
            // CANCELLED and does not mark the build FAILED.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        } // cancel()

        /**
         * Fetches a remote playlist and reads its entries.
         */
        private List<AudioItem> expand(String url, String entryDescription) throws IOException {
            // connection is published before the cancel check. A cancel() before this point is
            // caught by the check, and one after it finds the request and disconnects it.
            HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
            connection = request;
            try {
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                request.setConnectTimeout(TIMEOUT_MILLIS);
                request.setReadTimeout(TIMEOUT_MILLIS);
                // This call opens the connection. Any final status other than 200 fails this
                // expansion and with it the whole build.
                int code = request.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = request.getInputStream();
                try {
                    // The whole body is read as UTF-8. No loader is passed, so a cancel here takes
                    // effect only through the disconnect.
                    String text = new String(readAll(in, null), Charset.forName("UTF-8"));
                    return parsePlaylist(text, new URL(url), entryDescription);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not reach a finished
                // request.
                connection = null;
                request.disconnect();
            }
        } // expand()

        /**
         * Reads a .pls ("[playlist]" header) or an .m3u text. A live stream is an entry whose
         * length is -1; an entry of unknown length is a remote file when its name has an audio
         * file extension, else a stream. Titles come from #EXTINF / TitleN, else the file name.
         */
        private static List<AudioItem> parsePlaylist(String text, URL base, String entryDescription)
                throws IOException {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            // Splits on CRLF, CR or LF, so files from any platform give the same lines.
            String[] lines = text.split("\r\n|\r|\n");
            int first = 0;
            while (first < lines.length && lines[first].trim().length() == 0) {
                first++;
            }
            // The .pls test looks at the first non-blank line. A leading byte order mark is
            // removed first, because trim() only strips characters up to a space.
            boolean pls = first < lines.length
                    && lines[first].trim().replace("\uFEFF", "").equalsIgnoreCase("[playlist]");
            if (pls) {
                // Keyed by entry number, so entries come out in numeric order whatever order the
                // lines are in. File10 follows File2, and a Title2 line that appears before File2
                // still lands in entry 2.
                TreeMap<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    if (equals < 0) {
                        continue;
                    }
                    String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                    String value = line.substring(equals + 1).trim();
                    // Fields 0, 1 and 2 are File, Title and Length. Other keys, such as
                    // NumberOfEntries or Version, are skipped.
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1
                            : key.startsWith("length") ? 2 : -1;
                    if (field < 0) {
                        continue;
                    }
                    // Cuts off the 4-, 5- or 6-letter prefix to leave the number: 'file12' gives
                    // '12'. A key such as 'filex' fails to parse and is skipped.
                    String digits = key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
                    int number;
                    try {
                        number = Integer.parseInt(digits);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    String[] entry = numbered.get(number);
                    if (entry == null) {
                        entry = new String[3];
                        numbered.put(number, entry);
                    }
                    // If a key repeats for the same number, the last value wins.
                    entry[field] = value;
                }
                for (String[] entry : numbered.values()) {
                    // An entry with a title or length but no File line is dropped.
                    if (entry[0] != null && entry[0].length() > 0) {
                        entries.add(entry(base, entry[0], entry[1], parseLength(entry[2]),
                                          entryDescription));
                    }
                }
            } else {
                // The title and length from an #EXTINF line wait here for the next location line
                // and are cleared after it, so each applies to one entry only.
                String title = null;
                Integer length = null;
                for (String raw : lines) {
                    String line = raw.trim();
                    if (line.length() == 0) {
                        continue;
                    }
                    // Matches the 8-character prefix case-insensitively. For '#EXTINF:-1
                    // tvg-id=x,Radio One', the length text is '-1 tvg-id=x', which is cut at the
                    // space to '-1', and the title is 'Radio One'.
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        String lengthText = (comma >= 0) ? info.substring(0, comma) : info;
                        int space = lengthText.indexOf(' ');
                        length = parseLength((space >= 0) ? lengthText.substring(0, space) : lengthText);
                        title = (comma >= 0) ? info.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        entries.add(entry(base, line, title, length, entryDescription));
                        title = null;
                        length = null;
                    }
                }
            }
            return entries;
        } // parsePlaylist()

        /**
         * A missing or non-numeric length gives null, which entry() treats as unknown.
         */
        private static Integer parseLength(String text) {
            if (text == null) {
                return null;
            }
            try {
                return Integer.valueOf(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        } // parseLength()

        private static AudioItem entry(URL base, String location, String title, Integer length,
                                       String entryDescription) throws IOException {
            // Resolves a relative location against the playlist's own URL, so 'a.mp3' in a
            // playlist at /lists/x.m3u becomes /lists/a.mp3 on the same server; an absolute URL is
            // kept. A malformed location throws MalformedURLException, an IOException that fails
            // the whole build.
            String uri = new URL(base, location).toString();
            String path = new URL(uri).getPath();
            // The last path segment, which is empty when the path ends in '/'.
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            AudioItem.Source source;
            // A known length decides the source: any negative value is a live stream, and 0 or
            // more is a remote file. With no length, 'Song.MP3' is REMOTE, while a name without an
            // audio extension is a STREAM.
            if (length != null) {
                source = (length < 0) ? AudioItem.Source.STREAM : AudioItem.Source.REMOTE;
            } else {
                source = fileName.toLowerCase(Locale.US)
                        .matches(".*\\.(mp3|ogg|oga|opus|aac|m4a|mp4|wav|flac)")
                        ? AudioItem.Source.REMOTE : AudioItem.Source.STREAM;
            }
            // Falls back to the file name, or to the whole uri when the path ends in '/'.
            if (title == null || title.length() == 0) {
                title = (fileName.length() > 0) ? fileName : uri;
            }
            return new AudioItem(uri, title, entryDescription, null, null, null, source);
        } // entry()

    } // class PlaylistBuilder

    /**
     * Saves a playlist as JSON in the app's files directory, stamped with the time of writing, and
     * reads it back: open() reads the file (and its timestamp), read() makes the Playlist.
     * Setting state to CANCELLED from another thread stops a read between chunks.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        } // enum LoaderState

        /**
         * Public and volatile, so another thread can set CANCELLED and stop open() between chunks.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the file was written (ms since the epoch); set by open() and write(). */
        public long timestamp;

        /**
         * Set only by the second constructor and read only by write().
         */
        private Playlist playlist;

        /**
         * The 'playlist' object of the file read by open(); read() returns null until this is set.
         */
        private JSONObject json;

        public PlaylistLoader() {
        } // PlaylistLoader()

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        } // PlaylistLoader()

        public boolean isPending() {
            return state == LoaderState.PENDING;
        } // isPending()

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        } // isRunning()

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        } // isCancelled()

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        } // isFailed()

        /**
         * Reads a saved playlist file. A file that is not a saved playlist leaves the loader
         * FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context ctx, String filename) throws IOException {
            // If the loader was cancelled before open(), json stays unset, so read() gives null.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            byte[] bytes;
            InputStream in = new FileInputStream(new File(ctx.getFilesDir(), filename));
            try {
                bytes = readAll(in, this);
            } finally {
                in.close();
            }
            // A null from readAll() means a cancel during the read; the state stays CANCELLED and
            // json stays unset.
            if (bytes == null || isCancelled()) {
                return;
            }
            try {
                JSONObject file = new JSONObject(new String(bytes, Charset.forName("UTF-8")));
                // getLong() and getJSONObject() throw JSONException when the key is missing or has
                // the wrong type, which marks the file as not a saved playlist.
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        } // open()

        /**
         * The playlist of the opened file; null when none was opened.
         */
        public Playlist read(Context ctx) {
            if (json == null) {
                return null;
            }
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null),
                                                          json.optString("name", null));
            builder.assetPath = json.optString("folder", null);
            // toJson() writes a null mode with put(), which in org.json removes the key, so a
            // missing key here falls back to the default name.
            builder.loadPolicy = LoadPolicy.valueOf(
                    json.optString("loadPolicy", LoadPolicy.AUTOMATIC.name()));
            builder.repeatMode = RepeatMode.valueOf(
                    json.optString("repeatMode", RepeatMode.OFF.name()));
            builder.playlistMode = PlaylistMode.valueOf(
                    json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
            // Uses the playlist's own saved timestamp, falling back to the file's write time when
            // that is absent.
            builder.timestamp = json.optLong("timestamp", timestamp);
            builder.metadata = json.optString("metadata", null);
            builder.options = json.optString("options", null);
            builder.extras = json.optString("extras", null);
            builder.description = json.optString("description", null);
            builder.imageUrl = json.optString("imageUrl", null);
            builder.author = json.optString("author", null);
            builder.link = json.optString("link", null);
            builder.genre = json.optString("genre", null);
            builder.coverImage = json.optString("coverImage", null);
            JSONArray entries = json.optJSONArray("items");
            // A missing items array gives an empty playlist; an element that is not an object is
            // skipped.
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null) {
                    builder.items.add(new AudioItem(entry.optString("uri", null),
                                                    entry.optString("title", null),
                                                    entry.optString("description", null),
                                                    entry.optString("artist", null),
                                                    entry.optString("album", null),
                                                    entry.optString("year", null),
                                                    AudioItem.Source.fromType(
                                                            entry.optString("source", null))));
                }
            }
            // The Playlist and its restored state are built inside LOCK, pairing with checkState()
            // as in build().
            synchronized (LOCK) {
                Playlist result = new Playlist(builder, builder.items);
                JSONArray order = json.optJSONArray("order");
                // A saved shuffle order is restored only when its length fits the list. Otherwise
                // order stays null, and playedAt() deals a new one in SHUFFLE mode.
                if (order != null && order.length() == result.size()) {
                    result.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.order[i] = order.optInt(i);
                    }
                }
                int current = json.optInt("current", -1);
                // A missing or out-of-range current becomes -1, keeping the same rule that
                // setCurrentIndex() keeps.
                result.current = (current >= 0 && current < result.size()) ? current : -1;
                return result;
            }
        } // read()

        /**
         * Writes the playlist given to the constructor to filename in the app's files directory,
         * replacing the file only once the new one is complete.
         */
        public void write(Context ctx, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist to write");
            }
            state = LoaderState.RUNNING;
            // The file's timestamp is the write time, separate from the playlist's own timestamp
            // saved inside it.
            long now = System.currentTimeMillis();
            byte[] bytes;
            try {
                JSONObject file = new JSONObject();
                file.put("timestamp", now);
                file.put("playlist", toJson(playlist));
                bytes = file.toString().getBytes(Charset.forName("UTF-8"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            File target = new File(ctx.getFilesDir(), filename);
            // The side file is in the same directory as the target, so renaming it does not cross
            // file systems. If the rename fails, the side file is deleted and the write fails.
            File partial = new File(ctx.getFilesDir(), filename + ".partial");
            OutputStream out = new FileOutputStream(partial);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            if (!partial.renameTo(target)) {
                partial.delete();
                state = LoaderState.FAILED;
                throw new IOException("cannot write " + target);
            }
            timestamp = now;
            state = LoaderState.FINISHED;
        } // write()

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            // A null mode is passed to put() as null, which removes the key rather than storing a
            // value.
            json.put("loadPolicy", (playlist.loadPolicy != null) ? playlist.loadPolicy.name() : null);
            json.put("repeatMode", (playlist.repeatMode != null) ? playlist.repeatMode.name() : null);
            json.put("playlistMode",
                     (playlist.playlistMode != null) ? playlist.playlistMode.name() : null);
            json.put("timestamp", playlist.timestamp);
            json.put("metadata", playlist.metadata);
            json.put("options", playlist.options);
            json.put("extras", playlist.extras);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("genre", playlist.genre);
            json.put("coverImage", playlist.coverImage);
            JSONArray entries = new JSONArray();
            // Takes the monitor that the playlist's synchronized methods use, so order and current
            // cannot change between the two reads and the saved current matches the saved order.
            synchronized (playlist) {
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("source", (item.source != null) ? item.source.name() : null);
                    entries.put(entry);
                }
                // A playlist that has never been dealt a shuffle order has none, and the key is
                // left out.
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    json.put("order", order);
                }
                json.put("current", playlist.current);
            }
            json.put("items", entries);
            return json;
        } // toJson()

    } // class PlaylistLoader

    /**
     * Reads a stream to its end. With a loader given, a cancel stops the read and gives null.
     */
    private static byte[] readAll(InputStream in, PlaylistLoader loader) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            // The cancel check runs after each read and before the chunk is kept, so a cancel
            // discards everything read so far.
            if (loader != null && loader.isCancelled()) {
                return null;
            }
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    } // readAll()

} // class Playlist
