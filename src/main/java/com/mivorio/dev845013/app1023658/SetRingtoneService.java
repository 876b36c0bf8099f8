/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and type extras, and setSound copies the track into shared storage and registers
 * it. The outcome goes out as a local broadcast and as a toast posted to the main looper. setSound
 * picks the folder and MediaStore flag from the type, then opens an input stream from assets or
 * from a cached download. It inserts the MediaStore row either as a pending entry written through
 * the resolver (Android 10 on) or by writing the file directly and inserting its path. The input
 * stream and any download are released in a finally before the default is set.
 */
package com.mivorio.dev845013.app1023658;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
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
        // 0 matches none of the three types, so a missing extra makes setSound return false and
        // the ERROR broadcast is sent.
        int type = intent.getIntExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_TYPE", 0);

        // The title is taken before setSound runs, so the toast can name the track even when
        // setting fails; with no item it is empty.
        String title = (item != null) ? item.title : "";
        boolean isSet = false;
        try {
            // isSet stays false when the item is missing or setSound throws; either way a
            // broadcast and a toast still follow.
            isSet = (item != null) && setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            // A failed download or copy, or a refusal of the MediaStore or the settings.
            e.printStackTrace();
        }

        Intent result = new Intent(isSet
            ? "com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET"
            : "com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR");
        // With this category on the intent, a receiver's filter must also list CATEGORY_DEFAULT to
        // match the broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Any type other than alarm or notification, including an unknown one, is named as a
        // ringtone in the toast.
        int typeNameResId = (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound
            : (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound : R.string.ringtone;
        showToast(getString(isSet ? R.string.sound_set : R.string.unable_to_set_sound, title, getString(typeNameResId)));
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
            // Unknown types stop here, before any stream is opened, so the finally below has
            // nothing to close.
            return false;
        }

        // A remote file is downloaded to the app's cache first; an asset is read where it lies, in
        // the playlist's folder, as the screens open it.
        File download = null;
        String fileName;
        InputStream in;
        if (item.isAsset()) {
            // Only the last path segment names the copy, while the asset is opened by its full
            // relative path, prefixed by folder when one is given. For example, folder "a" and uri
            // "b/c.mp3" open "a/b/c.mp3" and name the file "c.mp3".
            fileName = new File(item.uri).getName();
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        } else {
            // The name is guessed from the URL alone, with no content disposition or MIME type. It
            // names both the cache file and the shared copy.
            fileName = URLUtil.guessFileName(item.uri, null, null);
            download = new File(getCacheDir(), fileName);
            // text/html bodies are refused, so an error page is not saved as a sound. With a null
            // listener, download either returns true or throws, so its result needs no check here.
            UrlDownloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), null);
            in = new FileInputStream(download);
        }

        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try {
            // From Android 10 on, the file is written through the MediaStore row's URI instead of
            // by file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore names the file in the shared folder; it stays hidden until written.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // A failed copy removes the pending row so no empty entry stays behind, then
                    // the error reaches onHandleIntent.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // Only IS_PENDING is sent in the update; clearing the values keeps the other
                // columns from being written again.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing the pending flag is what makes the finished file visible.
                resolver.update(uri, values, null, null);
            } else {
                File targetDir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored; a folder that cannot be created surfaces as the
                // FileOutputStream's exception.
                targetDir.mkdirs();
                File target = new File(targetDir, fileName);
                copy(in, new FileOutputStream(target));
                // A row left from setting the same file before is replaced.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
                // Before Android 10, the row points at the written file through its absolute path
                // in DATA.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
            }
        } finally {
            // Runs on every path once the input is open, including the early false returns and a
            // thrown copy error. So the input is always closed and the cached download always
            // removed.
            in.close();
            if (download != null) {
                download.delete();
            }
        }
        // The default is set only after a row exists, using that row's content URI; a refusal here
        // is a RuntimeException handled in onHandleIntent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copies until read returns 0 or -1 and always closes out, even on failure; the input is left
     * for the caller to close. A null out, which openOutputStream can return, becomes an
     * IOException.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * onHandleIntent runs on a worker thread, so the toast is posted to the main looper to be
     * shown on the UI thread.
     */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
