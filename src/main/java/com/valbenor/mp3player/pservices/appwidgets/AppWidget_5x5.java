/*
 * Renders a large square player widget showing title, subtitle, queue position, progress bar,
 * shuffle and repeat state and a full-size cover. updateWidget builds and pushes the views at
 * once. It then starts a one-second Handler loop that rebuilds the views and reloads the cover on
 * each tick while playing, removing any earlier loop first. The cover is requested at the smaller
 * screen dimension and placed without rounding onto lastViews, the latest built set. No static
 * size cache is kept; the size is computed on every tick.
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
import com.valbenor.mp3player.pservices.loader.CoverLoader;
import com.valbenor.mp3player.pservices.helper.ScreenUtils;
import com.valbenor.mp3player.utils.TimeUtils;
import com.valbenor.mp3player.violet.R;
import com.utility.DebugLog;

public class AppWidget_5x5 extends AppWidgetBase {

	private static AppWidget_5x5 instance;

	/**
	 * Created with no Looper argument, so it posts to the looper of the constructing thread.
	 * updateWidget recreates it if it is null.
	 */
	private Handler handler = new Handler();
	/**
	 * The scheduled tick, kept so the next updateWidget can cancel it before posting a new one.
	 */
	private Runnable updateRunnable = null;
	private Target<Bitmap> coverTarget;
	/**
	 * The most recent set from buildViews. The cover callback adds the image to it when it fires,
	 * so the cover goes onto the newest text and controls.
	 */
	private RemoteViews lastViews;

	public static synchronized AppWidget_5x5 getInstance() {

		if (instance == null) instance = new AppWidget_5x5();
		return instance;
	}

	@Override
	public void updateWidget(final MusicService service, final int[] appWidgetIds) {

		DebugLog.loge(getWidgetName());

		if (service == null) return;

		this.appWidgetIds = appWidgetIds;

		if (handler == null) handler = new Handler();

		buildViews(service, appWidgetIds);

		// Stop the previous refresh loop before starting a new one
		handler.removeCallbacks(updateRunnable);

		updateRunnable = new Runnable() {
			@Override
			public void run() {

				if (service == null) return;

				if (!BaseApplication.skipWidgetUpdates) {
					buildViews(service, appWidgetIds);

					final Song song = CurrentSongProvider.getCurrentSong(service);

					// Load album cover
					Point point = ScreenUtils.getScreenSize(service);
					// The cover target is a square with the shorter screen side. For example, a
					// 1080 by 1920 screen gives a 1080 by 1080 request.
					final int size = Math.min(point.x, point.y);
					final Context appContext = service.getApplicationContext();

					service.post(new Runnable() {
						@Override
						public void run() {

							// Cancels the previous tick's cover request before issuing a new one.
							if (coverTarget != null) Glide.clear(coverTarget);

							coverTarget = CoverLoader.Builder
									.from(Glide.with(appContext), song)
									.a(true)
									.a()
									.a()
									.a(new SimpleTarget<Bitmap>(size, size) {

										@Override
										public void onResourceReady(Bitmap bm, GlideAnimation<? super Bitmap> transition) {

											applyCover(bm);
										}

										@Override
										public void onLoadFailed(Exception e, Drawable errorDrawable) {

											super.onLoadFailed(e, errorDrawable);
											applyCover(null);
										}

										private void applyCover(Bitmap bm) {

											RemoteViews views = lastViews;

											if (bm == null) {
												views.setImageViewBitmap(com.utility.R.id.image, BitmapFactory.decodeResource
														(appContext.getResources(), R.drawable.ic_cover_widget));
											} else {
												// The loaded bitmap is used as is, with no corner
												// rounding, unlike the smaller widgets.
												views.setImageViewBitmap(com.utility.R.id.image, bm);
											}
											pushUpdate(service, views, appWidgetIds);
										}

									});

						}
					});
				}

				// Reposts every second only while playing. A paused player gets one final tick,
				// and then the loop stops until updateWidget runs again.
				if (service.isPlaying()) handler.postDelayed(this, 1000);
			}
		};

		// The first tick comes one second after the immediate build above.
		handler.postDelayed(updateRunnable, 1000);
	}

	@Override
	protected int[] getCellSize() {

		return new int[]{350, 550, 4};
	}

	private void buildViews(MusicService service, int[] appWidgetIds) {

		// Build the widget update.
		RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));
		// Stored before any setter runs, because the cover callback reads this reference later.
		lastViews = views;

		linkButtons(service, views);

		boolean isPlaying = service.isPlaying();

		final Song song = CurrentSongProvider.getCurrentSong(service);

		// A cursorId of -1 means there is no current song, and the else branch swaps the controls
		// for the empty-state message.
		if (song.cursorId != -1) {

			views.setViewVisibility(R.id.msg_no_selected_song, View.GONE);
			views.setViewVisibility(R.id.rl_control_music, View.VISIBLE);

			// Here title and text are hidden one by one, rather than through a shared titles
			// container.
			if (TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artistName)) {
				views.setViewVisibility(com.utility.R.id.title, View.GONE);
				views.setViewVisibility(com.utility.R.id.text, View.GONE);
			} else {
				views.setViewVisibility(com.utility.R.id.title, View.VISIBLE);
				views.setViewVisibility(com.utility.R.id.text, View.VISIBLE);

				views.setTextViewText(com.utility.R.id.title, song.title);
				// getPosition() + 1 is added as integers before the string is joined. For example,
				// position 0 in a 12-song queue shows 1/12.
				views.setTextViewText(R.id.position, service.getPosition() + 1 + "/" + service.getPlayingQueue().size());
				views.setTextViewText(com.utility.R.id.text, getSongSubtitle(song));

				// The bar has a maximum of 100 and measures elapsed time against song.duration,
				// not the service's duration.
				views.setProgressBar(R.id.pb_playing_song, 100, TimeUtils.getProgressPercent(service.getSongProgressMillis(), song
						.duration), false);

				// A repeat mode other than the three handled below leaves the repeat icon as the
				// layout sets it.
				if (service.getShuffleMode() == MusicService.SHUFFLE_ON) {
					views.setImageViewResource(R.id.ib_shuffle, R.drawable.ic_shuffle_widget_active);
				} else {
					views.setImageViewResource(R.id.ib_shuffle, R.drawable.ic_shuffle_widget);
				}
				int mode = service.getRepeatMode();
				if (mode == MusicService.REPEAT_OFF) {
					views.setImageViewResource(R.id.ib_repeat, R.drawable.ic_repeat_widget);
				} else if (mode == MusicService.REPEAT_ALL) {
					views.setImageViewResource(R.id.ib_repeat, R.drawable.ic_repeatall_widget_active);
				} else if (mode == MusicService.REPEAT_ONE) {
					views.setImageViewResource(R.id.ib_repeat, R.drawable.ic_repeatone_widget_active);
				}
			}

			views.setImageViewResource(R.id.button_toggle_play_pause, isPlaying ? R.drawable.ic_pause_widget
					: R.drawable.ic_play_widget_active);

			views.setImageViewResource(R.id.button_next, R.drawable.ic_next_widget);
			views.setImageViewResource(R.id.button_prev, R.drawable.ic_previous_widget);

			// Pushes the text and controls now; the cover follows on the next tick's load.
			pushUpdate(service, views, appWidgetIds);

		} else {
			// With no song, only the message shows, and lastViews still points at this set for any
			// pending cover callback.
			views.setViewVisibility(R.id.msg_no_selected_song, View.VISIBLE);
			views.setViewVisibility(R.id.rl_control_music, View.GONE);
			pushUpdate(service, views, appWidgetIds);
		}
	}

	@Override
	public int getLayoutId(Context context) {
		return R.layout.app_widget_5x5;
	}

	@Override
	public String getWidgetName() {
		return "app_widget_5x5";
	}

	@Override
	public int getWidgetType() {
		return 5;
	}
}
