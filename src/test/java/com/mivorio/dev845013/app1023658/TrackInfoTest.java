/*
 * Runs once for every screen in ScreenHost.allScreens. Each test chooses context item 6 on a
 * stream, ASSET or FILE row and reads the fields of the dialog that results. Two tests call
 * onContextItemSelected directly instead of selectContextItem, so they can act while the lookup is
 * still pending: one recreates the screen, the other cancels the progress dialog.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Track info from a row's context menu: the live stream's server status, the tags of a bundled
 * track and of a remote file; cancelling the progress dialog drops the lookup.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int TRACK_INFO = 6;

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.allScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public TrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLiveStreamStatus() throws Exception {
        Activity activity = host.start(screen).get();

        host.selectContextItem(activity, ScreenHost.find(activity, AudioItem.TrackType.STREAM), TRACK_INFO);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title field only has to end with the stream title, so whatever label comes before it
        // does not matter.
        assertTrue(text(info, R.id.title_text).endsWith(MediaServer.STREAM_TITLE));
        String status = text(info, R.id.shoutcast_text);
        // status is passed as the assert message, so a failure prints the shown text; it must
        // contain max_listeners formatted with MediaServer's 32.
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, MediaServer.MAX_LISTENERS)));
    }

    @Test
    public void showsTheTagsOfABundledTrack() throws Exception {
        Activity activity = host.start(screen).get();
        int asset = ScreenHost.find(activity, AudioItem.TrackType.ASSET);

        host.selectContextItem(activity, asset, TRACK_INFO);
        Dialog info = ShadowDialog.getLatestDialog();
        // The title must match the playlist item's title; artist and year must equal the constants
        // ScreenHost defines.
        assertEquals(ScreenHost.item(activity, asset).title, text(info, R.id.title_text));
        assertEquals(ScreenHost.ARTIST, text(info, R.id.artist_text));
        assertEquals(ScreenHost.YEAR, text(info, R.id.year_text));
    }

    @Test
    public void aLookupPendingOverARotationEnds() throws Exception {
        ActivityController<? extends Activity> controller = host.start(screen);
        int asset = ScreenHost.find(controller.get(), AudioItem.TrackType.ASSET);

        // Selecting the item directly starts the lookup, and recreate then happens before it can
        // finish.
        controller.get().onContextItemSelected(host.contextItem(controller.get(), asset, TRACK_INFO));
        controller.recreate();
        // the platform shows the progress dialog again, before the playlist has loaded
        controller.get().showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.run();
        // the lookup ends with the track's info, or with the notice that it could not be got
        assertTrue(ShadowDialog.getLatestDialog() != progress || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void showsTheTagsOfARemoteFile() throws Exception {
        Activity activity = host.start(screen).get();
        int remote = ScreenHost.find(activity, AudioItem.TrackType.FILE);
        // Tags for the remote URI are registered before the menu is used, so the lookup finds
        // them.
        host.addRemoteTags(ScreenHost.item(activity, remote).uri);

        host.selectContextItem(activity, remote, TRACK_INFO);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(ScreenHost.ALBUM, text(info, R.id.album_text));
        // Audio584707 shows the track's file where the other screens show its description
        AudioItem item = ScreenHost.item(activity, remote);
        assertEquals(screen == Audio584707.class ? item.uri : item.description, text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        Activity activity = host.start(screen).get();
        int stream = ScreenHost.find(activity, AudioItem.TrackType.STREAM);

        activity.onContextItemSelected(host.contextItem(activity, stream, TRACK_INFO));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // After host.run() the latest dialog must still be this one, so no info dialog followed,
        // and it must no longer be showing.
        progress.cancel();
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
