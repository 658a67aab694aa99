/*
 * Finds the package's launcher activities the way a launcher does, starts each through Robolectric
 * and reads the track titles its grid shows. The first test expects each entry to list the
 * track_titles resource in order, under three distinct screen titles, and to save the playlist
 * file. It then expects a later launch with no current playlist to read that file back with status
 * FRESH. The second test checks the grid's column count in landscape.
 */
package com.brilaRia.mohamedhamaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The app's start: the launcher screens as Android's launcher opens them. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /** The package's launcher entries, as Android's launcher finds them. */
    static List<ResolveInfo> launcherEntries(Host host) {
        // setPackage limits the query to this app's activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        return host.app.getPackageManager().queryIntentActivities(main, 0);
    }

    /** Opens a launcher entry as the launcher does and runs what it starts until its grid is filled. */
    static AudioplayerActivity launch(Host host, ResolveInfo entry) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        // The class is looked up by the entry's name, and the cast below needs each launcher entry
        // to be an AudioplayerActivity.
        Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, as a launch would.
        final AudioplayerActivity screen = (AudioplayerActivity) Robolectric.buildActivity(type, intent).setup().get();
        // Waiting here lets callers read the titles as soon as launch returns.
        host.await(() -> screen.tracksView.getChildCount() > 0);
        return screen;
    }

    static List<String> shownTitles(AudioplayerActivity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.tracksView.getChildCount(); i++) {
            // Each child of the grid is expected to be a TextView holding one title.
            titles.add(((TextView) screen.tracksView.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void launcherScreensListTheTracksAndLoadTheSavedPlaylistOnTheNextStart() throws Exception {
        Host host = new Host();
        List<String> expected = Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles));
        Set<String> screenTitles = new HashSet<>();
        for (ResolveInfo entry : launcherEntries(host)) {
            AudioplayerActivity screen = launch(host, entry);
            System.out.println(screen.getTitle() + " shows " + shownTitles(screen).size() + " tracks:");
            for (String title : shownTitles(screen)) System.out.println("  " + title);
            assertEquals(expected, shownTitles(screen));
            screenTitles.add(screen.getTitle().toString());
        }
        // Three distinct titles means at least three launcher entries, each showing its own title.
        assertEquals(3, screenTitles.size());
        assertTrue(host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());

        // Clearing the current playlist makes the next launch read PLAYLIST_FILE, and the FRESH
        // status below confirms that it did.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity again = launch(host, launcherEntries(host).get(0));
        assertEquals(expected, shownTitles(again));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridHasMoreColumnsThanPortrait() throws Exception {
        Host host = new Host();
        AudioplayerActivity screen = launch(host, launcherEntries(host).get(0));
        ColumnGridLayoutManager grid = (ColumnGridLayoutManager) screen.tracksView.getLayoutManager();
        int spanCount = grid.getSpanCount();
        assertTrue(spanCount > 2);
        // Detached and attached again, the grid keeps its columns.
        ViewGroup parent = (ViewGroup) screen.tracksView.getParent();
        // Removing and re-adding the view runs its detach and attach callbacks, and those must not
        // change the span count.
        parent.removeView(screen.tracksView);
        parent.addView(screen.tracksView);
        assertEquals(spanCount, grid.getSpanCount());
    }
}
