package com.brilaRia.mohamedhamaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's start: the launcher screen as Android's launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /** Launches the package's launcher activity and runs what it starts until its grid is filled. */
    static AudioplayerActivity launch(Host host) throws Exception {
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        final AudioplayerActivity screen = (AudioplayerActivity) Robolectric.buildActivity(type, intent).setup().get();
        host.await(() -> screen.tracksView.getChildCount() > 0);
        return screen;
    }

    static List<String> shownTitles(AudioplayerActivity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.tracksView.getChildCount(); i++) {
            titles.add(((TextView) screen.tracksView.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void launcherScreenListsTheTracksAndLoadsTheSavedPlaylistOnTheNextStart() throws Exception {
        Host host = new Host();
        AudioplayerActivity screen = launch(host);
        System.out.println(screen.getTitle() + " shows " + shownTitles(screen).size() + " tracks:");
        for (String title : shownTitles(screen)) System.out.println("  " + title);

        List<String> expected = Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles));
        assertEquals(expected, shownTitles(screen));
        assertTrue(host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity again = launch(host);
        assertEquals(expected, shownTitles(again));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridHasMoreColumnsThanPortrait() throws Exception {
        AudioplayerActivity screen = launch(new Host());
        assertTrue(((ColumnGridLayoutManager) screen.tracksView.getLayoutManager()).getSpanCount() > 2);
    }
}
