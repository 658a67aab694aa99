/*
 * Each thread reads one track's metadata. Starting it reads the track at url, writes any embedded
 * artwork to a cache file and then reports to the listener on this worker thread, not the main
 * thread. When reading or writing fails, onMessage comes first, then onResult with a null result.
 */
package com.brilaRia.mohamedhamaki;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * Reads a track's metadata off the main thread with MediaMetadataRetriever. The listener gets a
 * LoadResult whose TrackInfo is null when the track has no metadata; on failure it gets the
 * message with code -1, then a null result.
 */
final class ResultLoader extends Thread {
    interface ResultListener {
        void onResult(LoadResult result);

        void onMessage(String message, int code);
    }

    private final Context context;
    private final String url;
    private final ResultListener listener;

    ResultLoader(Context context, String url, ResultListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        LoadResult result = null;
        try {
            // This overload takes a URL together with request headers, and the empty map adds
            // none. A source it cannot open throws a RuntimeException, which the catch below
            // handles.
            retriever.setDataSource(url, new HashMap<String, String>());
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            byte[] artwork = retriever.getEmbeddedPicture();
            if (artwork != null) {
                // The name is a name-based UUID of the URL's bytes. The same URL therefore maps to
                // the same file, and a later read overwrites that file instead of adding another.
                File file = new File(context.getCacheDir(), "artwork-" + UUID.nameUUIDFromBytes(url.getBytes()));
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(artwork);
                }
                info.imageUrl = Uri.fromFile(file).toString();
            }
            // A track with none of the five fields set yields a LoadResult holding null instead of
            // an empty TrackInfo.
            boolean none = info.artist == null && info.album == null && info.year == null
                    && info.genre == null && info.imageUrl == null;
            result = new LoadResult(none ? null : info);
        } catch (RuntimeException | IOException e) {
            // A failure in the artwork write also drops the metadata already read, because result
            // stays null.
            listener.onMessage(e.getMessage(), -1);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to release.
            }
        }
        listener.onResult(result);
    }
}
