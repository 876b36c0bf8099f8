/*
 * Launches Audio584720 with an AutoPlayTrack extra of 1. After the host has run, it checks that
 * the service is playing the list item at position 1, comparing by URI. The ScreenHost rule
 * supplies both the audio service and the helper that reads a list item.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The AutoPlayTrack launch extra plays that track once the list is shown, while the player is
 * stopped. Audio584720 tested isActive() there, where every screen tests isStopped().
 */
@RunWith(RobolectricTestRunner.class)
public class AutoPlayTrackTest {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void playsTheLaunchTrackWhenThePlayerIsStopped() throws Exception {
        // Position 1 rather than 0 keeps the check apart from whatever track the list starts on.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Audio584720.class).putExtra("AutoPlayTrack", 1);
        Activity activity = Robolectric.buildActivity(Audio584720.class, launch).setup().get();
        host.run();

        assertTrue(host.audioService.isPlaying());
        assertEquals(ScreenHost.item(activity, 1).uri, host.audioService.getCurrentItem().uri);
    }
}
