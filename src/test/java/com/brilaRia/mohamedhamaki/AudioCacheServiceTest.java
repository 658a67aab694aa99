/*
 * Drives AudioCacheService through its public methods and through intents naming CACHE actions. It
 * then checks the collected broadcasts, the saved cache files and what the service reports for
 * each URI. The work runs on helper services and threads, so each test waits with host.await for a
 * broadcast or state instead of assuming when the work ends.
 */
package com.brilaRia.mohamedhamaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** AudioCacheService started and bound as Android does, with the helper services it starts run. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * An action is this prefix plus "action." and the verb, and a broadcast is this prefix plus
     * "broadcast." and the result, for example CACHE + "broadcast.SAVED".
     */
    static final String CACHE = "com.brilaRia.mohamedhamaki.AudioCache.";
    static final String EXTRA = "com.brilaRia.mohamedhamaki.extra.";

    private Host host;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    /**
     * Binds the way an in-process client does: onBind's ServiceBinder is cast back to reach the
     * very service instance the test drives. The cast is unchecked because the type parameter is
     * erased.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheService bind(Host host) {
        AudioCacheService service = host.service(AudioCacheService.class);
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    static boolean received(List<Intent> broadcasts, String action) {
        // Matches the full action name, and one matching broadcast among those collected is
        // enough.
        for (Intent intent : broadcasts) if ((CACHE + "broadcast." + action).equals(intent.getAction())) return true;
        return false;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The listener is registered before the service is bound.
        broadcasts = host.listen(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.DELETED");
        cache = bind(host);
    }

    private Intent command(String action) {
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
    }

    /** A saved cache file holding, for each URI, a cached item at the path that follows it. */
    private void writeCache(String name, String... uriAndPath) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < uriAndPath.length; i += 2) {
            map.setFilePath(uriAndPath[i], uriAndPath[i + 1]);
            map.setItemFlag(uriAndPath[i], true);
            map.setItemState(uriAndPath[i], CacheItem.CacheState.DOWNLOADED);
        }
        map.write(host.app, name);
    }

    private String cachedFile(String name) throws Exception {
        File file = new File(cache.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        // createNewFile returns false for a file that already exists, so each name must be new
        // within a test.
        assertTrue(file.createNewFile());
        return file.getAbsolutePath();
    }

    @Test
    public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        cache.setCacheName("save.cache");
        cache.setItemSizeAndState("http://host/a.mp3", 42, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag("http://host/a.mp3", true);
        host.app.startService(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runStartedServices();
        // A change made while the saver runs is still unsaved when it answers.
        Thread.sleep(5);
        cache.setItemState("http://host/b.mp3", CacheItem.CacheState.QUEUED);
        host.await(() -> received(broadcasts, "SAVED"));
        broadcasts.clear();
        // b changed after the first save began, so this second only-if-changed request still
        // saves, and the file read below holds b.
        host.app.startService(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.await(() -> received(broadcasts, "SAVED"));
        AudioCacheMap saved = AudioCacheMap.read(host.app, "save.cache");
        assertTrue(saved.isCached("http://host/a.mp3"));
        assertEquals(42, saved.getCacheItem("http://host/a.mp3").size);
        assertTrue(saved.isTracked("http://host/b.mp3"));

        assertTrue(host.app.getFileStreamPath("save.cache").delete());
        // Nothing has changed since the second save, so this request starts no helper service and
        // the deleted file stays absent.
        host.app.startService(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runStartedServices();
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(host.app.getFileStreamPath("save.cache").exists());
    }

    @Test
    public void loadCacheReadsTheSavedMapBackAndAMissingFileIsAnError() throws Exception {
        cache.setCacheName("load.cache");
        // load.cache does not exist yet, so naming it as the active cache ends in an ERROR
        // broadcast.
        host.await(() -> received(broadcasts, "ERROR"));
        String path = cachedFile("a.mp3");
        writeCache("load.cache", "http://host/a.mp3", path);
        host.app.startService(command("LOAD_CACHE"));
        host.await(() -> received(broadcasts, "LOADED"));
        assertTrue(cache.isCached("http://host/a.mp3"));
        assertEquals(path, cache.getFilePath("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem("http://host/a.mp3").state);

        // Another file loads into the registry without becoming active, as often as it is asked.
        final List<Intent> loaded = host.listen("com.brilaRia.mohamedhamaki.AudioCacheLoader.broadcast.LOADED");
        writeCache("other.cache", "http://host/o.mp3", path);
        for (int i = 1; i <= 2; i++) {
            final int count = i;
            // FILENAME names a file other than the active one. Each request must bring its own
            // loader LOADED broadcast, counted 1 and then 2.
            host.app.startService(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"));
            host.await(() -> loaded.size() == count);
        }
        assertTrue(AudioCacheService.findMap("other.cache").isCached("http://host/o.mp3"));
        assertFalse(cache.isTracked("http://host/o.mp3"));
    }

    @Test
    public void mergeFoldsAnotherCacheInDeletesItsFileAndRemembersMissingOnes() throws Exception {
        final List<Intent> notFound = host.listen("com.brilaRia.mohamedhamaki.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        cache.setCacheName("active.cache");
        // active.cache does not exist, so naming it produces the first FILE_NOT_FOUND.
        host.await(() -> notFound.size() == 1);
        cache.setItemState("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
        writeCache("other.cache", "http://host/b.mp3", cachedFile("b.mp3"));
        cache.mergeCache("other.cache");
        // A merge is finished once the service reports LOADED and the merged file has been
        // deleted.
        host.await(() -> received(broadcasts, "LOADED") && !host.app.getFileStreamPath("other.cache").exists());
        assertTrue(cache.isTracked("http://host/a.mp3"));
        assertTrue(cache.isCached("http://host/b.mp3"));

        // The merged file is gone, so merging it again starts no service.
        cache.mergeCache("other.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
        cache.mergeCache("absent.cache");
        host.await(() -> notFound.size() == 2);
        // A file already found absent is remembered, so a second merge of it starts nothing
        // either.
        cache.mergeCache("absent.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void deleteRemovesACachedFileAndRefusesAnUncachedUri() throws Exception {
        String path = cachedFile("d.mp3");
        writeCache("delete.cache", "http://host/d.mp3", path);
        cache.setCacheName("delete.cache");
        host.await(() -> received(broadcasts, "LOADED"));
        host.app.startService(command("DELETE").putExtra(EXTRA + "FROM_URI", "http://host/d.mp3"));
        host.await(() -> received(broadcasts, "DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached("http://host/d.mp3"));
        assertFalse(cache.deleteCachedFile("http://host/not-cached.mp3"));
    }

    @Test
    public void mapPastItsSizeDeletesTheOldestFilesAndReportsAFailedDelete() throws Exception {
        String path = cachedFile("old.mp3");
        String missing = new File(cache.getCacheDirectory(), "gone.mp3").getAbsolutePath();
        // gone.mp3 is tracked but has no file on disk, so deleting it fails.
        writeCache("evict.cache", "http://host/old.mp3", path, "http://host/gone.mp3", missing);
        cache.setCacheName("evict.cache");
        host.await(() -> received(broadcasts, "LOADED"));
        // Adding defaultCacheSize new items to the two loaded ones puts the map two items past its
        // size, so the oldest entries are evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setItemState("http://host/new" + i + ".mp3", CacheItem.CacheState.QUEUED);
        }
        // There are three broadcasts: LOADED, then DELETED for old.mp3, then the ERROR for
        // gone.mp3.
        host.await(() -> received(broadcasts, "DELETED") && broadcasts.size() == 3);
        assertFalse(new File(path).exists());
        assertFalse(cache.isTracked("http://host/old.mp3"));
        Intent error = broadcasts.get(2);
        assertEquals(CACHE + "broadcast.ERROR", error.getAction());
        // The message is the unable_to_delete_file string formatted with the absent file's path.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, missing), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
