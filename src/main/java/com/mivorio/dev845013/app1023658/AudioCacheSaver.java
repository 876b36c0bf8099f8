/*
 * IntentService that writes the map AudioCacheService holds for the FILENAME extra to the private
 * file of that name. It replies with a local broadcast ending in SAVED or ERROR that carries the
 * file name back.
 */
package com.mivorio.dev845013.app1023658;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a cache file name to that file in the app's private
 * files. Started as a foreground service, so it shows the cache notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // The base call queues the intent for onHandleIntent on the worker thread, and the service
        // stops itself once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no reply.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FILENAME");
        // When no map is registered for the name, nothing is written and the reply stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // write goes through a temporary file, so a failure keeps the previous file. The
                // IOException is logged and the reply stays ERROR.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent("com.mivorio.dev845013.app1023658.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev845013.app1023658.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
