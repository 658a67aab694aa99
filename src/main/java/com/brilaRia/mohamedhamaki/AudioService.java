package com.brilaRia.mohamedhamaki;

/**
 * The audio service's hooks for the PlaylistManagers, which keep the playlist it plays in step
 * with theirs.
 */
final class AudioService {
    /** The playlist the audio service plays. */
    static Playlist playlist;

    private AudioService() {
    }

    /** A loaded playlist becomes the one that is played. */
    static void onPlaylistLoaded(Playlist loaded) {
        // Whichever of load or expand arrives last decides what is played.
        playlist = loaded;
    }

    /** An expanded playlist replaces the one it was built from and becomes the one played. */
    static void onPlaylistExpanded(Playlist expanded) {
        // The expanded playlist replaces the loaded one outright.
        playlist = expanded;
    }
}
