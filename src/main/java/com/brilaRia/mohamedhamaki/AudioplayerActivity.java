/*
 * Shows the tracks of a PlaylistManager's current playlist and a tapped track's info. onCreate
 * registers for the manager's three local broadcasts before it asks the manager to load
 * PLAYLIST_FILE. NOT_LOADED seeds a new playlist and requests an expand, while LOADED and EXPANDED
 * refill the grid. The package-private factory and hook methods are where subclasses switch to
 * another manager or other track-info callbacks, and onTrackLoaded posts each result to the main
 * thread.
 */
package com.brilaRia.mohamedhamaki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists its playlist's tracks in a grid and shows a tapped track's info in
 * dialog 2, with dialog 3 up while it loads. The playlist comes from a PlaylistManager: a saved
 * playlist file is loaded, and when there is none the header playlist is expanded with the track
 * arrays and saved.
 */
public class AudioplayerActivity extends Activity {
    /**
     * The same app file name is used for the load and as the expand request's save target, so once
     * a save succeeds, later starts load it instead of expanding.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Every field of the info layout, all cleared by hideViews; populateViews here fills only six
     * of them, so genre and description stay empty unless a subclass fills them.
     */
    private static final int[] INFO_FIELDS = {R.id.info_title, R.id.info_artist, R.id.info_album,
            R.id.info_year, R.id.info_genre, R.id.info_comment, R.id.info_description, R.id.info_url};

    // The track info that dialog 2 shows.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    boolean showingInfo;
    /** The loader's message for codes -1 and -3. */
    String lastErrorMessage;

    RecyclerView tracksView;
    /**
     * Starts empty, so the grid shows nothing until the first LOADED or EXPANDED, when it is
     * pointed at the current playlist's own track list.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    private View infoView;
    /**
     * Bound to the main looper so that code on another thread can hand dialog and view work to the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no playlist could be loaded: a new playlist named PLAYLIST_FILE and
            // titled with the app name becomes current, and an expand request fills it from the
            // track arrays.
            if ((getPlaylistActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
                startService(newExpandIntent());
            } else {
                // LOADED and EXPANDED both land here; the list is read back from the manager
                // instead of from the intent, and the whole grid is redrawn.
                tracks = getCurrentPlaylist().tracks;
                tracksView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracksView = new RecyclerView(this);
        tracksView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracksView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each cell is a plain TextView built in code, which is why onBindViewHolder can
                // cast itemView straight to TextView.
                TextView view = new TextView(parent.getContext());
                view.setPadding(24, 24, 24, 24);
                view.setTextSize(16);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // The listener is set again on every bind because a recycled cell shows a new
                // position; it captures that position's item.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTrackInfo(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        });
        setContentView(tracksView);
        // Inflated once, with no parent, and used as dialog 2's content, so setField and showImage
        // always write into the view that the dialog shows.
        infoView = getLayoutInflater().inflate(R.layout.track_info, null);

        // The filter also demands CATEGORY_DEFAULT, so only broadcasts carrying that category
        // reach the receiver.
        IntentFilter filter = new IntentFilter(getPlaylistActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getPlaylistActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getPlaylistActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request starts, so a reply that arrives at once is not lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(newLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Drops the registration from onCreate so the manager's later broadcasts no longer reach a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    // ==================== PLAYLIST MANAGER ====================

    String getPlaylistActionPrefix() {
        // The base hooks use AudioplayerPlaylistManager; a subclass overrides them together so
        // that actions, intents and the current playlist all come from one manager.
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    Intent newLoadIntent() {
        return AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    Intent newExpandIntent() {
        return newExpandIntent(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.ACTION_EXPAND,
                AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID,
                AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                AudioplayerPlaylistManager.EXTRA_FILENAME, AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING);
    }

    /** EXPAND of the current playlist with the four track arrays, saved to PLAYLIST_FILE afterwards. */
    final Intent newExpandIntent(Class<?> manager, String action, String filesExtra, String titlesExtra,
                                 String descriptionsExtra, String trackTypesExtra, String filenameExtra, String saveExtra) {
        // Passes the resource ids of the four arrays, not their contents; the true save extra asks
        // the manager to write the result to PLAYLIST_FILE.
        return new Intent(action, null, this, manager)
                .putExtra(filesExtra, R.array.track_files)
                .putExtra(titlesExtra, R.array.track_titles)
                .putExtra(descriptionsExtra, R.array.track_descriptions)
                .putExtra(trackTypesExtra, R.array.track_types)
                .putExtra(filenameExtra, PLAYLIST_FILE)
                .putExtra(saveExtra, true);
    }

    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    // ==================== TRACK INFO ====================

    ResultLoader.ResultListener newResultListener(AudioItem item) {
        // Factory hooks for the track-info callbacks; subclasses return their own classes here.
        return new AudioplayerActivityItemResultListener(this, item);
    }

    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new AudioplayerActivityTrackInfoListener(this, item);
    }

    Runnable newShowItemRunnable(AudioItem item) {
        return new AudioplayerActivityShowItemRunnable(this, item);
    }

    Runnable newErrorRunnable() {
        return new AudioplayerActivityTrackInfoErrorRunnable(this);
    }

    /** Dialog 3 while the info loads; a live stream shows its own data without a lookup. */
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        // A stream's runnable is posted rather than run, so it runs after this click handler
        // returns and after showDialog(3).
        if ("stream".equals(item.type)) handler.post(newShowItemRunnable(item));
        else new ResultLoader(this, item.url, newResultListener(item)).start();
    }

    /** Posts the track info to the main thread, or the error when the load failed. */
    void onTrackLoaded(final AudioItem item, final LoadResult result) {
        // A null result means the load failed and the error runnable runs; otherwise the listener
        // gets result.trackInfo on the main thread.
        handler.post(result == null ? newErrorRunnable() : new Runnable() {
            @Override
            public void run() {
                newTrackInfoListener(item).onTrackInfo(result.trackInfo);
            }
        });
    }

    /** Empties and hides dialog 2's fields before their values change. */
    void hideViews() {
        // Passing "" also makes setField set each field to GONE.
        for (int id : INFO_FIELDS) setField(id, "");
    }

    void populateViews() {
        setField(R.id.info_title, infoTitle);
        setField(R.id.info_artist, infoArtist);
        setField(R.id.info_album, infoAlbum);
        setField(R.id.info_year, infoYear);
        setField(R.id.info_comment, infoComment);
        setField(R.id.info_url, infoUrl);
    }

    void setupViews() {
        showImage(null);
    }

    /** A field shows only when it has a value. */
    final void setField(int id, String value) {
        // TextUtils.isEmpty treats null and "" alike, so a field is hidden until its value is set;
        // for example, a null infoYear sets the text to null and info_year to GONE.
        TextView view = infoView.findViewById(id);
        view.setText(value);
        view.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    /** The image at url, else the placeholder. */
    final void showImage(String url) {
        ImageView image = infoView.findViewById(R.id.info_image);
        // A null or empty url shows the placeholder drawable; any other value is parsed as a URI
        // and loaded into the ImageView.
        if (TextUtils.isEmpty(url)) image.setImageResource(R.drawable.placeholder);
        else image.setImageURI(Uri.parse(url));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity's managed dialogs build each id once and then reuse it, so infoView is attached
        // to one AlertDialog; any id other than 2 or 3 goes to the default.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
