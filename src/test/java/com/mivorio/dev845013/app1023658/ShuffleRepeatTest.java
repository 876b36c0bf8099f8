/*
 * Runs once per player screen. Each test taps a control indicator, checks the toast, destroys the
 * screen, starts a new one through the host and reads the checked entry of the options menu. The
 * new instance is started from the class alone, so its checked item has to come from what the
 * first instance stored, not from instance state.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.view.Menu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shuffle toggle and the repeat cycle are saved and shown again after a restart. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShuffleRepeatTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public ShuffleRepeatTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void shuffleIsSavedAndShownAfterRestart() throws Exception {
        ActivityController<? extends Activity> first = host.start(screen);
        host.click(first.get(), R.id.indicator_shuffle);
        assertEquals(first.get().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The first screen is fully torn down before the second starts, so the two never exist at
        // once.
        first.pause().stop().destroy();

        Menu menu = optionsMenu(host.start(screen).get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatCyclesAndIsShownAfterRestart() throws Exception {
        ActivityController<? extends Activity> first = host.start(screen);
        // Two taps from the starting mode land on ALL_TRACKS, and the toast and the service must
        // both agree on it.
        host.click(first.get(), R.id.indicator_repeat);
        host.click(first.get(), R.id.indicator_repeat);
        assertEquals(first.get().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        first.pause().stop().destroy();

        Menu menu = optionsMenu(host.start(screen).get());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /** The options menu as it shows when opened. */
    static Menu optionsMenu(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called as the framework does before showing the menu, so checked states set there are
        // present when the test reads them.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }
}
