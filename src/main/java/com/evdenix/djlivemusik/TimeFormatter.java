/*
 * Turns a millisecond position into the short clock text the time views show.
 */
package com.evdenix.djlivemusik;

/**
 * Formats a playback time for the controls' time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    } // TimeFormatter()

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on: 0 gives "0:00", 187000 gives "3:07",
     * 3723000 gives "1:02:03". A negative time (unknown) gives "0:00".
     */
    public static String format(long millis) {
        // Zero and negative times both become 0 seconds; sub-second remainders are dropped, so
        // 1999 ms shows "0:01".
        long totalSeconds = (millis > 0) ? millis / 1000 : 0;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
        }
        return minutes + ":" + twoDigits(seconds);
    } // format()

    private static String twoDigits(long value) {
        // Only the fields after a colon are padded; the leading field stays bare, as in "3:07".
        return (value < 10) ? "0" + value : String.valueOf(value);
    } // twoDigits()

} // class TimeFormatter
