/*
 * Keeps the download records of source uris in insertion order and persists them as one JSON
 * object keyed by uri. It also maps uris to file names in a cache directory on shared storage.
 * Setters create a record on first use through item(), so setting any field of an unknown uri adds
 * that uri. Files are deleted and listeners called only after the lock is released.
 */
package com.mivorio.dev845013.app1023658;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records (uri -> CacheItem) of one cache file. The methods are synchronized: the screens'
 * sync tasks call them from a worker thread while the service's receivers run on the main thread.
 * Listeners are called outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteFinished(String fromUri, String filePath, boolean isDeleted);
    }

    /** A shared empty map; AudioCacheService replaces it with a map of its own before use. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * LinkedHashMap keeps the records in insertion order, so write() emits them in the order they
     * were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /** Told when this map deletes a cached file that a record no longer points at. */
    DeleteListener deleteListener;
    /** Told about every status change. */
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Copies the records of other into this map; other's record wins where both have one. */
    public void merge(AudioCacheMap other) {
        // Merging with null or with itself changes nothing.
        if (other == null || other == this) {
            return;
        }
        // The records of other are collected under other's lock and then put under this lock, so
        // the two locks are never held together. Two maps merging into each other at the same time
        // cannot deadlock.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The map has a record for uri. */
    public synchronized boolean isAvailable(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The map has a record for uri whose file is kept. */
    public synchronized boolean isCached(String uri) {
        // A null or unknown uri reports false.
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.cached;
    }

    /**
     * A null uri or state is ignored. The listener is read inside the lock but called after it, so
     * a listener that calls back into this map does not run while the lock is held.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        if (uri == null || state == null) {
            return;
        }
        AudioCacheApi.StatusListener listener;
        synchronized (this) {
            item(uri).state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // A null or unknown uri reports NONE.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        if (uri != null) {
            item(uri).cached = downloaded;
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        if (uri != null) {
            item(uri).progress = progress;
        }
    }

    /** The absolute path of uri's file, "" when it has none. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // A relative name is resolved against getDirectory(), and a record without a name gives an
        // empty path.
        return item != null ? resolve(item.fileName) : "";
    }

    /**
     * Records uri's file. A file recorded before under another path is deleted, as nothing points
     * at it any more.
     */
    public void setFilePath(String uri, String path) {
        if (uri == null) {
            return;
        }
        String oldPath;
        DeleteListener listener;
        synchronized (this) {
            CacheItem item = item(uri);
            // The old name is resolved before it is overwritten, so the comparison below uses full
            // paths on both sides.
            oldPath = resolve(item.fileName);
            // A null path is stored as an empty name, which resolve treats as no file.
            item.fileName = path != null ? path : "";
            listener = deleteListener;
        }
        // A file is deleted only when there was an old file, it differs from the new resolved path
        // and it still exists. Example: an old name abc.mp3 resolves to the directory plus
        // abc.mp3. Setting that same path again keeps the file, and setting any other deletes it
        // and reports the outcome to the listener.
        if (oldPath.length() > 0 && !oldPath.equals(resolve(path)) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            if (listener != null) {
                listener.onDeleteFinished(uri, oldPath, deleted);
            }
        }
    }

    /**
     * A path in getDirectory() named by a hash of uri, keeping the extension of the uri's file name.
     * The same uri always gets the same path.
     */
    public String newFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String extension = "";
        int dot = name != null ? name.lastIndexOf('.') : -1;
        if (dot >= 0 && name.length() - dot <= 6 && name.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = name.substring(dot).toLowerCase(java.util.Locale.US);
        }
        return new File(getDirectory(), hash(uri) + extension).getPath();
    }

    /** The cache directory in the app's folder on shared storage. */
    public String getDirectory() {
        // The path is built anew on each call from the class's package name, and nothing here
        // creates the directory.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** A copy of uri's record, or an empty one. */
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // An unknown or null uri gets CacheItem.empty() rather than null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** Reads a map written by write(). */
    public static AudioCacheMap read(File file) throws IOException {
        byte[] data;
        // The whole file is read into memory before parsing, and the loop stops when read returns
        // 0 or -1.
        InputStream in = new FileInputStream(file);
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            data = out.toByteArray();
        } finally {
            in.close();
        }
        // The map is built without a delete listener, so setFilePath on it deletes old files
        // without reporting them.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(data, UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String uri = keys.next();
                JSONObject record = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                // A state name that is not a CacheState constant makes valueOf throw
                // IllegalArgumentException, which, like a JSON error, surfaces as an IOException
                // naming the file. Missing fields default to NONE, false, an empty name and 0.
                item.state = CacheItem.CacheState.valueOf(record.optString("state", "NONE"));
                item.cached = record.optBoolean("cached");
                item.fileName = record.optString("fileName", "");
                item.progress = record.optInt("progress");
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file.getName(), e);
        }
        return map;
    }

    /** Writes the records to a temporary file that then replaces file. */
    public void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Records are turned into JSON under the lock, and the file is written after the lock
            // is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject record = new JSONObject();
                    record.put("state", item.state.name());
                    record.put("cached", item.cached);
                    record.put("fileName", item.fileName);
                    record.put("progress", item.progress);
                    json.put(entry.getKey(), record);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Writing to a .tmp file and then renaming it leaves the previous file in place when
        // writing fails. If the rename fails, the temporary file is removed and an IOException is
        // thrown.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot write " + file.getName());
        }
    }

    /**
     * Must be called with the lock held. It inserts an empty record for an unknown uri, and this
     * is how every setter creates records.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private String resolve(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        // An absolute name is kept as it is, and a relative one is joined to getDirectory().
        return new File(fileName).isAbsolute() ? fileName : new File(getDirectory(), fileName).getPath();
    }

    private static String hash(String uri) {
        try {
            // The 20-byte SHA-1 of the UTF-8 uri is written as 40 lowercase hex digits, two per
            // byte, so the same uri always yields the same name.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(java.util.Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
