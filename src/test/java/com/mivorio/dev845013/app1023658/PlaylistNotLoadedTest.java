/*
 * Checks, for each player screen, that pressing next before any playlist has loaded shows the
 * no-playlist error toast. ScreenHost.open sets the screen up but runs none of its queued work, so
 * the playlist request is still pending when the click happens.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

import static org.junit.Assert.assertEquals;

/** An action that needs the playlist shows its error toast while the playlist is not loaded. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistNotLoadedTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public PlaylistNotLoadedTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void nextWithoutAPlaylistShowsTheError() throws Exception {
        // The test uses open rather than start, because start would run the queued playlist load
        // first and the click would no longer meet the not-loaded case.
        Activity activity = host.open(screen).get();

        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
