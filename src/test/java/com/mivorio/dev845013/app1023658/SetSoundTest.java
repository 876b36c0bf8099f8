/*
 * Runs once per player screen from ScreenHost.playerScreens, and each test starts that screen
 * fresh through the ScreenHost rule, with write-settings refused and storage mounted. The tests
 * drive a row's context menu and answer the confirm dialog. They hand back the settings screen's
 * result and the permission answer themselves, then look in host.delivered for the intent sent to
 * SetRingtoneService. Order matters: the app-op and the granted permission change before each
 * result is handed back, so they already hold when the screen receives that result.
 */
package com.mivorio.dev845013.app1023658;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification or alarm sound goes through the write-settings step
 * and the storage permission step, then hands the track to SetRingtoneService; a refusal drops it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetSoundTest {
    /**
     * Extra keys are this prefix plus a name. An absent key reads as the default 0 given to
     * getIntExtra, so a missing type fails the equality checks instead of passing.
     */
    private static final String EXTRA = "com.mivorio.dev845013.app1023658.SetRingtoneService.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();
    private Activity activity;
    /**
     * Row index of a bundled (ASSET) track, found once the screen has started; every test works on
     * this row.
     */
    private int asset;

    public SetSoundTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** The device's state for this app: storage mounted, writing system settings not yet allowed. */
    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Refused at launch, so choosing a sound has to pass through the write-settings step
        // first.
        allowWriteSettings(false);
        activity = host.start(screen).get();
        asset = ScreenHost.find(activity, AudioItem.TrackType.ASSET);
    }

    /**
     * The app-op is keyed by uid and package, so it must match Process.myUid() and the
     * application's package name or the screen keeps seeing the old mode.
     */
    private void allowWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent lastSetSound() {
        // Walks host.delivered from the newest intent back, so the latest SetRingtoneService
        // intent wins when several were sent; gives null when none was, which the refusal test
        // relies on.
        for (int i = host.delivered.size() - 1; i >= 0; i--) {
            if (SetRingtoneService.class.getName().equals(host.delivered.get(i).getComponent().getClassName())) {
                return host.delivered.get(i);
            }
        }
        return null;
    }

    /**
     * Clicks a button of the newest dialog, which must be the support AlertDialog (another dialog
     * type throws ClassCastException), then calls host.run() before the caller checks what
     * followed.
     */
    private void answerConfirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    @Test
    public void setsTheRingtoneThroughBothSteps() {
        // Context item 1 starts the ringtone path; with write-settings refused, the confirm dialog
        // comes first.
        host.selectContextItem(activity, asset, 1);
        answerConfirm(DialogInterface.BUTTON_POSITIVE);
        // Answering yes opens the system write-settings screen for a result instead of setting the
        // sound.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The mode is granted before the result comes back, as a user who allowed it on that
        // screen would leave it; the storage permission is asked for next.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The permission is granted in the shadow application as well as reported granted in the
        // result, so a later check of it also passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        Intent set = lastSetSound();
        // 1 is the value of RingtoneManager.TYPE_RINGTONE; the item handed over must be the same
        // track, compared by URI.
        assertEquals(1, set.getIntExtra(EXTRA + "RINGTONE_TYPE", 0));
        assertEquals(ScreenHost.item(activity, asset).uri, ((AudioItem) set.getParcelableExtra(EXTRA + "AUDIO_ITEM")).uri);
    }

    @Test
    public void setsTheAlarmSoundAsTypeFour() {
        // With both steps granted beforehand, no dialog, settings screen or permission request
        // comes up, and item 3 reaches the service directly.
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        host.selectContextItem(activity, asset, 3);
        // Item 3 gives 4, RingtoneManager.TYPE_ALARM, so the menu position is not passed through
        // as the type.
        assertEquals(4, lastSetSound().getIntExtra(EXTRA + "RINGTONE_TYPE", 0));
    }

    @Test
    public void refusingWriteSettingsDropsTheNotificationSound() {
        host.selectContextItem(activity, asset, 2);
        // Answering no leaves no activity started for a result and no intent sent to the service.
        answerConfirm(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(lastSetSound());
    }
}
