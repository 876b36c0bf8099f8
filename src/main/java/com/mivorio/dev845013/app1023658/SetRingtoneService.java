package com.mivorio.dev845013.app1023658;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Sets a track as the default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound (4).
 * The track's file, a bundled asset or a remote file, is copied to the matching public folder of
 * the shared storage, entered in the MediaStore with the matching flag and made the default. The
 * result is broadcast locally as RINGTONE_SET or ERROR and shown to the user in a toast.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_TYPE", 0);

        String title = (item != null) ? item.title : "";
        boolean isSet = false;
        try {
            isSet = (item != null) && setSound(item, folder, type);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }

        Intent result = new Intent(isSet
            ? "com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET"
            : "com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        int typeName = (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound
            : (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound : R.string.ringtone;
        showToast(getString(isSet ? R.string.sound_set : R.string.unable_to_set_sound, title, getString(typeName)));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        } else {
            return false;
        }

        File targetDir = Environment.getExternalStoragePublicDirectory(directory);
        targetDir.mkdirs();
        File target;
        if (item.isAsset()) {
            // Assets lie in the playlist's folder, as the screens open them.
            String assetPath = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
            target = new File(targetDir, new File(item.uri).getName());
            InputStream in = getAssets().open(assetPath);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } else {
            target = new File(targetDir, URLUtil.guessFileName(item.uri, null, null));
            UrlDownloader.download(item.uri, target, "audio/*", Collections.singletonList("text/html"), null);
        }

        // A row left from setting the same file before is replaced.
        String path = target.getAbsolutePath();
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        String mimeType = URLConnection.guessContentTypeFromName(target.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        values.put(flag, true);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
