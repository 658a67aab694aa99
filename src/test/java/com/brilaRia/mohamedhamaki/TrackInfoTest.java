/*
 * Opens each of three player activities, lets a Host run started services and the main looper
 * until four track rows exist, then taps rows and checks the track-info dialog or the toast that
 * replaces it. Robolectric's metadata-retriever shadow is given metadata or an exception for a
 * track's URL before the tap, which decides the path taken. The parameters pair each activity with
 * the dialog field only it fills and the error message it keeps. tap ends its wait on dialog 2 or
 * on a toast, so both outcomes stop it.
 */
package com.brilaRia.mohamedhamaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

/** A tapped track's info, on each of the three player screens through its own callbacks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each row is an activity class, its own dialog field id and a reader for its kept error
     * message; the casts reach message fields declared only on subclasses.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {AudioplayerActivity.class, R.id.info_year, (Function<AudioplayerActivity, String>) s -> s.lastErrorMessage},
                {Audioplayer_1585956637_459047ff38.class, R.id.info_url,
                        (Function<AudioplayerActivity, String>) s -> ((Audioplayer_1585956637_459047ff38) s).streamErrorMessage},
                {Audioplayer_1585956637_4132cec2d1.class, R.id.info_genre,
                        (Function<AudioplayerActivity, String>) s -> ((Audioplayer_1585956637_4132cec2d1) s).lastErrorTrack},
        });
    }

    private final Class<? extends AudioplayerActivity> screenClass;
    /** The field only this screen's track-info listener fills in beside title, artist and album. */
    private final int ownField;
    private final Function<AudioplayerActivity, String> keptMessage;
    private Host host;
    private AudioplayerActivity screen;

    public TrackInfoTest(Class<? extends AudioplayerActivity> screenClass, int ownField,
                         Function<AudioplayerActivity, String> keptMessage) {
        this.screenClass = screenClass;
        this.ownField = ownField;
        this.keptMessage = keptMessage;
    }

    private String[] array(int id) {
        return host.app.getResources().getStringArray(id);
    }

    private void open() throws Exception {
        host = new Host();
        // setup drives the activity to visible; the rows only appear once the host has run started
        // services and the looper, hence the wait for four.
        screen = Robolectric.buildActivity(screenClass).setup().get();
        host.await(() -> screen.tracksView.getChildCount() == 4);
    }

    private Dialog tap(int track) throws Exception {
        screen.tracksView.getChildAt(track).performClick();
        // Dialog 3 is an AlertDialog too: wait for dialog 2 itself.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() == shadowOf(screen).getDialogById(2)
                || ShadowToast.getLatestToast() != null);
        // After a toast this may be null or an older dialog rather than dialog 2.
        return ShadowDialog.getLatestDialog();
    }

    private String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheMetadataInDialog2() throws Exception {
        open();
        String url = array(R.array.track_files)[0];
        // Metadata is keyed by the URL string, so only track 0 gets these values.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        Dialog dialog = tap(0);
        assertEquals(array(R.array.track_titles)[0], field(dialog, R.id.info_title));
        assertEquals("The Larks", field(dialog, R.id.info_artist));
        assertEquals("Dawn", field(dialog, R.id.info_album));
        // The screen whose own field is info_url shows the URL itself there, so its expected text
        // is the URL rather than a metadata value.
        String own = ownField == R.id.info_year ? "1999" : ownField == R.id.info_genre ? "Folk" : url;
        assertEquals(own, field(dialog, ownField));
    }

    /** A retriever whose tracks carry artwork where their metadata says they have an image. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowRetrieverWithArtwork extends ShadowMediaMetadataRetriever {
        @Implementation
        protected byte[] getEmbeddedPicture() {
            // With no HAS_IMAGE entry for the current source there is no picture, as for a track
            // without art.
            if (extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_IMAGE) == null) return null;
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 5 by 3 bitmap encoded as PNG gives bytes the screen can decode as artwork.
            Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            return png.toByteArray();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowRetrieverWithArtwork.class)
    public void liveStreamShowsItsOwnDataAndThePlaceholderWithoutLookup() throws Exception {
        open();
        // Tapping track 0 with artwork first leaves an image in the dialog, so the placeholder
        // check below shows the fourth track replaced it.
        ShadowMediaMetadataRetriever.addMetadata(array(R.array.track_files)[0], MediaMetadataRetriever.METADATA_KEY_HAS_IMAGE, "yes");
        tap(0);
        // A lookup of the stream would fail and end in the toast.
        String url = array(R.array.track_files)[3];
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("no lookup"));
        Dialog dialog = tap(3);
        // An empty artist and no toast show the dialog was filled without the retriever.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(array(R.array.track_titles)[3], field(dialog, R.id.info_title));
        assertEquals("", field(dialog, R.id.info_artist));
        // Compared by intrinsic width rather than identity.
        assertEquals(host.app.getDrawable(R.drawable.placeholder).getIntrinsicWidth(),
                ((ImageView) dialog.findViewById(R.id.info_image)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void failedLookupClosesDialog3WithToastAndKeepsMessage() throws Exception {
        open();
        String url = array(R.array.track_files)[2];
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreadable"));
        // Clicked directly instead of through tap, which would wait for dialog 2; dialog 3 must
        // already be showing right after the click.
        screen.tracksView.getChildAt(2).performClick();
        assertNotNull(shadowOf(screen).getDialogById(3));
        host.await(() -> ShadowToast.getLatestToast() != null);
        // Once the toast is up, dialog 3 has been removed.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The exception's message is kept in the screen's own field, read through keptMessage.
        assertEquals("unreadable", keptMessage.apply(screen));
    }
}
