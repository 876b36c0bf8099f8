/*
 * Runs per player screen. A click on play must start the service and swap the play button for
 * pause. Pause followed by play must then leave the service playing the same URI it started with.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The play button plays the list's current track, and after a pause resumes it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayResumeTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public PlayResumeTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void playsAndResumes() throws Exception {
        Activity activity = host.start(screen).get();

        host.click(activity, R.id.play);
        assertTrue(host.audioService.isPlaying());
        // The URI is kept so the second play can be told apart from a switch to a different track.
        String playing = host.audioService.getCurrentItem().uri;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        host.click(activity, R.id.pause);
        // Play after pause is the resume path; the URI check below separates resuming from
        // starting another item.
        host.click(activity, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(playing, host.audioService.getCurrentItem().uri);
    }
}
