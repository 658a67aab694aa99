/*
 * Holds a playlist's header strings and its AudioItem tracks, builds one from parallel arrays of
 * track data, and stores one as JSON in an app file. PlaylistBuilder gathers tracks under a small
 * locked state machine that another thread may cancel, and build() hands back a separate Playlist
 * copy. PlaylistFile saves a playlist with the current time and loads it back, tracking its
 * progress in a volatile state. readPlaylist parses the JSON that a prior load or save left
 * behind, so one of those must come first.
 */
package com.brilaRia.mohamedhamaki;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its header fields and its tracks. */
public class Playlist {
    public String id;
    public String title;
    public String subtitle;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String options;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** A copy of other's header fields and tracks. */
    Playlist(Playlist other) {
        this(other.id, other.title);
        subtitle = other.subtitle;
        description = other.description;
        author = other.author;
        imageUrl = other.imageUrl;
        link = other.link;
        category = other.category;
        options = other.options;
        // Copies the references into this playlist's own list, so tracks added to other afterwards
        // do not appear here.
        tracks.addAll(other.tracks);
    }

    /**
     * A playlist under construction from the header fields set on it and the tracks of four
     * parallel arrays. A cancelled builder builds no playlist.
     */
    public static class PlaylistBuilder extends Playlist {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Moves from PENDING to RUNNING on the first addTracks, to DONE on build and to CANCELLED
         * on cancel from any state. Every read and write of it holds the builder's lock.
         */
        private State state = State.PENDING;

        public PlaylistBuilder(String id, String title) {
            super(id, title);
        }

        /** Adds one track per index of the arrays, until the builder is cancelled. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                // Only a pending builder becomes RUNNING, so a later call leaves DONE or CANCELLED
                // as they are.
                if (state == State.PENDING) state = State.RUNNING;
            }
            // Cancellation is checked before each track, so a cancel from another thread stops the
            // loop at the next index. For example, with three files and a cancel after the first
            // add, one track is added. titles, descriptions and trackTypes must each be at least
            // as long as files, or an index past their end throws.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            synchronized (this) {
                // A cancelled builder returns null even when all its tracks were added, so callers
                // must check for it.
                if (state == State.CANCELLED) return null;
                state = State.DONE;
            }
            // The copy is taken outside the lock and holds the tracks added so far. Calling build
            // again yields a fresh copy.
            return new Playlist(this);
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized boolean isPending() {
            return state == State.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * A playlist's app file, in JSON with the time it was saved. PlaylistFile() loads one;
     * PlaylistFile(playlist) saves that playlist.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to cancel the file's work. */
        public volatile FileState state = FileState.IDLE;
        /** When the loaded file was saved, in milliseconds. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its saved time; throws FileNotFoundException when it is missing. */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            try {
                // Text that is not valid JSON, or that has no numeric timestamp, throws
                // JSONException. That exception is wrapped below so callers only handle
                // IOException.
                json = new JSONObject(AppFiles.read(context, filename));
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Moving to LOADED only from LOADING keeps a CANCELLED that the main thread set during
            // the read.
            if (state == FileState.LOADING) state = FileState.LOADED;
        }

        /** The playlist of the loaded file. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // id is required and throws when absent. Every other header field and track field
                // falls back to null through optString.
                Playlist result = new Playlist(json.getString("id"), json.optString("title", null));
                result.subtitle = json.optString("subtitle", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.link = json.optString("link", null);
                result.category = json.optString("category", null);
                result.options = json.optString("options", null);
                // The tracks array is required, so a file without one fails the read just as a
                // missing id does.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("title", null), track.optString("url", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                return result;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                // Only a file made with PlaylistFile(playlist) has a playlist to write here.
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title).put("url", track.url)
                            .put("description", track.description).put("type", track.type));
                }
                // put with a null value leaves the key out, so null fields are absent from the
                // file, and readPlaylist's optString fallbacks restore them as null.
                json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("subtitle", playlist.subtitle)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("link", playlist.link)
                        .put("category", playlist.category).put("options", playlist.options)
                        .put("tracks", tracks);
                AppFiles.write(context, filename, json.toString());
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // As in load, a CANCELLED set while writing is not overwritten with SAVED.
            if (state == FileState.SAVING) state = FileState.SAVED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }
    }
}
