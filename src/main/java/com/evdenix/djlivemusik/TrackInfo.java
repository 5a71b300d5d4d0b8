/*
 * Parses the tag header, then walks the frames in order, copying text from the title, artist,
 * album, year and first comment frames into fields that start empty. The header's version decides
 * how frame sizes are read, and its size bounds the walk.
 */
package com.evdenix.djlivemusik;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The tags of an audio file, read from the ID3v2 (v2.3 or v2.4) tag at its start. A tag that is
 * missing is "".
 */
final class TrackInfo {

    /**
     * Indexed by a frame's encoding byte: 0 ISO-8859-1, 1 UTF-16 with byte order mark, 2 UTF-16BE,
     * 3 UTF-8; a larger byte has no entry.
     */
    private static final Charset[] ENCODINGS = {
            Charset.forName("ISO-8859-1"), Charset.forName("UTF-16"),
            Charset.forName("UTF-16BE"), Charset.forName("UTF-8")
    };

    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    /** The comment (COMM) frame. */
    String description = "";

    /**
     * Reads the ID3v2 tag at the start of in; a file that starts without one gives a TrackInfo
     * with every field "". Frames after a garbled frame header are not read.
     *
     * @throws IOException when in fails or ends inside the tag
     */
    static TrackInfo read(InputStream in) throws IOException {
        TrackInfo info = new TrackInfo();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        int count = 0;
        int n;
        // read may return fewer bytes than asked, so the header is filled in a loop until it has
        // 10 bytes or the stream ends.
        while (count < 10 && (n = data.read(header, count, 10 - count)) > 0) {
            count += n;
        }
        if (count < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return info;
        }
        int version = header[3];
        if (version != 3 && version != 4) {
            return info;
        }
        // Bytes 6 to 9 hold the tag size without its 10-byte header; readFully throws EOFException
        // when the stream ends before that many bytes.
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        boolean commentFound = false;
        int pos = 0;
        // A zero byte where a frame id should be starts the padding, which ends the walk.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, ENCODINGS[0]);
            // Version 4 frame sizes are syncsafe, version 3 sizes plain 32-bit; a plain size with
            // its top bit set turns negative and is caught below.
            int size = (version == 4) ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            pos += 10;
            if (size < 0 || size > tag.length - pos || !id.matches("[A-Z0-9]{4}")) {
                break;
            }
            if (size > 1) {
                if ("TIT2".equals(id)) {
                    info.title = text(tag, pos, size);
                }
                else if ("TPE1".equals(id)) {
                    info.artist = text(tag, pos, size);
                }
                else if ("TALB".equals(id)) {
                    info.album = text(tag, pos, size);
                }
                else if ("TYER".equals(id) || "TDRC".equals(id)) {
                    // TDRC is a timestamp such as "2019-05-01"; the year is its first four digits.
                    String date = text(tag, pos, size);
                    info.year = (date.length() > 4) ? date.substring(0, 4) : date;
                }
                else if ("COMM".equals(id) && !commentFound) {
                    // encoding, language (3), short description, text: the first comment counts.
                    int encoding = tag[pos] & 0xff;
                    // pos + 4 skips the encoding byte and the three language bytes to where the
                    // short description starts.
                    int textStart = terminatorEnd(tag, pos + 4, pos + size, encoding);
                    // With no terminator textStart is pos + size + 1, so the frame is skipped and
                    // a later COMM can still count; a terminator right at the frame's end gives
                    // "".
                    if (encoding < ENCODINGS.length && textStart <= pos + size) {
                        info.description = decode(tag, textStart, pos + size, encoding);
                        commentFound = true;
                    }
                }
            } // if frame has content
            pos += size;
        } // while frames
        return info;
    } // read()

    /**
     * The first string of a text frame (encoding byte, then text).
     */
    private static String text(byte[] tag, int start, int size) {
        int encoding = tag[start] & 0xff;
        return (encoding < ENCODINGS.length) ? decode(tag, start + 1, start + size, encoding) : "";
    } // text()

    /**
     * The text from start up to end or its first terminator, trimmed.
     */
    private static String decode(byte[] tag, int start, int end, int encoding) {
        String text = new String(tag, start, end - start, ENCODINGS[encoding]);
        // Text after the first NUL, such as a second string or padding, is dropped.
        int nul = text.indexOf('\0');
        return ((nul >= 0) ? text.substring(0, nul) : text).trim();
    } // decode()

    /**
     * The offset just past the terminator of the string starting at start (one zero byte, or two
     * on an even step for UTF-16), or end + 1 when there is none.
     */
    private static int terminatorEnd(byte[] tag, int start, int end, int encoding) {
        boolean wide = (encoding == 1 || encoding == 2);
        // UTF-16 steps two bytes from start, so a zero pair counts only on a character boundary:
        // for 41 00 00 00 it is found at start + 2, and start + 4 is returned.
        for (int i = start; i < end; i += wide ? 2 : 1) {
            if (tag[i] == 0 && (!wide || (i + 1 < end && tag[i + 1] == 0))) {
                return i + (wide ? 2 : 1);
            }
        }
        return end + 1;
    } // terminatorEnd()

    private static int syncsafe(byte[] b, int at) {
        // Each byte gives 7 bits, high byte first: 00 00 02 01 gives 2 * 128 + 1 = 257.
        return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7)
               | (b[at + 3] & 0x7f);
    } // syncsafe()

    private static int bigEndian(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8)
               | (b[at + 3] & 0xff);
    } // bigEndian()

} // class TrackInfo
