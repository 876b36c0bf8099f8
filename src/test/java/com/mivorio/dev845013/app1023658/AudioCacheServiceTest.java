/*
 * Robolectric tests of the audio cache. AudioCacheService is created through a ServiceController.
 * Every service it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater)
 * is run by hand in runStartedServices, because Robolectric only records startService calls. A
 * local broadcast recorder collects cache and progress actions with their prefix stripped, so each
 * test can compare the exact sequence. setUp starts MediaServer, mounts external storage, makes
 * AsyncTasks run inline and resets the static cache-map registry. It then points the service at
 * the shared index and clears the broadcasts from that first load.
 */
package com.mivorio.dev845013.app1023658;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache jobs through AudioCacheService's intents and binder, with the media-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix shared by every action and extra the tests build or strip.
     */
    static final String P = "com.mivorio.dev845013.app1023658.";
    /**
     * Index file name in app-private storage; tests read it back through getFileStreamPath.
     */
    static final String INDEX = "audio_cache.dat";
    static final String REMOTE = MediaServer.BASE_URL + "audio/584702_remote.wav";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short action names in arrival order; tests compare the whole list, so order and duplicates
     * matter.
     */
    final List<String> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    FileDownloader downloader;

    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example, P + "AudioCache.broadcast.SAVED" is recorded as SAVED, and P +
            // "FileDownloader.broadcast.PROGRESS" as FileDownloader.broadcast.PROGRESS.
            broadcasts.add(intent.getAction().replace(P + "AudioCache.broadcast.", "").replace(P, ""));
        }
    };

    @Before
    public void setUp() throws IOException {
        MediaServer.start();
        // Reports external storage as mounted, so code that checks the storage state goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs every AsyncTask inline on the thread that executes it, so its result is there
        // without a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The registry is static: drop what earlier tests left in it.
        AudioCacheService.registerCacheMap(INDEX, null);
        // Every cache action plus the downloader's progress is recorded. CATEGORY_DEFAULT is
        // listed so broadcasts that carry that category still match.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // create() runs only onCreate; start commands are later handed to onStartCommand directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // As a screen does once bound: the shared index (absent on a first run, so the load ends in ERROR).
        service.setCurrentFile(INDEX);
        runStartedServices();
        // Drops what setup produced, such as the ERROR from the missing first index, so each test
        // sees only its own broadcasts.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // Destroys whichever service the controller now holds, which may be a replacement built
        // inside the test.
        controller.destroy();
        downloader.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** The host's part: hands every intent the app started to its service until none is left. */
    void runStartedServices() {
        // Drains the main looper first, so broadcasts and work posted by the triggering call are
        // handled before the started services run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until the queue is empty, because a handled intent can start further services; one
        // DOWNLOAD call, for example, ends with SAVED.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                // Cache-service intents go to the existing instance rather than a new one, so its
                // in-memory state carries over between steps.
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                downloader.onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // A fresh instance serves each intent; only its onHandleIntent work is exercised.
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
            // Idles after each job, so its broadcasts are recorded and any services it starts are
            // queued before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds an explicit AudioCacheService intent whose action suffix selects the job and whose
     * FROM_URI extra names the track.
     */
    static Intent action(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    /**
     * Starts the job and runs everything it triggers, all on the test thread.
     */
    void download(String uri) {
        service.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        runStartedServices();
    }

    @Test
    public void downloadStoresRemoteTrackAndSavesIndex() throws IOException {
        download(REMOTE);

        // One request gives the whole chain: download started, file finished, then the index
        // written.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts);
        CacheItem item = service.getCacheItem(REMOTE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The cached file must hold the whole served body, 44 + 4000 bytes, not part of it.
        assertEquals(44 + 4000, new File(service.getCachePath(item.fileName)).length());
        // Reading the index back from disk shows that SAVED followed a real write.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath(INDEX)).isCached(REMOTE));
        // The download's foreground notification is gone once it has finished.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfCachedTrackAnswersAlreadyInCache() {
        download(REMOTE);
        broadcasts.clear();

        download(REMOTE);

        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), broadcasts);
        // After answering ALREADY_IN_CACHE, the item reports READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(REMOTE).state);
        // No download ran, so no download notification is left up.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // A source the test expects to still be transferring when the cancel arrives.
        String live = MediaServer.BASE_URL + "live";
        service.onStartCommand(action("DOWNLOAD", live), 0, 1);
        // The FileDownloader intent queued by the DOWNLOAD command, run on its own thread so the
        // test thread stays free to cancel it.
        Intent request = shadowOf(app).getNextStartedService();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits for the first progress broadcast, so the cancel hits a transfer already under way.
        awaitBroadcast("FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(live).state);

        service.cancelDownload(live);
        // The cancel intent queued by cancelDownload goes to onStartCommand while the worker is
        // still inside onHandleIntent.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The join is bounded, so a cancel that has no effect fails the test instead of hanging
        // it.
        worker.join(10000);
        runStartedServices();
        FileDownloaderTest.idle(downloader);

        // Cancelled, not failed: no ERROR broadcast and no partial file left at the track's path.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(live).state);
        assertFalse(broadcasts.contains("ERROR"));
        assertFalse(new File(service.getFilePath(live)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() {
        download(REMOTE);
        File file = new File(service.getFilePath(REMOTE));
        broadcasts.clear();

        service.onStartCommand(action("DELETE", REMOTE), 0, 1);
        runStartedServices();

        assertEquals(Arrays.asList("DELETED"), broadcasts);
        assertFalse(file.exists());
        assertFalse(service.isCached(REMOTE));
        // Deletion clears the cached flag and the file, while the item itself stays known as
        // READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(REMOTE).state);
    }

    @Test
    public void saveAndLoadKeepTheIndexWithLegacyFileMergedIn() throws IOException {
        // An older index file in the same format; scheduleMerge is expected to fold it in and
        // remove it.
        String legacy = "Audio584702_cache.dat";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(REMOTE, "old.wav");
        old.setDownloaded(REMOTE, true);
        old.setStatus(REMOTE, CacheItem.CacheState.DOWNLOADED);
        // Written to app-private files, the same place the index itself lives.
        old.write(app.getFileStreamPath(legacy));
        // An entry that exists only in memory, used to check that the merge keeps it next to the
        // merged one.
        service.setItemStatus("http://example.invalid/a.mp3", CacheItem.CacheState.QUEUED);

        service.scheduleMerge(legacy);
        runStartedServices();
        // An explicit SAVE_CACHE writes the merged map to INDEX.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
        runStartedServices();

        // The merge shows up as LOADED and the save as SAVED, with nothing else in between.
        assertEquals(Arrays.asList("LOADED", "SAVED"), broadcasts);
        assertFalse(app.getFileStreamPath(legacy).exists());
        // A fresh service picks the saved index up.
        controller.destroy();
        // Clearing the static registry keeps the new service from reusing the old in-memory map,
        // so it has to read INDEX from disk.
        AudioCacheService.registerCacheMap(INDEX, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        // LOAD_CACHE names the index through its FILENAME extra.
        service.onStartCommand(load.putExtra(P + "extra.FILENAME", INDEX), 0, 1);
        runStartedServices();
        service.setCurrentFile(INDEX);
        assertTrue(service.isCached(REMOTE));
        // The legacy entry's stored file name is resolved against the cache folder.
        assertEquals(service.getCachePath("old.wav"), service.getFilePath(REMOTE));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://example.invalid/a.mp3").state);
    }

    @Test
    public void firstCurrentFileMergesEntriesCollectedBefore() throws IOException {
        String other = "http://example.invalid/b.mp3";
        // An index on disk holding an entry the new service does not yet have in memory.
        AudioCacheMap index = new AudioCacheMap(null);
        index.setStatus(other, CacheItem.CacheState.READY);
        index.write(app.getFileStreamPath(INDEX));
        controller.destroy();
        AudioCacheService.registerCacheMap(INDEX, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // A status set before any current file exists, collected ahead of the index.
        service.setItemStatus(REMOTE, CacheItem.CacheState.QUEUED);

        service.setCurrentFile(INDEX);
        runStartedServices();

        // Both sources survive: the in-memory QUEUED entry stays and the READY entry from disk is
        // added.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(REMOTE).state);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(other).state);
    }

    @Test
    public void downloadOfHtmlOrMissingFileEndsInError() {
        // One URL served as an HTML page and one the server does not have; both must fail without
        // a stored file.
        for (String uri : new String[]{MediaServer.BASE_URL + "html/track.wav", MediaServer.BASE_URL + "audio/none.wav"}) {
            broadcasts.clear();
            download(uri);

            // The URI is the assertion message, so a failure names the case that broke.
            assertTrue(uri, broadcasts.contains("ERROR") && !broadcasts.contains("DOWNLOADED"));
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    void awaitBroadcast(String action) throws Exception {
        // Polls the recorded list with a 10 s limit, the same limit used for the worker join.
        FileDownloaderTest.await(() -> broadcasts.contains(action), 10000);
    }
}
