package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The parsers the track-info lookups rest on: the SHOUTcast stats page and ID3v2 tags.
 */
public class TrackInfoParsersTest {

    @Test
    public void statsLineGivesAllNumbersAndTheTitleWithItsCommas() throws Exception {
        StreamStats stats = StreamStatsFetcher.parseHtml("<HTML><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><BODY>3,1,7,32,2,128,Artist - Song, Part 2 &amp; 3"
                + "</body></html>");
        assertEquals(3, stats.currentListeners);
        assertEquals(1, stats.online);
        assertEquals(7, stats.peakListeners);
        assertEquals(32, stats.maxListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Artist - Song, Part 2 & 3", stats.getTitle());
        assertEquals("http://radio.test:8000/7.html",
                StreamStatsFetcher.getStatsUrl("http://radio.test:8000/live;stream.mp3?x=1"));
    }

    @Test
    public void pagesWithoutAStatsLineAndGarbledLinesHaveTheirOwnErrorTypes() {
        assertStatsError(StreamStatsFetcher.ERROR_NO_STATS, "<html><p>Welcome</p></html>");
        assertStatsError(StreamStatsFetcher.ERROR_NO_STATS, "<html><body> </body></html>");
        assertStatsError(StreamStatsFetcher.ERROR_BAD_STATS, "<body>1,1,x,32,1,64,Song</body>");
        assertStatsError(StreamStatsFetcher.ERROR_BAD_STATS, "<body>1,1,2,32</body>");
    }

    private static void assertStatsError(int type, String html) {
        try {
            StreamStatsFetcher.parseHtml(html);
            fail("parsed " + html);
        }
        catch (StreamStatsFetcher.StatsException e) {
            assertEquals(html, type, e.type);
        }
    }

    @Test
    public void id3v23WithUtf16TextsAsLameWritesThem() throws Exception {
        InputStream in = new FileInputStream("stubs/media/remote1.mp3");
        TrackInfo info = TrackInfo.read(in);
        in.close();
        assertEquals("Loopback Sunrise", info.title);
        assertEquals("The Stand-ins", info.artist);
        assertEquals("Local Frequencies", info.album);
        assertEquals("2024", info.year);
        assertEquals("Eight plucked notes made with sox for the stand-in media server.",
                info.description);
    }

    @Test
    public void id3v24WithSyncsafeSizesAndEachTextEncoding() throws Exception {
        byte[] tag = tag(4, frame(4, "TIT2", 0, latin1("Caf\u00e9")),
                frame(4, "TPE1", 3, utf8("\u00c5sa\u0000second value")),
                frame(4, "TALB", 2, bytes("Album", "UTF-16BE")),
                frame(4, "TDRC", 0, latin1("2019-05-01")),
                frame(4, "COMM", 3, concat(latin1("eng"), utf8("short\u0000A long comment \u2713"))),
                new byte[200]);
        TrackInfo info = TrackInfo.read(new ByteArrayInputStream(tag));
        assertEquals("Caf\u00e9", info.title);
        assertEquals("\u00c5sa", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2019", info.year);
        assertEquals("A long comment \u2713", info.description);
    }

    @Test
    public void missingOrGarbledTagsGiveWhatCanBeRead() throws Exception {
        // no tag, and an ID3v2.2 tag (three-letter frames): every field ""
        assertEquals("", TrackInfo.read(new ByteArrayInputStream(latin1("RIFF....WAVE"))).title);
        assertEquals("", TrackInfo.read(new ByteArrayInputStream(tag(2, latin1("TT2\0\0\6\0Song"))))
                .title);
        // a frame whose size runs past the tag ends the reading; earlier frames stay
        byte[] broken = frame(3, "TALB", 0, latin1("Lost"));
        broken[7] = 100;
        TrackInfo info = TrackInfo.read(new ByteArrayInputStream(
                tag(3, frame(3, "TIT2", 1, bytes("Kept", "UTF-16")), broken)));
        assertEquals("Kept", info.title);
        assertEquals("", info.album);
        // a tag cut short is an error
        byte[] whole = tag(3, frame(3, "TIT2", 0, latin1("Cut")));
        try {
            TrackInfo.read(new ByteArrayInputStream(whole, 0, whole.length - 2));
            fail("read a cut tag");
        }
        catch (EOFException e) {
            // expected
        }
    }

    private static byte[] tag(int version, byte[]... frames) throws IOException {
        byte[] body = concat(frames);
        return concat(new byte[] {'I', 'D', '3', (byte) version, 0, 0}, syncsafe(body.length), body);
    }

    private static byte[] frame(int version, String id, int encoding, byte[] text) throws IOException {
        int size = text.length + 1;
        byte[] sizeBytes = (version == 4) ? syncsafe(size)
                : new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size};
        return concat(latin1(id), sizeBytes, new byte[] {0, 0, (byte) encoding}, text);
    }

    private static byte[] syncsafe(int n) {
        return new byte[] {(byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f), (byte) ((n >> 7) & 0x7f),
                (byte) (n & 0x7f)};
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    private static byte[] latin1(String text) {
        return bytes(text, "ISO-8859-1");
    }

    private static byte[] utf8(String text) {
        return bytes(text, "UTF-8");
    }

    private static byte[] bytes(String text, String charset) {
        return text.getBytes(Charset.forName(charset));
    }
}
