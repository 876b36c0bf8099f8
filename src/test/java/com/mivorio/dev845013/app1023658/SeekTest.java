/*
 * Checks, for each player screen, that a user seek on the seek bar moves AudioService's position
 * and updates the current-time text. Playback starts through the play button. The bar's max must
 * equal ScreenHost.DURATION_MS, the duration every MediaPlayer reports.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Dragging the seek bar seeks the playing track and shows the new time. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SeekTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public SeekTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void seeks() throws Exception {
        Activity activity = host.start(screen).get();
        host.click(activity, R.id.play);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(ScreenHost.DURATION_MS, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would. 30000 ms is half of the
        // 60000 ms duration.
        org.robolectric.Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        // The position may differ by up to 1000 ms. 30000 ms must show as 0:30, minutes then
        // seconds.
        assertEquals(30000, host.audioService.getCurrentPosition(), 1000);
        assertEquals("0:30", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }
}
