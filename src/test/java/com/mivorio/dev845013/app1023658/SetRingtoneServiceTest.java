/*
 * Runs SetRingtoneService's onHandleIntent once per case and checks the outcome. That outcome is a
 * local broadcast of RINGTONE_SET or ERROR, plus a toast naming the track and the sound type. On
 * success there is also a system setting that points to a MediaStore row flagged for that use. The
 * cases cover a bundled asset and a file from MediaServer for each of the three types, plus a
 * missing remote file that must fail. setUp starts MediaServer, mounts external storage and
 * registers the receiver before each case.
 */
package com.mivorio.dev845013.app1023658;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setting a track as ringtone (1), notification (2) or alarm (4) sound through SetRingtoneService's intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's actions and extras. The receiver strips it, so broadcasts records
     * bare names such as ERROR.
     */
    static final String P = "com.mivorio.dev845013.app1023658.SetRingtoneService.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "type {0} {1}")
    public static List<Object[]> cases() {
        String remote = MediaServer.BASE_URL + "audio/584702_remote.wav";
        return Arrays.asList(new Object[][]{
                {1, "track1.wav", Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE},
                {2, "track1.wav", Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION},
                {4, "track1.wav", Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM},
                {1, remote, Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE},
                {2, remote, Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION},
                {4, remote, Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM},
                // The server has no such file: nothing is set.
                {1, MediaServer.BASE_URL + "audio/none.wav", Settings.System.RINGTONE, null},
        });
    }

    final int type;
    final String uri;
    final String setting;
    final String flag;
    /**
     * Each parameterised run gets its own instance, so app and broadcasts start fresh for every
     * case.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();

    public SetRingtoneServiceTest(int type, String uri, String setting, String flag) {
        this.type = type;
        this.uri = uri;
        this.setting = setting;
        this.flag = flag;
    }

    @Before
    public void setUp() throws IOException {
        MediaServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter matches only if it lists every category the intent carries. Adding DEFAULT lets
        // broadcasts that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so broadcasts fills only after
        // the looper is idled in the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace(P, ""));
            }
        }, filter);
    }

    @Test
    public void setsTrackAsDefaultSound() {
        // Only the uri and the title matter to the checks. The toast and the MediaStore row must
        // both show this title.
        AudioItem item = new AudioItem(uri, "Morning Tone", "", null, null, null, null);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio584702");
        intent.putExtra(P + "RINGTONE_TYPE", type);

        // onHandleIntent is called directly on the test thread, so the service's work is done when
        // it returns. The idle that follows delivers the broadcast and shows the toast.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // Maps the type code to the sound name used in the messages: 1 is ringtone, 2 is
        // notification, and any other code, here 4, is alarm.
        String typeName = app.getString(type == 1 ? R.string.ringtone : type == 2 ? R.string.notification_sound
                : R.string.alarm_sound);
        // In the failing case, only ERROR is sent, the toast reports that the sound could not be
        // set, and the setting stays unset.
        if (flag == null) {
            assertEquals(Arrays.asList("ERROR"), broadcasts);
            assertEquals(app.getString(R.string.unable_to_set_sound, "Morning Tone", typeName),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(null, Settings.System.getString(app.getContentResolver(), setting));
            return;
        }
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
        assertEquals(app.getString(R.string.sound_set, "Morning Tone", typeName), ShadowToast.getTextOfLatestToast());
        ContentResolver resolver = app.getContentResolver();
        // The setting holds a content uri for the new MediaStore row. The query reads the use
        // flag, the title, IS_PENDING and the file path from that row.
        Cursor row = resolver.query(Uri.parse(Settings.System.getString(resolver, setting)),
                new String[]{flag, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.IS_PENDING,
                        MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertEquals("Morning Tone", row.getString(1));
        // IS_PENDING 0 means the row is finished rather than still pending.
        assertEquals(0, row.getInt(2));
        // The expected file length depends on item.isAsset(): the asset case expects 44 + 2000
        // bytes, the remote case 44 + 4000.
        assertEquals(item.isAsset() ? 44 + 2000 : 44 + 4000, new File(row.getString(3)).length());
        row.close();
    }
}
