/*
 * Runs once for each player screen from ScreenHost.playerScreens(), with the constructor receiving
 * the screen class. On a freshly started screen, before anything has played, choosing go to
 * current track must show the no_current_track toast.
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

/** Go to current track in the options menu tells that there is none to go to. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GotoCurrentTrackTest {
    /**
     * The name pattern puts the screen class into each test's name, so a failure shows which
     * screen broke.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public GotoCurrentTrackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void tellsThereIsNoCurrentTrack() throws Exception {
        Activity activity = host.start(screen).get();

        host.selectOption(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
