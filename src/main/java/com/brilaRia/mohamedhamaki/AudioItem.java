package com.brilaRia.mohamedhamaki;

/** One track of a playlist. A type of "stream" marks a live stream. */
public class AudioItem {
    public final String title;
    public final String url;
    public final String description;
    /**
     * Compared with "stream" exactly; any other value, null included, has its info looked up via
     * ResultLoader.
     */
    public final String type;

    public AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
