/*
 * Keeps an ordered list of AudioItems with a current index, repeat and shuffle modes. next and
 * previous move through it in list order or along a stored shuffled permutation. Builder assembles
 * a Playlist from string arrays, fetching and parsing RSS feeds for feed entries. Loader saves and
 * restores the whole state as JSON in the app's files dir, including the current index and the
 * shuffle order. readAll serves both the feed download and the file read.
 */
package com.mivorio.dev845013.app1023658;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its play order and modes. getItem addresses the tracks in list
 * order; shuffle changes only the order in which next and previous visit them.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }
    public enum ExpandMode { AUTOMATIC }
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random random = new Random();

    public String id;
    public String title;
    public String description, author, imageUrl, link;
    public String folder;
    public String ownerClass;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Only Builder and Loader add items, and the shown code never reorders them, so indexes stay
     * stable and shuffled play order is kept apart in shuffledOrder.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** Item indexes in shuffled play order; null until the first shuffle. */
    private int[] shuffledOrder;
    /** When the tracks were built (ms since epoch); the playlist file keeps it as its timestamp. */
    long builtAt;

    public int size() {
        return items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index other than -1 leaves the current track as it is. */
    public void setCurrentIndex(int index) {
        // With 3 items, 5 and -2 are ignored while -1 clears the current track.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means no index counts as current when nothing is current, not even -1
        // itself.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item, else of an item with its uri, else -1. */
    public int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            // Identity is tried first, so with duplicate uris the exact item's position wins over
            // the first uri match.
            if (items.get(i) == item) {
                return i;
            }
        }
        return indexOfUri(item.uri);
    }

    /** The first index whose item has this uri, else -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // Calling equals on the argument tolerates items whose uri is null. A null
                // argument matches nothing.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Null for an invalid index. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The very same playlist object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same playlist identity; false for null. */
    public boolean isSameAs(Playlist other) {
        // Two playlists without an id are never the same, even a playlist compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Already in the same play order as other. */
    public boolean hasSameOrder(Playlist other) {
        // Compares only the stored permutations, whatever playbackOrder is. Two never-shuffled
        // playlists of equal size count as the same order, since both arrays are null.
        return other == this || (other != null && other.size() == size()
                && Arrays.equals(shuffledOrder, other.shuffledOrder));
    }

    /** A new random play order that starts at the current track. */
    public void shuffle() {
        // Example: 4 items with current index 2 may shuffle to [3,2,0,1]; then 2 is moved to the
        // front, giving [2,3,0,1], so next goes on from the current track.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            // Integer.valueOf makes this remove the value currentIndex, not the element at that
            // position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledOrder = new int[order.size()];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = order.get(i);
        }
    }

    /** Item indexes in the order of playbackOrder. */
    private int[] playOrder() {
        // Shuffle mode reuses the stored permutation and reshuffles when it is missing or its
        // length no longer matches the item count, e.g. after a load dropped it. Sequential mode
        // builds the identity order on each call and leaves shuffledOrder untouched.
        int[] order = shuffledOrder;
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
                order = shuffledOrder;
            }
            return order;
        }
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search; -1 when the index is absent, as for currentIndex -1.
     */
    private int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current track back in play order; at the start it wraps to the end unless repeat
     * is OFF. False when it did not move.
     */
    public boolean previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        int position = positionOf(order, currentIndex);
        // With no current track, previous picks the first track in play order, not the last.
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        if (position == 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Setting position to the length makes the step below pick the last entry. Example:
            // order [2,0,1] at position 0 with ALL_TRACKS moves to 1. ONE_TRACK wraps too, since
            // only OFF stops here.
            position = order.length;
        }
        currentIndex = order[position - 1];
        return true;
    }

    /**
     * Moves the current track on by the repeat and order rules; false when the list ended. A
     * completed track stays current with ONE_TRACK; a manual move goes on regardless. At the end
     * the list wraps unless repeat is OFF.
     */
    public boolean next(AdvanceReason reason) {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        int position = positionOf(order, currentIndex);
        // With no current track, the first track in play order becomes current, whatever the
        // reason.
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        // Checked after the no-current case, so a completed track under ONE_TRACK returns true
        // without moving and the same track stays current.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position == order.length - 1) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Position -1 makes the step below pick order[0]. Example: order [1,2,0] at position 2
            // with ALL_TRACKS, or a manual next under ONE_TRACK, goes to 1.
            position = -1;
        }
        currentIndex = order[position + 1];
        return true;
    }

    public static void checkState() {
    }

    /** True when one of the entries is a feed, which only the playlist manager can expand. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(trackFilesResId);
        for (int i = 0; i < files.length; i++) {
            // types may be shorter than files; a missing type is passed to TrackType.of as null.
            if (AudioItem.TrackType.of(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** The asset folder of a playlist path "Folder/name": the part before the first slash. */
    static String folderOf(String path) {
        // Example: "Rock/hits" gives "Rock", while "hits", "/hits" and null give null, since the
        // slash must come after at least one character.
        int slash = path != null ? path.indexOf('/') : -1;
        return slash > 0 ? path.substring(0, slash) : null;
    }

    /**
     * Builds a playlist from parallel arrays of track entries. build() expands feed entries over
     * HTTP, so a builder with feeds runs on a worker thread; cancel() may come from another thread.
     */
    public static class Builder {
        /**
         * Timeouts keep a feed fetch from blocking its worker thread for long: 10 s to connect, 15
         * s for each blocking read.
         */
        private static final int CONNECT_TIMEOUT_MS = 10000;
        private static final int READ_TIMEOUT_MS = 15000;
        /**
         * Finds the first standalone four-digit number in an item's pubDate. The word boundaries
         * skip digits that are part of longer runs.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String path;
        public String ownerClass;
        public ExpandMode expandMode;
        public RepeatMode repeatMode;
        public PlaybackOrder playbackOrder;
        public String description, author, imageUrl, link;

        private String title;
        /**
         * Each entry is {file, title, description, type}; any value but the file may be null.
         */
        private final List<String[]> entries = new ArrayList<>();
        /**
         * volatile so that a cancel, or a status read, from another thread is seen by build and by
         * the status getters.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;
        /**
         * The open feed connection, published so that cancel can disconnect it from another
         * thread. It is null between downloads.
         */
        private volatile HttpURLConnection connection;

        /** For a screen; its path gives the playlist id and folder. */
        public Builder(Context context) {
        }

        /** For a playlist manager rebuilding the playlist with this id and title. */
        public Builder(String id, String title) {
            // path serves as the playlist id, and folderOf(path) gives the playlist's folder.
            this.path = id;
            this.title = title;
        }

        public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            return addTracks(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(trackTypesResId));
        }

        /** Entry i is files[i] with titles[i], descriptions[i] and trackTypes[i]. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                // titles, descriptions and trackTypes may be null or shorter than files; entry
                // turns missing values into null. The length of files alone sets the entry count.
                entries.add(new String[] {files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)});
            }
            return this;
        }

        private static String entry(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        /** Null when cancelled or when a feed could not be fetched or read. */
        public Playlist build() {
            // The finally block resets these flags, so isRunning and isPending are right even when
            // the build fails or is cancelled.
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = path;
                playlist.title = title;
                playlist.folder = folderOf(path);
                playlist.ownerClass = ownerClass;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                // Modes left null on the builder keep Playlist's defaults, OFF and SEQUENTIAL.
                if (repeatMode != null) {
                    playlist.repeatMode = repeatMode;
                }
                if (playbackOrder != null) {
                    playlist.playbackOrder = playbackOrder;
                }
                boolean feedRead = false;
                for (String[] entry : entries) {
                    // cancel is checked before each entry, so an entry already in progress either
                    // finishes or is cut off by the disconnect.
                    if (cancelled) {
                        return null;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.of(entry[3], entry[0]);
                    if (type == AudioItem.TrackType.FEED) {
                        // Only the first feed supplies channel metadata; later feeds only add
                        // their tracks.
                        readFeed(playlist, entry[0], !feedRead);
                        feedRead = true;
                    } else {
                        playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], type, null, null, null));
                    }
                }
                // Checked again because a cancel during the last feed can make readFeed return
                // early without an error.
                if (cancelled) {
                    return null;
                }
                if (!playlist.items.isEmpty()) {
                    // A built playlist starts at its first track; an empty one keeps -1.
                    playlist.currentIndex = 0;
                }
                playlist.builtAt = System.currentTimeMillis();
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
                built = true;
            }
        }

        /**
         * Adds the enclosures of an RSS 2.0 feed as remote files. The first feed's channel title
         * (when the playlist has none), description, author, image and link become the playlist's.
         */
        private void readFeed(Playlist playlist, String url, boolean takeMetadata)
                throws IOException, XmlPullParserException {
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(url).openConnection();
            // Published before the checks below, so from here a cancel disconnects this connection
            // and its blocking calls fail with an IOException.
            connection = feedConnection;
            byte[] body;
            try {
                feedConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                feedConnection.setReadTimeout(READ_TIMEOUT_MS);
                feedConnection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
                // A cancel that came before the connection was published found nothing to
                // disconnect, so the flag is checked again before getResponseCode opens the
                // connection.
                if (cancelled) {
                    return;
                }
                int code = feedConnection.getResponseCode();
                // Any status other than 200, e.g. 404, fails the feed and with it the whole build.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + url + " answered " + code);
                }
                // The whole body is read into memory, so the connection can be closed before
                // parsing starts.
                body = readAll(feedConnection.getInputStream());
            } finally {
                // Unpublished in finally, so after this download a cancel has nothing to
                // disconnect until the next feed publishes its own connection.
                connection = null;
                feedConnection.disconnect();
            }

            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing makes getName return local names, so itunes:image or
            // itunes:author is seen as image or author and matched by the checks below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser work out the encoding from the document itself.
            parser.setInput(new java.io.ByteArrayInputStream(body), null);
            String channelTitle = null, channelDescription = null, channelAuthor = null;
            String channelImage = null, channelLink = null;
            String itemTitle = null, itemDescription = null, itemAuthor = null, itemDate = null, enclosure = null;
            List<String[]> feedItems = new ArrayList<>();
            // A stack of element names from the root down to the current element, used to find
            // each element's parent and grandparent.
            List<String> open = new ArrayList<>();
            boolean sawChannel = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    String parent = open.isEmpty() ? null : open.get(open.size() - 1);
                    open.add(name);
                    if ("channel".equals(name)) {
                        sawChannel = true;
                    } else if ("item".equals(name)) {
                        // Item fields are reset at each item start, so a value from an earlier
                        // item never carries into one that lacks that element.
                        itemTitle = itemDescription = itemAuthor = itemDate = enclosure = null;
                    } else if ("enclosure".equals(name) && "item".equals(parent)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("image".equals(name) && "channel".equals(parent) && parser.getAttributeValue(null, "href") != null) {
                        channelImage = parser.getAttributeValue(null, "href");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    int depth = open.size();
                    String name = depth > 0 ? open.get(depth - 1) : null;
                    String parent = depth > 1 ? open.get(depth - 2) : null;
                    // Whitespace between elements trims to empty and is skipped.
                    String text = parser.getText().trim();
                    if (text.isEmpty()) {
                        continue;
                    }
                    // Text is matched by its element and parent: channel/title, description,
                    // author and link give channel fields, and item/title, description, author and
                    // pubDate give item fields. Other elements are ignored.
                    if ("channel".equals(parent)) {
                        if ("title".equals(name)) {
                            channelTitle = text;
                        } else if ("description".equals(name)) {
                            channelDescription = text;
                        } else if ("author".equals(name)) {
                            channelAuthor = text;
                        } else if ("link".equals(name)) {
                            channelLink = text;
                        }
                    } else if ("image".equals(parent) && "url".equals(name) && depth > 2 && "channel".equals(open.get(depth - 3))) {
                        channelImage = text;
                    } else if ("item".equals(parent)) {
                        if ("title".equals(name)) {
                            itemTitle = text;
                        } else if ("description".equals(name)) {
                            itemDescription = text;
                        } else if ("author".equals(name)) {
                            itemAuthor = text;
                        } else if ("pubDate".equals(name)) {
                            itemDate = text;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    open.remove(open.size() - 1);
                    // The item becomes {url, title, description, author, year}, the year being the
                    // first four-digit number in pubDate, or null.
                    if ("item".equals(parser.getName()) && enclosure != null) {
                        feedItems.add(new String[] {enclosure, itemTitle, itemDescription, itemAuthor, yearOf(itemDate)});
                    }
                }
            }
            // A document that parsed but has no channel element fails the build. A body that is
            // not XML fails in the parser instead.
            if (!sawChannel) {
                throw new IOException("Not an RSS feed: " + url);
            }
            for (String[] item : feedItems) {
                // Feed tracks are remote files whose album is the channel title and whose artist
                // is the item author, else the channel author. Channel values that appear after an
                // item still apply, since the tracks are created only after the whole document is
                // read.
                playlist.items.add(new AudioItem(item[0], item[1], item[2], AudioItem.TrackType.FILE,
                        channelTitle, item[3] != null ? item[3] : channelAuthor, item[4]));
            }
            if (takeMetadata) {
                // A title given to the builder wins over the channel title. The other fields come
                // from the channel whenever it has them, overriding builder values.
                if (playlist.title == null) {
                    playlist.title = channelTitle;
                }
                playlist.description = channelDescription != null ? channelDescription : playlist.description;
                playlist.author = channelAuthor != null ? channelAuthor : playlist.author;
                playlist.imageUrl = channelImage != null ? channelImage : playlist.imageUrl;
                playlist.link = channelLink != null ? channelLink : playlist.link;
            }
        }

        private static String yearOf(String date) {
            if (date == null) {
                return null;
            }
            Matcher matcher = YEAR.matcher(date);
            return matcher.find() ? matcher.group(1) : null;
        }

        /** Stops build() at the next entry, and a feed download at once. */
        public void cancel() {
            // The flag is set before the connection is read, so a feed that publishes its
            // connection just after this read still sees cancelled at its own check.
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Tracks are added and build() has not run yet. */
        public boolean isPending() {
            // False once build has started, even after it finished or failed, and false for a
            // builder with no entries.
            return !entries.isEmpty() && !running && !built;
        }

        /** build() is running. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist file, JSON in the app's files dir. Its timestamp is when the
     * playlist's tracks were built, so a playlist saved again keeps its age.
     */
    public static class Loader {
        public enum CancelMode { CANCEL }

        /**
         * Set from another thread to ask a running load to drop its result; volatile so the
         * loading thread sees it.
         */
        public volatile CancelMode cancelMode;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean done;
        /**
         * Set when the file was read but is not a playlist, or when getPlaylist could not turn it
         * into one.
         */
        private boolean failed;

        /** For reading. */
        public Loader() {
            this.playlist = null;
        }

        /** For writing. */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** FileNotFoundException when there is no such file; a file that is not a playlist fails. */
        public void load(Context context, String fileName) throws IOException {
            // An IOException from opening or reading the file, including FileNotFoundException,
            // propagates, while the finally block still marks the loader done.
            running = true;
            try {
                byte[] data;
                InputStream in = context.openFileInput(fileName);
                try {
                    data = readAll(in);
                } finally {
                    in.close();
                }
                // Cancel is checked only after the read, so a cancelled load still reads the whole
                // file but keeps json null.
                if (isCancelled()) {
                    return;
                }
                try {
                    json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    // A file counts as a playlist only with a timestamp readable as a long and an
                    // items array. The array is fetched here only to check it; getPlaylist reads
                    // it again.
                    timestamp = json.getLong("timestamp");
                    json.getJSONArray("items");
                } catch (JSONException e) {
                    json = null;
                    failed = true;
                }
            } finally {
                running = false;
                done = true;
            }
        }

        /** The playlist read by load(), or null when none was read. */
        public Playlist getPlaylist(Context context) {
            // Null before load, and after a cancelled or failed load.
            if (json == null) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                // write leaves null fields out, because put with a null value removes the key, so
                // the null fallback of optString brings them back as null.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                result.ownerClass = json.optString("ownerClass", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.link = json.optString("link", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException. It is caught
                // below and the load fails.
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
                result.builtAt = timestamp;
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String uri = item.optString("uri", null);
                    result.items.add(new AudioItem(uri, item.optString("title", null),
                            item.optString("description", null),
                            AudioItem.TrackType.of(item.optString("type", null), uri),
                            item.optString("album", null), item.optString("artist", null),
                            item.optString("year", null)));
                }
                // Applied after the items are added so that setCurrentIndex can check it. An index
                // out of range, e.g. 5 in a 3-item list, leaves -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                JSONArray order = json.optJSONArray("shuffledOrder");
                // A stored order whose length differs from the item count is dropped, so shuffle
                // mode reshuffles when next or previous first needs it.
                if (order != null && order.length() == result.size()) {
                    result.shuffledOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffledOrder[i] = order.getInt(i);
                    }
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
                return null;
            }
        }

        /** Writes the playlist through a temporary file, so a failed write keeps the old file. */
        public void write(Context context, String fileName) throws IOException {
            running = true;
            try {
                JSONObject out = new JSONObject();
                // builtAt 0 means no build time is known, so the write time is used. The chosen
                // value is also kept in timestamp.
                timestamp = playlist.builtAt != 0 ? playlist.builtAt : System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("ownerClass", playlist.ownerClass);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("link", playlist.link);
                out.put("currentIndex", playlist.currentIndex);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playbackOrder", playlist.playbackOrder.name());
                // The shuffle order is saved only once one exists. With none, the key is absent
                // and a load leaves shuffledOrder null.
                if (playlist.shuffledOrder != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.shuffledOrder) {
                        order.put(index);
                    }
                    out.put("shuffledOrder", order);
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    // Each track type is stored as its word, which TrackType.of reads back on load
                    // together with the uri.
                    entry.put("type", item.type.word());
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    items.put(entry);
                }
                out.put("items", items);

                // The temporary file sits in the same directory, so renameTo is a rename within
                // one filesystem and the new content appears under the target name in one step.
                File target = new File(context.getFilesDir(), fileName);
                File temporary = new File(context.getFilesDir(), fileName + ".tmp");
                OutputStream stream = new FileOutputStream(temporary);
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
                // When the rename fails, the temporary file is removed and the old playlist file
                // stays as it was.
                if (!temporary.renameTo(target)) {
                    temporary.delete();
                    throw new IOException("Cannot write " + target);
                }
            } catch (JSONException e) {
                // JSON errors are reported as IOException, like file errors, so callers handle a
                // single exception type.
                throw new IOException(e);
            } finally {
                running = false;
                done = true;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        /** Created and not yet used. */
        public boolean isPending() {
            return !running && !done;
        }

        /** Reading or writing. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and leaves closing the stream to the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
