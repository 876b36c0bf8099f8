/*
 * A JUnit rule that hosts a screen under Robolectric. before() starts MediaServer, makes every
 * MediaPlayer report a fixed duration, queues AsyncTask work instead of running it, and binds
 * AudioService and AudioCacheService. after() resets the static shadow state. Screens are opened
 * through start or open, and run() then drains the main looper, started-service intents and queued
 * background work in turn, so each test step is finished before its assertions. The static helpers
 * reach rows and items through the screen's RecyclerView and PlaylistAdapter.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part around a screen under Robolectric, shared by every screen's tests and the start:
 * the media server runs, AudioService and AudioCacheService are bound with their real binders,
 * started services are handed their intents, MediaPlayer gets media info and MediaMetadataRetriever
 * the tags a device would read. Background tasks run when run() is called. A test holds it as a
 * JUnit rule, so the shadows' settings it makes are undone after each test.
 */
final class ScreenHost extends ExternalResource {
    /**
     * The duration in ms that every MediaPlayer reports. SeekTest expects it as the seek bar's
     * max.
     */
    static final int DURATION_MS = 60000;
    /**
     * These tags are given to every registered source; only the title differs from track to track.
     */
    static final String ARTIST = "Stand-in Artist";
    static final String ALBUM = "Stand-in Album";
    static final String YEAR = "2024";

    Application app;
    AudioService audioService;
    AudioCacheService cacheService;
    /** Every intent handed to a started service, oldest first. */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * Holds one instance per service class, shared by binds and started intents, so a started
     * intent reaches the same object the screen is bound to.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * AsyncTask work queued by the executor set in before(). run() takes it out oldest first.
     */
    private final List<Runnable> backgroundWork = new ArrayList<>();
    /**
     * Counter for onStartCommand start ids, so successive deliveries get 1, 2, 3 and so on.
     */
    private int startId;

    @Override
    protected void before() throws IOException {
        app = RuntimeEnvironment.getApplication();
        MediaServer.start();
        // Every data source reports DURATION_MS with no preparation delay, so prepare completes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        // AsyncTasks do not run on execute. They wait in backgroundWork until run(), which lets
        // tests look at in-between states such as RefreshPlaylistTest's spinner.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                backgroundWork.add(command);
            }
        });
        // Asset file descriptors map to "fd@" plus their start offset. registerAssetTags builds
        // the same key, so the tags registered for an asset match what the app's retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Both services are bound before any screen is opened, so the screen's bindService calls
        // find these binders.
        audioService = bind(AudioService.class);
        cacheService = bind(AudioCacheService.class);
    }

    @Override
    protected void after() {
        // Static shadow state outlives the test, so it is cleared here. Without this, the
        // executor, media info and tags would carry over into the next test.
        ShadowPausedAsyncTask.reset();
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaMetadataRetriever.reset();
        DataSource.reset();
    }

    /**
     * A bind to serviceClass gets the service's own binder. AudioService is the default, so its
     * binds with any action (START, PLAY) reach it.
     */
    private <T extends Service> T bind(Class<T> serviceClass) {
        // The service is only created, not started. Started intents later reach this same instance
        // through the services map.
        T service = Robolectric.buildService(serviceClass).create().get();
        ComponentName name = new ComponentName(app, serviceClass);
        IBinder binder = service.onBind(new Intent(app, serviceClass));
        // AudioService is registered for its component whatever the intent. AudioCacheService is
        // registered only against the plain intent new Intent(app, serviceClass).
        if (serviceClass == AudioService.class) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass), name, binder);
        }
        services.put(serviceClass, service);
        return service;
    }

    /** Starts a screen as a launcher does and lets it load its playlist. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = open(screen);
        // Runs queued work so the playlist load finishes before the caller asserts.
        run();
        return controller;
    }

    /** Starts a screen as a launcher does; its playlist requests are not handled yet. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        registerAssetTags(screen);
        // setup() drives create, start, resume and visible. Any playlist requests sent meanwhile
        // stay queued until run().
        return Robolectric.buildActivity(screen).setup();
    }

    /** Tags of the screen's bundled tracks, read from assets/<screen>/, as a device's retriever would. */
    private void registerAssetTags(Class<?> screen) {
        try {
            String folder = screen.getSimpleName();
            String[] names = app.getAssets().list(folder);
            // A null listing is treated as empty, so a screen with no asset folder registers
            // nothing.
            for (String name : names != null ? names : new String[0]) {
                AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + name);
                // The key matches the fd@offset transform set in before(), so an asset at offset
                // 1234 becomes "fd@1234". The file name serves as the title.
                addTags(DataSource.toDataSource("fd@" + afd.getStartOffset()), name);
                // The descriptor is closed once its offset is read; only the offset string is kept
                // as the key.
                afd.close();
            }
        } catch (IOException e) {
            // The IOException is turned into an AssertionError, so callers need not declare it and
            // the test fails at once.
            throw new AssertionError(e);
        }
    }

    /** The tags of a remote file, for a retriever reading that URL. */
    void addRemoteTags(String url) {
        // The URL is both the lookup key and the title tag.
        addTags(DataSource.toDataSource(url), url);
    }

    private static void addTags(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, YEAR);
    }

    /**
     * Lets the app work until it waits for nothing: the main looper's messages, the intents handed
     * to started services, and background tasks, one at a time.
     */
    void run() {
        // Each round first idles the main looper and then does one unit of work: one started
        // intent if there is one, otherwise one background task. It returns when a round finds
        // neither. Intents go before tasks, so anything a task posts is seen on the next round.
        // After 200 rounds without settling it fails, so work that keeps requeuing itself cannot
        // hang the test.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (!backgroundWork.isEmpty()) {
                backgroundWork.remove(0).run();
            } else {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private void deliver(Intent intent) {
        delivered.add(intent);
        try {
            // The target class comes from the intent's explicit component, so every delivered
            // intent must name one.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(serviceClass);
            // A service not bound in before() is built on its first delivery and reused after
            // that, so each class has one instance.
            if (service == null) {
                service = Robolectric.buildService(serviceClass, intent).create().get();
                services.put(serviceClass, service);
            }
            // IntentService work is invoked through reflection, because onHandleIntent is
            // protected. It runs on this thread, whereas onStartCommand would queue the intent for
            // the service's worker thread. getDeclaredMethod finds the method only if serviceClass
            // itself declares it.
            if (service instanceof IntentService) {
                Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                // Other services get onStartCommand with flags 0 and the next start id.
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screens with a player, as the parameters of the job tests. */
    static Collection<Object[]> playerScreens() {
        // This order is the order of the parameterised runs. Each class's simple name is also its
        // asset folder.
        return Arrays.asList(new Object[][]{
                {Audio584702.class},
                {Audio584703.class},
                {Audio584704.class},
                {Audio584706.class},
                {Audio584709.class},
                {Audio584714.class},
                {Audio584715.class},
                {Audio584720.class},
        });
    }

    /** The player screens and the two list-only screens, 07 and 17. */
    static Collection<Object[]> allScreens() {
        // Copies into a new list, because the list from Arrays.asList has a fixed size and cannot
        // be added to.
        List<Object[]> screens = new ArrayList<>(playerScreens());
        screens.add(new Object[]{Audio584707.class});
        screens.add(new Object[]{Audio584717.class});
        return screens;
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static AudioItem item(Activity screen, int position) {
        // The list's adapter must be a PlaylistAdapter, and its items AudioItems.
        return (AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(position);
    }

    /** Position of the first track of that type; fails when the screen has none. */
    static int find(Activity screen, AudioItem.TrackType type) {
        RecyclerView.Adapter<?> adapter = list(screen).getAdapter();
        // The scan runs from the top, so the lowest position of that type is the one returned.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (item(screen, i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    /** The row at position, scrolled into view and laid out. */
    View row(Activity screen, int position) {
        RecyclerView list = list(screen);
        // Scrolls, then calls run() so the scroll and anything it posts are handled. It then
        // measures and lays out at the current size, so a holder for the position exists.
        list.scrollToPosition(position);
        run();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A null holder means the position is still not laid out, for instance when the list has
        // no size.
        if (holder == null) {
            throw new AssertionError("row " + position + " is not shown");
        }
        return holder.itemView;
    }

    /** The entry of that group in the row's context menu, as a long press on the row opens it. */
    MenuItem contextItem(Activity screen, int position, int groupId) {
        // Builds the menu as a long press would, through the row's createContextMenu, which lets
        // the registered listener fill it. The first entry with a matching group is returned.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context entry of group " + groupId);
    }

    /** Selects the entry of that group in the row's context menu. */
    void selectContextItem(Activity screen, int position, int groupId) {
        // The entry goes straight to onContextItemSelected, and queued work runs after it.
        screen.onContextItemSelected(contextItem(screen, position, groupId));
        run();
    }

    /** Selects an options-menu entry, as a tap on it would. */
    void selectOption(Activity screen, int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        run();
    }

    /**
     * A plain click followed by run(), so everything the click started has settled on return.
     */
    void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        run();
    }
}
