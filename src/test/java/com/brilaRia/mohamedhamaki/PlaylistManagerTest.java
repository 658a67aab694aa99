/*
 * Runs four playlist-manager services through the same scenarios by starting explicit intents in a
 * Robolectric app and checking the local broadcasts they send back. Each parameter pairs a manager
 * class with its action prefix, extra prefix, preferences file and static helpers, so test bodies
 * only assemble names from those strings. Before each test a fresh Host resets local broadcasting,
 * one receiver collects the five result actions, and a header-only playlist becomes current. run
 * starts an intent and waits on that list, and status turns a broadcast into a short comparable
 * string.
 */
package com.brilaRia.mohamedhamaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The four PlaylistManagers, each run as Android runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** What differs between the managers: their names. */
    static final class Manager {
        /**
         * The service class the test intents name as their component; the Host makes one instance
         * of it per test and calls onStartCommand on it directly.
         */
        Class<? extends IntentService> type;
        /**
         * Goes before "action." and "broadcast." names and is stripped again by status, so it must
         * equal the manager's real prefix or the receiver hears nothing and run fails with a
         * timeout after ten seconds.
         */
        String prefix;
        /**
         * Prefix of every extra key both ways: request extras such as FILENAME go under it, and
         * broadcasts return their STATUS under it.
         */
        String extra;
        /**
         * Shared-preferences file whose STATUS entry readStatus and the three predicates read; the
         * last test writes that entry itself.
         */
        String preferences;
        /**
         * Builds the manager's own load intent for a context and file name; tests may add extras
         * such as MAX_AGE_MILLISECS to what it returns.
         */
        BiFunction<Context, String, Intent> loadIntent;
        Supplier<Playlist> current;
        Consumer<Playlist> setCurrent;
        Function<ContextWrapper, PlaylistStatus> readStatus;
        Predicate<ContextWrapper> isExpanding;
        Predicate<ContextWrapper> isLoading;
        Predicate<ContextWrapper> isSaving;

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        Manager a = new Manager();
        a.type = AudioplayerPlaylistManager.class;
        a.prefix = AudioplayerPlaylistManager.getActionPrefix();
        a.extra = "com.example.tracks.PlaylistManager.extra.";
        a.preferences = "com.example.tracks.Audioplayer_1585956637_459047ff38.PlaylistManager";
        a.loadIntent = AudioplayerPlaylistManager::createLoadIntent;
        a.current = AudioplayerPlaylistManager::getCurrentPlaylist;
        a.setCurrent = AudioplayerPlaylistManager::setCurrentPlaylist;
        a.readStatus = AudioplayerPlaylistManager::readStatus;
        a.isExpanding = AudioplayerPlaylistManager::isExpanding;
        a.isLoading = AudioplayerPlaylistManager::isLoadingOrExpanding;
        a.isSaving = AudioplayerPlaylistManager::isSavingOrExpanding;

        Manager b = new Manager();
        b.type = Audioplayer_1585956636_7b40bd26a8_PlaylistManager.class;
        b.prefix = Audioplayer_1585956636_7b40bd26a8_PlaylistManager.getPrefix();
        b.extra = "com.sampledev.mohamedhamaki.PlaylistManager.extra.";
        b.preferences = "com.sampledev.mohamedhamaki.Audioplayer_1585956636_7b40bd26a8.PlaylistManager";
        b.loadIntent = Audioplayer_1585956636_7b40bd26a8_PlaylistManager::buildLoadIntent;
        b.current = Audioplayer_1585956636_7b40bd26a8_PlaylistManager::getCurrentPlaylist;
        b.setCurrent = Audioplayer_1585956636_7b40bd26a8_PlaylistManager::setCurrentPlaylist;
        b.readStatus = Audioplayer_1585956636_7b40bd26a8_PlaylistManager::readStatus;
        b.isExpanding = Audioplayer_1585956636_7b40bd26a8_PlaylistManager::isExpanding;
        b.isLoading = Audioplayer_1585956636_7b40bd26a8_PlaylistManager::isLoadingOrExpanding;
        b.isSaving = Audioplayer_1585956636_7b40bd26a8_PlaylistManager::isSavingOrExpanding;

        Manager c = new Manager();
        c.type = Audioplayer_1585956637_6a062a5512_PlaylistManager.class;
        c.prefix = Audioplayer_1585956637_6a062a5512_PlaylistManager.getPackagePrefix();
        c.extra = "com.sampleapps.mohamedhamaki.PlaylistManager.extra.";
        c.preferences = "com.sampleapps.mohamedhamaki.Audioplayer_1585956637_6a062a5512.PlaylistManager";
        c.loadIntent = Audioplayer_1585956637_6a062a5512_PlaylistManager::createLoadIntent;
        c.current = Audioplayer_1585956637_6a062a5512_PlaylistManager::getCurrentPlaylist;
        c.setCurrent = Audioplayer_1585956637_6a062a5512_PlaylistManager::setCurrentPlaylist;
        c.readStatus = Audioplayer_1585956637_6a062a5512_PlaylistManager::readStatus;
        c.isExpanding = Audioplayer_1585956637_6a062a5512_PlaylistManager::isExpanding;
        c.isLoading = Audioplayer_1585956637_6a062a5512_PlaylistManager::isLoading;
        c.isSaving = Audioplayer_1585956637_6a062a5512_PlaylistManager::isSaving;

        Manager d = new Manager();
        d.type = Audioplayer_1585956637_4132cec2d1_PlaylistManager.class;
        d.prefix = Audioplayer_1585956637_4132cec2d1_PlaylistManager.getActionPrefix();
        d.extra = "com.example.mohamedhamaki.PlaylistManager.extra.";
        d.preferences = Audioplayer_1585956637_4132cec2d1_PlaylistManager.PREF_FILE;
        d.loadIntent = Audioplayer_1585956637_4132cec2d1_PlaylistManager::newLoadIntent;
        d.current = Audioplayer_1585956637_4132cec2d1_PlaylistManager::getCurrentPlaylist;
        d.setCurrent = Audioplayer_1585956637_4132cec2d1_PlaylistManager::setCurrentPlaylist;
        d.readStatus = Audioplayer_1585956637_4132cec2d1_PlaylistManager::readStatus;
        d.isExpanding = Audioplayer_1585956637_4132cec2d1_PlaylistManager::isExpanding;
        d.isLoading = Audioplayer_1585956637_4132cec2d1_PlaylistManager::isLoadingOrExpanding;
        d.isSaving = Audioplayer_1585956637_4132cec2d1_PlaylistManager::isSavingOrExpanding;
        // One single-element row per manager, so the runner makes four test instances and every
        // test runs once per manager.
        return Arrays.asList(new Object[][]{{a}, {b}, {c}, {d}});
    }

    private final Manager manager;
    private Host host;
    private List<Intent> broadcasts;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        // Created before listen, because the Host constructor drops the shared
        // LocalBroadcastManager and a receiver registered earlier would be lost.
        host = new Host();
        // One list collects all five result actions in arrival order, which run and the first test
        // index into.
        broadcasts = host.listen(manager.prefix + "broadcast.PLAYLIST_LOADED", manager.prefix + "broadcast.PLAYLIST_NOT_LOADED",
                manager.prefix + "broadcast.PLAYLIST_EXPANDED", manager.prefix + "broadcast.PLAYLIST_SAVED",
                manager.prefix + "broadcast.ERROR");
        // Every test starts with a current playlist titled "Header"; the first test expects that
        // title back after expanding, saving and reloading, and the second test saves it.
        manager.setCurrent.accept(new Playlist("header", "Header"));
    }

    private Intent action(String name) {
        // An explicit intent: the component lets Host.runStartedServices find the manager class by
        // name, and the data is null.
        return new Intent(manager.prefix + "action." + name, null, host.app, manager.type);
    }

    /** Starts the intent and waits for the manager's next broadcast, which it returns. */
    private Intent run(Intent intent) throws Exception {
        // The size before starting marks where this intent's first broadcast will land; await
        // returns once any newer broadcast arrives, and only that first one is returned.
        final int before = broadcasts.size();
        host.app.startService(intent);
        host.await(() -> broadcasts.size() > before);
        return broadcasts.get(before);
    }

    private String status(Intent broadcast) {
        // Strips the prefix and adds the STATUS extra, which reads "null" when absent; a SAVED
        // broadcast without status gives "broadcast.PLAYLIST_SAVED null".
        return broadcast.getAction().substring(manager.prefix.length()) + " " + broadcast.getStringExtra(manager.extra + "STATUS");
    }

    private List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        // Reduces each track to title, URL and type so playlists compare as string lists;
        // descriptions are left out.
        for (AudioItem track : playlist.tracks) titles.add(track.title + " " + track.url + " " + track.type);
        return titles;
    }

    @Test
    public void expandWithSaveThenLoadGivesTheArraysTracks() throws Exception {
        // Expand builds tracks from four index-aligned string arrays, names the file and asks for
        // a save, so two broadcasts follow.
        Intent expand = action("EXPAND")
                .putExtra(manager.extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(manager.extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(manager.extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(manager.extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(manager.extra + "FILENAME", "expanded.json")
                .putExtra(manager.extra + "SAVE_AFTER_EXPANDING", true);
        assertEquals("broadcast.PLAYLIST_EXPANDED null", status(run(expand)));
        // run returned only the first broadcast; this waits for the save's, which must come
        // second.
        host.await(() -> broadcasts.size() == 2);
        assertEquals("broadcast.PLAYLIST_SAVED null", status(broadcasts.get(1)));
        List<String> expanded = titles(manager.current.get());
        assertSame(manager.current.get(), AudioService.playlist);
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        String[] trackTitles = host.app.getResources().getStringArray(R.array.track_titles);
        String[] types = host.app.getResources().getStringArray(R.array.track_types);
        List<String> expected = new ArrayList<>();
        // Entry i combines element i of the titles, files and types arrays, matching what titles
        // produces for track i.
        for (int i = 0; i < files.length; i++) expected.add(trackTitles[i] + " " + files[i] + " " + types[i]);
        assertEquals(expected, expanded);

        manager.setCurrent.accept(null);
        assertEquals("broadcast.PLAYLIST_LOADED null", status(run(manager.loadIntent.apply(host.app, "expanded.json"))));
        assertEquals(expanded, titles(manager.current.get()));
        assertEquals("Header", manager.current.get().title);
        assertEquals(PlaylistStatus.FRESH, manager.readStatus.apply(host.app));
    }

    @Test
    public void loadOfAnOldMissingOrUnnamedFileLoadsNothing() throws Exception {
        assertEquals("broadcast.PLAYLIST_SAVED null", status(run(action("SAVE").putExtra(manager.extra + "FILENAME", "old.json"))));
        // The saved file is then at least 20 ms old, beyond the 10 ms MAX_AGE_MILLISECS, so the
        // load reports STALE rather than loading it.
        Thread.sleep(20);
        Intent stale = manager.loadIntent.apply(host.app, "old.json").putExtra(manager.extra + "MAX_AGE_MILLISECS", 10L);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", status(run(stale)));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", status(run(manager.loadIntent.apply(host.app, "absent.json"))));
        assertEquals("broadcast.ERROR ERROR_LOADING", status(run(manager.loadIntent.apply(host.app, ""))));
    }

    @Test
    public void saveWithoutPlaylistAndLoadAfterCancelEndInErrors() throws Exception {
        // With no current playlist the save has nothing to write and must answer with an ERROR
        // broadcast.
        manager.setCurrent.accept(null);
        assertEquals("broadcast.ERROR ERROR_SAVING", status(run(action("SAVE").putExtra(manager.extra + "FILENAME", "none.json"))));
        // CANCEL is started without waiting; it stays queued ahead of the load, and the Host hands
        // both to the same manager instance in start order, so the load sees the cancel.
        host.app.startService(action("CANCEL"));
        assertEquals("broadcast.ERROR CANCELLED_LOADING", status(run(manager.loadIntent.apply(host.app, "none.json"))));
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        // Each line is a stored status followed by the expected isExpanding, isLoading and
        // isSaving results; EXPANDING counts as all three, SAVED as none.
        String[] expected = {"EXPANDING true true true", "LOADING false true false", "SAVING false false true", "SAVED false false false"};
        for (String line : expected) {
            String name = line.split(" ")[0];
            // commit writes synchronously, so the reads below see the new value; no service runs
            // in this test.
            host.app.getSharedPreferences(manager.preferences, Context.MODE_PRIVATE).edit().putString("STATUS", name).commit();
            assertEquals(line, manager.readStatus.apply(host.app) + " " + manager.isExpanding.test(host.app) + " "
                    + manager.isLoading.test(host.app) + " " + manager.isSaving.test(host.app));
        }
    }
}
