/*
 * Runs an in-process HttpServer with five fixed answers and has AudioCacheService download from
 * it, through DOWNLOAD intents and requestDownload. Each handler records the request path with its
 * Accept header, so the tests can check what the downloader asked for. The tests wait on counts of
 * DOWNLOADED, ALREADY_IN_CACHE and ERROR broadcasts. They then check item states, file paths and
 * contents, the autoplay broadcast and the foreground notification.
 */
package com.brilaRia.mohamedhamaki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads into the audio cache, against an HTTP server that the test runs on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String CACHE = AudioCacheServiceTest.CACHE;
    private static final String EXTRA = AudioCacheServiceTest.EXTRA;
    private static final byte[] A = "first track's bytes".getBytes();
    /**
     * Twenty thousand zero bytes, sent as 19 chunks of 1024 bytes and a last chunk of 544.
     */
    private static final byte[] B = new byte[20000];

    private HttpServer server;
    private ExecutorService executor;
    /**
     * Handlers run on executor threads, so this list must accept additions from them while the
     * test reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private String base;
    private Host host;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    private void serve(String path, final int status, final String type, final byte[] body, final int pauseMillis) {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing body.length sends a fixed Content-Length, so the client knows where the body
            // ends.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    // With a pause of 100 ms, the 1 MiB slow body takes 1024 chunks and over 100
                    // seconds, long enough to cancel it midway.
                    Thread.sleep(pauseMillis);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so the slow answer cannot hold up the
        // others.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        serve("/a.mp3", 200, "audio/mpeg", A, 0);
        serve("/b.mp3", 200, "audio/mpeg", B, 0);
        serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes(), 0);
        serve("/missing", 404, "text/plain", "not here".getBytes(), 0);
        serve("/slow.mp3", 200, "audio/mpeg", new byte[1 << 20], 100);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new Host();
        broadcasts = host.listen(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR");
        cache = AudioCacheServiceTest.bind(host);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts handlers still sleeping between chunks, such as an unfinished
        // slow answer.
        executor.shutdownNow();
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) if ((CACHE + "broadcast." + action).equals(intent.getAction())) n++;
        return n;
    }

    @Test
    public void downloadsLandInTheCacheAndACachedUriIsAlreadyInCache() throws Exception {
        cache.setCacheName("downloads.cache");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Two downloads are requested in two ways: a DOWNLOAD intent carrying an autoplay
        // PendingIntent for a.mp3, and a direct requestDownload for b.mp3.
        host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", base + "/a.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        assertTrue(cache.requestDownload(base + "/b.mp3", false, false, null));
        host.await(() -> count("DOWNLOADED") == 2);

        assertTrue(cache.isCached(base + "/a.mp3") && cache.isCached(base + "/b.mp3"));
        File a = new File(cache.getFilePath(base + "/a.mp3"));
        assertEquals(cache.getCacheDirectory(), a.getParent());
        assertArrayEquals(A, Files.readAllBytes(a.toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(cache.getFilePath(base + "/b.mp3")).toPath()));
        // The autoplay PendingIntent fired, so its action is the first broadcast sent.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals(new HashSet<>(Arrays.asList("/a.mp3 audio/*", "/b.mp3 audio/*")), new HashSet<>(requests));
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());

        // a.mp3 is already cached, so the request is answered with ALREADY_IN_CACHE, no service is
        // started and the foreground notification ends.
        assertTrue(cache.requestDownload(base + "/a.mp3", false, false, null));
        host.await(() -> count("ALREADY_IN_CACHE") == 1);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAnd404EndInErrorWithMessageAndNoFile() throws Exception {
        cache.setCacheName("errors.cache");
        cache.requestDownload(base + "/page", false, false, null);
        cache.requestDownload(base + "/missing", false, false, null);
        host.await(() -> count("ERROR") == 3);
        // The first ERROR is the missing errors.cache file; the downloads' messages follow.
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertTrue(broadcasts.get(2).getStringExtra(EXTRA + "FILE").contains("404"));
        for (String uri : new String[]{base + "/page", base + "/missing"}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            // The item still has a file path, but no file exists there after the error.
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelDuringASlowAnswerEndsCancelledWithoutFile() throws Exception {
        cache.setCacheName("cancel.cache");
        final String uri = base + "/slow.mp3";
        cache.requestDownload(uri, false, false, null);
        // Cancelling only once some bytes are on disk makes sure the download is in mid-transfer.
        host.await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING
                && new File(cache.getFilePath(uri)).length() > 0);
        cache.cancelDownload(uri);
        host.await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        // Cancelling also removes the partial file.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void downloadFinishedForAnotherCacheIsRecordedInThatCachesFile() throws Exception {
        cache.setCacheName("first.cache");
        cache.requestDownload(base + "/a.mp3", false, false, null);
        // The active cache is switched while a.mp3 downloads, so the result is recorded in
        // first.cache's file and not in second.cache.
        cache.setCacheName("second.cache");
        host.await(() -> count("DOWNLOADED") == 1);
        assertFalse(cache.isTracked(base + "/a.mp3"));
        AudioCacheMap first = AudioCacheMap.read(host.app, "first.cache");
        assertTrue(first.isCached(base + "/a.mp3"));
        assertArrayEquals(A, Files.readAllBytes(new File(first.getFilePath(base + "/a.mp3")).toPath()));
    }

    @Test
    public void requestDownloadRefusesAnEmptyUriAndWorksOnlyOnline() throws Exception {
        cache.setCacheName("offline.cache");
        assertFalse(cache.requestDownload("", false, false, null));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request is refused, and no foreground notification is ever
        // posted.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.requestDownload(base + "/a.mp3", false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }
}
