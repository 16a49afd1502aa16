/*
 * Runs one MediaPlayer over a queue of all the device's music and answers the widgets' button
 * intents. onStartCommand turns each action into play, pause, a skip or a mode change, and then
 * notifyChange stores the current song and redraws every provider that has placed widgets.
 * onCompletion picks what follows from the repeat and shuffle modes. The queue loads on the first
 * play, and every step shares position and prepared.
 */
package com.valbenor.mp3player.pservices;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.utility.DebugLog;
import com.valbenor.mp3player.data.local.provider.CurrentSongProvider;
import com.valbenor.mp3player.data.models.Song;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x1_Classic;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x2;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x5;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_5x1;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_5x2;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_5x5;
import com.valbenor.mp3player.pservices.appwidgets.base.AppWidgetBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays the device's music and keeps the placed widgets up to date.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {
    public static final String ACTION_TOGGLE_PAUSE = "com.valbenor.mp3player.action.TOGGLE_PAUSE";
    public static final String ACTION_NEXT = "com.valbenor.mp3player.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.valbenor.mp3player.action.PREVIOUS";
    public static final String ACTION_SHUFFLE = "com.valbenor.mp3player.action.SHUFFLE";
    public static final String ACTION_REPEAT = "com.valbenor.mp3player.action.REPEAT";
    public static final String ACTION_WIDGET_UPDATE = "com.valbenor.mp3player.action.WIDGET_UPDATE";
    public static final String EXTRA_WIDGET_NAME = "widget_name";

    public static final int SHUFFLE_OFF = 0;
    public static final int SHUFFLE_ON = 1;
    public static final int REPEAT_OFF = 0;
    public static final int REPEAT_ALL = 1;
    public static final int REPEAT_ONE = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /**
     * Filled only by loadQueue, which togglePause calls only while the list is empty; nothing here
     * clears it.
     */
    private final List<Song> playingQueue = new ArrayList<>();
    private MediaPlayer player;
    /**
     * True only after prepare and start both succeeded; it guards the player queries below and
     * tells togglePause whether to resume or to load anew.
     */
    private boolean prepared = false;
    /**
     * Index into playingQueue; it stays 0 while the queue is empty.
     */
    private int position = 0;
    private int shuffleMode = SHUFFLE_OFF;
    private int repeatMode = REPEAT_OFF;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        switch (intent.getAction()) {
            case ACTION_WIDGET_UPDATE:
                String name = intent.getStringExtra(EXTRA_WIDGET_NAME);
                int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                for (AppWidgetBase widget : widgets()) {
                    // Only the named provider redraws, and only the given ids; returning before
                    // notifyChange leaves the stored song untouched.
                    if (widget.getWidgetName().equals(name)) widget.updateWidget(this, ids);
                }
                return START_NOT_STICKY;
            case ACTION_TOGGLE_PAUSE:
                togglePause();
                break;
            case ACTION_NEXT:
                // nextPosition takes a remainder by the queue size, so an empty queue must not
                // reach it.
                if (!playingQueue.isEmpty()) play(nextPosition());
                break;
            case ACTION_PREVIOUS:
                // Adding the size keeps the value non-negative, since Java's % keeps the sign:
                // position 0 of 3 gives (0 - 1 + 3) % 3 = 2, the last song.
                if (!playingQueue.isEmpty()) play((position - 1 + playingQueue.size()) % playingQueue.size());
                break;
            case ACTION_SHUFFLE:
                shuffleMode = shuffleMode == SHUFFLE_ON ? SHUFFLE_OFF : SHUFFLE_ON;
                break;
            case ACTION_REPEAT:
                // Cycles off, all, one, off: 0, 1, 2, 0.
                repeatMode = (repeatMode + 1) % 3;
                break;
            default:
                return START_NOT_STICKY;
        }
        // Every control action redraws, even one that changed nothing, such as next with an empty
        // queue.
        notifyChange();
        return START_NOT_STICKY;
    }

    /**
     * Repeat one replays the song; repeat off stops after the last song unless shuffling; otherwise
     * the next song plays.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeatMode == REPEAT_ONE) {
            play(position);
        } else if (repeatMode == REPEAT_ALL || shuffleMode == SHUFFLE_ON || position < playingQueue.size() - 1) {
            play(nextPosition());
        }
        notifyChange();
    }

    private void togglePause() {
        if (isPlaying()) {
            player.pause();
        } else if (prepared) {
            player.start();
        } else {
            // The library is read only on the first play; with no music on the device the queue
            // stays empty and nothing plays.
            if (playingQueue.isEmpty()) loadQueue();
            if (!playingQueue.isEmpty()) play(position);
        }
    }

    /**
     * The following position; with shuffle on, any other song at random.
     */
    private int nextPosition() {
        int size = playingQueue.size();
        // random.nextInt(size - 1) adds 1 to size - 1 places, so the current index never comes
        // back: with size 3 at position 1 the result is (2 + 0) % 3 = 2 or (2 + 1) % 3 = 0.
        if (shuffleMode == SHUFFLE_ON && size > 1) return (position + 1 + random.nextInt(size - 1)) % size;
        return (position + 1) % size;
    }

    private void play(int newPosition) {
        position = newPosition;
        Song song = playingQueue.get(position);
        // Cleared first, so a failed prepare leaves it false and the next togglePause calls play
        // again.
        prepared = false;
        try {
            // reset returns the player to idle, which setDataSource needs once the player has held
            // a song.
            player.reset();
            player.setDataSource(song.data);
            player.prepare();
            player.start();
            prepared = true;
        } catch (IOException e) {
            // position has already moved, so notifyChange still stores and shows the song that
            // failed to load.
            DebugLog.loge("cannot play " + song.data + ": " + e);
        }
    }

    /**
     * Loads the device's music, as the media library sorts it.
     */
    private void loadQueue() {
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Song.PROJECTION,
                MediaStore.Audio.Media.IS_MUSIC + " = ?", new String[]{"1"}, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        // A null cursor leaves the queue empty.
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) playingQueue.add(new Song(cursor));
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the current song and redraws every widget that has placed instances.
     */
    private void notifyChange() {
        // With an empty queue nothing is stored, so CurrentSongProvider keeps its previous song or
        // the cursorId -1 default.
        if (!playingQueue.isEmpty()) CurrentSongProvider.setCurrentSong(this, playingQueue.get(position));
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        for (AppWidgetBase widget : widgets()) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(this, widget.getClass()));
            if (ids.length > 0) widget.updateWidget(this, ids);
        }
    }

    private static AppWidgetBase[] widgets() {
        // Each provider's getInstance singleton; onStartCommand matches them by getWidgetName.
        return new AppWidgetBase[]{AppWidget_4x1_Classic.getInstance(), AppWidget_4x2.getInstance(),
                AppWidget_4x5.getInstance(), AppWidget_5x1.getInstance(), AppWidget_5x2.getInstance(),
                AppWidget_5x5.getInstance()};
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getPosition() {
        return position;
    }

    public List<Song> getPlayingQueue() {
        // The live list itself, so callers see what loadQueue adds later.
        return playingQueue;
    }

    public int getSongProgressMillis() {
        // 0 while no song is prepared, both before the first play and after a failed one.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getSongDurationMillis() {
        return prepared ? player.getDuration() : 0;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }
}
