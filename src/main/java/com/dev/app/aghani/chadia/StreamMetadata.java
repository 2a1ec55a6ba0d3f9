package com.dev.app.aghani.chadia;

import java.util.Locale;

/** Status of a SHOUTcast stream, as its v1 /7.html page reports it. */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The "no stream info" value; callers compare it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html answer: one line
     * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
     * usually inside html and body tags. The song title may contain commas.
     * Returns null when the body holds no such line.
     */
    public static StreamMetadata parse(String body) {
        if (body == null) {
            return null;
        }

        // keep the body element's content, then drop any tags left
        String text = body;
        String lower = text.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        if (bodyTag >= 0) {
            int start = lower.indexOf('>', bodyTag) + 1;
            int end = lower.indexOf("</body", start);
            text = text.substring(start, end >= 0 ? end : text.length());
        }
        text = text.replaceAll("<[^>]*>", "").trim();

        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6];
        return metadata;
    }
}
