package net.mivorio.dev260045.app790958;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: for each key (a track's URI) its cache state, downloaded flag, file path
 * and an int value (the playback position). The service changes a map on the main thread while
 * the saver and updater read or change it on worker threads, so access is synchronized.
 */
public class AudioCacheMap {

    public interface Listener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for "no map"; compared by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told when the file of an item whose path was replaced has been deleted.
     */
    public Listener listener;
    /**
     * Told of every change of an item's state.
     */
    public CacheHelper.Listener statusListener;

    private final Map<String, Entry> entries = new HashMap<>();

    private static final class Entry {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        boolean cached;
        String path = "";
        int value;

        Entry copy() {
            Entry e = new Entry();
            e.state = state;
            e.cached = cached;
            e.path = path;
            e.value = value;
            return e;
        }
    }

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads a map written by save from the app's files. A missing file throws
     * FileNotFoundException; a cancelled load returns the entries read so far.
     */
    public static AudioCacheMap load(Context context, String filename, CancelableTask task) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(context.getFilesDir(), filename))))) {
            for (int n = in.readInt(); n > 0 && !task.isCancelled(); n--) {
                String key = in.readUTF();
                Entry e = new Entry();
                e.state = CacheItem.CacheState.valueOf(in.readUTF());
                e.cached = in.readBoolean();
                e.path = in.readUTF();
                e.value = in.readInt();
                map.entries.put(key, e);
            }
        }
        return map;
    }

    /**
     * Writes a copy of the map to the app's file filename. The old file is replaced only by a
     * complete write: a cancelled or failed save leaves it as it was.
     */
    public void save(Context context, String filename, CancelableTask task) throws IOException {
        Map<String, Entry> copy = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                copy.put(e.getKey(), e.getValue().copy());
            }
        }
        File file = new File(context.getFilesDir(), filename);
        File tmp = new File(file.getPath() + ".tmp");
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                out.writeInt(copy.size());
                for (Map.Entry<String, Entry> e : copy.entrySet()) {
                    if (task.isCancelled()) {
                        return;
                    }
                    out.writeUTF(e.getKey());
                    out.writeUTF(e.getValue().state.name());
                    out.writeBoolean(e.getValue().cached);
                    out.writeUTF(e.getValue().path);
                    out.writeInt(e.getValue().value);
                }
            }
            if (!task.isCancelled() && !tmp.renameTo(file)) {
                throw new IOException("Unable to replace " + file);
            }
        } finally {
            tmp.delete();
        }
    }

    /**
     * The folder downloads are written to, on external storage.
     */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/net.mivorio.dev260045.app790958/files/audio_cache").getPath();
    }

    /**
     * A path in getFolder named after the URI's file name, numbered when a file or another item
     * already has that name.
     */
    public synchronized String generatePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getFolder(), name);
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(getFolder(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        for (Entry e : entries.values()) {
            if (e.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isTracked(String key) {
        return entries.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        Entry e = entries.get(key);
        return e != null && e.cached;
    }

    /**
     * Empty for an item without a path.
     */
    public synchronized String getPath(String key) {
        Entry e = entries.get(key);
        return e != null ? e.path : "";
    }

    /**
     * An existing file at the item's previous path is deleted, and listener hears the outcome.
     */
    public synchronized void setPath(final String key, String path) {
        Entry e = entry(key);
        final String previous = e.path;
        e.path = path != null ? path : "";
        if (previous.length() > 0 && !previous.equals(e.path) && new File(previous).exists()) {
            new FileDeleteTask(new FileDeleteTask.Listener() {
                @Override
                public final void onResult(boolean succeeded) {
                    if (listener != null) {
                        listener.onFileDeleted(key, previous, succeeded);
                    }
                }
            }).execute(previous);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        Entry e = entries.get(key);
        return e != null ? e.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        Entry e = entry(key);
        if (e.state != state) {
            e.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        Entry e = entry(key);
        e.cached = flag;
    }

    public synchronized void setValue(String key, int value) {
        entry(key).value = value;
    }

    /**
     * A copy of the item. Its fileName is the key, which the screens hand back to getPath to find
     * the file. An untracked key gives an empty item.
     */
    public synchronized CacheItem getItem(String key) {
        Entry e = entries.get(key);
        CacheItem item = CacheItem.empty();
        if (e != null) {
            item.fileName = key;
            item.state = e.state;
            item.cached = e.cached;
        }
        return item;
    }

    /**
     * Takes the items of other, which win over this map's items except where only this map's
     * item is downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, Entry> copy = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                copy.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, Entry> e : copy.entrySet()) {
                Entry mine = entries.get(e.getKey());
                if (mine == null || !mine.cached || e.getValue().cached) {
                    entries.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    private Entry entry(String key) {
        Entry e = entries.get(key);
        if (e == null) {
            e = new Entry();
            entries.put(key, e);
        }
        return e;
    }
}
