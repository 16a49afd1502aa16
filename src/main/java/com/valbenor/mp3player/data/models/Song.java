/*
 * Holds one library song's MediaStore columns, filled either field by field or from one cursor row
 * read by column position.
 */
package com.valbenor.mp3player.data.models;

import android.database.Cursor;
import android.provider.MediaStore;

/**
 * One song of the device's library. A cursorId of -1 means no song.
 */
public class Song {
    /**
     * This order fixes the column indexes 0 to 6 that the cursor constructor reads; reordering it
     * would mix up the fields.
     */
    public static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA};

    public long cursorId = -1;
    public String title;
    public String artistName;
    public String albumName;
    public long albumId;
    public long duration;
    /**
     * The file path that MusicService hands to MediaPlayer.setDataSource.
     */
    public String data;

    public Song() {
    }

    /**
     * Reads the current row of a cursor queried with {@link #PROJECTION}.
     */
    public Song(Cursor cursor) {
        cursorId = cursor.getLong(0);
        title = cursor.getString(1);
        artistName = cursor.getString(2);
        albumName = cursor.getString(3);
        albumId = cursor.getLong(4);
        duration = cursor.getLong(5);
        data = cursor.getString(6);
    }
}
