/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each job moves a status
 * through setStatus, which keeps it in a volatile field and in private shared preferences, so the
 * static readStatus helpers can query it from other components. Results go out as local
 * broadcasts. Loads and expansions also replace the static currentPlaylist, which EXPAND and SAVE
 * read, so one of them (or setCurrentPlaylist) must run first. A CANCEL intent is caught in
 * onStartCommand, which flags the running loader or expander and stops the service.
 */
package com.brilaRia.mohamedhamaki;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

    private static final String APP_PREFIX = "com.example.tracks.";
    private static final String PACKAGE_PREFIX = APP_PREFIX + "Audioplayer_1585956637_459047ff38.PlaylistManager.";

    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = APP_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = APP_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = APP_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = APP_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = APP_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = APP_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = APP_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String SHARE_PREFERENCES_PLAYLIST_MANAGER = APP_PREFIX + "Audioplayer_1585956637_459047ff38.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Equals 86,400,000 ms and is the default maximum age when a LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final int MILLISEC_PER_DAY = 1000 * 60 * 60 * 24;
    /**
     * A maximum age of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final long NEVER_EXPIRE = 0;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. Once
     * set, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus. The broadcast helpers copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every caller in the process, not held per service instance. It is written by the
     * loaded and expanded broadcasts and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can reach the job in
     * progress and cancel it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1585956637_459047ff38_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, and an unrecognised action does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the caller omits the age, so a plain LOAD intent
                // rejects files older than 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISEC_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result. Even if a playlist was read, a flag set
                    // during the load reports CANCELLED_LOADING and drops the playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // loadPlaylist has already set the reason (STALE, NOT_FOUND or
                        // ERROR_LOADING), and that status travels in the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no playlist left by an earlier load or expansion, the job ends as
                // ERROR_EXPANDING with neither id in the broadcast.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four ids default to 0, which is not a valid resource id, so
                    // getStringArray below throws unless the caller supplies each one.
                    final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string is excluded here. A missing filename still yields true,
                    // and savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel received before this point stops the job before any builder exists.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field so a CANCEL arriving during addTracks can reach
                            // it.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(resFilesId);
                                String[] titles = r.getStringArray(resTitlesId);
                                String[] descriptions = r.getStringArray(resDescriptionsId);
                                String[] trackTypes = r.getStringArray(resTrackTypesId);
                                // Carries the source playlist's metadata over to the builder,
                                // which the constructor gives only an id and a title.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.link = playlist.link;
                                expandedPlaylist = playlistExpander.
                                        addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build, so a cancel raised mid-expansion discards the result
                    // even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told first, then the broadcast listeners, and only
                        // then is the file written, when requested.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough. Other paths return null, and all but a cancel set the status that gives the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    playlist = null;
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: a maxAge of 86,400,000 and a timestamp 90,000,000 ms ago give an
                    // age of 90,000,000, which is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE.
                    final long age = now - playlistLoader.timestamp;
                    if ((maxAgeInMillis > NEVER_EXPIRE) && (age < 0 || (age > maxAgeInMillis))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is parsed, and the audio service learns of the
                        // playlist before onHandleIntent broadcasts it.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from other
                // I/O errors.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast. Success returns early after SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier job, so a later cancel or onDestroy targets this
            // save.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(SHARE_PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent bc = new Intent();
            bc.setAction(BROADCAST_PLAYLIST_LOADED);
            bc.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced only when a broadcast is actually sent.
            currentPlaylist = playlist;
            bc.putExtra(EXTRA_FILENAME, filename);
            bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bc);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent bc = new Intent();
        bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_STATUS, status.name());
        bc.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bc);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent bc = new Intent();
            bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
            bc.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bc);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bc = new Intent();
        bc.setAction(BROADCAST_PLAYLIST_SAVED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bc);
    }

    /**
     * Status always goes in. Filename and playlist id are added only when known, so receivers must
     * treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bc = new Intent();
        bc.setAction(BROADCAST_ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bc.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bc);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent would queue the cancel behind the
        // very job it is meant to stop.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone, so shutdown does not flag a write
        // in progress as cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN until some job has stored a status. After that it returns the last stored
     * value, even if that job has finished.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARE_PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws if the stored text names no PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the stored status, so any component can use them without binding to the
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets a max age of 0, so a load started through this helper never rejects a file as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(AudioplayerPlaylistManager.ACTION_LOAD,
                null,
                context,
                AudioplayerPlaylistManager.class);
        i.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, AudioplayerPlaylistManager.NEVER_EXPIRE);
        return i;
    }
}
