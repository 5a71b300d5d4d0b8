/*
 * Checks TimeFormatter.format on milliseconds: 187999 gives 3:07, so part seconds are dropped;
 * 3723000 gives 1:02:03; zero and negatives give 0:00.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The controls' time text: m:ss below an hour, h:mm:ss from an hour on, "0:00" when unknown.
 */
public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("3:07", TimeFormatter.format(187999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
