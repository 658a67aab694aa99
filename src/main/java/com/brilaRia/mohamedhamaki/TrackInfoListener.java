package com.brilaRia.mohamedhamaki;

/** Shows a track's info once it is loaded; info is null when the track has none. */
interface TrackInfoListener {
    /**
     * info may be null for a track without metadata.
     */
    void onTrackInfo(TrackInfo info);
}
