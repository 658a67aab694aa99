/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read the last recorded state without a service instance. The static
 * currentPlaylist is set by a successful load or expand, or by setCurrentPlaylist, and it is the
 * input for later EXPAND and SAVE requests. CANCEL is intercepted in onStartCommand on the calling
 * thread, setting flags that the worker checks after loading or building.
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

public class Audioplayer_1585956637_6a062a5512_PlaylistManager extends IntentService {
  /**
   * Written on the worker thread but marked cancelled from onStartCommand or onDestroy on the main
   * thread, hence volatile; it holds the file of the latest load or save.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  /**
   * Set by a CANCEL intent; checked after a load finishes and before an expand builds its
   * playlist.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirror of the last status written to preferences; broadcastError and broadcastPlaylistLoaded
   * copy its name into the STATUS extra.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

  /**
   * Shared by all instances and static callers; EXPAND and SAVE read it, while successful loads
   * and expands replace it.
   */
  static private Playlist currentPlaylist;


  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a load started here accepts a
   * file of any age; an intent without that extra gets the one-day default in onHandleIntent
   * instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent=new Intent(getPackagePrefix()+"action.LOAD",
      null, context, Audioplayer_1585956637_6a062a5512_PlaylistManager.class);

    intent.putExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return(intent);
  }

  /**
   * Returns null when the file is missing, unreadable, failed, cancelled or stale, leaving the
   * reason in status, except a cancel, which sets no status here and is detected by the caller.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist resultPlaylist=null;
    playlistFile=new Playlist.PlaylistFile();

    if (playlistFile!=null) {
      long timeNowMillisecs=System.currentTimeMillis();
      /*
       * If file does not exist or cannot be read, exception
       * will be thrown and caught below.
       */
      try {
        playlistFile.load(this, filename);

        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          /*
           * If maximum age in milliseconds is specified and
           * playlist file is too old, return null playlist.
           */
          long fileAgeMillisecs=timeNowMillisecs-playlistFile.timestamp;

          // Example: a max age of 86,400,000 (one day) and a file timestamped 90,000,000 ms ago
          // gives STALE; a timestamp later than now gives a negative age and is STALE too.
          if (maxAgeMillisecs>0
              && (fileAgeMillisecs<0 || fileAgeMillisecs>maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            resultPlaylist=playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the loaded broadcast goes out, which is also where
            // currentPlaylist gets set.
            AudioService.onPlaylistLoaded(resultPlaylist);
          }
        } else if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return(resultPlaylist);
  }

  /**
   * Reads the same preferences file putStatus writes, so it reflects the last status any instance
   * committed; with no entry it returns UNKNOWN. The stored text goes through valueOf, so it has
   * to be a PlaylistStatus constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status=PlaylistStatus.UNKNOWN;
    SharedPreferences prefs=context.getSharedPreferences(
      "com.sampleapps.mohamedhamaki.Audioplayer_1585956637_6a062a5512.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs!=null) {

      if (prefs.contains("STATUS")) {
        status=PlaylistStatus.valueOf(prefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
      }
    }

    return(status);
  }

  /**
   * Prefix of every action and broadcast string used here; senders and receivers must build names
   * with it to match.
   */
  static public String getPackagePrefix() {
    return("com.sampleapps.mohamedhamaki.Audioplayer_1585956637_6a062a5512.PlaylistManager.");
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audioplayer_1585956637_6a062a5512_PlaylistManager.currentPlaylist=playlist;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise SAVING
   * is recorded before writing and SAVED or ERROR_SAVING after, each outcome broadcast with the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist==null || filename==null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      playlistFile=new Playlist.PlaylistFile(playlist);

      if (playlistFile!=null) {

        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Status must be set before any broadcastError call, since that broadcast reads the field.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status=newStatus;
    putStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent=new Intent();

    intent.setAction(getPackagePrefix()+"broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs=getSharedPreferences(
      "com.sampleapps.mohamedhamaki.Audioplayer_1585956637_6a062a5512.PlaylistManager", MODE_PRIVATE);

    if (prefs!=null) {
      SharedPreferences.Editor editor=prefs.edit();

      if (editor!=null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a static status check made right after sees the new
        // value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent=new Intent();

    intent.setAction(getPackagePrefix()+"broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.STATUS", status.name());
    if (filename!=null) {
      intent.putExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId!=null) {
      intent.putExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() { return(currentPlaylist); }

  static boolean isExpanding(ContextWrapper context) {
    return(readStatus(context)==PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status=readStatus(context);

    return(status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status=readStatus(context);

    // Both this and isLoading report true while the status is EXPANDING.
    return(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
  }


  public Audioplayer_1585956637_6a062a5512_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1585956637_6a062a5512_PlaylistManager");
  }

  @Override public void onCreate() {
    super.onCreate();

    // Created before any intent is handled; every broadcast method relies on it.
    broadcastManager=LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {

    // A file mid-save is left alone while status is SAVING; any other in-progress load or save is
    // marked cancelled.
    if (status!=PlaylistStatus.SAVING && playlistFile!=null &&
        (playlistFile.isLoading() || playlistFile.isSaving())) {
      playlistFile.state=Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if (playlistBuilder!=null &&
        (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent intent) {

    if (intent!=null) {
      final String action=intent.getAction();

      if ((getPackagePrefix()+"action.LOAD").equals(action)) {
        Playlist playlist;

        setStatus(PlaylistStatus.LOADING);
        final String filename=intent.getStringExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.FILENAME");
        // Default when the extra is absent: 1000*60*60*24 = 86,400,000 ms, one day.
        final long maxAgeMillisecs=intent.getLongExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);

        if (filename!=null && !"".equals(filename)) {
          playlist=loadPlaylist(filename, maxAgeMillisecs);

          // Cancellation wins over the result: even a playlist that did load is reported as
          // CANCELLED_LOADING and not made current.
          if (cancelled || (playlistFile!=null && playlistFile.isCancelled())
              || (playlistBuilder!=null && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // A null playlist here goes out as PLAYLIST_NOT_LOADED carrying the status
            // loadPlaylist left.
            broadcastPlaylistLoaded(filename, playlist);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ((getPackagePrefix()+"action.EXPAND").equals(action)) {
        Playlist playlist, newPlaylist;

        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the current playlist, so a load or setCurrentPlaylist must come first;
        // otherwise it ends in ERROR_EXPANDING.
        playlist=currentPlaylist;

        if (playlist!=null) {
          final String oldPlaylistId=playlist.id;
          // These four extras name string-array resources whose entries are read as parallel
          // per-track lists.
          final int filesResId=intent.getIntExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId=intent.getIntExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId=intent.getIntExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int typesResId=intent.getIntExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename=intent.getStringExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.FILENAME");
          final boolean saveAfterExpanding;

          // An empty filename turns saving off; a null filename still reads the flag and, if it is
          // set, savePlaylist rejects it with ERROR_SAVING.
          if ("".equals(filename)) {
            saveAfterExpanding=false;
          } else {
            saveAfterExpanding=intent.getBooleanExtra(
              "com.sampleapps.mohamedhamaki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist==null) {
            newPlaylist=null;
          } else {
            Resources resources=getResources();

            if (resources==null) {
              newPlaylist=null;
            } else {
              // The builder is created with the old id and title, and the old description,
              // category, author and options are copied onto it below.
              playlistBuilder=new Playlist.PlaylistBuilder(playlist.id,
                playlist.title);

              if (playlistBuilder!=null) {
                String[] filenames=resources.getStringArray(filesResId);
                String[] titles=resources.getStringArray(titlesResId);
                String[] descriptions=resources.getStringArray(descriptionsResId);
                String[] types=resources.getStringArray(typesResId);

                playlistBuilder.description=playlist.description;
                playlistBuilder.category=playlist.category;
                playlistBuilder.author=playlist.author;
                playlistBuilder.options=playlist.options;
                newPlaylist=playlistBuilder.addTracks(filenames, titles,
                  descriptions, types).build();
              } else {
                newPlaylist=null;
              }
            }
          }
          // A cancel from onStartCommand while the tracks were being built is seen here and
          // reported with the old id.
          if (playlistBuilder!=null && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          } else if (newPlaylist==null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            // The new playlist becomes current only inside broadcastPlaylistExpanded on the next
            // line.
            AudioService.onPlaylistExpanded(newPlaylist);
            broadcastPlaylistExpanded(oldPlaylistId, newPlaylist);

            // Saving happens after the broadcast, by which point currentPlaylist already points to
            // the new playlist.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getPackagePrefix()+"action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename=intent.getStringExtra(
          "com.sampleapps.mohamedhamaki.PlaylistManager.extra.FILENAME");

        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if ((getPackagePrefix()+"action.CANCEL").equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * IntentService hands intents to one worker in order, so a CANCEL queued behind a long load
   * would arrive too late; here on the main thread it sets the flags at once. The intent still
   * goes to super, so it also reaches onHandleIntent, which ignores it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent!=null &&
        (getPackagePrefix()+"action.CANCEL").equals(intent.getAction())) {
      cancelled=true;
      if (playlistFile!=null) {
        playlistFile.state=Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (playlistBuilder!=null) {
        playlistBuilder.cancel();
      }
      stopSelf();
    }

    return(super.onStartCommand(intent, flags, startId));
  }

  private void broadcastPlaylistExpanded(String oldPlaylistId,
    Playlist playlist) {

    if (playlist!=null) {
      Intent intent=new Intent();

      intent.setAction(getPackagePrefix()+"broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Assigned before sending so a receiver calling getCurrentPlaylist already sees the new
      // playlist.
      currentPlaylist=playlist;
      intent.putExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Sends PLAYLIST_NOT_LOADED with the status for a null playlist; otherwise makes it current and
   * sends PLAYLIST_LOADED with filename and id.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

    if (playlist==null) {
      Intent intent=new Intent();

      intent.setAction(getPackagePrefix()+"broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.STATUS", status.name());
      intent.putExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    } else if (playlist!=null) {
      Intent intent=new Intent();

      intent.setAction(getPackagePrefix()+"broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist=playlist;
      intent.putExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.sampleapps.mohamedhamaki.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }



}
