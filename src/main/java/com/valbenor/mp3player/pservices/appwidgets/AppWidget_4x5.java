/*
 * Renders the large 4x5 widget with title, subtitle, queue position, elapsed and total time,
 * progress, controls and a full-width cover. updateWidget builds and pushes the views once, then
 * restarts a one-second Handler loop. Each tick not skipped by BaseApplication.skipWidgetUpdates
 * rebuilds the views and posts a fresh cover load, whose callback writes into lastViews and pushes
 * again. The loop re-posts itself only while playback is running, and the layout does not vary
 * with screen size or font scale.
 */
package com.valbenor.mp3player.pservices.appwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.valbenor.mp3player.BaseApplication;
import com.valbenor.mp3player.data.local.provider.CurrentSongProvider;
import com.valbenor.mp3player.data.models.Song;
import com.valbenor.mp3player.pservices.MusicService;
import com.valbenor.mp3player.pservices.appwidgets.base.AppWidgetBase;
import com.valbenor.mp3player.pservices.helper.ScreenUtils;
import com.valbenor.mp3player.pservices.loader.CoverLoader;
import com.valbenor.mp3player.utils.TimeUtils;
import com.valbenor.mp3player.violet.R;
import com.utility.DebugLog;

public class AppWidget_4x5 extends AppWidgetBase {
    /**
     * new Handler() binds to the looper of the constructing thread; ticks and their rebuilds run
     * there.
     */
    private Handler handler = new Handler();
    private Runnable refreshTask = null;
    private static AppWidget_4x5 instance = null;
    /**
     * The current cover load; because each tick starts a new load, this is cleared and replaced
     * once a second while playing.
     */
    private Target<Bitmap> coverRequest;
    /**
     * Views from the latest buildViews call, which the cover callback completes with the bitmap.
     */
    private RemoteViews lastViews;

    public static synchronized AppWidget_4x5 getInstance() {
        if (instance == null) {
            instance = new AppWidget_4x5();
        }
        return instance;
    }

    @Override
    public void updateWidget(MusicService service, int[] appWidgetIds) {
        DebugLog.loge("app_widget_big_4x5");
        if (service == null) return;

        this.appWidgetIds = appWidgetIds;
        if (handler == null) {
            handler = new Handler();
        }
        // This first push carries no cover bitmap; the cover is first requested by the tick that
        // runs one second later.
        buildViews(service, appWidgetIds);
        // Drops any tick still pending from an earlier update, so only one loop runs.
        handler.removeCallbacks(refreshTask);
        refreshTask = new Runnable() {
            @Override
            public void run() {
                if (service == null) {
                    return;
                }
                // The skip flag suppresses both the rebuild and the cover load for this tick.
                if (!BaseApplication.skipWidgetUpdates) {
                    buildViews(service, appWidgetIds);
                    final Song song = CurrentSongProvider.getCurrentSong(service);
                    Point screenSize = ScreenUtils.getScreenSize(service);
                    // The cover is requested as a square whose side is the shorter screen
                    // dimension; for example, a 1080 x 2340 screen asks for 1080 x 1080.
                    final int size = Math.min(screenSize.x, screenSize.y);
                    final Context appContext = service.getApplicationContext();
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            if (coverRequest != null) {
                                Glide.clear(coverRequest);
                            }
                            coverRequest = CoverLoader.Builder.from(Glide.with(appContext), song)
                                    .a(true)
                                    .a()
                                    .a()
                                    .a(new SimpleTarget<Bitmap>(size, size) {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                                            applyCover(bitmap);
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            super.onLoadFailed(e, errorDrawable);
                                            applyCover(null);
                                        }

                                        private void applyCover(Bitmap bitmap) {

                                            // The views that buildViews pushed last, with the cover added.
                                            RemoteViews views = lastViews;
                                            if (bitmap == null) {
                                                Bitmap defaultBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_cover_widget);
                                                views.setImageViewBitmap(com.utility.R.id.image, defaultBitmap);
                                            } else {
                                                // The bitmap is used as delivered, with none of the
                                                // cropping or rounding the smaller widgets apply.
                                                views.setImageViewBitmap(com.utility.R.id.image, bitmap);
                                            }

                                            // Pushes the latest views again with the cover set.
                                            pushUpdate(service, views, appWidgetIds);
                                        }
                                    });
                        }
                    });
                }
                // Re-posting only while playing stops the loop, and with it the per-second cover
                // reloads, once playback pauses.
                if (service.isPlaying()) {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(refreshTask, 1000);
    }

    @Override
    protected int[] getCellSize() {
        return new int[]{250, 350, 4};
    }

    /**
     * Unlike the 4x2 version, this does not store appWidgetIds itself; every caller passes the ids
     * recorded by updateWidget.
     */
    private void buildViews(MusicService service, int[] appWidgetIds) {
        if (service == null) return;
        RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));
        lastViews = views;

        linkButtons(service, views);

        boolean isPlaying = service.isPlaying();
        Song song = CurrentSongProvider.getCurrentSong(service);
        // The no-song layout is pushed and the method returns before any text, time or icon is
        // set.
        if (song.cursorId == -1) {
            views.setViewVisibility(R.id.msg_no_selected_song, View.VISIBLE);
            views.setViewVisibility(R.id.rl_control_music, View.GONE);
            pushUpdate(service, views, appWidgetIds);
            return;
        } else {
            views.setViewVisibility(R.id.msg_no_selected_song, View.GONE);
            views.setViewVisibility(R.id.rl_control_music, View.VISIBLE);
        }
        // The title and subtitle views are hidden separately; the position, times, progress and
        // shuffle and repeat icons are set only in the else branch.
        if (TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artistName)) {
            views.setViewVisibility(com.utility.R.id.title, View.GONE);
            views.setViewVisibility(com.utility.R.id.text, View.GONE);
        } else {
            views.setViewVisibility(com.utility.R.id.title, View.VISIBLE);
            views.setViewVisibility(com.utility.R.id.text, View.VISIBLE);
            views.setTextViewText(com.utility.R.id.title, song.title);
            // The queue position is shown 1-based: getPosition 0 in a 12-song queue reads "1/12".
            views.setTextViewText(R.id.position, (service.getPosition() + 1) + "/" + service.getPlayingQueue().size());
            views.setTextViewText(com.utility.R.id.text, getSongSubtitle(song));

            int currentPos = service.getSongProgressMillis();

            views.setTextViewText(R.id.endTime, TimeUtils.formatDuration(song.duration));
            views.setTextViewText(R.id.startTime, TimeUtils.formatDuration(currentPos));
            // The bar is measured against song.duration, the same value shown as the end time,
            // with a maximum of 100.
            views.setProgressBar(R.id.pb_playing_song, 100, TimeUtils.getProgressPercent(currentPos, song.duration), false);

            if (service.getShuffleMode() == MusicService.SHUFFLE_ON) {
                views.setImageViewResource(R.id.ib_shuffle, R.drawable.ic_shuffle_widget_active);
            } else {
                views.setImageViewResource(R.id.ib_shuffle, R.drawable.ic_shuffle_widget);
            }
            int repeatMode = service.getRepeatMode();
            if (repeatMode == MusicService.REPEAT_OFF) {
                views.setImageViewResource(R.id.ib_repeat, R.drawable.ic_repeat_widget);
            } else if (repeatMode == MusicService.REPEAT_ALL) {
                views.setImageViewResource(R.id.ib_repeat, R.drawable.ic_repeatall_widget_active);
            } else if (repeatMode == MusicService.REPEAT_ONE) {
                views.setImageViewResource(R.id.ib_repeat, R.drawable.ic_repeatone_widget_active);
            }
        }

        // The play button shows the pause icon while playing and the play icon otherwise, and is
        // refreshed on every tick.
        views.setImageViewResource(R.id.button_toggle_play_pause, isPlaying ? R.drawable.ic_pause_widget : R.drawable.ic_play_widget_active);
        views.setImageViewResource(R.id.button_next, R.drawable.ic_next_widget);
        views.setImageViewResource(R.id.button_prev, R.drawable.ic_previous_widget);

        pushUpdate(service, views, appWidgetIds);
    }

    @Override
    public int getLayoutId(Context context) {
        // The same layout is used on every screen size and font scale.
        return R.layout.app_widget_big;
    }

    @Override
    public String getWidgetName() {
        return "app_widget_big_4x5";
    }

    @Override
    public int getWidgetType() {
        return 5;
    }
}
