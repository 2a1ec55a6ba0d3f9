/*
 * Checks StreamMetadata.parse on status pages: six leading comma-separated numbers map to listener
 * counts, status and bitrate, the rest becomes the title, and a page without that line gives null.
 */
package com.dev.app.aghani.chadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StreamMetadataTest {

    @Test
    public void parsesStatusLineWithCommaInTitle() {
        StreamMetadata m = StreamMetadata.parse("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Artist - Song, Live</body></html>");

        assertEquals(12, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(30, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        // Only the first six commas split fields, so the comma inside the title is kept.
        assertEquals("Artist - Song, Live", m.getSongTitle());
    }

    @Test
    public void rejectsHtmlPageWithoutStatusLine() {
        assertNull(StreamMetadata.parse("<html><body><h1>SHOUTcast Administrator</h1><p>Login, please.</p></body></html>"));
    }
}
