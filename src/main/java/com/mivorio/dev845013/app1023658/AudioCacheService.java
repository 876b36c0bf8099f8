/*
 * Caches downloaded audio in a map keyed by source URI, starts downloads through FileDownloader,
 * and saves or restores that map per cache filename through AudioCacheSaver and AudioCacheLoader.
 * Those helpers answer by local broadcast, and four inner receivers turn the replies into updates
 * of the current map and into AudioCache.broadcast actions for the rest of the app. The receivers
 * are registered in onCreate and removed in onDestroy. The currentFilename, loadingFilename and
 * savingFilename fields match each reply to the work it answers. activeDownloads keeps the service
 * in the foreground with a progress notification until it falls to zero, when a changed map is
 * saved. A static registry keeps maps by filename across file switches.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Background service that downloads files and stores
 * filenames, local file paths, and status in a map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of cache maps by cache filename. It is static, so every instance of the service
     * shares it and it survives onDestroy. It stays null until registerCacheMap first stores a
     * map. startSave and setCurrentFile register maps here, and useCacheFile looks here before
     * creating a fresh map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate and used to repost the download notification as progress arrives.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder, and each progress update changes this same builder, so
     * text set by one update stays until a later one overrides it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The four receivers are null until onCreate registers them and are cleared again in
     * onDestroy; the null checks in both methods keep each one registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Extra callback that statusListener calls after its own broadcast, when this is non-null.
     */
    private StatusListener listener;

    /**
     * Name of the cache file the current map belongs to. While it is empty, setCurrentFile carries
     * the collected entries into the first file's map instead of saving them.
     */
    private String currentFilename = "";
    /**
     * When this holds a name, that file is loaded once the pending save finishes, is cancelled or
     * fails. loadFile and the LOADED handler clear it when they deal with the same name.
     */
    private String nextFilename = "";
    /**
     * File whose load is in progress; it is null until onCreate sets it to "". loadFile refuses to
     * start this name a second time, and loader replies naming any other file are ignored.
     */
    private String loadingFilename;
    /**
     * File whose save is in progress. startSave skips a second save of this name, and saver
     * replies naming any other file are ignored.
     */
    private String savingFilename;

    /**
     * Downloads counted as in flight. startDownload raises it. Downloader and updater replies
     * lower it when a download for the current file or a pending URI finishes, is cancelled or
     * fails, and it is clamped at zero. Reaching zero saves a changed map and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * lastChangeTime is set on each status change and on each load, lastSaveTime when a save
     * succeeds, and saveStartTime when a save starts. hasChangedSinceSave compares the first two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so they
     * stay within the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * URIs whose download this service started and has not yet seen end. Every removal drops a set
     * that has become empty, so the field is null whenever nothing is pending, and
     * isPendingDownload treats null that way.
     */
    private Set<String> pendingDownloads;

    /**
     * Handed to each map this service creates or adopts. A finished deletion becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteFinished(String fromUri, String filePath, boolean isDeleted) {
            if (isDeleted) {
                AudioCacheService.this.broadcastDeleted(fromUri, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(
                    R.string.unable_to_delete_file,
                    filePath));
            }
        }
    };

    /**
     * The current map. It gets statusListener in onCreate and is replaced by useCacheFile and by
     * merge-and-delete loads. onDestroy sets it to null, which is why every accessor below checks
     * it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to the current map. Each status change the map reports is sent on as a
     * STATUS_CHANGE broadcast carrying the state's enum name and the URI.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState cacheState) {
            // This timestamp is what makes hasChangedSinceSave true, so status changes are what
            // let saveIfChanged and ONLY_IF_CHANGED saves run.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            android.content.Intent intent = new android.content.Intent();
            intent.setAction("com.mivorio.dev845013.app1023658.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev845013.app1023658.extra.STATUS", cacheState.name());
            intent.putExtra("com.mivorio.dev845013.app1023658.extra.FILE", fromUri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

            // Call the optional status listener
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fromUri, cacheState);
            }
        }
    };

    /**
     * Stores map under filename, or removes the entry when map is null; a null or empty filename
     * changes nothing. A second call with the same name replaces the earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                // Created on the first registration; until then getCacheMap returns null for every
                // name.
                cacheMaps = new java.util.concurrent.ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Handles AudioCacheLoader replies. With MERGE_AND_DELETE false they answer loadFile for the
     * current file. With it true they answer scheduleMerge, which loads another file's map so its
     * entries can be folded into the current one.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            // A normal LOADED reply counts only while its file is still current; the reply for a
            // file the service has since switched away from is dropped.
            if ("com.mivorio.dev845013.app1023658.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete =
                        intent.getBooleanExtra(
                            "com.mivorio.dev845013.app1023658.extra.MERGE_AND_DELETE",
                            false);

                    if (!mergeAndDelete) {
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            // useCacheFile with merge adopts the map registered under this name.
                            // If that map is not already the current one, the current map's
                            // entries are merged into it.
                            AudioCacheService.this.useCacheFile(filename, true);
                            // The file is now loaded, so it must not be loaded a second time when
                            // a save finishes.
                            if (filename.equals(AudioCacheService.this.nextFilename)) AudioCacheService.this.nextFilename = "";
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            // Clearing this lets loadFile start the same name again later.
                            AudioCacheService.this.loadingFilename = "";
                        }
                    } else if (filename.length() > 0) {
                        if (!filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    // The loaded map is about to become the current map, so it
                                    // gets this service's listeners first.
                                    map.deleteListener = AudioCacheService.this.deleteListener;
                                    map.statusListener = AudioCacheService.this.statusListener;

                                    if (map != AudioCacheService.this.cache) {
                                        if (AudioCacheService.this.cache != null) {
                                            // The current map's entries are merged into the loaded
                                            // map, not the other way round.
                                            map.merge(AudioCacheService.this.cache);
                                        }
                                    }

                                    AudioCacheService.this.cache = map;
                                    // The merged map is registered under currentFilename rather
                                    // than filename, so the next save of the current file writes
                                    // the combined entries.
                                    AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                                }

                                // Delete the file asynchronously and mark not found
                                java.io.File file = AudioCacheService.this.getFileStreamPath(filename);
                                // The file stored under filename in the app's private files
                                // directory is deleted in the background. The outcome is not
                                // checked, and the file is flagged as not found either way.
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(filePath);
                                }

                                // scheduleMerge reads this flag and will not request this filename
                                // again.
                                AudioCacheService.markNotFound(
                                    AudioCacheService.this,
                                    filename);

                                if ((filename != null) && (filename.length() > 0)) {
                                    // The merged map now lives on under currentFilename, so its
                                    // old entry is dropped from the registry.
                                    if (AudioCacheService.cacheMaps != null) AudioCacheService.cacheMaps.remove(filename);
                                }

                                // The merge counts as a change, so hasChangedSinceSave turns true
                                // and the next saveIfChanged writes the combined map.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                // Listeners get LOADED with the merged file's name, not the
                                // current one.
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev845013.app1023658.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.dev845013.app1023658.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                        "com.mivorio.dev845013.app1023658.extra.MERGE_AND_DELETE",
                        false);

                // A merge source that cannot be found is flagged, so scheduleMerge skips it from
                // now on; no error is broadcast for it.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(
                        AudioCacheService.this,
                        filename);
                } else if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                    // For a normal load, listeners get an ERROR with no message.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.dev845013.app1023658.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                        "com.mivorio.dev845013.app1023658.extra.MERGE_AND_DELETE",
                        false);

                // Errors from merge loads are dropped without flagging the file, so a later
                // scheduleMerge may request it again.
                if (!mergeAndDelete && (filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies; only a reply naming savingFilename is acted on. Every
     * outcome clears savingFilename and then loads nextFilename if it holds a name.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev845013.app1023658.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Recording the time the save started makes hasChangedSinceSave false until
                    // the next status change; changes made while it ran still count as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

                    // Passed on as an AudioCache SAVED broadcast with the same filename.
                    android.content.Intent savedIntent = new android.content.Intent();
                    savedIntent.setAction("com.mivorio.dev845013.app1023658.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);

                    // Cleared so that startSave accepts this name again.
                    AudioCacheService.this.savingFilename = "";

                    // Load any next filename we may have
                    if ((AudioCacheService.this.nextFilename != null) &&
                        (AudioCacheService.this.nextFilename.length() > 0)) {
                        // loadFile clears nextFilename itself when it starts that name. The next
                        // line also clears it when loadFile declines, for example because the name
                        // is already loading.
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            } else if ("com.mivorio.dev845013.app1023658.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
                    // This is the same AudioCache CANCELLED action the loader path sends, so
                    // listeners can tell the two apart only by the filename. lastSaveTime is left
                    // as it was, so the map still counts as changed and saveIfChanged will save it
                    // again.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    // Load any next filename we may have
                    if ((AudioCacheService.this.nextFilename != null) &&
                        (AudioCacheService.this.nextFilename.length() > 0)) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            } else if ("com.mivorio.dev845013.app1023658.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
                    // As with cancellation, lastSaveTime is not moved, so the unsaved changes stay
                    // pending.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    // Load any next filename we may have
                    if ((AudioCacheService.this.nextFilename != null) &&
                        (AudioCacheService.this.nextFilename.length() > 0)) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. The AUDIO_CACHE_FILENAME extra holds the currentFilename
     * set when the download started, so isCurrentFile separates downloads for the current map from
     * those started for a file since switched away from. Any other download is applied to the
     * current map only when that map has the URI available.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile =
                (filename != null) && filename.equals(AudioCacheService.this.currentFilename);

            if ("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || AudioCacheService.this.cache.isAvailable(fromUri)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH");
                        // Marks the item as downloading and records it as pending.
                        // pendingDownloads is a set, so a URI already in it is not added twice.
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev845013.app1023658.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH", filePath);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // This chain is separate from the DOWNLOADING test above; an action matches at most
            // one branch across both.
            if ("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || AudioCacheService.this.cache.isAvailable(fromUri)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH");
                        // Both the downloaded flag and the DOWNLOADED status are set, and the
                        // status change fires statusListener.
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Send autoplay intent if we have one
                        boolean doAutoPlay = intent.getBooleanExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is sent now if the download asked for one.
                        // One that was cancelled in the meantime is ignored.
                        if (doAutoPlay == true) {
                            PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // This must be evaluated before the URI leaves pendingDownloads below.
                        // Evaluated afterwards, it would be false for any download not for the
                        // current file, and the counter would never drop.
                        boolean adjustDownloads = isCurrentFile || AudioCacheService.this.isPendingDownload(fromUri);

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED goes out before the counter is lowered, so listeners hear of
                        // the file before any save or notification removal.
                        AudioCacheService.this.broadcastDownloaded(fromUri, filePath);

                        // Example with two downloads active: the first to finish lowers the count
                        // to one and the notification stays. The second brings it to zero, which
                        // saves a changed map and calls stopForeground(true) to remove the
                        // notification. Clamping at zero keeps an uncounted reply from driving the
                        // count negative.
                        if (adjustDownloads) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;

                                // Schedule asynchronously
                                AudioCacheService.this.saveIfChanged();

                                // Remove the download notification
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Ask non-current caches to update as well
                    if (!isCurrentFile) {
                        // A download whose file is no longer current goes to AudioCacheUpdater
                        // with the origin filename, the URI as KEY and the path, so that file's
                        // map can be updated. This runs even when the current map also took the
                        // result above.
                        String filePath = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH");

                        // Try to send the update
                        if ((filename != null) && (filename.length() > 0)) {
                            if ((fromUri != null) && (fromUri.length() > 0)) {
                                if ((filePath != null) && (filePath.length() > 0)) {
                                    // Start service to update
                                    android.content.Intent updateIntent =
                                        new android.content.Intent(
                                            "com.mivorio.dev845013.app1023658.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                                AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);

                                    if (intent != null) {
                                        // All of the downloader's extras, such as the autoplay
                                        // flag and intent, are copied before the three keys are
                                        // set.
                                        updateIntent.putExtras(intent.getExtras());
                                    }

                                    updateIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUDIO_CACHE_FILENAME", filename);
                                    updateIntent.putExtra("com.mivorio.dev845013.app1023658.extra.KEY", fromUri);
                                    updateIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PATH", filePath);

                                    // Started as a foreground service. Its SAVED, CANCELLED and
                                    // ERROR replies are handled by AudioCacheUpdaterReceiver.
                                    ContextCompat.startForegroundService(
                                        AudioCacheService.this,
                                        updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || AudioCacheService.this.cache.isAvailable(fromUri)) {
                        // Missing byte counts default to zero.
                        long progress = intent.getLongExtra("com.mivorio.dev845013.app1023658.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev845013.app1023658.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH");
                        // Only the last path segment is shown, split on a slash or, if there is
                        // none, a backslash. For example, "/files/cache/abc.mp3" becomes
                        // "abc.mp3". A path with neither separator is shown whole, and a missing
                        // path shows as blank text.
                        if (filePath == null) {
                            filePath = "";
                        } else {
                            int index = filePath.lastIndexOf('/');
                            if (index < 0) index = filePath.lastIndexOf('\\');
                            if (index >= 0) filePath = filePath.substring(index + 1);
                        }

                        // Show progress in the notification

                        Notification notification =
                            AudioCacheService.this.getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posted under the same id as the startForeground notification, so it
                        // updates that notification in place. Byte counts are cast to int for
                        // setProgress.
                        AudioCacheService.this.notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                    }
                }
            } else if ("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || AudioCacheService.this.cache.isAvailable(fromUri)) {
                        // The CANCELLED status is set for any URI the current map has. The pending
                        // set and the counter change only for downloads this service counted.
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Unlike DOWNLOADED, a cancellation for a file that is no longer current
                        // is not forwarded to AudioCacheUpdater.
                        if (isCurrentFile || AudioCacheService.this.isPendingDownload(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;

                                // Schedule asynchronously
                                AudioCacheService.this.saveIfChanged();

                                // Remove the download notification
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || AudioCacheService.this.cache.isAvailable(fromUri)) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // The downloader's message, when present, goes out in the FILE extra of an
                        // AudioCache ERROR. broadcastErrorMessage instead puts the message in
                        // ERROR_MESSAGE and the URI in FILE.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev845013.app1023658.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FILE", errorMessage);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        // The counting is undone exactly as for a cancellation.
                        if (isCurrentFile || AudioCacheService.this.isPendingDownload(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;

                                // Schedule asynchronously
                                AudioCacheService.this.saveIfChanged();

                                // Remove the download notification
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads whose result was applied to a map other than
     * the current one. KEY carries the URI and PATH the local file.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev845013.app1023658.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String filePath = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.PATH");

                    // Send autoplay intent if we have one
                    boolean doAutoPlay = intent.getBooleanExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false);
                    // Autoplay is triggered from the reply's extras. For a download the current
                    // map did not take, this is the only place it fires.
                    if (doAutoPlay == true) {
                        PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // Only a URI still pending was counted by this service. For any other URI,
                    // just DOWNLOADED is broadcast.
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, filePath);

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            // Schedule asynchronously
                            AudioCacheService.this.saveIfChanged();

                            // Remove the download notification
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, filePath);
                    }
                }
            } else if ("com.mivorio.dev845013.app1023658.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Cancellation and error replies from the updater only undo the counting; no
                    // broadcast is sent for them.
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            // Schedule asynchronously
                            AudioCacheService.this.saveIfChanged();

                            // Remove the download notification
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev845013.app1023658.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            // Schedule asynchronously
                            AudioCacheService.this.saveIfChanged();

                            // Remove the download notification
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true so that onRebind is called
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create downloader notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel id "audio_cache" is the one getNotificationBuilder uses. It has low
            // importance, no lights, vibration or badge, and is hidden on the lock screen.
            // Channels exist only from Android O, hence the version check.
            NotificationChannel notificationChannel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Falls back to a new map when the field is null or is the shared AudioCacheMap.EMPTY, so
        // the listener below is never attached to the shared instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Create file downloader receiver
        if (downloaderReceiver == null) {
            // Each filter lists every action its receiver handles, plus the DEFAULT category that
            // all the broadcasts in this class add.
            android.content.IntentFilter filter =
                new android.content.IntentFilter("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Create audio cache saver receiver
        if (saverReceiver == null) {
            android.content.IntentFilter filter =
                new android.content.IntentFilter("com.mivorio.dev845013.app1023658.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev845013.app1023658.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev845013.app1023658.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The pending save and load names start cleared when their receivers are
                // registered.
                savingFilename = "";
            }
        }

        // Create audio cache loader receiver
        if (loaderReceiver == null) {
            android.content.IntentFilter filter =
                new android.content.IntentFilter("com.mivorio.dev845013.app1023658.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev845013.app1023658.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev845013.app1023658.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev845013.app1023658.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Create audio cache updater receiver
        if (updaterReceiver == null) {
            android.content.IntentFilter filter =
                new android.content.IntentFilter("com.mivorio.dev845013.app1023658.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev845013.app1023658.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev845013.app1023658.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
        // The intent and its action must be non-null.
        final String action = intent.getAction();

        // START and SET_ITEM do no work here; starting the service is enough to run onCreate and
        // register the receivers.
        if ((action.equals("com.mivorio.dev845013.app1023658.AudioCache.action.START"))) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev845013.app1023658.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSave ignores the request.
            String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when a status change came after the
            // last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev845013.app1023658.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev845013.app1023658.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; loadFile ignores an empty name and one already loading.
            // The current file is not switched here, so the LOADED reply takes effect only if this
            // name is currentFilename.
            String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev845013.app1023658.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD")) {
            // The overwrite flag, autoplay flag and optional autoplay PendingIntent reach
            // startDownload unchanged.
            String url = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI");
            boolean doOverwrite = intent.getBooleanExtra("com.mivorio.dev845013.app1023658.extra.OVERWRITE", false);
            boolean doAutoPlay = intent.getBooleanExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false);

            PendingIntent pendingIntent =
                intent.getParcelableExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT");

            startDownload(url, doOverwrite, doAutoPlay, pendingIntent);
        } else if (action.equals("com.mivorio.dev845013.app1023658.AudioCache.action.DELETE")) {
            // The boolean result of deleteCachedFile is discarded here.
            String url = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI");
            deleteCachedFile(url);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start or bind arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Destroy file downloader receiver
        if (downloaderReceiver != null) {
            // The receivers are removed first, so replies arriving during teardown no longer reach
            // this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Destroy audio cache saver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // Destroy audio cache loader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // Destroy audio cache updater receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache changes if any
        saveIfChanged();

        // Any save started above registered the map under currentFilename, so the map stays
        // reachable by name after this field is cleared. Its listeners are detached first, so the
        // registered map no longer calls into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Saves the current map under currentFilename only when it changed since the last successful
     * save. startSave drops the request when there is no current filename or that file is already
     * being saved.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFilename, cache);
        }
    }

    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // Flags live in the private "AudioCacheService" preferences under "notfound_" plus the
            // filename; for "b.cache" the key is "notfound_b.cache". apply() writes in the
            // background, and nothing in this class clears a flag.
            android.content.SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Requests that another cache file's map be loaded, merged into the current map, and then
     * deleted. filename must not be null. Names flagged by markNotFound are skipped, as is the
     * current file.
     */
    public final void scheduleMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                android.content.SharedPreferences prefs =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (notFound) return;

            if (!filename.equals(this.currentFilename)) {
                // Load the map in the background
                android.content.Intent intent = new android.content.Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev845013.app1023658.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev845013.app1023658.extra.MERGE_AND_DELETE", true);
                // loadingFilename is not set, so a merge load does not block a normal loadFile;
                // its replies are told apart by MERGE_AND_DELETE.
                startService(intent);
            }
        }
    }

    /**
     * Switches the current map to the one for filename. filename must not be null; an empty name
     * is ignored and the same name returns at once. Example from "a" to "b": the map is registered
     * and saved under "a", then useCacheFile finds nothing for "b", so it registers a fresh map
     * and loads it. Switching back to "a" reuses the registered map without a load.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(this.currentFilename)) return;

                // Save asynchronously if we have a previous filename
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    // Registering before the save keeps the old map reachable under its name once
                    // cache moves on to the new file.
                    registerCacheMap(currentFilename, cache);
                    saveFile(currentFilename);
                } else {
                    // Merge without saving since no previous filename
                    useCacheFile(filename, true);
                    // The first file chosen takes over the entries gathered while no file was
                    // current. When cache is null neither branch runs, and the switch goes
                    // straight to useCacheFile without merging.
                    return;
                }
            }

            // Load internal map asynchronously
            useCacheFile(filename, false);
        }
    }

    /**
     * If no map is registered for filename, a fresh map is registered and the loader is started;
     * with merge set, the entries collected so far are carried into it. Otherwise the registered
     * map is reused and its listeners are pointed back at this service. In both cases
     * currentFilename changes at once, before any load completes.
     */
    private void useCacheFile(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            // The old map is held so its entries can be merged into the new one after the field is
            // replaced.
            AudioCacheMap collected = cache;
            cache = new AudioCacheMap(deleteListener);
            if (merge) cache.merge(collected);
            cache.statusListener = statusListener;
            // Registered before loadFile, so the LOADED reply's call to useCacheFile finds this
            // same map instead of creating another.
            registerCacheMap(filename, cache);

            // Load the map in the background
            loadFile(filename);
        } else {
            // A registered map may have had its listeners cleared by onDestroy, so they are set
            // again before it becomes current.
            map.deleteListener = deleteListener;
            map.statusListener = AudioCacheService.this.statusListener;

            if (merge) {
                if (cache != null) {
                    if (map != cache) {
                        map.merge(cache);
                    }
                }
            }

            cache = map;
        }

        this.currentFilename = filename;
    }

    /**
     * Both times start at 0, so this is false until the first status change. A SAVED reply moves
     * lastSaveTime past all changes made before that save started.
     */
    private boolean hasChangedSinceSave() { return (lastChangeTime > lastSaveTime); }

    /**
     * Built once on the "audio_cache" channel. It is ongoing and alerts only once, so each
     * progress update replaces the notification quietly. Callers set content text and progress on
     * this shared builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                    AudioCacheService.this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is null, empty or already loading. The
     * result returns through AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void loadFile(String filename) {
        if (filename != null) {
            if ((filename.length() > 0) && !filename.equals(this.loadingFilename)) {
                android.content.Intent intent = new android.content.Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev845013.app1023658.extra.FILENAME", filename);
                // Set before the loader starts, so its reply can be matched against this name.
                this.loadingFilename = filename;

                // Load file asynchronously
                startService(intent);

                if (filename.equals(nextFilename)) {
                    // Clear out the next filename
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Saves the current map under the given name.
     */
    private void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * Saves map under filename in the background. Null or empty names and a null map are ignored,
     * as is a second request for the file already being saved.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (map != null) {
                // If we already started saving this filename, ignore
                if (!filename.equals(this.savingFilename)) {
                    // Save the map in the background
                    android.content.Intent intent = new android.content.Intent(this, AudioCacheSaver.class);
                    // The saver's intent carries only the filename, and the map itself is placed
                    // in the static registry under that name first.
                    registerCacheMap(filename, map);
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.FILENAME", filename);
                    this.savingFilename = filename;
                    // Example: a change at time 100, this save starting at 150, then another
                    // change at 170. On SAVED, lastSaveTime becomes 150, which is below 170, so
                    // the map still counts as changed.
                    this.saveStartTime = System.currentTimeMillis();
                    // Started as a foreground service; its replies come back through
                    // AudioCacheSaverReceiver.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Status, progress and downloaded flag go to the current map and are dropped once onDestroy
     * has released it.
     */
    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.setStatus(fromUri, cacheState);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file on disk, or a
     * download was started. Returns false when the map is gone, the URI is null or empty, or
     * NetworkUtils.isReady() is false.
     */
    public final boolean startDownload(String fromUri, boolean doOverwrite, boolean doAutoPlay, PendingIntent pendingIntent) {
        // Return true if this is a file that we already asked to download but it is not yet finished
        if (isPendingDownload(fromUri)) return true;

        // Start download
        if (cache != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // doOverwrite only decides whether this check runs; the downloader itself is
                // always sent OVERWRITE false.
                if (!doOverwrite) {
                    // Make sure we don't already have this file
                    if (cache.isCached(fromUri)) {
                        String filePath = cache.getFilePath(fromUri);
                        // A record whose file is gone from disk falls through to a new download.
                        if (new File(filePath).exists()) {
                            // We already have it
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);

                            // Send broadcast that we already have the file
                            android.content.Intent intent = new android.content.Intent();
                            intent.setAction("com.mivorio.dev845013.app1023658.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", fromUri);
                            intent.putExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH", filePath);
                            localBroadcastManager.sendBroadcast(intent);
                            // No download is started, and activeDownloads is left unchanged.
                            return true;
                        }
                    }
                }

                // Download the file
                if (NetworkUtils.isReady()) {
                    // The item is queued before the cache directory is created.
                    cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                    // Make sure cache dir exists
                    new java.io.File(cache.getDirectory()).mkdirs();

                    // The item gets a new path from newFilePath, and the TO_PATH extra reads it
                    // back from the map.
                    cache.setFilePath(fromUri, cache.newFilePath(fromUri));

                    android.content.Intent intent =
                        new android.content.Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", doAutoPlay);
                    // This tag lets FileDownloaderReceiver tell later whether the download still
                    // belongs to the current map.
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.OVERWRITE", false);

                    // Responses typed text/html are listed as unacceptable, alongside the audio
                    // Accept header.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev845013.app1023658.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // Send notification that we are downloading
                    Notification notification =
                        getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // Count active downloads
                    this.activeDownloads++;

                    // Start foreground service in order to enable notification
                    this.startForeground(R.id.audio_download_notification, notification);

                    // activeDownloads is raised and the foreground notification posted before the
                    // downloader starts, so the count already includes this download when its
                    // replies arrive.
                    startService(intent);

                    // While the URI is pending, a repeat request returns true at the top without
                    // starting again, until a receiver removes it.
                    addPendingDownload(fromUri);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sends an AudioCache ERROR with no message and an empty FILE extra. It is used when a load,
     * save or download fails without detail.
     */
    final void broadcastError() {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.mivorio.dev845013.app1023658.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev845013.app1023658.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with a message and the URI it concerns; failed deletions use it.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.mivorio.dev845013.app1023658.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev845013.app1023658.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev845013.app1023658.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for normal loads and for merge-and-delete loads, named by the file that was loaded.
     */
    final void broadcastLoaded(String filename) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.mivorio.dev845013.app1023658.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev845013.app1023658.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations.
     */
    final void broadcastCancelled(String filename) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.mivorio.dev845013.app1023658.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev845013.app1023658.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads applied here and for updater SAVED replies.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.mivorio.dev845013.app1023658.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.mivorio.dev845013.app1023658.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only a queued or downloading item gets a CANCEL request. Nothing changes here; the status
     * and counter follow when FileDownloaderReceiver gets CANCELLED.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                CacheItem.CacheState cacheState = cache.getStatus(fromUri);
                if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                    Intent intent =
                        new Intent(
                            "com.mivorio.dev845013.app1023658.FileDownloader.action.CANCEL",
                            null,
                            this.getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.TIMESTAMP", System.currentTimeMillis());
                    // Tagged with the current filename, like the request that started the
                    // download.
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the URI is cached, whether its file was already gone, is being
     * deleted, or has an empty path. Returns false when the map is released, the URI is null or
     * empty, NetworkUtils.isReady() is false, or the URI is not cached.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (NetworkUtils.isReady()) {
                    if (cache.isCached(fromUri)) {
                        final String filePath = cache.getFilePath(fromUri);
                        if ((filePath != null) && (filePath.length() > 0)) {
                            if (new File(filePath).exists()) {
                                // The map is kept here, as onDestroy may release cache before
                                // the deletion ends.
                                final AudioCacheMap map = cache;
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {
                                            // Once the file is gone, the item is marked not
                                            // downloaded and READY, keeping its record in the map.
                                            map.setDownloaded(fromUri, false);
                                            map.setStatus(fromUri, CacheItem.CacheState.READY);
                                            AudioCacheService.this.broadcastDeleted(fromUri, filePath);
                                        } else {
                                            AudioCacheService.this.broadcastErrorMessage(
                                                fromUri,
                                                getString(
                                                    R.string.unable_to_delete_file,
                                                    filePath));
                                        }
                                    }
                                }).execute(filePath);
                                return true;
                            } else {
                                // The file was already missing, so the record is reset at once and
                                // no DELETED broadcast is sent.
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // Returns CacheItem.empty() once onDestroy has released the map.
        if (cache != null) {
            return cache.getCacheItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isAvailable(String fromUri) {
        // False once the map has been released.
        if (cache != null) {
            return cache.isAvailable(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        // False once the map has been released.
        if (cache != null) {
            return cache.isCached(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        // Returns "" once the map has been released.
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * The absolute path of a file as a cache record names it (CacheItem.fileName): a bare name is
     * looked up in the cache directory. Returns "" once the cache has been released.
     */
    public final String getCachePath(String fileName) {
        if (cache != null) {
            // Example with the cache directory "/files/audio": "x.mp3" gives "/files/audio/x.mp3",
            // while "/sdcard/x.mp3" is returned unchanged.
            return new File(fileName).isAbsolute() ? fileName : new File(cache.getDirectory(), fileName).getPath();
        } else {
            return "";
        }
    }

    /**
     * Checks both the set and the URI for null before looking the URI up.
     */
    final boolean isPendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            return (fromUri != null && pendingDownloads.contains(fromUri));
        } else {
            return false;
        }
    }

    /**
     * Creates the set on first use. Adding a URI already present has no effect, so
     * activeDownloads, not this set, counts downloads.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
}
