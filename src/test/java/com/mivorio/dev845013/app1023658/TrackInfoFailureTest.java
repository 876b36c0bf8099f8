/*
 * Runs a fixed list of seven screens. For each it calls showDialog(3) on a freshly started screen
 * with no lookup in progress, then checks three things: the dialog shown is a ProgressDialog, the
 * screen removed it again, and the failure toast came up.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.app.ProgressDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info that cannot be had. A lookup still running when the screen is recreated is not kept,
 * so the progress dialog the framework shows again finds no track: it closes and a toast reports
 * the failure. Robolectric does not restore managed dialogs, so the test shows the dialog as the
 * framework does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoFailureTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio584706.class},
                {Audio584707.class},
                {Audio584709.class},
                {Audio584717.class},
                {Audio584714.class},
                {Audio584715.class},
                {Audio584720.class},
        });
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public TrackInfoFailureTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void theProgressDialogWithNoTrackShowsTheFailureToast() throws Exception {
        Activity activity = host.start(screen).get();

        // Dialog 3 is shown with no lookup started at all, which is what the screen finds after a
        // recreate that dropped the pending lookup.
        activity.showDialog(3);
        host.run();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(3));
        // The toast must be unable_to_get_track_info, the same message on every screen.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
