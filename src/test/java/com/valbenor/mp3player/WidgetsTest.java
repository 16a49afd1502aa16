/*
 * Checks what each widget kind shows once a song plays, before any song exists, and for a stored
 * song with no title or artist, plus which layout is picked for a large font or a large screen.
 * Every test gets a fresh Device from setUp; placeAndPlay is the shared path of adding two songs,
 * placing, tapping play and running 45 seconds of looper time, and assertTimes and assertProgress
 * add the checks for widgets that show time.
 */
package com.valbenor.mp3player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.valbenor.mp3player.data.local.provider.CurrentSongProvider;
import com.valbenor.mp3player.data.models.Song;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x1_Classic;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x2;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x5;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_5x1;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_5x2;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_5x5;
import com.valbenor.mp3player.pservices.appwidgets.base.AppWidgetBase;
import com.valbenor.mp3player.violet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    /** Places the widget, taps its play button, and lets the song play for 45 of its 180 seconds. */
    private int placeAndPlay(Class<? extends AppWidgetBase> widget) {
        // Songs go in before the widget is placed; Song A, added first, is the one play starts and
        // counts as position 1 of 2.
        device.addSong("Song A", "Artist A", "Album A", 180000, null);
        device.addSong("Song B", "Artist B", "Album B", 200000, null);
        int id = device.place(widget);
        device.tap(id, R.id.button_toggle_play_pause);
        // 45 s of looper time against 180000 ms is a quarter, hence the 0:45 and the 25 checked
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(View.GONE, device.view(id, R.id.msg_no_selected_song).getVisibility());
        assertEquals("Song A", device.text(id, com.utility.R.id.title));
        // A playing song shows the pause icon; the shuffle and repeat asserts pin the icons a
        // fresh device gives.
        assertEquals(R.drawable.ic_pause_widget, device.icon(id, R.id.button_toggle_play_pause));
        assertEquals(R.drawable.ic_shuffle_widget, device.icon(id, R.id.ib_shuffle));
        assertEquals(R.drawable.ic_repeat_widget, device.icon(id, R.id.ib_repeat));
        return id;
    }

    /** Start and end time and a progress bar, redrawn each second while playing. */
    private void assertTimes(int id) {
        // 180000 ms prints as 3:00 and the 45 s played as 0:45, minutes without a leading zero.
        assertEquals("0:45", device.text(id, R.id.startTime));
        assertEquals("3:00", device.text(id, R.id.endTime));
        assertProgress(id);
    }

    private void assertProgress(int id) {
        // 45 of 180 seconds gives 25, so the bar's maximum is taken as 100.
        assertEquals(25, ((ProgressBar) device.view(id, R.id.pb_playing_song)).getProgress());
    }

    @Test
    public void classic4x1ShowsThePlayingSong() {
        int id = placeAndPlay(AppWidget_4x1_Classic.class);
        // The classic widget joins artist and album with " - "; the small widgets show the artist
        // alone.
        assertEquals("Artist A - Album A", device.text(id, com.utility.R.id.text));
    }

    @Test
    public void small4x2ShowsTimesAndProgress() {
        int id = placeAndPlay(AppWidget_4x2.class);
        assertEquals("Artist A", device.text(id, com.utility.R.id.text));
        assertTimes(id);
    }

    @Test
    public void big4x5ShowsPositionTimesAndProgress() {
        int id = placeAndPlay(AppWidget_4x5.class);
        assertEquals("Artist A - Album A", device.text(id, com.utility.R.id.text));
        // Position of the playing song among the two songs added.
        assertEquals("1/2", device.text(id, R.id.position));
        assertTimes(id);
    }

    @Test
    public void classic5x1ShowsThePlayingSongAndChecksItsLayout() throws Exception {
        int id = placeAndPlay(AppWidget_5x1.class);
        assertEquals("Artist A - Album A", device.text(id, com.utility.R.id.text));
        // The layout check is seen only as the key app_widget_5x1_classic appearing in those
        // preferences, so the test polls until it is written; mode 0 is MODE_PRIVATE.
        device.waitUntil(() -> device.app.getSharedPreferences("app_widget_layout_check", 0)
                .contains("app_widget_5x1_classic"));
    }

    @Test
    public void small5x2ShowsTheArtistAloneTimesAndProgress() {
        int id = placeAndPlay(AppWidget_5x2.class);
        assertEquals("Artist A", device.text(id, com.utility.R.id.text));
        assertTimes(id);
    }

    @Test
    public void big5x5ShowsPositionAndProgress() {
        int id = placeAndPlay(AppWidget_5x5.class);
        assertEquals("Artist A - Album A", device.text(id, com.utility.R.id.text));
        assertEquals("1/2", device.text(id, R.id.position));
        // This widget is checked for progress but not for start and end times.
        assertProgress(id);
    }

    @Test
    public void placedBeforeAnySongEachShowsNoSongSelected() {
        for (Class<? extends AppWidgetBase> widget : Device.WIDGETS.keySet()) {
            int id = device.place(widget);
            assertEquals(View.VISIBLE, device.view(id, R.id.msg_no_selected_song).getVisibility());
            assertEquals(View.GONE, device.view(id, R.id.rl_control_music).getVisibility());
        }
    }

    /** The last song, stored by an earlier run of the service, has neither title nor artist. */
    @Test
    public void songWithNeitherTitleNorArtistHidesTheTitles() {
        Song song = new Song();
        song.cursorId = 7;
        song.albumName = "Album A";
        // Stored before placing, so every widget reads this song when it first draws; title and
        // artist stay as a new Song has them.
        CurrentSongProvider.setCurrentSong(device.app, song);
        for (Class<? extends AppWidgetBase> widget : Device.WIDGETS.keySet()) {
            int id = device.place(widget);
            // Layouts differ: some group the titles in media_titles and others have only title and
            // text, and device.view gives null for the missing container.
            if (device.view(id, R.id.media_titles) != null) {
                assertEquals(View.GONE, device.view(id, R.id.media_titles).getVisibility());
            } else {
                assertEquals(View.GONE, device.view(id, com.utility.R.id.title).getVisibility());
                assertEquals(View.GONE, device.view(id, com.utility.R.id.text).getVisibility());
            }
            assertEquals(View.VISIBLE, device.view(id, R.id.rl_control_music).getVisibility());
            // The controls show with the active play icon, since a song is there but nothing
            // plays.
            assertEquals(R.drawable.ic_play_widget_active, device.icon(id, R.id.button_toggle_play_pause));
        }
    }

    @Test
    public void aLargeFontScaleUsesTheLargeLayouts() {
        // The default font scale gives the normal layouts; the same calls after setFontScale
        // switch without placing anything.
        assertEquals(R.layout.app_widget_classic, AppWidget_4x1_Classic.getInstance().getLayoutId(device.app));
        assertEquals(R.layout.app_widget_small, AppWidget_4x2.getInstance().getLayoutId(device.app));
        RuntimeEnvironment.setFontScale(1.3f);
        assertEquals(R.layout.app_widget_classic_large, AppWidget_4x1_Classic.getInstance().getLayoutId(device.app));
        assertEquals(R.layout.app_widget_small_large, AppWidget_4x2.getInstance().getLayoutId(device.app));
    }

    @Test
    @Config(qualifiers = "large")
    public void aLargeScreenUsesTheLargeLayouts() {
        assertEquals(R.layout.app_widget_classic_large, AppWidget_4x1_Classic.getInstance().getLayoutId(device.app));
        assertEquals(R.layout.app_widget_small_large, AppWidget_4x2.getInstance().getLayoutId(device.app));
    }
}
