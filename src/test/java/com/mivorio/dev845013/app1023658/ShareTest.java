/*
 * Runs once per player screen and reads the ACTION_SEND intent the screen starts. One test plays a
 * remote FILE row and shares from the options menu; the other shares that row from its context
 * menu without playing it.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Share sends the now playing text, or a track's text from its context menu, as plain text. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public ShareTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void sharesNowPlaying() throws Exception {
        Activity activity = host.start(screen).get();
        int remote = ScreenHost.find(activity, AudioItem.TrackType.FILE);
        // Clicking the row and then running the host makes it the now-playing track, so the shared
        // text ends with its URI.
        host.row(activity, remote).performClick();
        host.run();

        host.selectOption(activity, R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Here the URI follows the formatted listening_to string after a space, while the context
        // menu share puts title and URI together inside that string.
        assertEquals(activity.getString(R.string.listening_to, host.audioService.getNowPlayingText()) + " "
                + ScreenHost.item(activity, remote).uri, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesATrack() throws Exception {
        Activity activity = host.start(screen).get();
        int remote = ScreenHost.find(activity, AudioItem.TrackType.FILE);
        AudioItem item = ScreenHost.item(activity, remote);

        // Context item 4 is the share entry for this row.
        host.selectContextItem(activity, remote, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.listening_to, item.title + " " + item.uri), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
