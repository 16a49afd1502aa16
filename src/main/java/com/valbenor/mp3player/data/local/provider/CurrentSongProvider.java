/*
 * Saves the seven fields of a Song under fixed keys in one private SharedPreferences file, and
 * rebuilds a Song from those keys. Any component can therefore read the last song that
 * MusicService stored, even after the service is gone. The keys must match between the getter and
 * the setter.
 */
package com.valbenor.mp3player.data.local.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.valbenor.mp3player.data.models.Song;

/**
 * The song that MusicService is at, kept in SharedPreferences so that it outlives the service.
 */
public class CurrentSongProvider {
    private static final String PREFS = "current_song";

    /**
     * Never null: a song with cursorId -1 when there is none.
     */
    public static Song getCurrentSong(Context context) {
        SharedPreferences prefs = prefs(context);
        Song song = new Song();
        // An empty file gives -1 here, which Song treats as no song; the other fields fall back to
        // null or 0.
        song.cursorId = prefs.getLong("cursorId", -1);
        song.title = prefs.getString("title", null);
        song.artistName = prefs.getString("artistName", null);
        song.albumName = prefs.getString("albumName", null);
        song.albumId = prefs.getLong("albumId", 0);
        song.duration = prefs.getLong("duration", 0);
        song.data = prefs.getString("data", null);
        return song;
    }

    public static void setCurrentSong(Context context, Song song) {
        // apply changes the in-memory values at once, so a getCurrentSong called right after sees
        // the new song.
        prefs(context).edit()
                .putLong("cursorId", song.cursorId)
                .putString("title", song.title)
                .putString("artistName", song.artistName)
                .putString("albumName", song.albumName)
                .putLong("albumId", song.albumId)
                .putLong("duration", song.duration)
                .putString("data", song.data)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
