package com.brilaRia.mohamedhamaki;

/** A track's metadata; imageUrl is a file URI of its artwork, or null. */
public class TrackInfo {
    public String artist;
    public String album;
    /**
     * Kept as the string the retriever gives, not parsed.
     */
    public String year;
    public String genre;
    public String imageUrl;
}
