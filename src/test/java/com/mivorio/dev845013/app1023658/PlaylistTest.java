/*
 * Exercises Playlist without any screen. It checks how next and previous move the current index
 * under each repeat mode, and how shuffle changes the play order but not list positions. It also
 * checks how Playlist.Loader writes a playlist to a file and reads it back. Each test builds its
 * own list of three tracks through the playlist helper: two asset tracks and one stream.
 */
package com.mivorio.dev845013.app1023658;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The play-order rules the screens and the service rest on, and the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a three-track playlist with the given repeat mode and order. The four arrays are
     * parallel, so index i of each one describes track i, and they must all have the same length.
     */
    private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.PlaybackOrder order) {
        Playlist.Builder builder = new Playlist.Builder("Audio584702/playlist_test", "Test");
        builder.repeatMode = repeat;
        builder.playbackOrder = order;
        return builder.addTracks(new String[] {"a.wav", "b.wav", "http://127.0.0.1:18457/live"},
                new String[] {"A", "B", "Live"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "stream"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.PlaybackOrder.SEQUENTIAL);
        assertEquals(0, off.getCurrentIndex());
        // With repeat OFF, previous at index 0 returns false. The two advances that follow reach
        // index 2 only if the index stayed at 0.
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        // At the last track, OFF makes a completed advance return false and leave the index at 2
        // instead of wrapping.
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(1, off.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.PlaybackOrder.SEQUENTIAL);
        // ONE_TRACK repeats on completion, so the index stays 0, while a manual next still moves
        // on. The reason argument is what decides between the two.
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaybackOrder.SEQUENTIAL);
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and a completed next from 2 goes
        // back to 0.
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        // getItem returns null for any position outside 0 to size-1 rather than throwing.
        assertNull(all.getItem(3));
        assertNull(all.getItem(-1));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceWithoutReorderingTheList() {
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF, Playlist.PlaybackOrder.SHUFFLE);
        // Shuffle starts from index 1, and that index goes into the visited set first. The loop
        // ends when next returns false under OFF, so three distinct indices mean every track was
        // reached.
        shuffled.setCurrentIndex(1);
        shuffled.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(shuffled.getCurrentIndex());
        while (shuffled.next(Playlist.AdvanceReason.COMPLETED)) {
            visited.add(shuffled.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        // Positions 0 and 2 still hold the first track and the live track, so shuffle changes only
        // the play order, not the list.
        assertEquals("a.wav", shuffled.getItem(0).uri);
        assertEquals("Live", shuffled.getItem(2).title);
        assertTrue(shuffled.getItem(2).type.isLiveStream());
    }

    @Test
    public void fileRoundTripKeepsTracksOrderAndAge() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaybackOrder.SHUFFLE);
        saved.setCurrentIndex(2);
        saved.shuffle();
        // Writes round_trip.json through the app context, and then a fresh Loader reads it back.
        // getPlaylist is called after load and before hasFailed is checked.
        new Playlist.Loader(saved).write(context, "round_trip.json");

        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "round_trip.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.hasFailed());
        // The file keeps the playlist's builtAt as the loader's timestamp. isSameAs and
        // hasSameOrder check the tracks and the shuffled order separately.
        assertEquals(saved.builtAt, loader.timestamp);
        assertTrue(loaded.isSameAs(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals("Audio584702", loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(2).type);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Whatever state the saved playlist had, a loaded playlist is expected to start Stopped.
        assertEquals(AudioService.PlayerState.Stopped, loaded.playerState);
    }
}
