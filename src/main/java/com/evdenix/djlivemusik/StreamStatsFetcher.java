/*
 * fetch runs the steps in order: getStatsUrl builds the stats page address,
 * TrackInfoTask.openConnection opens it, and readPage reads a bounded amount of body. parseHtml
 * then cuts out the body line for StreamStats.parse. Every failure leaves as a StatsException:
 * anything before the page is read becomes ERROR_NO_ANSWER, while parseHtml raises ERROR_NO_STATS
 * or ERROR_BAD_STATS. All methods are static and share no state.
 */
package com.evdenix.djlivemusik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Asks a stream's SHOUTcast server for its stats: the page /7.html on the stream's own scheme,
 * host and port, whose body is one stats line.
 */
final class StreamStatsFetcher {

    /** The server answered, but with no stats line. */
    static final int ERROR_NO_STATS = -1;
    /** No answer: the connection failed or the server gave an error status. */
    static final int ERROR_NO_ANSWER = -2;
    /** The server answered with a stats line that does not parse. */
    static final int ERROR_BAD_STATS = -3;

    /** More than a stats page ever holds: a server that streams audio instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    /**
     * Receives the stats of one stream, or the error type and the stream's URL.
     */
    interface TrackCallback {
        void onStreamStats(StreamStats stats);

        void onError(String url, int type);
    } // interface TrackCallback

    /**
     * A failed fetch; type is one of the ERROR_ codes.
     */
    static final class StatsException extends IOException {
        final int type;

        StatsException(int type, String message, Throwable cause) {
            super(message, cause);
            this.type = type;
        } // StatsException()
    } // class StatsException

    private StreamStatsFetcher() {
    } // StreamStatsFetcher()

    /**
     * The stats page of a stream: "http://host:8000/live" gives "http://host:8000/7.html".
     */
    static String getStatsUrl(String streamUrl) throws URISyntaxException {
        URI uri = new URI(streamUrl.trim());
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new URISyntaxException(streamUrl, "no scheme or host");
        }
        return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), "/7.html", null, null)
                .toString();
    } // getStatsUrl()

    /**
     * Fetches and parses the stats of the stream at streamUrl.
     */
    static StreamStats fetch(String streamUrl) throws StatsException {
        String html;
        try {
            HttpURLConnection connection = TrackInfoTask.openConnection(getStatsUrl(streamUrl));
            try {
                html = readPage(connection);
            }
            finally {
                connection.disconnect();
            }
        } // try
        catch (URISyntaxException e) {
            throw new StatsException(ERROR_NO_ANSWER, "Not a stream URL: " + streamUrl, e);
        }
        catch (IOException e) {
            // An error HTTP status also lands here, because getInputStream throws for it.
            throw new StatsException(ERROR_NO_ANSWER, e.getMessage(), e);
        }
        // parseHtml runs outside the try, so its own StatsException keeps its type instead of
        // becoming ERROR_NO_ANSWER.
        return parseHtml(html);
    } // fetch()

    /**
     * The stats in a /7.html page: the line between &lt;body&gt; and &lt;/body&gt;.
     */
    static StreamStats parseHtml(String html) throws StatsException {
        String lower = html.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        // Searching for '>' after "<body" skips attributes, as in "<body bgcolor=white>".
        int start = (body >= 0) ? lower.indexOf('>', body) : -1;
        if (start < 0) {
            throw new StatsException(ERROR_NO_STATS, "No body in the stats page", null);
        }
        int end = lower.indexOf("</body", start);
        // A missing closing tag takes the rest of the page;
        // "<html><body>5,1,20,100,12,128,Song</body></html>" gives the line
        // "5,1,20,100,12,128,Song".
        String line = html.substring(start + 1, (end >= 0) ? end : html.length()).trim();
        if (line.length() == 0) {
            throw new StatsException(ERROR_NO_STATS, "Empty stats page", null);
        }
        StreamStats stats = StreamStats.parse(line);
        if (stats == null) {
            throw new StatsException(ERROR_BAD_STATS, "Bad stats line: " + line, null);
        }
        return stats;
    } // parseHtml()

    /**
     * Reads the page in the charset the server names (ISO-8859-1 when it names none).
     */
    private static String readPage(HttpURLConnection connection) throws IOException {
        String charset = "ISO-8859-1";
        String type = connection.getContentType();
        if (type != null) {
            int at = type.toLowerCase(Locale.US).indexOf("charset=");
            if (at >= 0) {
                // The value after "charset=" is cut at the next ';' and unquoted, so "text/html;
                // charset=\"UTF-8\"" gives UTF-8. An unsupported name keeps the default.
                String name = type.substring(at + 8).split(";")[0].trim().replace("\"", "");
                if (Charset.isSupported(name)) {
                    charset = name;
                }
            }
        } // if content type
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The limit is checked before each read, so the page can pass it by up to one buffer:
            // 16384 + 4095 bytes at most.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) > 0) {
                page.write(buffer, 0, count);
            }
            // The bytes are decoded in one go, so a multi-byte character is never split between
            // two reads.
            return new String(page.toByteArray(), charset);
        } // try
        finally {
            in.close();
        }
    } // readPage()

} // class StreamStatsFetcher
