/*
 * Checks, for each player screen, the refresh entry of the options menu. While the refresh is
 * pending, the menu item shows an action view, the spinner. A PlaylistManager EXPAND intent is
 * then started, and once it has run, the spinner is gone and the list again ends with the feed's
 * episodes.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Refresh in the options menu expands the playlist again, with the spinner shown meanwhile. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RefreshPlaylistTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public RefreshPlaylistTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void refreshesThePlaylist() throws Exception {
        Activity activity = host.start(screen).get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Intents before this index were sent during start, so get(delivered) below is the first
        // one the refresh sent.
        int delivered = host.delivered.size();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // clickMenuItem runs no queued work, so the spinner is still up here; host.run then
        // delivers the EXPAND intent and finishes the refresh.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertTrue(host.delivered.get(delivered).getAction().endsWith(".PlaylistManager.action.EXPAND"));
        assertNull(MenuItemCompat.getActionView(refresh));
        // The feed's first episode is second from the end of the list. The number is the class
        // name after the five-letter "Audio" prefix, so Audio584702 gives
        // audio/584702_episode1.wav.
        assertEquals(MediaServer.BASE_URL + "audio/" + screen.getSimpleName().substring(5) + "_episode1.wav",
                ScreenHost.item(activity, ScreenHost.list(activity).getAdapter().getItemCount() - 2).uri);
    }
}
