/*
 * Presses the widgets' buttons on a Robolectric Device that has a 4x1 and a 5x5 widget placed. It
 * checks that MusicService's playing state, song, position and mode icons reach both widgets. The
 * tests cover button presses, what happens at a song's end under each repeat mode, shuffle's
 * random skips and an empty library.
 */
package com.valbenor.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x1_Classic;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_5x5;
import com.valbenor.mp3player.violet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private Device device;
    private int classic;
    private int big;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new Device, and the first placement creates MusicService through the
        // widget's update intent.
        device = new Device();
        classic = device.place(AppWidget_4x1_Classic.class);
        big = device.place(AppWidget_5x5.class);
    }

    private void addThreeSongs() {
        // Songs 1 to 3, each 10000 ms long and without a cover.
        for (int i = 1; i <= 3; i++) device.addSong("Song " + i, "Artist " + i, "Album " + i, 10000, null);
    }

    private String title(int id) {
        return device.text(id, com.utility.R.id.title);
    }

    /** Taps the 4x1's buttons; every placed widget follows. */
    private void tap(int viewId, int times) {
        for (int i = 0; i < times; i++) device.tap(classic, viewId);
    }

    /** Lets the playing song run to its end. */
    private void playToTheEnd() {
        // One millisecond past the 10000 ms that addThreeSongs gives each song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
    }

    @Test
    public void buttonsDriveTheServiceAndEveryWidgetFollows() {
        addThreeSongs();
        // The first tap finds the queue empty, loads the three songs and plays the first one.
        tap(R.id.button_toggle_play_pause, 1);
        assertTrue(device.service().isPlaying());
        assertEquals("Song 1", title(classic));
        assertEquals("Song 1", title(big));
        assertEquals(R.drawable.ic_pause_widget, device.icon(big, R.id.button_toggle_play_pause));

        tap(R.id.button_next, 2);
        assertEquals("Song 3", title(big));
        // Two taps on next from index 0 reach index 2, the third of three songs.
        assertEquals("3/3", device.text(big, R.id.position));
        tap(R.id.button_next, 1);
        assertEquals("Song 1", title(big));
        // Previous from the first song wraps back to the last.
        tap(R.id.button_prev, 1);
        assertEquals("Song 3", title(big));

        tap(R.id.button_toggle_play_pause, 1);
        assertFalse(device.service().isPlaying());
        assertEquals(R.drawable.ic_play_widget_active, device.icon(big, R.id.button_toggle_play_pause));

        tap(R.id.ib_shuffle, 1);
        assertEquals(R.drawable.ic_shuffle_widget_active, device.icon(big, R.id.ib_shuffle));
        tap(R.id.ib_repeat, 1);
        assertEquals(R.drawable.ic_repeatall_widget_active, device.icon(big, R.id.ib_repeat));
        tap(R.id.ib_repeat, 1);
        assertEquals(R.drawable.ic_repeatone_widget_active, device.icon(big, R.id.ib_repeat));
        // The third tap wraps repeat from one back to off.
        tap(R.id.ib_repeat, 1);
        assertEquals(R.drawable.ic_repeat_widget, device.icon(big, R.id.ib_repeat));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        addThreeSongs();
        tap(R.id.button_toggle_play_pause, 1);
        playToTheEnd();
        assertEquals("repeat off goes on to the next song", "Song 2", title(big));
        tap(R.id.button_next, 1);
        // At the last song with repeat off, completion plays nothing, so the title stays at Song
        // 3.
        playToTheEnd();
        assertEquals("repeat off stops after the last song", "Song 3", title(big));
        assertFalse(device.service().isPlaying());
        assertEquals(R.drawable.ic_play_widget_active, device.icon(big, R.id.button_toggle_play_pause));

        tap(R.id.ib_repeat, 1);
        // Repeat is now all; the player stays prepared after completing, so this tap restarts Song
        // 3 with start() rather than loading it again.
        tap(R.id.button_toggle_play_pause, 1);
        playToTheEnd();
        assertEquals("repeat all wraps", "Song 1", title(big));
        assertTrue(device.service().isPlaying());

        tap(R.id.ib_repeat, 1);
        playToTheEnd();
        assertEquals("repeat one replays", "Song 1", title(big));
        assertTrue(device.service().isPlaying());
    }

    @Test
    public void shuffleMovesToAnotherSongAtRandom() {
        addThreeSongs();
        tap(R.id.button_toggle_play_pause, 1);
        tap(R.id.ib_shuffle, 1);
        boolean skipped = false;
        // With shuffle on and three songs, each next moves 1 or 2 ahead with equal chance, so 40
        // taps that all move 1 ahead have odds of 2^-40.
        for (int i = 0; i < 40; i++) {
            int before = device.service().getPosition();
            tap(R.id.button_next, 1);
            int after = device.service().getPosition();
            assertNotEquals(before, after);
            skipped |= after != (before + 1) % 3;
        }
        assertTrue(skipped);
    }

    @Test
    public void playWithNoSongsOnTheDeviceLeavesTheMessage() {
        // No song was added, so the first tap loads an empty queue and nothing plays.
        tap(R.id.button_toggle_play_pause, 1);
        assertFalse(device.service().isPlaying());
        assertEquals(View.VISIBLE, device.view(classic, R.id.msg_no_selected_song).getVisibility());
        assertEquals(View.VISIBLE, device.view(big, R.id.msg_no_selected_song).getVisibility());
    }
}
