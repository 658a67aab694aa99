package com.brilaRia.mohamedhamaki;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * URI to CacheItem, holding at most maxSize entries. Past that the least recently used entry is
 * dropped and its cached file deleted; the outcome goes to deleteListener. Every state change goes
 * to statusListener. The map is shared between the service and the helper services' worker
 * threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleteResult(String url, String filePath, boolean success);
    }

    /**
     * With maxSize 0 each put is dropped at once, so this map never holds an entry; a dropped
     * entry with flag set still has its file deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheDeleteListener deleteListener;
    CacheStatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: get and put move an entry to the end, so iteration runs least recently
        // used first and lookups count as use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put of a new key, so size is at most maxSize + 1 here. For
                // example, with maxSize 2 a third new URI drops the eldest.
                if (size() <= maxSize) return false;
                // Runs inside the put, so it holds this map's lock whenever the put came from a
                // synchronized method.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(final String url, CacheItem item) {
        final String path = item.filePath;
        // Only a cached entry with a path gets its file deleted. An entry with flag false, such as
        // a partial download, leaves its file as it is.
        if (item.flag && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onResult(boolean success) {
                    // deleteListener is read when the delete finishes, after the entry has already
                    // left the map; with null the outcome goes nowhere.
                    if (deleteListener != null) deleteListener.onDeleteResult(url, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * Setters go through here, so a setter on an unknown URI starts tracking it and may evict the
     * eldest entry.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Puts all of other's entries into this map; other's entry wins for a URI both hold. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks other as well, so its entries can't change while they are copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // The CacheItem objects are shared, not copied, so afterwards both maps change the
                // same items; going past maxSize evicts the eldest entries.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean isTracked(String uri) {
        // containsKey leaves the access order alone, unlike get.
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.flag;
    }

    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a fresh item that is not stored, so changes made to it never reach
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemState(String uri) {
        return getCacheItem(uri).state;
    }

    public synchronized void setItemState(String uri, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        // Setting the state it already has is silent; the listener hears only real changes.
        if (item.state != state) {
            item.state = state;
            // The listener is called while this map's lock is held.
            if (statusListener != null) statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setItemFlag(String uri, boolean flag) {
        obtain(uri).flag = flag;
    }

    public synchronized void setItemSize(String uri, int size) {
        obtain(uri).size = size;
    }

    public synchronized void setItemSizeAndState(String uri, int size, CacheItem.CacheState state) {
        // Both are set under one lock, so a reader never sees the new size with the old state.
        setItemSize(uri, size);
        setItemState(uri, state);
    }

    public synchronized String getFilePath(String uri) {
        return getCacheItem(uri).filePath;
    }

    public synchronized void setFilePath(String uri, String path) {
        obtain(uri).filePath = path;
    }

    /** The file a tracked, not yet cached URI is being downloaded to; "" otherwise. */
    public synchronized String getPartialPath(String uri) {
        CacheItem item = items.get(uri);
        // Answers "" both for an untracked URI and for one already cached.
        return item != null && !item.flag ? item.filePath : "";
    }

    /** A file in the cache directory for a new download of uri, named after the URI. */
    public String createPartialPath(String uri) {
        // nameUUIDFromBytes gives the same UUID for the same bytes, so a URI always maps to the
        // same file name. No map state is used, so no lock is needed.
        return new File(getCacheDirectory(), UUID.nameUUIDFromBytes(uri.getBytes()).toString()).getAbsolutePath();
    }

    /** The cache directory, in the app's own storage. */
    public String getCacheDirectory() {
        // AudioplayerApp.getContext answers null until the application's onCreate has run.
        return new File(AudioplayerApp.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** Writes the entries, least recently used first, to the app file. */
    public synchronized void write(Context context, String filename) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // The entries go out least recently used first; read puts them back in file order,
            // which restores that order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                        .put("path", item.filePath).put("size", item.size).put("flag", item.flag));
            }
            AppFiles.write(context, filename, array.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map written by write; throws FileNotFoundException when the file is missing. */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        // A null deleteListener, and a limit of defaultCacheSize: when the file holds more entries
        // than that, the eldest are dropped while reading and their cached files deleted
        // unannounced.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(AppFiles.read(context, filename));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A key that appears twice reuses its entry, and the later values win.
                CacheItem item = map.obtain(o.getString("key"));
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below turns into an IOException.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.filePath = o.getString("path");
                item.size = o.getInt("size");
                item.flag = o.getBoolean("flag");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A malformed file surfaces as a plain IOException, not FileNotFoundException, so the
            // loader answers ERROR rather than FILE_NOT_FOUND.
            throw new IOException(e);
        }
        return map;
    }
}
