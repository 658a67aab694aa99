/*
 * Runs playlist loading, expanding and saving as background work. ACTION_LOAD, ACTION_EXPAND and
 * ACTION_SAVE requests are handled one at a time in onHandleIntent. ACTION_CANCEL is acted on at
 * once in onStartCommand, which flags the request and cancels the active loader or expander. Each
 * action records a PlaylistStatus both in the status field and in SharedPreferences, so other
 * components can poll it through readStatus and its helpers. Results go out as local broadcasts,
 * and a loaded or expanded playlist is kept in the static currentPlaylist, which expand and save
 * then read.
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

public class Audioplayer_1585956637_4132cec2d1_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile; code outside the service reads the stored copy through readStatus instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand, and checked by the load and expand branches
	 * of onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of the service and outlives one; load and expand
	 * replace it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The PlaylistFile of the latest load or save, kept so a cancel or onDestroy can set its state
	 * to CANCELLED while it works.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * The builder of the latest expand, kept so a cancel or onDestroy can call cancel on it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * onHandleIntent dispatches on these actions, and ACTION_CANCEL is also caught earlier in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.example.mohamedhamaki.Audioplayer_1585956637_4132cec2d1.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.example.mohamedhamaki.Audioplayer_1585956637_4132cec2d1.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.example.mohamedhamaki.Audioplayer_1585956637_4132cec2d1.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.example.mohamedhamaki.Audioplayer_1585956637_4132cec2d1.PlaylistManager.action.CANCEL";
	
	/**
	 * Each broadcast is local, carries CATEGORY_DEFAULT and, where known, the filename and
	 * playlist id extras.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.mohamedhamaki.Audioplayer_1585956637_4132cec2d1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.mohamedhamaki.Audioplayer_1585956637_4132cec2d1.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.mohamedhamaki.Audioplayer_1585956637_4132cec2d1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.mohamedhamaki.Audioplayer_1585956637_4132cec2d1.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.example.mohamedhamaki.Audioplayer_1585956637_4132cec2d1.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.example.mohamedhamaki.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.example.mohamedhamaki.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mohamedhamaki.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = "com.example.mohamedhamaki.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.mohamedhamaki.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mohamedhamaki.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mohamedhamaki.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum age of a saved playlist for a load: a missing extra means DEFAULT_MAX_AGE_MILLISECS,
	 * and zero or less skips the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mohamedhamaki.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
	/**
	 * Name of the PlaylistStatus at the time of an error or not-loaded broadcast.
	 */
	public static final String EXTRA_STATUS = "com.example.mohamedhamaki.PlaylistManager.extra.STATUS";
	
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours * 60 minutes * 60 seconds * 1000 millisecs
					
	public Audioplayer_1585956637_4132cec2d1_PlaylistManager() 
	{
		super("Audioplayer_1585956637_4132cec2d1_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// local broadcasts within the app
        this.broadcaster = LocalBroadcastManager.getInstance(this);        
	}
	
	
	@Override
    public void onDestroy() 
	{
		// stop unfinished file work unless saving; saving is allowed to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		// A builder that has not finished is cancelled as well, whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
        super.onDestroy();
    }	

	/**
	 * Keeps the in-memory status and the stored copy in step; every status change in this class
	 * goes through here.
	 */
	private void setStatus(PlaylistStatus status)
	{		
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences prefs;
		if ((prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE)) != null)
		{
			SharedPreferences.Editor editor;
			
			if ((editor = prefs.edit()) != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next step, such
				// as a broadcast, runs.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
                
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(intent);
	}
		
	/**
	 * Requests a load with a maximum age of 0, which turns off the age check in loadPlaylist, so
	 * the file's timestamp is ignored.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585956637_4132cec2d1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Common prefix of every ACTION_ and BROADCAST_ constant above, but not of the EXTRA_ keys.
	 */
	public static String getActionPrefix()
	{
		return "com.example.mohamedhamaki.Audioplayer_1585956637_4132cec2d1.PlaylistManager.";
	}
		
	/**
	 * Reads the stored status from any context; saveStatus stores value.name(), which valueOf
	 * turns back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences prefs;
		// UNKNOWN unless a status has been stored
		PlaylistStatus estatus = PlaylistStatus.UNKNOWN;		
		
		if ((prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE)) != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				estatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return estatus;
	}
	
	/**
	 * True while the stored status records a load or expand as under way.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus estatus = readStatus(context);
		
		return estatus == PlaylistStatus.LOADING || 
		  estatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus estatus = readStatus(context);

		return estatus == PlaylistStatus.SAVING || 
		  estatus == PlaylistStatus.EXPANDING;
	}
		
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Runs on the main thread for each start request before it is queued, so a cancel takes effect
	 * while another request is still on the worker thread; super then queues it, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
									
				if (loader != null)
				{					
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
					
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Asks the system to stop the service, which leads to onDestroy.
				stopSelf();			
			}
		}
		
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Reads the file header, rejects a stale file, then reads the playlist. Returns null on
	 * failure with the reason left in status, except after a cancelled read, where status stays
	 * LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
				
		loader = new Playlist.PlaylistFile();
		
		if (loader != null)
		{
			try
			{
				// Taken before the read, so the age is measured from when the load started.
				long currentMillis = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled header read returns null and is reported as cancelled by the caller; a
				// failed one is an ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// age of the saved playlist; a non-positive maximum age disables the check
				long millisElapsed = currentMillis - loader.timestamp;				
				
				// With maxAgeMillis 86400000 and a timestamp 90000000 ms old, elapsed exceeds the
				// limit and the result is STALE; a timestamp later than now gives a negative
				// elapsed and is stale too.
				if (maxAgeMillis > 0 && 
					(millisElapsed < 0 || millisElapsed > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}    		
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Runs on the IntentService worker thread one intent at a time, so load, expand and save never
	 * overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent broadcast;
																			
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so readStatus callers see the load as under way.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);// 1 day
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);					
				
				// Cancellation wins over whatever loadPlaylist reported: even a playlist that was
				// read is discarded and CANCELLED_LOADING is sent as an error.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
								
				if (playlist != null)
				{	

					if (playlist != null)
					{
												
						broadcast = new Intent();
				        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // The static playlist is set before the broadcast so receivers calling
				        // getCurrentPlaylist get the new one.
				        setCurrentPlaylist(playlist);
				        
				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        
				        broadcaster.sendBroadcast(broadcast);					        				        
					}
				}
				else
				{
			        broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        
			        // Carries the reason loadPlaylist stored, such as STALE or NOT_FOUND.
			        broadcast.putExtra(EXTRA_STATUS, status.name());
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        
			        broadcaster.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expanding builds a new playlist from four string-array resources on top of the
				// current playlist's id, title and properties.
				setStatus(PlaylistStatus.EXPANDING);
				String currentPlaylistId;
				Playlist playlist, currentPlaylist = Audioplayer_1585956637_4132cec2d1_PlaylistManager.getCurrentPlaylist();
				
				if (currentPlaylist != null)
				{
					// Captured now so that later error broadcasts name the playlist being
					// expanded.
					currentPlaylistId = currentPlaylist.id;
				
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs both the flag and a filename other than the empty
					// string.
					boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					playlist = null;
					
					// A cancel that arrived before the build skips the resource reads entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{ 
						Resources resources = getResources();
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

							if (expander != null)
							{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// the expanded playlist keeps the properties of the current one
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								playlist = expander
								  .addTracks(files, titles, descriptions, trackTypes)
								  .build();
							}
						}
					}

					// A cancel during the build, from onStartCommand or onDestroy, marks the
					// builder cancelled, and the built result is then dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}				

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{												
							broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        // As in the load branch, the static playlist is replaced before
					        // broadcasting and before the optional save, which writes this new
					        // playlist.
					        setCurrentPlaylist(playlist);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        
					        broadcaster.sendBroadcast(broadcast);						        				        
						}
						
						if (saveAfterExpanding)
						{
							// savePlaylist moves status through SAVING to SAVED or ERROR_SAVING
							// and sends its own broadcast, so one expand can send two broadcasts.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					// No playlist has been loaded or expanded yet, so there is nothing to expand
					// and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(Audioplayer_1585956637_4132cec2d1_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
				
	}

	/**
	 * Writes the playlist to filename through a fresh PlaylistFile. Success returns early, so the
	 * error status at the end is reached only for a null playlist, a null or empty filename, or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			// Set here as well because the expand branch calls this directly, and onDestroy leaves
			// the loader running while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * Key and file name of the SharedPreferences entry that holds the status for setStatus and
	 * readStatus.
	 */
	public static final String PREF_STATUS = "STATUS";
	public static final String PREF_FILE = "com.example.mohamedhamaki.Audioplayer_1585956637_4132cec2d1.PlaylistManager";
		
}
