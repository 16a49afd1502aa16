/*
 * Renders the 4x1 classic home-screen widget from MusicService state in two pushes. updateWidget
 * fills a RemoteViews with the title, subtitle, shuffle, repeat and play/pause icons and pushes it
 * at once. It then posts a cover load to the service, whose callback writes the bitmap into the
 * same views and pushes them again. One shared instance comes from getInstance, and the pending
 * cover request is kept so that each update clears the previous load before starting its own.
 */
package com.valbenor.mp3player.pservices.appwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.valbenor.mp3player.data.local.provider.CurrentSongProvider;
import com.valbenor.mp3player.data.models.Song;
import com.valbenor.mp3player.pservices.MusicService;
import com.valbenor.mp3player.pservices.appwidgets.base.AppWidgetBase;
import com.valbenor.mp3player.pservices.loader.CoverLoader;
import com.valbenor.mp3player.violet.R;
import com.utility.DebugLog;

public class AppWidget_4x1_Classic extends AppWidgetBase {
    /**
     * Pixel side of the cover, 0 meaning not read yet; static, so it is read from resources by the
     * first update that gets past the no-song check and then kept.
     */
    private static int imageSize = 0;
    private static float cornerRadius = 0;

    private static AppWidget_4x1_Classic instance = null;
    /**
     * Handle of the last cover load, cleared before the next one starts so an older load's
     * callback cannot push its cover over a newer song.
     */
    private Target<Bitmap> coverRequest;

    /**
     * Lazily creates the single shared widget; synchronized so that two threads calling at once
     * cannot each build one.
     */
    public static synchronized AppWidget_4x1_Classic getInstance() {
        if (instance == null) {
            instance = new AppWidget_4x1_Classic();
        }
        return instance;
    }

    @Override
    protected int[] getCellSize() {
        // A fresh array on every call, so a caller that changes it cannot affect later calls.
        return new int[]{300, 80, 4};
    }

    @Override
    public int getLayoutId(Context context) {
        // Any one of large screen, extra-large screen or enlarged font scale is enough to pick the
        // large variant of the layout.
        return isExtraLargeScreen(context) || isLargeScreen(context) || isLargeFontScale(context) ? R.layout.app_widget_classic_large : R.layout.app_widget_classic;
    }

    @Override
    public void updateWidget(MusicService service, int[] appWidgetIds) {
        DebugLog.loge("app_widget_4x1_classic");
        // With no service there is no state to show, so nothing is done, not even recording the
        // ids.
        if (service == null) return;
        this.appWidgetIds = appWidgetIds;
        // A new RemoteViews on each call; the cover callback captures this same object, so its
        // second push still carries every text and icon set below.
        RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));

        linkButtons(service, views);

        boolean isPlaying = service.isPlaying();
        final Song song = CurrentSongProvider.getCurrentSong(service);
        // A cursorId of -1 means no current song: the message is shown, the controls are hidden,
        // and the method returns after pushing, so no cover load starts and the cached sizes are
        // not read.
        if (song.cursorId == -1) {
            views.setViewVisibility(R.id.msg_no_selected_song, View.VISIBLE);
            views.setViewVisibility(R.id.rl_control_music, View.GONE);
            pushUpdate(service, views, appWidgetIds);
            return;
        } else {
            views.setViewVisibility(R.id.msg_no_selected_song, View.GONE);
            views.setViewVisibility(R.id.rl_control_music, View.VISIBLE);
        }
        // The text block is hidden only when both title and artist are empty; the shuffle and
        // repeat icons are set only in the else branch, so in that case they keep the layout's
        // defaults.
        if (TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artistName)) {
            views.setViewVisibility(R.id.media_titles, View.GONE);
        } else {
            views.setViewVisibility(R.id.media_titles, View.VISIBLE);
            views.setTextViewText(com.utility.R.id.title, song.title);
            views.setViewVisibility(com.utility.R.id.text, View.VISIBLE);
            views.setTextViewText(com.utility.R.id.text, getSongSubtitle(song));

            if (service.getShuffleMode() == MusicService.SHUFFLE_ON) {
                views.setImageViewResource(R.id.ib_shuffle, R.drawable.ic_shuffle_widget_active);
            } else {
                views.setImageViewResource(R.id.ib_shuffle, R.drawable.ic_shuffle_widget);
            }

            int repeatMode = service.getRepeatMode();
            // A repeat mode other than these three constants leaves the icon as the layout defines
            // it.
            if (repeatMode == MusicService.REPEAT_OFF) {
                views.setImageViewResource(R.id.ib_repeat, R.drawable.ic_repeat_widget);
            } else if (repeatMode == MusicService.REPEAT_ALL) {
                views.setImageViewResource(R.id.ib_repeat, R.drawable.ic_repeatall_widget_active);
            } else if (repeatMode == MusicService.REPEAT_ONE) {
                views.setImageViewResource(R.id.ib_repeat, R.drawable.ic_repeatone_widget_active);
            }
        }

        //noinspection ResourceType
        views.setImageViewResource(R.id.button_toggle_play_pause, isPlaying ? R.drawable.ic_pause_widget : R.drawable.ic_play_widget_active);
        views.setImageViewResource(R.id.button_next, R.drawable.ic_next_widget);
        views.setImageViewResource(R.id.button_prev, R.drawable.ic_previous_widget);

        // This first push shows the text and controls at once; the cover follows in a second push
        // from the load callback.
        pushUpdate(service, views, appWidgetIds);
        if (imageSize == 0) {
            imageSize = service.getResources().getDimensionPixelSize(R.dimen.app_widget_classic_image_size);
        }
        if (cornerRadius == 0) {
            cornerRadius = service.getResources().getDimension(R.dimen.app_widget_card_radius);
        }
        final Context appContext = service.getApplicationContext();
        // Glide is given the application context, so the request is bound to the application's
        // lifecycle rather than the service's.
        service.post(new Runnable() {
            @Override
            public void run() {
                // Target for Glide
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
                                // A failed load falls back to the bundled cover icon, so failure
                                // still ends in a pushed update.
                                applyCover(null);
                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                applyCover(bitmap);
                            }

                            private void applyCover(Bitmap bitmap) {
                                if (bitmap == null) {
                                    Bitmap icon = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_cover_widget);
                                    views.setImageViewBitmap(com.utility.R.id.image, icon);
                                } else {
                                    // Transparent edges are cropped first, then the bitmap is
                                    // scaled to imageSize and rounded with the radius in the first
                                    // and third corner slots and 0 in the other two, so only two
                                    // corners curve.
                                    bitmap = cropBitmapTransparency(appContext.getResources(), bitmap);
                                    Bitmap round = createRoundedBitmap(bitmap, imageSize, imageSize, cornerRadius, 0, cornerRadius, 0);
                                    views.setImageViewBitmap(com.utility.R.id.image, round);
                                }

                                pushUpdate(service, views, appWidgetIds);
                            }
                        });
            }
        });
    }

    @Override
    public String getWidgetName() {
        return "app_widget_4x1_classic";
    }

    @Override
    public int getWidgetType() {
        // Fixed type code; the 4x2 widget returns 2 and the 4x5 widget returns 5.
        return 1;
    }
}
