/*
 * Checks, for every screen including the two list-only ones, the state right after start. The last
 * row must be the feed's second episode from MediaServer, and the first row a bundled asset whose
 * row title shows the item's title. The activity must have a title, and player screens must show
 * the no-track text. host.start runs all queued work, so the feed has already been expanded.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A screen starts as a launcher starts it and lists its tracks, the feed entry expanded. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenStartTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.allScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public ScreenStartTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void startsAndListsItsTracks() throws Exception {
        Activity activity = host.start(screen).get();

        RecyclerView list = ScreenHost.list(activity);
        // For example, Audio584707 gives 584707, so the last uri ends in
        // audio/584707_episode2.wav.
        String number = screen.getSimpleName().substring("Audio".length());
        // the feed entry is replaced by the feed's two episodes from the media server
        int count = list.getAdapter().getItemCount();
        assertEquals(MediaServer.BASE_URL + "audio/" + number + "_episode2.wav", ScreenHost.item(activity, count - 1).uri);
        assertEquals(AudioItem.TrackType.ASSET, ScreenHost.item(activity, 0).type);
        // row() scrolls to row 0 and lays it out, so the bound holder's title view can be read.
        TextView firstTitle = (TextView) host.row(activity, 0).findViewById(R.id.row_title);
        assertEquals(ScreenHost.item(activity, 0).title, firstTitle.getText().toString());
        assertTrue(activity.getTitle().length() > 0);
        // Audio584707 and Audio584717 have no transport controls, so no now-playing text
        if (screen != Audio584707.class && screen != Audio584717.class) {
            assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        }
    }
}
