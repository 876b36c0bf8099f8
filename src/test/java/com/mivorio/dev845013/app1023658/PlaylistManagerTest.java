/*
 * Drives each screen's playlist manager by reflection, one run per entry of MediaServer.SCREENS,
 * because the class is chosen by name at run time. setUp starts the media server, listens for the
 * manager's five broadcast actions under its prefix and creates the IntentService. handle() runs
 * one intent on the test thread and returns only the broadcasts that intent caused. names()
 * condenses them so a whole outcome fits one assertEquals. The current playlist and the status are
 * static on the manager, so the tests set and read them through its static methods.
 */
package com.mivorio.dev845013.app1023658;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of the ten playlist managers, driven with the intents the screens send: LOAD, EXPAND
 * of the screen's arrays with the feed from the media server, SAVE, CANCEL, and a failed expansion.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for every manager, while actions are built from each
     * manager's getActionPrefix().
     */
    private static final String EXTRA = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each screen becomes its own parameter row, so every manager runs all four tests.
        for (String screen : MediaServer.SCREENS) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final String screen;
    private final Class<?> manager;
    private final String fileName;
    private final String path;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private IntentService service;

    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // For a screen string s this is the class Audio + s + _PlaylistManager. The file is Audio
        // + s + _playlist.json and the path is Audio + s + /playlist_1023658_845013_ + s.
        this.manager = Class.forName("com.mivorio.dev845013.app1023658.Audio" + screen + "_PlaylistManager");
        this.fileName = "Audio" + screen + "_playlist.json";
        // The path doubles as the playlist id: the tests expect it back in the PLAYLIST_ID extra.
        this.path = "Audio" + screen + "/playlist_1023658_845013_" + screen;
    }

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // asSubclass makes the reflected class usable with buildService, and throws at once if a
        // manager is not an IntentService.
        service = (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
    }

    @After
    public void tearDown() throws Exception {
        // Starting the server again here matters after expandWithTheServerDownReportsAnError has
        // stopped it.
        MediaServer.start();
    }

    private String prefix() throws Exception {
        return (String) manager.getMethod("getActionPrefix").invoke(null);
    }

    private Object callStatic(String name, Class<?> type, Object argument) throws Exception {
        // getDeclaredMethod plus setAccessible reaches private static methods. The parameter type
        // must match the declared one exactly, which is why getStatus is looked up with
        // ContextWrapper.
        Method method = manager.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    private Intent request(String action) throws Exception {
        return new Intent(prefix() + "action." + action, null, app, manager);
    }

    /** Runs the intent as the service's worker thread does and returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) throws Exception {
        broadcasts.clear();
        // onHandleIntent is protected, so it is reached by reflection. Running it on the test
        // thread means the job has finished before the looper is idled.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager delivers on the main looper, so idling it is what moves the
        // broadcasts into the list.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned, because the next handle() clears the shared list.
        return new ArrayList<>(broadcasts);
    }

    private static String names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps only the last dotted segment of the action and appends :STATUS when that extra
            // is set. An ERROR broadcast with status CANCELLED_LOADING thus becomes
            // ERROR:CANCELLED_LOADING, and toString yields the bracketed list the tests compare.
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
        }
        return names.toString();
    }

    private Intent expandIntent() throws Exception {
        Intent expand = request("EXPAND");
        for (String[] extra : new String[][] {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}}) {
            // Each id is read from the R.array field Audio + screen + _track_ + suffix, for
            // example _track_titles. A screen missing one of the four arrays fails with
            // NoSuchFieldException.
            expand.putExtra(EXTRA + extra[0], R.array.class.getField("Audio" + screen + "_track_" + extra[1]).getInt(null));
        }
        expand.putExtra(EXTRA + "FILENAME", fileName);
        // This flag is what the PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED is expected from.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    /** The empty playlist with the screen's path that a screen hands over before EXPAND. */
    private void setSkeleton() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = path;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        callStatic("setCurrentPlaylist", Playlist.class, builder.build());
    }

    @Test
    public void expandFetchesTheFeedSavesAndLoadsBack() throws Exception {
        setSkeleton();
        List<Intent> sent = handle(expandIntent());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", names(sent));
        assertEquals(path, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        // The checks cover one item of each kind: an asset at 0, a live stream at 3 and, at 5, a
        // downloadable episode whose URI points at the media server.
        assertEquals(6, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertEquals(MediaServer.BASE_URL + "audio/" + screen + "_episode2.wav", expanded.getItemUri(5));
        assertTrue(expanded.getItem(5).isDownloadable());
        assertEquals("2025", expanded.getItem(5).year);
        assertEquals("Audio " + screen + " podcast", expanded.title);
        assertEquals("Mivorio Radio", expanded.author);
        assertEquals(MediaServer.BASE_URL + "feed/" + screen + ".png", expanded.imageUrl);
        // The folder equals the first segment of the skeleton's path, e.g. Audio + s for the path
        // Audio + s + /playlist_….
        assertEquals("Audio" + screen, expanded.folder);
        assertTrue(new File(app.getFilesDir(), fileName).exists());

        // Clearing the current playlist makes the LOAD below depend on the saved file alone.
        callStatic("setCurrentPlaylist", Playlist.class, null);
        Intent load = request("LOAD");
        load.putExtra(EXTRA + "FILENAME", fileName);
        // 86400000 ms is one day, so the file written moments ago counts as fresh.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        sent = handle(load);
        assertEquals("[PLAYLIST_LOADED]", names(sent));
        assertEquals(path, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertEquals("Episode 2", loaded.getItem(5).title);
        assertEquals(PlaylistStatus.FRESH, callStatic("getStatus", ContextWrapper.class, app));
    }

    @Test
    public void loadReportsAnOldMissingOrBrokenFileAsNotLoaded() throws Exception {
        Playlist old = new Playlist.Builder(path, "Old").addTracks(new String[] {"track1.wav"},
                new String[] {"Tone"}, new String[] {""}, new String[] {"asset"}).build();
        // Setting builtAt two days back makes the saved file too old for a LOAD sent without
        // MAX_AGE_MILLISECS, as its STALE result shows.
        old.builtAt = System.currentTimeMillis() - 2 * 86400000L;
        callStatic("setCurrentPlaylist", Playlist.class, old);
        Intent save = request("SAVE");
        save.putExtra(EXTRA + "FILENAME", fileName);
        assertEquals("[PLAYLIST_SAVED]", names(handle(save)));

        Intent load = request("LOAD");
        load.putExtra(EXTRA + "FILENAME", fileName);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", names(handle(load)));
        // The reload intent of offline playback takes the file whatever its age.
        assertEquals("[PLAYLIST_LOADED]", names(handle((Intent) manager.getDeclaredMethod(
                "createLoadIntent", Context.class, String.class).invoke(null, app, fileName))));

        // putExtra replaces the FILENAME, so the same LOAD intent is reused for each case.
        load.putExtra(EXTRA + "FILENAME", "missing.json");
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", names(handle(load)));

        // A file that is not a playlist: the loader fails without an exception.
        FileOutputStream broken = app.openFileOutput(fileName, Context.MODE_PRIVATE);
        // Overwrites the saved playlist with bytes that do not parse as one.
        broken.write("not a playlist".getBytes("UTF-8"));
        broken.close();
        load.putExtra(EXTRA + "FILENAME", fileName);
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", names(handle(load)));
        assertEquals(PlaylistStatus.ERROR_LOADING, callStatic("getStatus", ContextWrapper.class, app));
    }

    @Test
    public void cancelEndsTheNextLoadAndExpandAsCancelled() throws Exception {
        // CANCEL goes through onStartCommand, the entry point startService uses, rather than
        // through handle().
        service.onStartCommand(request("CANCEL"), 0, 1);
        Intent load = request("LOAD");
        load.putExtra(EXTRA + "FILENAME", fileName);
        assertEquals("[ERROR:CANCELLED_LOADING]", names(handle(load)));

        setSkeleton();
        // The single CANCEL above also ends this EXPAND, and the stored status then reads
        // CANCELLED_EXPANDING.
        assertEquals("[ERROR:CANCELLED_EXPANDING]", names(handle(expandIntent())));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, callStatic("getStatus", ContextWrapper.class, app));
    }

    @Test
    public void expandWithTheServerDownReportsAnError() throws Exception {
        // The server stops before the skeleton is set, so fetching the feed is the step that
        // fails.
        MediaServer.stop();
        setSkeleton();
        List<Intent> sent = handle(expandIntent());
        assertEquals("[ERROR:ERROR_EXPANDING]", names(sent));
        assertEquals(path, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, callStatic("getStatus", ContextWrapper.class, app));
        // Nothing is saved despite SAVE_AFTER_EXPANDING, because the expansion never completed.
        assertFalse(new File(app.getFilesDir(), fileName).exists());
    }
}
