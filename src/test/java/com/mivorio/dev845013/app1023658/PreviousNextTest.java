/*
 * Checks, for each player screen, that next and prev move AudioService's current track to the
 * neighbouring list row and keep it playing. start runs the playlist load, and a click on row 0
 * plays the first track. ScreenHost.click runs queued work after each button, so the service state
 * is settled before each assertion.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Next and previous move the playing track along the list. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PreviousNextTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public PreviousNextTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void movesToNextAndPrevious() throws Exception {
        Activity activity = host.start(screen).get();
        host.row(activity, 0).performClick();

        host.click(activity, R.id.next);
        // The check compares uris: the service's current item against the adapter item at the
        // expected position.
        assertEquals(ScreenHost.item(activity, 1).uri, host.audioService.getCurrentItem().uri);
        host.click(activity, R.id.prev);
        assertEquals(ScreenHost.item(activity, 0).uri, host.audioService.getCurrentItem().uri);
        // isPlaying after prev shows that moving back does not stop playback.
        assertTrue(host.audioService.isPlaying());
    }
}
