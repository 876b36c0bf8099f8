/*
 * Runs per player screen. One test plays and then pauses, checking the service state and that the
 * play and pause buttons swap visibility. The other test pauses, stops the screen and idles the
 * main looper for one BlinkTimer period. The time view must keep its visibility while the screen
 * is stopped and change it within one period after a restart.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import java.util.Collection;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The pause button pauses playback and brings the play button back; the time blinks while paused,
 * and stops blinking while the screen is stopped.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PauseTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public PauseTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void pauses() throws Exception {
        Activity activity = host.start(screen).get();
        host.click(activity, R.id.play);

        host.click(activity, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stoppingThePausedScreenEndsTheBlink() throws Exception {
        ActivityController<? extends Activity> controller = host.start(screen);
        Activity activity = controller.get();
        host.click(activity, R.id.play);
        host.click(activity, R.id.pause);

        // pause() then stop() follows the real lifecycle order. Idling a full PERIOD_MILLIS
        // afterwards would cover at least one blink tick if the timer were still running.
        controller.pause().stop();
        View time = activity.findViewById(R.id.time_current);
        // The visibility is sampled rather than assumed, because the blink may have left the view
        // shown or hidden at the moment of stopping.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.PERIOD_MILLIS));
        assertEquals(shown, time.getVisibility());

        // started again, the screen blinks the paused time once more
        controller.start();
        host.run();
        shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.PERIOD_MILLIS));
        // A period after the restart the visibility must differ from the sample, so a blink that
        // is not started again on start() fails here.
        assertNotEquals(shown, time.getVisibility());
    }
}
