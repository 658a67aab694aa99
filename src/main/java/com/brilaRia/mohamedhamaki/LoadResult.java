package com.brilaRia.mohamedhamaki;

/** What ResultLoader found for a track: its TrackInfo, null when the track has none. */
public class LoadResult {
    /**
     * Final, so the result is complete when handed across from ResultLoader's thread.
     */
    public final TrackInfo trackInfo;

    public LoadResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
