// A screen's list of tracks with its play order and navigation, its builder (with .m3u expansion) and its JSON store.
package com.bradator.soylunanewsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks are kept in load order; currentIndex indexes items, and the order permutation is used for
 * navigation only in SHUFFLE mode.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandPolicy { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    // Application context captured by PlaylistBuilder(Context): the manager's builder reads .m3u assets with it.
    private static Context appContext;

    // Owning screen of each playlist id: the manager's expanded copy takes the one its screen's skeleton named.
    private static final Map<String, String> owners = new ConcurrentHashMap<>();

    /**
     * Playlists built by PlaylistBuilder have equal id and folder, both taken from its folder();
     * stored ones take both from the JSON.
     */
    public final String id;
    public final String title;
    public final String folder;
    /**
     * An activity class name, which AudioService uses as the notification's tap target.
     */
    public String owner;
    public String description;
    public String category;
    public String imageName;
    public String language;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * A permutation of 0..n-1: the identity at construction, rearranged by shuffle.
     */
    private int[] order;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;
    /**
     * Time of build, or the stored timestamp after a load; PlaylistStore copies it into its
     * timestamp.
     */
    private long expandedAt;

    private Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.items = items;
        // Starts as the identity order, so sequential and shuffled navigation agree until shuffle
        // runs.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when any entry type is the PLAYLIST source name; for example, types {"ASSET",
     * "PLAYLIST"} give true.
     */
    public static boolean needsExpansion(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Source.PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static void resetCounter() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem get(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem current() {
        return get(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the current track to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public String uriAt(int index) {
        AudioItem item = get(index);
        // Gives "" for a missing item or a null uri, never null.
        return item != null && item.uri != null ? item.uri : "";
    }

    /**
     * Returns the first item that matches by AudioItem.matches, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares ids only, not tracks.
     */
    public boolean matches(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    public boolean isSameAs(Object other) {
        return this == other;
    }

    /**
     * The order arrays are compared too, so two playlists with the same tracks but different
     * shuffles do not match.
     */
    public boolean matchesOrder(Playlist other) {
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fisher–Yates: each step swaps position i with a random position from 0 to i; with one or no
     * tracks the loop does not run.
     */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves along the play order. Example: sequential with 3 tracks and current 2, the next
     * position is 3, equal to n, so it wraps to 0 under ALL_TRACKS and gives -1 otherwise. In
     * shuffle with order {2,0,1} and current 0, the position is 1, so the next track is order[2] =
     * 1.
     */
    public void advance(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            currentIndex = -1;
        } else if (currentIndex == -1) {
            // With no current track it starts at the first position of the play order, which is
            // order[0] when shuffled.
            currentIndex = trackAt(0);
        } else {
            int position = positionOf(currentIndex) + 1;
            if (position < n) {
                currentIndex = trackAt(position);
            } else {
                currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? trackAt(0) : -1;
            }
        }
    }

    public void previous() {
        // Does nothing without a current track; at the first position it wraps to the last only
        // under ALL_TRACKS and otherwise stays.
        if (currentIndex == -1) {
            return;
        }
        int position = positionOf(currentIndex) - 1;
        if (position >= 0) {
            currentIndex = trackAt(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(size() - 1);
        }
    }

    // Track index at a position of the play order.
    private int trackAt(int position) {
        // In sequential mode a position is the track index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Reverse of trackAt: a linear search in shuffle mode, and the index itself otherwise; since
     * order is a permutation, every valid index is found.
     */
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private static boolean isWebUrl(String s) {
        // A case-sensitive prefix test that decides between HTTP and asset reading, and between
        // REMOTE and ASSET items.
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * Collects items from resources or by .m3u expansion, then build turns them into a Playlist;
     * cancel and the state methods let another thread stop an expansion.
     */
    public static class PlaylistBuilder {
        /**
         * When set, it replaces the id as the folder, and so as the new playlist's id.
         */
        public String key;
        public String owner;
        public String description;
        public String category;
        public String imageName;
        public String language;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, because cancel is called from another thread while addTracks runs on a worker.
         */
        private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            // The id is the class name of the given context, such as the calling screen.
            this(context.getClass().getName(), null);
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are read in parallel by the files index, so the others must be at least
         * as long; each type must be an AudioItem.Source name, or valueOf throws.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                             int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.Source.valueOf(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        // The expansion: each PLAYLIST entry becomes the tracks its .m3u lists; runs on a worker thread.
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before it starts adds nothing.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistStore.LoaderState.RUNNING;
            try {
                // Cancellation is checked before each entry, so a cancel stops between entries.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Source source = AudioItem.Source.valueOf(types[i]);
                    if (source == AudioItem.Source.PLAYLIST) {
                        readM3u(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(source, files[i], titles[i], descriptions[i]));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            // Only a run still in RUNNING is finished here, so a cancel during the run stays
            // CANCELLED.
            if (state == PlaylistStore.LoaderState.RUNNING) {
                state = failed ? PlaylistStore.LoaderState.FAILED : PlaylistStore.LoaderState.DONE;
            }
            return this;
        }

        private void readM3u(String entry, String description) throws IOException {
            InputStream in;
            // Remote lists are fetched over HTTP with 15 s timeouts; if the stream can't be
            // opened, the connection is closed and the error rethrown.
            if (isWebUrl(entry)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(entry).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    in = connection.getInputStream();
                } catch (IOException e) {
                    connection.disconnect();
                    throw e;
                }
            } else if (appContext != null) {
                in = appContext.getAssets().open(folder() + "/" + entry);
            } else {
                throw new IOException("No context to open " + entry);
            }
            // UTF-8; closing the reader also closes the underlying stream.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String extTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    // Drops any byte-order-mark character and surrounding spaces, so the first
                    // line still matches "#EXTINF".
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        // The text after the first comma is the title of the next path line:
                        // "#EXTINF:215,Song" gives "Song".
                        extTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String name = extTitle != null && extTitle.length() > 0
                                ? extTitle : line.substring(line.lastIndexOf('/') + 1);
                        // Each track gets the .m3u entry's description; the title is reset so it
                        // applies to one track only.
                        items.add(new AudioItem(isWebUrl(line) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET,
                                line, name, description));
                        extTitle = null;
                    }
                }
            }
        }

        private String folder() {
            // The key if set, otherwise the id.
            return key != null ? key : id;
        }

        // The playlist; null only when an .m3u could not be read.
        public Playlist build() {
            // A failed expansion yields no playlist at all.
            if (failed) {
                return null;
            }
            // Items are copied, so later builder additions do not change the built playlist.
            Playlist playlist = new Playlist(folder(), title, folder(), new ArrayList<>(items));
            if (owner != null) {
                // Records the owner per folder, so a later builder for the same folder without an
                // owner, such as the expanded copy, takes this one.
                owners.put(folder(), owner);
            }
            playlist.owner = (owner != null) ? owner : owners.get(folder());
            playlist.description = description;
            playlist.category = category;
            playlist.imageName = imageName;
            playlist.language = language;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.expandedAt = System.currentTimeMillis();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The shuffle happens at build time, so each build gets a new random order.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoaderState.PENDING;
        }
    }

    /**
     * Saves and loads one Playlist as JSON in the app's private files; its state field tracks the
     * run so another thread can cancel a load.
     */
    public static class PlaylistStore {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The playlist's build time, saved and restored with it.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            // The playlist must not be null here, because its expandedAt is read.
            timestamp = playlist.expandedAt;
        }

        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory before parsing; a missing file throws
            // FileNotFoundException, which is an IOException.
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                // Cancellation is checked before each track; on cancel, the method returns with
                // the state CANCELLED and the previous playlist unchanged.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // The source must be an AudioItem.Source name, or valueOf throws
                    // IllegalArgumentException, which is reported below as an unreadable file.
                    AudioItem item = new AudioItem(AudioItem.Source.valueOf(o.getString("source")),
                            text(o, "uri"), text(o, "title"), text(o, "description"));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    items.add(item);
                }
                if (isCancelled()) {
                    return;
                }
                Playlist p = new Playlist(json.getString("id"), text(json, "title"), text(json, "folder"), items);
                p.owner = text(json, "owner");
                p.description = text(json, "description");
                p.category = text(json, "category");
                p.imageName = text(json, "imageName");
                p.language = text(json, "language");
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // The stored time goes into both the playlist and this store.
                p.expandedAt = timestamp = json.getLong("timestamp");
                // The shuffled order is not saved, so a loaded shuffle playlist gets a new random
                // order.
                if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                    p.shuffle();
                }
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + name, e);
            }
            // A cancel after the playlist was set keeps CANCELLED even though the playlist was
            // replaced.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Needs a playlist, from the constructor or an earlier load; MODE_PRIVATE replaces any
         * existing file of that name.
         */
        public void save(Context context, String name) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                // Null fields are left out by JSONObject.put, and text() reads them back as null.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("source", item.source.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("owner", playlist.owner)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("imageName", playlist.imageName).put("language", playlist.language)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("timestamp", timestamp).put("items", array);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // JSONException is wrapped, so callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = LoaderState.DONE;
        }

        // A null value is stored as a missing key.
        private static String text(JSONObject json, String key) {
            // isNull is true both for a missing key and for JSON null, so both give null.
            return json.isNull(key) ? null : json.optString(key);
        }

        public Playlist toPlaylist(Context context) {
            // Gives the playlist passed in or last loaded, or null if neither.
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
