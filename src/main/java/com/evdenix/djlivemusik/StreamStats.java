/*
 * Holds one stream's stats as immutable fields, built either by parse from a server's stats line
 * or as the shared EMPTY value. parse splits the line, turns the first six fields into ints and
 * passes the rest through decodeEntities to form the title.
 */
package com.evdenix.djlivemusik;

/**
 * The numbers of a SHOUTcast v1 stats line, the body of the server's /7.html:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 */
final class StreamStats {

    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    /** 1 while the source is connected to the server, 0 when not. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** kbit/s */
    final int bitrate;
    private final String title;

    /**
     * Parameters follow the order of the stats line, not of the fields, so parse passes its six
     * numbers straight through; the second one is the online status.
     */
    StreamStats(int currentListeners, int online, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    } // StreamStats()

    /**
     * The shared "no stats" value; the screens compare with it by reference.
     */
    static StreamStats empty() {
        return EMPTY;
    } // empty()

    /**
     * The song the stream is playing, "" when the server names none.
     */
    String getTitle() {
        return title;
    } // getTitle()

    /**
     * Parses a stats line (the text between the body tags). The title is the rest of the line after
     * the sixth comma, so it may hold commas itself; html entities in it are decoded.
     *
     * @return the stats, or null for a line that is not six numbers and a title
     */
    static StreamStats parse(String line) {
        // The limit of 7 keeps commas in the title: "5,1,20,100,12,128,Artist, Song" gives seven
        // fields ending in "Artist, Song". A line with fewer fields, such as "5,1,20", returns
        // null.
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Each number is trimmed first, so "5, 1" parses. Anything that is not an int,
                // such as "abc" or a value past Integer.MAX_VALUE, returns null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } // try
        catch (NumberFormatException e) {
            return null;
        }
        return new StreamStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], decodeEntities(fields[6].trim()));
    } // parse()

    /**
     * Decodes the entities amp, lt, gt, quot, apos and numeric references; anything else stays.
     */
    private static String decodeEntities(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = (c == '&') ? text.indexOf(';', i) : -1;
            String decoded = null;
            // A '&' counts as the start of an entity only if a ';' follows within ten characters
            // with at least one character between them; in "Tom &amp; Jerry" the name is "amp".
            if (end > i + 1 && end - i <= 10) {
                String name = text.substring(i + 1, end);
                if ("amp".equals(name)) {
                    decoded = "&";
                }
                else if ("lt".equals(name)) {
                    decoded = "<";
                }
                else if ("gt".equals(name)) {
                    decoded = ">";
                }
                else if ("quot".equals(name)) {
                    decoded = "\"";
                }
                else if ("apos".equals(name)) {
                    decoded = "'";
                }
                else if (name.startsWith("#")) {
                    try {
                        // A hex reference "&#x41;" and a decimal "&#65;" both give code 65,
                        // written as "A".
                        int code = name.startsWith("#x") || name.startsWith("#X")
                                   ? Integer.parseInt(name.substring(2), 16)
                                   : Integer.parseInt(name.substring(1));
                        decoded = new String(Character.toChars(code));
                    } // try
                    catch (IllegalArgumentException e) {
                        // NumberFormatException is an IllegalArgumentException, so this catches
                        // both a bad number and a code point that Character.toChars rejects;
                        // either case leaves the text as it is.
                        decoded = null;
                    }
                }
            } // if looks like an entity
            if (decoded != null) {
                out.append(decoded);
                i = end + 1;
            }
            else {
                // Anything that did not decode, such as the '&' in "R&B", is copied as it is, and
                // scanning goes on at the next character.
                out.append(c);
                i++;
            }
        } // while
        return out.toString();
    } // decodeEntities()

} // class StreamStats
