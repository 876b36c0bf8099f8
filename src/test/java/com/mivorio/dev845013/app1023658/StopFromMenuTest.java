/*
 * Runs once per player screen: starts playback with the play button and chooses Stop from the
 * options menu. It then checks that the service reports stopped, the play button shows again and
 * the seek bar is back at 0.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Stop in the options menu stops playback and resets the controls. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StopFromMenuTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public StopFromMenuTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void stops() throws Exception {
        Activity activity = host.start(screen).get();
        // Playing first means Stop acts on a running track, so the checks show the controls were
        // reset, not that they were never changed.
        host.click(activity, R.id.play);

        host.selectOption(activity, R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }
}
