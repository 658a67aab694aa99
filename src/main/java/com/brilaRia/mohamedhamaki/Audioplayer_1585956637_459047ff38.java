/*
 * Keeps the base AudioplayerPlaylistManager but swaps in its own track-info callbacks, and it
 * gives them entry points that clear dialog 2, fill it from the track fields or set its image.
 */
package com.brilaRia.mohamedhamaki;

/** The player screen with its own track-info callbacks, on AudioplayerPlaylistManager. */
public class Audioplayer_1585956637_459047ff38 extends AudioplayerActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackImageUrl;
    String trackArtistUrl;
    String trackUrl;
    boolean trackInfoShown;
    /** The loader's message for codes -1 and -3. */
    String streamErrorMessage;

    @Override
    ResultLoader.ResultListener newResultListener(AudioItem item) {
        return new LoadResultListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable newShowItemRunnable(AudioItem item) {
        return new ShowTrackDialogTask(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new TrackInfoErrorTask(this);
    }

    void loadItemForStreaming(AudioItem item, LoadResult result) {
        // Goes through onTrackLoaded, so the result is handled on the main thread and a null
        // result shows the error runnable.
        onTrackLoaded(item, result);
    }

    void setRequestedTrackDialog() {
        hideViews();
    }

    void updateTrackState() {
        // Sets only four fields, so year, comment, genre and description keep whatever was last
        // written to them.
        setField(R.id.info_title, trackTitle);
        setField(R.id.info_artist, trackArtist);
        setField(R.id.info_album, trackAlbum);
        setField(R.id.info_url, trackUrl);
    }

    void setArtistImageState() {
        showImage(trackImageUrl);
    }
}
