/*
 * Renders the 4x2 widget, which adds elapsed time, total time and a progress bar to the title,
 * artist and controls. buildViews builds a fresh RemoteViews from MusicService state, records it
 * in lastViews and pushes it. updateWidget calls buildViews once and starts a cover load whose
 * callback writes into whatever lastViews holds when it fires. It then restarts a one-second
 * Handler loop that rebuilds the views unless BaseApplication.skipWidgetUpdates is set, and
 * re-posts itself only while playing.
 */
package com.valbenor.mp3player.pservices.appwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.valbenor.mp3player.pservices.loader.CoverLoader;
import com.valbenor.mp3player.utils.TimeUtils;
import com.valbenor.mp3player.violet.R;
import com.utility.DebugLog;

public class AppWidget_4x2 extends AppWidgetBase {
    private static final int CELL_WIDTH = 250;
    private static final int CELL_HEIGHT = 200;
    private static final int DEFAULT_SPAN = 4;
    /**
     * Cover side in pixels, read from resources on the first update and shared by all instances.
     */
    private static int imageSize = 0;
    private static float cornerRadius = 0;

    /**
     * new Handler() binds to the looper of the thread that constructs the instance, so refresh
     * ticks run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The pending tick, kept so that the next updateWidget can remove it before posting another;
     * otherwise every update would add a parallel loop.
     */
    private Runnable refreshTask = null;

    private static AppWidget_4x2 instance = null;
    private Target<Bitmap> coverRequest;
    /**
     * The views built most recently; the cover callback draws into these, so a cover that arrives
     * after a tick is added to the newest text and progress rather than to older views.
     */
    private RemoteViews lastViews;

    public static synchronized AppWidget_4x2 getInstance() {
        if (instance == null) {
            instance = new AppWidget_4x2();
        }
        return instance;
    }

    @Override
    protected int[] getCellSize() {
        return new int[]{CELL_WIDTH, CELL_HEIGHT, DEFAULT_SPAN};
    }

    @Override
    public int getLayoutId(Context context) {
        return isExtraLargeScreen(context) || isLargeScreen(context) || isLargeFontScale(context) ? R.layout.app_widget_small_large : R.layout.app_widget_small;
    }

    @Override
    public void updateWidget(MusicService service, int[] appWidgetIds) {
        if (service == null) return;

        this.appWidgetIds = appWidgetIds;
        if (handler == null) {
            handler = new Handler();
        }
        // Text and controls are pushed first, and the song is then read again for the cover
        // request.
        buildViews(service, appWidgetIds);
        final Song song = CurrentSongProvider.getCurrentSong(service);

        // updateWidget continues past this point even when buildViews showed the no-song message,
        // so a cover load is started in that case too.
        if (imageSize == 0) {
            imageSize = service.getResources().getDimensionPixelSize(R.dimen.app_widget_small_image_size);
        }
        if (cornerRadius == 0) {
            cornerRadius = service.getResources().getDimension(R.dimen.app_widget_card_radius);
        }
        final Context appContext = service.getApplicationContext();
        // The old request is cleared inside the posted task, right before the new one is stored,
        // so at most one load is tracked.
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
                        .a()
                        .a(new SimpleTarget<Bitmap>(imageSize, imageSize) {
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                applyCover(null);
                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                applyCover(bitmap);
                            }

                            private void applyCover(Bitmap bitmap) {

                                // As in the classic widget, the cover goes into the views that
                                // buildViews pushed last.
                                RemoteViews views = lastViews;

                                if (bitmap == null) {
                                    Bitmap defaultBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_cover_widget);
                                    views.setImageViewBitmap(com.utility.R.id.image, defaultBitmap);
                                } else {
                                    // The bitmap is cropped with the service's resources, then
                                    // rounded with the radius in the first corner slot only, so a
                                    // single corner curves.
                                    bitmap = cropBitmapTransparency(service.getResources(), bitmap);
                                    Bitmap resizeBitmap = createRoundedBitmap(bitmap, imageSize, imageSize, cornerRadius, 0, 0, 0);
                                    views.setImageViewBitmap(com.utility.R.id.image, resizeBitmap);
                                }

                                // Pushes lastViews with the cover, replacing the text-only push
                                // from buildViews.
                                pushUpdate(service, views, appWidgetIds);
                            }
                        });
            }
        });

        // Cancelling the previous tick before posting a new one keeps a single refresh loop alive
        // across repeated updates.
        handler.removeCallbacks(refreshTask);
        refreshTask = new Runnable() {
            @Override
            public void run() {
                if (service == null) {
                    return;
                }
                // While skipWidgetUpdates is set, a tick skips the rebuild but still re-posts if
                // playback is running, so updates resume on their own once the flag clears.
                if (!BaseApplication.skipWidgetUpdates) {
                    buildViews(service, appWidgetIds);
                }
                // The loop continues only while playing; after a pause it stops until the next
                // updateWidget, which always posts one tick, so a paused player still gets a
                // single rebuild a second later.
                if (service.isPlaying()) {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(refreshTask, 1000);
    }

    /**
     * Builds the whole widget from the current song and service state and pushes it; called once
     * by updateWidget and again on every refresh tick.
     */
    private void buildViews(MusicService service, int[] appWidgetIds) {
        DebugLog.loge("app_widget_small_4x2");
        if (service == null) return;
        this.appWidgetIds = appWidgetIds;
        RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));
        // Recorded before any early return, so the cover callback always finds the views for the
        // latest build, including the no-song layout.
        lastViews = views;

        linkButtons(service, views);

        Song song = CurrentSongProvider.getCurrentSong(service);
        boolean isPlaying = service.isPlaying();

        // With no current song, the message replaces the controls and the method pushes and
        // returns before setting any text or progress.
        if (song.cursorId == -1) {
            views.setViewVisibility(R.id.msg_no_selected_song, View.VISIBLE);
            views.setViewVisibility(R.id.rl_control_music, View.GONE);
            pushUpdate(service, views, appWidgetIds);
            return;
        } else {
            views.setViewVisibility(R.id.msg_no_selected_song, View.GONE);
            views.setViewVisibility(R.id.rl_control_music, View.VISIBLE);
        }

        if (TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artistName)) {
            views.setViewVisibility(R.id.media_titles, View.GONE);
        } else {
            views.setViewVisibility(R.id.media_titles, View.VISIBLE);
            views.setTextViewText(com.utility.R.id.title, song.title);
            // Unlike the 4x1 and 4x5 widgets, the second line is only the artist name, not
            // getSongSubtitle.
            views.setTextViewText(com.utility.R.id.text, song.artistName);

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

            // The end time comes from song.duration, while the bar's percentage is computed
            // against the service's own duration; the bar's maximum is 100.
            int currentPos = service.getSongProgressMillis();

            views.setTextViewText(R.id.endTime, TimeUtils.formatDuration(song.duration));
            views.setTextViewText(R.id.startTime, TimeUtils.formatDuration(currentPos));
            views.setProgressBar(R.id.pb_playing_song, 100, TimeUtils.getProgressPercent(currentPos, service.getSongDurationMillis()), false);
        }

        //noinspection ResourceType
        views.setImageViewResource(R.id.button_toggle_play_pause, isPlaying ? R.drawable.ic_pause_widget : R.drawable.ic_play_widget_active);
        // Each RemoteViews starts from the bare layout, so these fixed icons have to be set on
        // every build.
        views.setImageViewResource(R.id.button_next, R.drawable.ic_next_widget);
        views.setImageViewResource(R.id.button_prev, R.drawable.ic_previous_widget);

        pushUpdate(service, views, appWidgetIds);
    }

    @Override
    public String getWidgetName() {
        return "app_widget_small_4x2";
    }

    @Override
    public int getWidgetType() {
        // Fixed type code, distinct from the 1 of the classic widget and the 5 of the big widget.
        return 2;
    }
}
