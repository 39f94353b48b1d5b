package net.mivorio.dev260045.app790958;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index, a play order (shuffle, repeat) and the metadata
 * its screen and playlist manager carry along. Playlists are made by a PlaylistBuilder and saved
 * and read back by a PlaylistLoader.
 */
public class Playlist {
    /**
     * The track type of an entry that is the URL of an M3U playlist, expanded into its tracks.
     */
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * Identity of the playlist: the owning screen's class name.
     */
    public String id;
    /**
     * "folder/file" name given by the screen; its directory part is the folder.
     */
    public String name;
    public String title;
    /**
     * Folder of the asset tracks, null when the name has no '/'.
     */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * What the audio service is doing with this playlist; not saved.
     */
    public transient AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Index of the current track, -1 for none.
     */
    public int currentIndex = -1;
    /**
     * The track arrays the playlist was built from, before expansion.
     */
    public String[] files, titles, descriptions, trackTypes;
    /**
     * Metadata the playlist managers copy from a playlist into its expansion.
     */
    public String subtitle, description, author, artwork, artist, album, genre, image, imageUrl, artworkUrl,
            link, infoUrl, website, baseUrl, info, creator, annotation, category, type, sourceType, mode, flags,
            extras, options, version, extensionNumber, generatedDate, createDate, showFirstTrack, nextId,
            defaultNetType;
    public int position;
    /**
     * Time of the file the playlist was read from, in ms.
     */
    public long lastModified;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Play order while shuffling: a permutation of the indexes, made when first needed.
     */
    private int[] shuffleOrder;

    Playlist() {
    }

    /**
     * Nothing needs preparing before playlists are compared; callers call it first.
     */
    public static void prepare() {
    }

    /**
     * True when an entry of the track arrays is an M3U playlist URL, which a playlist manager
     * expands.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * The item at the current index, null when there is none.
     */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /**
     * The track's key in the audio cache: its uri.
     */
    public String getUri(int index) {
        return items.get(index).uri;
    }

    /**
     * Index of the first item that isSameAs the given one, -1 when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first item with this uri, -1 when there is none.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same identity: the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Same id and the same tracks in the same order.
     */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        List<AudioItem> otherItems = ((Playlist) other).items;
        if (otherItems.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(otherItems.get(i))) {
                return false;
            }
        }
        return true;
    }

    public void next(AdvanceReason reason) {
        move(1);
    }

    public void previous() {
        move(-1);
    }

    /**
     * Moves the current index one step along the play order: the list order, or while shuffling
     * a random order that starts at the track current when shuffling began. Past either end the
     * index wraps round with repeat ALL_TRACKS and stays otherwise. Without a current track it
     * goes to the start of the order.
     */
    private void move(int step) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        int[] order = new int[size];
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != size) {
                shuffleOrder = shuffledOrder(size, currentIndex);
            }
            order = shuffleOrder;
        } else {
            shuffleOrder = null;
            for (int i = 0; i < size; i++) {
                order[i] = i;
            }
        }
        int at = -1;
        for (int i = 0; i < size; i++) {
            if (order[i] == currentIndex) {
                at = i;
            }
        }
        if (at == -1) {
            currentIndex = order[0];
            return;
        }
        int to = at + step;
        if (to < 0 || to >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            to = (to + size) % size;
        }
        currentIndex = order[to];
    }

    private static int[] shuffledOrder(int size, int first) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (i != first) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        if (first >= 0 && first < size) {
            indexes.add(0, first);
        }
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = indexes.get(i);
        }
        return order;
    }

    private static String folderOf(String name) {
        int slash = name == null ? -1 : name.lastIndexOf('/');
        return slash < 0 ? null : name.substring(0, slash);
    }

    private static boolean isData(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
    }

    /**
     * Copies each public field of from into the field of the same name and type of to.
     */
    private static void copyFields(Object from, Object to) {
        for (Field field : from.getClass().getFields()) {
            try {
                Field target = to.getClass().getField(field.getName());
                if (isData(field) && isData(target) && target.getType() == field.getType()) {
                    target.set(to, field.get(from));
                }
            } catch (NoSuchFieldException e) {
                // Builder-only field
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Writes the public, non-transient fields of from (strings, string arrays, numbers, enums).
     */
    private static JSONObject toJson(Object from) throws JSONException {
        JSONObject json = new JSONObject();
        for (Field field : from.getClass().getFields()) {
            if (!isData(field)) {
                continue;
            }
            try {
                Object value = field.get(from);
                if (value instanceof String[]) {
                    value = new JSONArray(Arrays.asList((String[]) value));
                } else if (value instanceof Enum) {
                    value = ((Enum<?>) value).name();
                }
                json.putOpt(field.getName(), value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return json;
    }

    /**
     * Sets the fields of to that toJson wrote.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T fromJson(JSONObject json, T to) throws JSONException {
        for (Field field : to.getClass().getFields()) {
            String key = field.getName();
            if (!isData(field) || !json.has(key)) {
                continue;
            }
            Class type = field.getType();
            Object value;
            if (type == String[].class) {
                JSONArray array = json.getJSONArray(key);
                String[] strings = new String[array.length()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = array.isNull(i) ? null : array.getString(i);
                }
                value = strings;
            } else if (type.isEnum()) {
                value = Enum.valueOf(type, json.getString(key));
            } else {
                value = json.get(key);
            }
            try {
                field.set(to, value);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new JSONException(key + ": " + e);
            }
        }
        return to;
    }

    /**
     * Makes a playlist from track arrays and the fields set on it. The activity form starts from
     * a Context and resource arrays; a playlist manager's starts from an id and title and adds the
     * arrays itself. An array entry of type "playlist" is expanded: its M3U file is read over HTTP
     * and replaced by its tracks.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String title;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex;
        public String[] files, titles, descriptions, trackTypes;
        public String subtitle, description, author, artwork, artist, album, genre, image, imageUrl, artworkUrl,
                link, infoUrl, website, baseUrl, info, creator, annotation, category, type, sourceType, mode, flags,
                extras, options, version, extensionNumber, generatedDate, createDate, showFirstTrack, nextId,
                defaultNetType;
        public int position;
        public long lastModified;

        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the four parallel string-array resources.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        /**
         * Sets the parallel arrays of track files, titles, descriptions and types that build()
         * turns into tracks, in place of any arrays taken over from an earlier playlist.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The playlist, or null when an M3U file could not be read or the builder was cancelled.
         */
        public Playlist build() {
            started = true;
            try {
                Playlist playlist = new Playlist();
                copyFields(this, playlist);
                playlist.folder = folderOf(name);
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    if (TYPE_PLAYLIST.equals(trackTypes[i])) {
                        readM3u(files[i], playlist.items);
                    } else {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase(Locale.US))));
                    }
                }
                if (!playlist.isValidIndex(playlist.currentIndex)) {
                    playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
                }
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                finished = true;
            }
        }

        /**
         * Adds the tracks of an M3U file. Each line that is not a comment is a track URL; an
         * "#EXTINF:seconds,title" line before it gives its title, and seconds -1 make it a live
         * stream, anything else a remote file.
         */
        private void readM3u(String url, List<AudioItem> to) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                AudioItem.TrackType type = AudioItem.TrackType.FILE;
                for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        type = "-1".equals(seconds.trim()) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        to.add(new AudioItem(new URL(connection.getURL(), line).toString(), title, null, type));
                        title = null;
                        type = AudioItem.TrackType.FILE;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Stops a build under way; build() then returns null.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Not built yet.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's files directory. Reading
     * takes two steps: load() reads the file and its time, getPlaylist() makes the playlist.
     * Setting state to CANCELLED stops a read; the loader then returns no playlist.
     */
    public static class PlaylistLoader {
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Last-modified time of the file read, in ms.
         */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when it does not exist; a file that does not
         * hold a saved playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            File file = context.getFileStreamPath(filename);
            timestamp = file.lastModified();
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
            try {
                json = new JSONObject(text.toString());
                end(LoadState.DONE);
            } catch (JSONException e) {
                end(LoadState.FAILED);
            }
        }

        /**
         * The playlist load() read, or null when it was cancelled or failed.
         */
        public Playlist getPlaylist(Context context) {
            if (json == null || !begin()) {
                return null;
            }
            try {
                Playlist loaded = fromJson(json, new Playlist());
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    loaded.items.add(fromJson(array.getJSONObject(i), new AudioItem()));
                }
                loaded.lastModified = timestamp;
                end(LoadState.DONE);
                return isCancelled() ? null : loaded;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                end(LoadState.FAILED);
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor.
         */
        public void save(Context context, String filename) throws IOException {
            begin();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject saved = toJson(playlist);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(toJson(item));
                }
                saved.put("items", array);
                out.write(saved.toString().getBytes("UTF-8"));
                end(LoadState.DONE);
            } catch (IOException | JSONException e) {
                end(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Moves to RUNNING unless cancelled.
         */
        private boolean begin() {
            if (isCancelled()) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        /**
         * A cancellation that came meanwhile is kept.
         */
        private void end(LoadState outcome) {
            if (!isCancelled()) {
                state = outcome;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL
    }
}
