/*
 * Plays the host's part on Robolectric. addSong puts rows in the media library and registers their
 * audio with ShadowMediaPlayer, place and tap act as a launcher, and deliver hands every service
 * intent the app started to one MusicService. Each action ends in deliver, which also idles the
 * main looper, so a test sees the redrawn widgets as soon as the action returns.
 */
package com.valbenor.mp3player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.valbenor.mp3player.data.models.Song;
import com.valbenor.mp3player.pservices.MusicService;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x1_Classic;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x2;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x5;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_5x1;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_5x2;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_5x5;
import com.valbenor.mp3player.pservices.appwidgets.base.AppWidgetBase;
import com.valbenor.mp3player.violet.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part on Robolectric, shared by the tests and the start run: songs in the device's
 * media library (Robolectric's) and their audio, a launcher that places widgets, and Android's delivery of started service
 * intents. No class of the project is replaced.
 */
public class Device {
    /** Each widget with the layout that its appwidget-provider XML starts it with. */
    public static final Map<Class<? extends AppWidgetBase>, Integer> WIDGETS = new LinkedHashMap<>();

    static {
        WIDGETS.put(AppWidget_4x1_Classic.class, R.layout.app_widget_classic);
        WIDGETS.put(AppWidget_4x2.class, R.layout.app_widget_small);
        WIDGETS.put(AppWidget_4x5.class, R.layout.app_widget_big);
        WIDGETS.put(AppWidget_5x1.class, R.layout.app_widget_classic_5x1);
        WIDGETS.put(AppWidget_5x2.class, R.layout.app_widget_5x2);
        WIDGETS.put(AppWidget_5x5.class, R.layout.app_widget_5x5);
    }

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's widget host, which creates widget ids and inflates the RemoteViews each widget
     * shows.
     */
    public final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Counts added songs; after each add its value is that song's album id and file name.
     */
    private int songs = 0;
    /**
     * Null until the first started intent arrives; from then on one MusicService serves every
     * intent.
     */
    private ServiceController<MusicService> service;
    private int startId = 0;

    public Device() throws Exception {
        // Glide's statics outlive a test; start each one with a new Glide.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        // The retriever's cached application RequestManager is cleared as well, so it is rebuilt
        // against the new Glide.
        Field manager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        manager.setAccessible(true);
        manager.set(RequestManagerRetriever.get(), null);
    }

    /**
     * Puts a song in the device's media library, with its audio and, when png is not null, its
     * album art.
     */
    public void addSong(String title, String artist, String album, int durationMs, byte[] png) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        // Song n gets album id n, and addSong uses n again for the album-art URI below.
        values.put(MediaStore.Audio.Media.ALBUM_ID, ++songs);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, songs + ".mp3");
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The DATA path is whatever the inserted row holds, so it is read back here.
        try (Cursor cursor = app.getContentResolver().query(uri, Song.PROJECTION, null, null, null)) {
            cursor.moveToFirst();
            String path = new Song(cursor).data;
            // Registers that path with ShadowMediaPlayer as a source durationMs long with no
            // preparation delay, so MusicService's prepare succeeds and completion comes after
            // durationMs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
        if (png != null) {
            // Matches the URI that CoverLoader builds from the song's albumId, so Glide loads
            // these bytes as the cover.
            Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), songs);
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(art, () -> new ByteArrayInputStream(png));
        }
    }

    /** Places a widget as a launcher does, and lets the app draw it. */
    public int place(Class<? extends AppWidgetBase> widget) {
        // The update intent that AppWidgetBase.onUpdate starts is handed to MusicService by
        // deliver, which draws the new widget.
        int id = launcher.createWidget(widget, WIDGETS.get(widget));
        deliver();
        return id;
    }

    /** Taps a view of a placed widget. */
    public void tap(int widgetId, int viewId) {
        // The click fires the view's PendingIntent, which records a service start that deliver
        // then handles.
        view(widgetId, viewId).performClick();
        deliver();
    }

    public <V extends View> V view(int widgetId, int viewId) {
        return launcher.getViewFor(widgetId).findViewById(viewId);
    }

    public String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    /** The drawable resource that an image view of a placed widget shows. */
    public int icon(int widgetId, int viewId) {
        // Robolectric records which resource id a drawable was created from; that id is compared
        // with R.drawable values.
        return shadowOf(((ImageView) view(widgetId, viewId)).getDrawable()).getCreatedFromResId();
    }

    public MusicService service() {
        // Valid only after some intent has been delivered; before that, service is null.
        return service.get();
    }

    /** Hands every intent that the app started to MusicService, as Android does. */
    public void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent creates the service and later intents reuse it, so state such as
            // the queue carries across taps.
            if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
            // The loop also picks up intents that were started while earlier ones were being
            // handled.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Idling afterwards runs the work posted to the main looper, including MusicService.post
        // runnables.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for up to five seconds. */
    public void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The timeout uses wall-clock time because the awaited work runs on other threads; each
        // round idles the main looper so that results posted back are delivered.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
