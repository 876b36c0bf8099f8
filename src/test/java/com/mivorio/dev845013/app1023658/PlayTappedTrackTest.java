/*
 * Runs per player screen. Clicking the view of row 1 must make the service play that row's item,
 * compared by URI. The track_title view must then show the service's now-playing text.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A tap on a row plays that track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayTappedTrackTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public PlayTappedTrackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void playsTheTappedTrack() throws Exception {
        Activity activity = host.start(screen).get();

        // Row 1 rather than 0 keeps the tap apart from whatever track the list starts on.
        host.row(activity, 1).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals(ScreenHost.item(activity, 1).uri, host.audioService.getCurrentItem().uri);
        // The title is compared with the service's own text rather than the item's title, so the
        // check holds whatever format the service builds.
        assertEquals(host.audioService.getNowPlayingText(), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
