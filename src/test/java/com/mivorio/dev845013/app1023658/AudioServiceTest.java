/*
 * Robolectric tests of AudioService driven through its start intents. Each command goes to
 * onStartCommand and the main looper is then idled, so state changes and local broadcasts are
 * finished before the assertions run. ShadowMediaPlayer gives every source a 1 s duration except
 * the HTML URL, which gets no media info. playToEnd advances the clock past that second to reach
 * completion. A receiver turns the service's broadcasts into short strings in events, so tests can
 * compare the exact sequence of texts, states, tracks and errors.
 */
package com.mivorio.dev845013.app1023658;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playback service driven through its intents, as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev845013.app1023658.";
    /**
     * A page rather than audio, used to drive the error path.
     */
    private static final String UNPLAYABLE = MediaServer.BASE_URL + "html/track.wav";
    private static final String REMOTE = MediaServer.BASE_URL + "audio/584702_remote.wav";

    private AudioService service;
    private Playlist playlist;
    /** The broadcasts the screens' receivers read, in order, e.g. "STATE:Playing", "TEXT:One". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Host's part: media info for every source, except a page that is no audio (1 s tracks).
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(UNPLAYABLE)) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service is created but never started; its commands arrive through send.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Two asset tracks and one remote file, at indices 0, 1 and 2.
        playlist = new Playlist.Builder("Audio584702/Audio584702_playlist.json", "Test")
                .addTracks(new String[]{"track1.wav", "track2.wav", REMOTE},
                        new String[]{"One", "Two", "Remote"},
                        new String[]{"", "", ""},
                        new String[]{"asset", "asset", "file"})
                .build();
        // Set directly on the service, so every test begins with this list loaded.
        service.setPlaylist(playlist);

        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the common prefix, so P + "broadcast.STATE_CHANGED" becomes
                // STATE_CHANGED.
                String action = intent.getAction().substring((PREFIX + "broadcast.").length());
                switch (action) {
                    case "STATE_CHANGED":
                        events.add("STATE:" + intent.getStringExtra(PREFIX + "extra.STATE"));
                        break;
                    case "NOW_PLAYING_TEXT_CHANGED":
                        events.add("TEXT:" + intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
                        break;
                    case "POSITION_CHANGED":
                        events.add("POSITION:" + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
                        break;
                    case "TRACK_CHANGED":
                        events.add("TRACK:" + intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
                        break;
                    default:
                        // Only ERROR reaches this branch; it is recorded with its message, which
                        // tests check by its "ERROR:" start.
                        events.add(action + ":" + intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    private void send(String action) {
        send(new Intent(action, null, service, AudioService.class));
    }

    private void play(int index) {
        // A negative index names no track; the tests use -1 both to resume and to start the
        // shuffled list.
        send(new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    /** Hands the intent to the service as the system does for startService, then lets the main looper run. */
    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Runs what the command posted to the main looper, including its broadcasts, before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current 1 s track play to its end. */
    private void playToEnd() {
        // 1100 ms covers the 1000 ms track with room for the completion callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsAnAssetTrack() {
        // A screen binds with the play intent when it is not bound: binding starts nothing.
        Intent intent = new Intent("com.mivorio.dev845013.app1023658.audio.action.PLAY", null, service, AudioService.class);
        // onBind with a PLAY intent only returns the binder; the service stays stopped until the
        // same intent arrives as a start command.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(intent.putExtra(PREFIX + "extra.TRACK_INDEX", 1));
        assertSame(service, binder.serviceReference.get());
        assertTrue(service.isStopped());

        send(intent);

        // A fresh play yields the text first, then Preparing, the track index, and Playing once
        // the track is prepared.
        assertEquals("[TEXT:Two, STATE:Preparing, TRACK:1, STATE:Playing]", events.toString());
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        // An asset is not streamed; only the remote file in playsARemoteFile is.
        assertFalse(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        // The playlist keeps its own copy of the player state, which must agree with the service.
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
    }

    @Test
    public void pausesAndResumes() {
        play(0);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // A pause keeps the player prepared, so the later play(-1) resumes with no second
        // Preparing event.
        assertTrue(service.isPrepared());

        play(-1);

        assertTrue(service.isPlaying());
        assertEquals("[TEXT:One, STATE:Preparing, TRACK:0, STATE:Playing, STATE:Paused, STATE:Playing]",
                events.toString());
    }

    @Test
    public void stops() {
        play(0);
        send(service.getStopAction());

        assertTrue(service.isStopped());
        // After a stop, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("STATE:Stopped", events.get(events.size() - 1));
        // Stop also ends the service through stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void movesToTheNextAndPreviousTrack() {
        play(0);
        send(service.getNextAction());
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        send(service.getPreviousAction());

        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsRepeatOne() {
        // Repeat-one sends the completion of track 0 back to track 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        playToEnd();

        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionWrapsWithRepeatAllAndStopsAtTheEndWithRepeatOff() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starts on the last track, 2, so the first completion has to wrap to 0.
        play(2);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With repeat off, the list plays 0, then 1, then 2, and the completion of 2 stops
        // playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        playToEnd();
        assertEquals(2, playlist.getCurrentIndex());
        playToEnd();

        assertTrue(service.isStopped());
        assertEquals("STATE:Stopped", events.get(events.size() - 1));
    }

    @Test
    public void completionFollowsTheShuffledOrder() {
        // As the screens do: the order is set on the service's list, which is shuffled in place.
        service.getPlaylist().playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        service.getPlaylist().shuffle();
        Set<String> played = new HashSet<>();
        // play(-1) starts from the shuffled order rather than from a chosen index.
        play(-1);
        // Stops when playback ends or a title comes round again. Three distinct titles and a stop
        // mean each track played once and the shuffled order ended without wrapping.
        while (service.isPlaying() && played.add(service.getNowPlayingText())) {
            playToEnd();
        }

        assertEquals(3, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void seeks() {
        play(0);
        // seekTo is called directly, not by intent; the idle then delivers POSITION_CHANGED.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("POSITION:500", events.get(events.size() - 1));
        assertEquals(500, service.getCurrentPosition());
    }

    @Test
    public void playsARemoteFile() throws Exception {
        // The remote track needs the server running; it is the only file source in this list.
        MediaServer.start();
        play(2);

        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Remote", service.getNowPlayingText());
    }

    @Test
    public void anUnplayableSourceGivesStoppedThenError() {
        Playlist broken = new Playlist.Builder("Audio584702/broken", "Broken")
                .addTracks(new String[]{UNPLAYABLE, "missing.wav"}, new String[]{"Page", "Missing"},
                        new String[]{"", ""}, new String[]{"file", "asset"})
                .build();
        service.setPlaylist(broken);
        play(0);
        // The second play starts after the first has failed; each failure adds one to errorCount.
        play(1);

        assertEquals(2, service.errorCount);
        assertTrue(service.isStopped());
        // Each failed play yields five events, the fourth Stopped and the fifth ERROR. That puts
        // them at indices 3 and 4 for the first play, 8 and 9 for the second, and 10 events in
        // all.
        assertEquals("STATE:Stopped", events.get(3));
        assertTrue(events.get(4).startsWith("ERROR:"));
        assertEquals("STATE:Stopped", events.get(8));
        assertTrue(events.get(9).startsWith("ERROR:"));
        assertEquals(10, events.size());
    }

    @Test
    public void aPlayForAnotherListWaitsUntilThatListIsLoaded() throws Exception {
        // Download-and-play: the PLAY names its list and carries the manager's load intent.
        Intent load = new Intent("com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.action.LOAD")
                .setClassName(service, PREFIX + "Audio584703_PlaylistManager");
        Intent intent = new Intent("com.mivorio.dev845013.app1023658.audio.action.PLAY", null, service, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio584703/Audio584703_playlist.json")
                .putExtra(PREFIX + "extra.TITLE", "Two")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, 0));
        send(intent);
        // Nothing plays yet, because the PLAY names a list other than the one loaded.
        assertTrue(service.isStopped());
        // The TITLE extra is shown as the now-playing text while the other list loads.
        assertEquals("Two", service.getNowPlayingText());
        // Sending the PendingIntent started the load service, which Robolectric records.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        final Playlist other = new Playlist.Builder("Audio584703/Audio584703_playlist.json", "Other")
                .addTracks(new String[]{"track1.wav", "track2.wav"}, new String[]{"One", "Two"},
                        new String[]{"", ""}, new String[]{"asset", "asset"})
                .build();
        // The manager calls the hook on its worker thread.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(other));
        manager.start();
        manager.join();
        // Idling afterwards lets whatever the hook posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(other, service.getPlaylist());
        // The index that was waiting, 1, is applied to the new list once it is loaded.
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
