/*
 * Runs the same player screen on another PlaylistManager class. Each playlist hook is overridden,
 * so the action prefix, the load and expand intents and the current playlist all come from that
 * manager. Its track-info factories return their own callback classes, and populateViews also
 * shows genre and description.
 */
package com.brilaRia.mohamedhamaki;

import android.content.Intent;

/** The player screen with its own track-info callbacks, on its own PlaylistManager. */
public class Audioplayer_1585956637_4132cec2d1 extends AudioplayerActivity {
    /**
     * populateViews writes these to info_genre and info_description, which stay hidden while they
     * are null or empty.
     */
    String infoGenre;
    String infoDescription;
    /** The loader's message for codes -1 and -3. */
    String lastErrorTrack;

    @Override
    String getPlaylistActionPrefix() {
        return Audioplayer_1585956637_4132cec2d1_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent newLoadIntent() {
        // This manager's load intent comes from newLoadIntent rather than createLoadIntent, with
        // the same activity and PLAYLIST_FILE.
        return Audioplayer_1585956637_4132cec2d1_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Intent newExpandIntent() {
        // Reuses the base builder with this manager's action and extra keys, so the same four
        // arrays and PLAYLIST_FILE are sent to it.
        return newExpandIntent(Audioplayer_1585956637_4132cec2d1_PlaylistManager.class,
                Audioplayer_1585956637_4132cec2d1_PlaylistManager.ACTION_EXPAND,
                Audioplayer_1585956637_4132cec2d1_PlaylistManager.EXTRA_FILES_RES_ID,
                Audioplayer_1585956637_4132cec2d1_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audioplayer_1585956637_4132cec2d1_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                Audioplayer_1585956637_4132cec2d1_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                Audioplayer_1585956637_4132cec2d1_PlaylistManager.EXTRA_FILENAME,
                Audioplayer_1585956637_4132cec2d1_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1585956637_4132cec2d1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1585956637_4132cec2d1_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultLoader.ResultListener newResultListener(AudioItem item) {
        return new Audioplayer_1585956637_4132cec2d1ItemResultListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1585956637_4132cec2d1TrackInfoListener(this, item);
    }

    @Override
    Runnable newShowItemRunnable(AudioItem item) {
        return new Audioplayer_1585956637_4132cec2d1ShowItemRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audioplayer_1585956637_4132cec2d1TrackInfoErrorRunnable(this);
    }

    @Override
    void populateViews() {
        // Fills the base six fields first, then the two that only this class holds.
        super.populateViews();
        setField(R.id.info_genre, infoGenre);
        setField(R.id.info_description, infoDescription);
    }
}
