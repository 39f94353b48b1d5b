/*
 * Exercises Playlist, AudioItem and PlaylistAdapter directly, without services. It covers building
 * a screen's playlist from its resource arrays, stepping with next and previous under each shuffle
 * and repeat mode, parcelling an item, and binding rows in a RecyclerView. screenPlaylist builds
 * Radio230529's three-track list anew on each call, so two separate builds can be compared with
 * isEqualTo. playlistOf builds synthetic lists of remote files with the modes set after build.
 */
package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The resource playlist of a screen with an asset, a stream and a remote file. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // buildsTheScreenPlaylistFromItsResourceArrays expects the folder to be the part of this
        // name before the slash, "Radio230529".
        builder.name = "Radio230529/radio_playlist_790958_260045_230529";
        // fromResources returns the builder, which is kept so that source and id can still be set
        // on it.
        builder = builder.fromResources(context, R.array.Radio230529_track_files, R.array.Radio230529_track_titles,
                R.array.Radio230529_track_descriptions, R.array.Radio230529_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = "net.mivorio.dev260045.app790958.Radio230529";
        return builder.build();
    }

    @Test
    public void buildsTheScreenPlaylistFromItsResourceArrays() {
        Playlist playlist = screenPlaylist();

        assertEquals("net.mivorio.dev260045.app790958.Radio230529", playlist.id);
        assertEquals("Radio230529", playlist.folder);
        assertEquals(3, playlist.size());
        // A newly built playlist starts at index 0.
        assertEquals(0, playlist.getCurrentIndex());
        AudioItem asset = playlist.getItem(0);
        assertEquals("silence.wav", asset.uri);
        // The asset is neither remote nor downloadable; only the remote file at index 2 is
        // downloadable.
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertTrue(playlist.getItem(1).type.isLiveStream() && !playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).isRemote() && playlist.getItem(2).isDownloadable());
        // indexOf looks a track up by its URI.
        assertEquals(2, playlist.indexOf(playlist.getItem(2).uri));
        assertTrue(playlist.isEqualTo(screenPlaylist()));

        // isExpandable takes the types array id first, then the files array id; Radio230529's
        // arrays give false, Radio230522's give true.
        assertFalse(Playlist.isExpandable(context, R.array.Radio230529_track_types, R.array.Radio230529_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Radio230522_track_types, R.array.Radio230522_track_files));
    }

    /**
     * Takes steps one at a time and records the index after each one, so the start index is not in
     * the result. Forward steps use the MANUAL reason; previous takes none.
     */
    private static List<Integer> walk(Playlist playlist, int steps, boolean forward) {
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            if (forward) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    private Playlist playlistOf(int size, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            // The same array serves as files, titles and descriptions, and every type is "file".
            files[i] = "http://127.0.0.1:8765/track" + i + ".mp3";
            types[i] = "file";
        }
        Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(files, files, files, types).build();
        playlist.shuffleMode = shuffle;
        playlist.repeatMode = repeat;
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        // In list order the ends hold unless all tracks repeat; a manual step leaves one track.
        for (Playlist.RepeatMode repeat : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF,
                Playlist.RepeatMode.ONE_TRACK}) {
            Playlist playlist = playlistOf(3, Playlist.ShuffleMode.SEQUENTIAL, repeat);
            // From 0 the steps go 1, 2 and then stay at 2. Going back from 2 gives 1, 0, 0.
            // ONE_TRACK behaves like OFF for manual steps.
            assertEquals(List.of(1, 2, 2), walk(playlist, 3, true));
            assertEquals(List.of(1, 0, 0), walk(playlist, 3, false));
        }
        Playlist all = playlistOf(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the step past 2 wraps to 0, and going back from 0 wraps to 2 and then to
        // 1.
        assertEquals(List.of(1, 2, 0), walk(all, 3, true));
        assertEquals(List.of(2, 1), walk(all, 2, false));

        // Shuffled, every other track comes once before the order ends, and previous retraces it.
        Playlist shuffled = playlistOf(6, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        List<Integer> order = walk(shuffled, 6, true);
        // Starting at 0, the first five steps visit 1 to 5 once each; the sixth stays on the last
        // one because repeat is off.
        assertEquals(Set.of(1, 2, 3, 4, 5), new HashSet<>(order.subList(0, 5)));
        assertEquals(order.get(4), order.get(5));
        List<Integer> back = walk(shuffled, 5, false);
        // Going back from order[4] retraces the order and ends at the start track 0.
        assertEquals(List.of(order.get(3), order.get(2), order.get(1), order.get(0), 0), back);
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from the start track wraps to the end of the shuffled order,
        // and next wraps back to 0.
        assertEquals(List.of(order.get(4)), walk(shuffled, 1, false));
        assertEquals(List.of(0), walk(shuffled, 1, true));

        // Shuffling again after steps in list order starts a new order at the current track.
        shuffled.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // List order from track 0 reaches track 2.
        assertEquals(List.of(1, 2), walk(shuffled, 2, true));
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.repeatMode = Playlist.RepeatMode.OFF;
        // The new shuffled order starts at track 2, so the five steps visit each of the other five
        // tracks.
        assertEquals(Set.of(0, 1, 3, 4, 5), new HashSet<>(walk(shuffled, 5, true)));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // Index 1 is the live stream. artist is set after build to check that a changed field is
        // written too.
        AudioItem item = screenPlaylist().getItem(1);
        item.artist = "Band";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so the item is read from the start.
        parcel.setDataPosition(0);
        // The class loader is needed to find AudioItem's creator when reading.
        AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());

        assertTrue(read.isSameAs(item));
        assertEquals("Band", read.artist);
        assertTrue(read.type.isLiveStream());
        // The read item must not match the empty item, so isSameAs compares content.
        assertFalse(read.isSameAs(AudioItem.empty()));
    }

    @Test
    public void adapterShowsTheRowsAndReportsTapsAndContextMenus() {
        final List<String> calls = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before any row is inflated, so the row layout's theme attributes
        // resolve.
        activity.setTheme(R.style.AppTheme);
        Playlist playlist = screenPlaylist();
        // Row 1 becomes the current track, which the title style check below relies on.
        playlist.setCurrentIndex(1);
        PlaylistAdapter adapter = new PlaylistAdapter(activity, position -> calls.add("click " + position),
                new PlaylistAdapter.OnItemContextMenuListener() {
                    @Override
                    public void onItemContextMenu(ContextMenu menu, int position) {
                        menu.setHeaderTitle(playlist.getItem(position).title);
                        calls.add("menu " + position);
                    }
                }, null, R.layout.audio_list_row_radio230529);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        adapter.setPlaylist(playlist);
        // Measuring and laying out by hand makes the RecyclerView create and bind its rows now.
        // The 480 by 800 size holds all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        TextView title = row.findViewById(R.id.title);
        assertEquals(playlist.getItem(1).title, title.getText().toString());
        assertEquals(playlist.getItem(1).description,
                ((TextView) row.findViewById(R.id.description)).getText().toString());
        // The current row's title is bold. Another row may have no typeface at all, which counts
        // as normal.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        Typeface other = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getTypeface();
        assertTrue(other == null || other.getStyle() == Typeface.NORMAL);
        assertEquals(playlist.getItem(2), adapter.getItem(2));
        // Index 3 is one past the last track, and getItem returns null for it.
        assertNull(adapter.getItem(3));

        row.performClick();
        // The long click opens the context menu, and the listener receives the same position as
        // the click.
        row.performLongClick();
        assertEquals(List.of("click 1", "menu 1"), calls);
    }
}
