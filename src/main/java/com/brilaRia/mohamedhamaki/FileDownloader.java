package com.brilaRia.mohamedhamaki;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI with the ACCEPT_HEADER into TO_PATH, one download at a time on the worker
 * thread, and reports DOWNLOADING, PROGRESS and then DOWNLOADED, ERROR (with ERROR_MESSAGE) or
 * CANCELLED. Every broadcast carries the request's extras, so FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME and the autoplay extras go back to the caller. Only a DOWNLOADED download
 * leaves a file.
 */
public class FileDownloader extends IntentService {
    /**
     * Extras keys are this prefix plus a name; the caller's intents must use the same prefix.
     */
    private static final String EXTRA = "com.brilaRia.mohamedhamaki.extra.";
    private static final String ACTION_CANCEL = "com.brilaRia.mohamedhamaki.FileDownloader.action.CANCEL";

    /** Time of the last CANCEL for each URI: a download requested at or before it is cancelled. */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();
    private volatile String downloadingUri;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent reaches queued intents only
     * after the running download ends. Disconnecting stops a download that is blocked in a read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A CANCEL without TIMESTAMP takes the current time, so it cancels every download of
            // the URI requested up to now.
            cancelledAt.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            // Read once, so the null check and disconnect act on the same connection even if the
            // worker clears the field in between.
            HttpURLConnection running = connection;
            // Only a running download of that URI is disconnected; a queued one is caught by
            // isCancelled before it connects.
            if (running != null && uri.equals(downloadingUri)) running.disconnect();
        }
        // CANCEL is also queued by super; onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelledAt.get(uri);
        return cancelled != null && cancelled >= requested;
    }

    private void broadcast(String status, Intent request) {
        AudioCacheSaver.reply(this, "com.brilaRia.mohamedhamaki.FileDownloader.broadcast." + status, request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP counts as time 0, so any recorded CANCEL of the URI cancels
        // it.
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        String errorMessage = null;
        if (!isCancelled(uri, requested)) {
            broadcast("DOWNLOADING", intent);
            try {
                // Set before connection, so when onStartCommand sees a connection the URI beside
                // it is already current.
                downloadingUri = uri;
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                int status = connection.getResponseCode();
                // Status 400 and above is an ERROR, so an error page's body never reaches the
                // file.
                if (status >= 400) throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before ';' is compared: "text/html; charset=utf-8" matches
                // "text/html".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                    throw new IOException("Unacceptable content type " + type);
                // -1 when the server sends no length; passed on unchanged as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long written = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Checked before every read, so a CANCEL stops the copy within one 8192-byte
                    // buffer. The loop ends when read returns -1.
                    for (int n; !isCancelled(uri, requested) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        written += n;
                        Intent progress = new Intent(intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", written)
                                .putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast("PROGRESS", progress);
                    }
                }
            } catch (IOException e) {
                // A disconnect from CANCEL lands here too; the cancel check below wins, so it is
                // reported as CANCELLED.
                errorMessage = e.toString();
            } finally {
                // Cleared so a later CANCEL cannot disconnect a finished connection.
                connection = null;
                downloadingUri = null;
            }
        }
        // Checked again here, so a CANCEL that arrives after the last read still deletes the
        // complete file.
        boolean cancelled = isCancelled(uri, requested);
        if (cancelled || errorMessage != null) file.delete();
        if (cancelled) broadcast("CANCELLED", intent);
        else if (errorMessage != null) broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", errorMessage));
        else broadcast("DOWNLOADED", intent);
    }
}
