/*
 * IntentService that acts only on SET_DOWNLOADED. It updates one uri's record in a named cache
 * file and replies with a local broadcast ending in SAVED or ERROR. The reply echoes KEY, PATH,
 * the AUTOPLAY flag and the AUTOPLAY_INTENT parcelable back to its receiver, whatever the outcome.
 */
package com.mivorio.dev845013.app1023658;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not AudioCacheService's current one: the uri's
 * record gets the file, the cached flag and DOWNLOADED, and the file is written back. The map
 * registered for that file is used when there is one, else the file is read.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once. The channel
        // is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) ||
            !"com.mivorio.dev845013.app1023658.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.PATH");
        String result = "ERROR";
        // A non-empty file name, a key and a path must all be present. Otherwise nothing is
        // touched and the reply is ERROR.
        if ((filename != null) && (filename.length() > 0) && (key != null) && (path != null)) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A registered map is updated in place, so memory and file stay in step. When the
                // file does not exist yet, a fresh empty map starts it.
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                // setFilePath runs first, so a file recorded earlier under another path is
                // deleted. setStatus runs last, so a status listener on a registered map sees the
                // record already holding the path and the flag.
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                // A read or write failure is logged and the reply stays ERROR. Changes already
                // made to a registered map remain in memory.
                e.printStackTrace();
            }
        }

        Intent reply = new Intent("com.mivorio.dev845013.app1023658.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The key and path are echoed even when they were null and the reply is ERROR.
        reply.putExtra("com.mivorio.dev845013.app1023658.extra.KEY", key);
        reply.putExtra("com.mivorio.dev845013.app1023658.extra.PATH", path);
        reply.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY",
            intent.getBooleanExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false));
        reply.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT",
            (android.os.Parcelable) intent.getParcelableExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
