/*
 * Runs the three track-info tasks directly, with no screen. RadioMetadataTask runs against
 * MediaServer and a local HttpServer, AssetMetadataTask against a bundled asset, and
 * CacheCheckTask against a URL whose read fails. Each test builds the task with a recording
 * listener, executes it, then calls finish, which waits for the task and idles the main looper
 * before anything is asserted.
 */
package com.mivorio.dev845013.app1023658;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/** The track-info lookups as a screen starts them: a task with its listener, executed, then the UI thread idles. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records what a screen's stream listener receives. */
    static class StreamListener implements MetadataLoadTask.Listener {
        /**
         * Calls are kept as strings in arrival order, so one assertEquals can check the whole
         * sequence, including an error followed by a load; result keeps only the last loaded
         * value.
         */
        final List<String> calls = new ArrayList<>();
        DialogResult result;

        @Override
        public void onMetadataLoaded(DialogResult result) {
            calls.add("loaded");
            this.result = result;
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + code + " " + url);
        }
    }

    private static void finish(MetadataLoadTask<?, ?> task) throws Exception {
        // get blocks until the task is done, for at most 20 seconds, and rethrows a failure or
        // TimeoutException, so the test fails instead of hanging. Idling the main looper
        // afterwards runs the work posted to it, so listener calls made there have already
        // happened.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamTaskReadsTheStatusLineOfTheStreamsServer() throws Exception {
        String base = MediaServer.start();
        StreamListener listener = new StreamListener();
        RadioMetadataTask task = new RadioMetadataTask(listener);
        // The task is given the stream URL itself, base + "live", not a status page.
        task.execute(new String[]{base + "live"});
        finish(task);

        assertEquals("[loaded]", listener.calls.toString());
        // Status 1 and max listeners 32 are MediaServer's status-line fields; 64 is its bitrate,
        // 8000 samples per second times 8 bits divided by 1000.
        assertEquals(1, listener.result.status);
        assertEquals(MediaServer.MAX_LISTENERS, listener.result.maxListeners);
        assertEquals(64, listener.result.bitrate);
        assertEquals(MediaServer.STREAM_TITLE, listener.result.getSongTitle());
    }

    @Test
    public void streamTaskReportsAPageThatIsNoStatusLineAndAMissingPage() throws Exception {
        // A server that is no SHOUTcast v1 server: a login page, then no page at all.
        final int[] status = {200};
        // status is an array so the handler lambda, which can capture only effectively final
        // variables, sees the change to 404 between runs. Port 0 lets the system pick a free port,
        // read back through getAddress, so this server never collides with MediaServer's fixed
        // one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>Please log in to continue.</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            StreamListener listener = new StreamListener();
            RadioMetadataTask task = new RadioMetadataTask(listener);
            task.execute(url);
            finish(task);
            status[0] = 404;
            task = new RadioMetadataTask(listener);
            task.execute(url);
            finish(task);

            // Both runs call onError before onMetadataLoaded, each with the URL asked for: the
            // HTML page gives code -1 and the 404 gives -3.
            assertEquals("[error -1 " + url + ", loaded, error -3 " + url + ", loaded]", listener.calls.toString());
            // assertSame: the result loaded after an error is the shared DialogResult.empty()
            // instance, not an equal copy.
            assertSame(DialogResult.empty(), listener.result);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void nothingIsDeliveredAfterCancel() throws Exception {
        String base = MediaServer.start();
        StreamListener listener = new StreamListener();
        RadioMetadataTask task = new RadioMetadataTask(listener);
        task.execute(base + "live");
        // cancel(true) comes right after execute, while the stream is still being read, so no
        // result may reach the listener.
        task.cancel(true);
        try {
            task.get(20, TimeUnit.SECONDS);
        } catch (CancellationException expected) {
            // the screen's cancel listener does not wait either
        }
        // Idling after the cancel runs anything the task still posted, so an empty record means
        // nothing was delivered, not that it was still queued.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(listener.calls.isEmpty());
        assertNull(listener.result);
    }

    @Test
    public void assetTaskReadsTheTagsOfABundledTrack() throws Exception {
        // As a screen does: the asset under the playlist folder, opened as a file descriptor.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio584702/track1.wav");
        // Host's part: the tags the platform's retriever reads from this file.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The shadow retriever gives these tags only for a DataSource equal to the one the task
        // sets, so the same descriptor, offset and length are used.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        final List<TrackInfo> received = new ArrayList<>();
        AssetMetadataTask task = new AssetMetadataTask(info -> received.add(info));
        task.execute(afd);
        finish(task);

        assertEquals(1, received.size());
        TrackInfo info = received.get(0);
        assertEquals("Morning", info.title);
        assertEquals("Mivorio Band", info.artist);
        assertEquals("Tones", info.album);
        // No year was added, so the task gives an empty string for a missing tag, not null.
        assertEquals("", info.year);
    }

    @Test
    public void fileTaskGivesNoTagsForAFileThatCannotBeRead() throws Exception {
        String url = MediaServer.BASE_URL + "html/track.wav";
        // The shadow retriever throws this exception when a data source with this URL is set, as
        // for a page that is not audio.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("not audio"));
        final List<TrackInfo> received = new ArrayList<>();
        CacheCheckTask task = new CacheCheckTask(info -> received.add(info));
        task.execute(url);
        finish(task);

        assertEquals(1, received.size());
        // A file that cannot be read is reported once, with null as the info, rather than through
        // an error callback.
        assertNull(received.get(0));
    }
}
