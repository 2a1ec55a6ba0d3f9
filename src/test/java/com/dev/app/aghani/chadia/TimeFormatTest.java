/*
 * Checks that milliseconds are truncated to whole seconds (59999 gives 0:59), that hours appear
 * from 3600000, and that negative input gives 0:00.
 */
package com.dev.app.aghani.chadia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsMinutesAndHours() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("0:00", TimeFormat.format(-5));
    }
}
