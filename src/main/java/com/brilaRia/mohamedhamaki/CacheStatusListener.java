package com.brilaRia.mohamedhamaki;

/** Told of every change of an item's CacheState in an AudioCacheMap. */
public interface CacheStatusListener {
    /**
     * Called with the map's lock held, and only when the state really changes.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
