/*
 * IntentService that loads one cache file named by the FILENAME extra. It answers with a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.dev845013.app1023658;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into an AudioCacheMap and registers it with
 * AudioCacheService under the file name before LOADED is broadcast, as the service looks it up there.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FILENAME");
        String result;
        // A missing or empty name gives ERROR without touching the disk.
        if ((filename == null) || (filename.length() == 0)) {
            result = "ERROR";
        } else {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // An unreadable or malformed file makes read throw IOException, which becomes
                    // ERROR, and a map is registered only when reading succeeds.
                    AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "ERROR";
                }
            }
        }

        Intent reply = new Intent("com.mivorio.dev845013.app1023658.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name and the MERGE_AND_DELETE flag, which defaults to false, are echoed in
        // every reply, so a receiver can tell which request the answer belongs to and what to do
        // with it.
        reply.putExtra("com.mivorio.dev845013.app1023658.extra.FILENAME", filename);
        reply.putExtra("com.mivorio.dev845013.app1023658.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.mivorio.dev845013.app1023658.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
