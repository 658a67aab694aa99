package com.brilaRia.mohamedhamaki;

/**
 * One URI's entry in an AudioCacheMap: its download state, the file it is (or will be) stored in,
 * its size, and whether that file is in the cache.
 */
public class CacheItem {
    /**
     * Names are stored via name() and read back with valueOf, so renaming a constant makes
     * existing cache files unreadable.
     */
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    public String filePath = "";
    public int size;
    /** True when the file at filePath is in the cache. */
    public boolean flag;

    /** What an unknown URI answers: READY, no file, not cached. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
