/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the loaded playlist in a static field that the whole process shares. onHandleIntent
 * dispatches on the intent action to loadPlaylist, to an in-place expansion that builds tracks
 * from resource string arrays, or to savePlaylist, and reports each outcome as a local broadcast.
 * Every status change goes through setStatus, which keeps it in a field and in private shared
 * preferences so readStatus and the is... helpers can query it from other components. A cancel
 * intent is caught in onStartCommand, on the main thread, so it can stop the loader or builder
 * while an earlier request is still being handled.
 */
package com.brilaRia.mohamedhamaki;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585956636_7b40bd26a8_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance for the life of the process; it is set by a
	 * successful load or expansion or by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These three fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Never cleared in this class, so once a cancel arrives it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1585956636_7b40bd26a8_PlaylistManager() {
		super("Audioplayer_1585956636_7b40bd26a8_PlaylistManager");
	}

	/**
	 * Preferences file that holds only the STATUS key, written by saveStatusPref and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.sampledev.mohamedhamaki.Audioplayer_1585956636_7b40bd26a8.PlaylistManager";

	private static final String PREFIX = "com.sampledev.mohamedhamaki.Audioplayer_1585956636_7b40bd26a8.PlaylistManager.";

	private static final String STATUS = "STATUS";
	
	private static final String EXTRA_PREFIX = "com.sampledev.mohamedhamaki.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
			
	/**
	 * Broadcasts go out only through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when
	 * maxAge > 0; the one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585956636_7b40bd26a8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		long maxAge = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled; every broadcast helper below depends on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, which is the only point where a cancel
	 * can reach work already running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// loadPlaylist checks isCancelled after load returns, so this makes it drop
					// the result.
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is left to finish: the loader is only marked cancelled when status
		// is not SAVING.
		if (status != PlaylistStatus.SAVING && (loader != null && (loader
				.isLoading() || loader.isSaving())) ) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only if loading finished, was neither cancelled nor failed, and is fresh;
	 * otherwise it returns null with the status set, except on cancel, where status stays LOADING
	 * and the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed() ) {
					// keep playlist null, as we haven't completed loading.
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// load the playlist
					final long age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms before
					// now, age exceeds maxAge and the result is STALE; a timestamp later than now
					// gives a negative age and is stale too.
					if (maxAge > 0 && (age < 0 || age > maxAge) ) {
						// it's stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service is told before the caller assigns currentPlaylist and
						// sends the loaded broadcast.
						AudioService
							.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; success returns early so that path is skipped, and an IOException falls through
	 * to it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so once this returns readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS, status);
	}
	
	private void saveStatusPref(String pref, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Intents are handled one at a time, in the order they were queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result: a playlist loaded before the cancel is
					// discarded. An expander left from an earlier expand on this instance also
					// counts here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The playlist is null here for a stale file, a missing file or a load
						// failure.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist set (STALE, NOT_FOUND or
						// ERROR_LOADING).
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the currently loaded playlist, using the supplied resources
				Playlist playlist = null;
				Playlist current = currentPlaylist;
				if (current != null) {
					final String playlistId = current.id;
					// A missing resource-ID extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException, and that propagates out of onHandleIntent.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent
							.getStringExtra(Audioplayer_1585956636_7b40bd26a8_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename)
							&& intent
									.getBooleanExtra(
											Audioplayer_1585956636_7b40bd26a8_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
											false);
					// Checked before any work, so a cancel that came first means no builder is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									current.id, current.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Header data taken from the current playlist
								expander.title = current.title;
								expander.subtitle = current.subtitle;
								expander.description = current.description;
								expander.imageUrl = current.imageUrl;

								// combine the files, titles, descriptions and
								// track types into
								// a playlist of tracks.
								playlist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
								
							}
						}
					}
					
					

					// The builder can be cancelled from the main thread while addTracks or build
					// runs, so this is checked before treating the result as success.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (playlist != null) {
						// we've had a successful expansion
						setStatus(PlaylistStatus.EXPANDED);

						// currentPlaylist is only replaced a few lines below.
						AudioService
								.onPlaylistExpanded
								(playlist);

						// The broadcast carries only the ID; the playlist itself is reachable
						// through getCurrentPlaylist, assigned just before sending.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// we've got a new current playlist
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						
						// Runs after the expanded broadcast, so status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is neither a filename nor an ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist to the supplied filename.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The status extra is read from the field, so callers set the status before calling; null
	 * filename or ID extras are simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist without any broadcast or status change.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
