/*
 * Drives FileDownloader as a plain service object. setUp starts the media server, registers one
 * recorder for all five broadcast actions and creates the service; tearDown destroys it and
 * unregisters the recorder. Tests either call onHandleIntent directly on the test thread or queue
 * work with onStartCommand. They then idle loopers so LocalBroadcastManager delivers the
 * broadcasts on the main looper. Each broadcast is stored as a short "ACTION uri" string, so a
 * whole sequence can be compared in one assertEquals.
 */
package com.mivorio.dev845013.app1023658;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** FileDownloader on its own: its intents, its worker thread and its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String P = "com.mivorio.dev845013.app1023658.";
    static final String REMOTE = MediaServer.BASE_URL + "audio/584703_remote.wav";
    /**
     * The cancel test needs this download to be still running after its first PROGRESS broadcast.
     */
    static final String LIVE = MediaServer.BASE_URL + "live";

    final Context app = RuntimeEnvironment.getApplication();
    /** "ACTION uri" of each broadcast, e.g. "DOWNLOADED http://…/live". */
    final List<String> broadcasts = new ArrayList<>();
    FileDownloader downloader;

    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the FROM_URI extra is missing the concatenation yields the text null, which is
            // how the extras-less request shows up as "ERROR null".
            broadcasts.add(intent.getAction().replace(P + "FileDownloader.broadcast.", "") + " "
                    + intent.getStringExtra(P + "extra.FROM_URI"));
        }
    };

    @Before
    public void setUp() throws IOException {
        MediaServer.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists that category, so
        // without this line such broadcasts would go unrecorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        downloader.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    Intent request(String uri, File target) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.TO_PATH", target.getPath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        return intent;
    }

    @Test
    public void downloadIntoFolderNamesFileAfterUrl() {
        File folder = app.getDir("downloads", Context.MODE_PRIVATE);

        // Called directly, onHandleIntent runs synchronously on the test thread. The target is the
        // folder itself, and the expected file name is the URL's last path segment.
        downloader.onHandleIntent(request(REMOTE, folder));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("DOWNLOADING " + REMOTE, "DOWNLOADED " + REMOTE), broadcasts);
        // The whole served body must be written, and the next check requires the folder to hold
        // nothing but that one file.
        assertEquals(44 + 4000, new File(folder, "584703_remote.wav").length());
        assertEquals(1, folder.list().length);
    }

    @Test
    public void requestWithoutExtrasIsReportedAsError() {
        downloader.onHandleIntent(new Intent(app, FileDownloader.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ERROR null"), broadcasts);
    }

    @Test
    public void cancelStopsRunningDownloadOnlyAndOnce() throws Exception {
        File folder = app.getDir("downloads", Context.MODE_PRIVATE);
        // Both requests go into the IntentService queue in order, so REMOTE waits until LIVE has
        // ended.
        downloader.onStartCommand(request(LIVE, new File(folder, "live.wav")), 0, 1);
        downloader.onStartCommand(request(REMOTE, new File(folder, "remote.wav")), 0, 2);
        await(() -> broadcasts.contains("PROGRESS " + LIVE), 10000);

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // The cancel names LIVE by its FROM_URI while LIVE is mid-download; REMOTE, queued behind
        // it, must still complete.
        downloader.onStartCommand(cancel.putExtra(P + "extra.FROM_URI", LIVE), 0, 3);
        await(() -> broadcasts.contains("DOWNLOADED " + REMOTE), 10000);
        // Drains what is left on the worker's looper and delivers the last broadcasts before the
        // list is compared.
        idle(downloader);

        // How many PROGRESS broadcasts arrive depends on timing, so they are dropped and only the
        // order of the rest is checked.
        broadcasts.removeIf(b -> b.startsWith("PROGRESS"));
        assertEquals(Arrays.asList("DOWNLOADING " + LIVE, "CANCELLED " + LIVE,
                "DOWNLOADING " + REMOTE, "DOWNLOADED " + REMOTE), broadcasts);
        // The listing proves the cancelled live.wav left no file behind.
        assertEquals(Arrays.asList("remote.wav"), Arrays.asList(folder.list()));
    }

    /** Runs the main looper until the condition holds. */
    static void await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling the main looper delivers queued local broadcasts, which is what lets the
            // condition change. The sleep gives the worker thread real time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets the IntentService's own thread finish what is queued, then delivers its broadcasts. */
    static void idle(FileDownloader downloader) {
        // mServiceLooper is IntentService's private looper field; no accessor exposes it, hence
        // reflection.
        Looper looper = ReflectionHelpers.getField(downloader, "mServiceLooper");
        shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
