/*
 * Renders a two-row player widget with text, controls, elapsed and total time and a progress bar,
 * refreshed once a second while music plays. updateWidget builds and pushes the views at once,
 * then schedules a repeating Runnable on a Handler. Each tick rebuilds the views through
 * buildViews and loads the album cover. The cover is applied to lastViews, the set from the latest
 * build, and pushed again. One loop runs per instance, because the previous Runnable is removed
 * before a new one is posted.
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

public class AppWidget_5x2 extends AppWidgetBase {

	private static AppWidget_5x2 instance;

	/**
	 * Zero means not yet read; both values are filled on the first tick and reused. These statics
	 * belong to this class alone, apart from the other widgets' fields.
	 */
	private static int imageSize = 0;
	private static float cardRadius = 0;

	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that constructs the
	 * instance. updateWidget recreates it if it is null.
	 */
	private Handler handler = new Handler();
	/**
	 * The Runnable currently scheduled, kept so the next updateWidget can remove it.
	 */
	private Runnable updateRunnable = null;
	private Target<Bitmap> coverTarget;
	/**
	 * Set by each buildViews call. The cover callback draws onto this object, so the pushed update
	 * carries the latest text and controls along with the image.
	 */
	private RemoteViews lastViews;

	public static synchronized AppWidget_5x2 getInstance() {

		if (instance == null) instance = new AppWidget_5x2();
		return instance;
	}

	@Override
	public void updateWidget(final MusicService service, final int[] appWidgetIds) {

		DebugLog.loge(getWidgetName());

		if (service == null) return;

		this.appWidgetIds = appWidgetIds;

		if (handler == null) handler = new Handler();

		// This immediate build updates the widget now rather than only at the first tick one
		// second later.
		buildViews(service, appWidgetIds);

		// Stop the previous refresh loop before starting a new one
		handler.removeCallbacks(updateRunnable);

		// The runnable reposts itself only while playing. Once playback stops, the loop ends and
		// the next updateWidget call restarts it.
		updateRunnable = new Runnable() {
			@Override
			public void run() {

				if (service == null) return;

				// While skipWidgetUpdates is set, a tick neither rebuilds nor loads the cover, but
				// the repost check below still runs, so the loop continues while playing.
				if (!BaseApplication.skipWidgetUpdates) {
					buildViews(service, appWidgetIds);

					final Song song = CurrentSongProvider.getCurrentSong(service);

					// Load album cover
					final Context appContext = service.getApplicationContext();

					// Uses the small image dimension, unlike the classic size read by the one-row
					// widget.
					if (imageSize == 0) imageSize = service.getResources().getDimensionPixelSize(R.dimen
							.app_widget_small_image_size);
					if (cardRadius == 0)
						cardRadius = service.getResources().getDimension(R.dimen.app_widget_card_radius);

					service.post(new Runnable() {
						@Override
						public void run() {

							// Cancels the previous tick's cover request, so a slow load is
							// replaced by the next one rather than both landing.
							if (coverTarget != null) Glide.clear(coverTarget);

							coverTarget = CoverLoader.Builder
									.from(Glide.with(appContext), song)
									.a(true)
									.a()
									.a().a()
									.a(new SimpleTarget<Bitmap>(imageSize, imageSize) {
										@Override
										public void onLoadFailed(Exception e, Drawable errorDrawable) {

											super.onLoadFailed(e, errorDrawable);
											applyCover(null);
										}

										@Override
										public void onResourceReady(Bitmap bm, GlideAnimation<? super Bitmap> transition) {

											applyCover(bm);
										}

										private void applyCover(Bitmap bm) {

											// The full set that buildViews pushed last, with the
											// cover added.
											RemoteViews views = lastViews;

											if (bm == null) {
												views.setImageViewBitmap(com.utility.R.id.image, BitmapFactory.decodeResource
														(appContext.getResources(), R.drawable.ic_cover_widget));
											} else {
												// Only the first corner argument gets the radius;
												// the other three are 0.
												Bitmap cover = createRoundedBitmap(toDrawable(service.getResources(), bm),
														imageSize, imageSize, cardRadius, 0, 0, 0);
												views.setImageViewBitmap(com.utility.R.id.image, cover);
											}
											// lastViews is read when the callback fires. If a
											// later tick rebuilt the views in the meantime, the
											// cover lands on that newer set.
											pushUpdate(service, views, appWidgetIds);
										}

									});

						}
					});

				}

				// Playback is checked after the tick's work. A tick that runs just after a pause
				// still rebuilds once, then no further post happens.
				if (service.isPlaying()) handler.postDelayed(this, 1000);
			}
		};

		// The first tick comes after one second, since updateWidget already pushed a fresh view
		// set above.
		handler.postDelayed(updateRunnable, 1000);
	}

	@Override
	protected int[] getCellSize() {

		return new int[]{350, 200, 4};
	}

	private void buildViews(MusicService service, int[] appWidgetIds) {

		// Build the widget update.
		RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));
		// Stored before any setter runs, because the cover callback relies on this reference.
		lastViews = views;

		linkButtons(service, views);

		boolean isPlaying = service.isPlaying();

		final Song song = CurrentSongProvider.getCurrentSong(service);

		// A cursorId of -1 means there is no current song, and the controls are replaced by the
		// empty-state message.
		if (song.cursorId != -1) {

			views.setViewVisibility(R.id.msg_no_selected_song, View.GONE);
			views.setViewVisibility(R.id.rl_control_music, View.VISIBLE);

			if (TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artistName)) {
				views.setViewVisibility(R.id.media_titles, View.GONE);
			} else {
				views.setViewVisibility(R.id.media_titles, View.VISIBLE);

				views.setTextViewText(com.utility.R.id.title, song.title);
				// This widget shows the artist name alone rather than getSongSubtitle.
				views.setTextViewText(com.utility.R.id.text, song.artistName);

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

				// Update duration
				int time = service.getSongProgressMillis();
				// The end time comes from song.duration, while the bar uses the service's
				// duration. The bar's maximum is 100, so getProgressPercent must return a value
				// on that scale.
				views.setTextViewText(R.id.endTime, TimeUtils.formatDuration(song.duration));
				// Elapsed time comes from the service's progress in milliseconds, formatted the
				// same way as the end time.
				views.setTextViewText(R.id.startTime, TimeUtils.formatDuration(time));

				views.setProgressBar(R.id.pb_playing_song, 100,
						TimeUtils.getProgressPercent(time, service.getSongDurationMillis()), false);
			}

			views.setImageViewResource(R.id.button_toggle_play_pause, isPlaying ? R.drawable.ic_pause_widget
					: R.drawable.ic_play_widget_active);

			views.setImageViewResource(R.id.button_next, R.drawable.ic_next_widget);
			views.setImageViewResource(R.id.button_prev, R.drawable.ic_previous_widget);

			pushUpdate(service, views, appWidgetIds);

		} else {
			// With no song only the message is visible, and lastViews still points at this set.
			views.setViewVisibility(R.id.msg_no_selected_song, View.VISIBLE);
			views.setViewVisibility(R.id.rl_control_music, View.GONE);
			pushUpdate(service, views, appWidgetIds);
		}
	}

	@Override
	public int getLayoutId(Context context) {
		return R.layout.app_widget_5x2;
	}

	@Override
	public String getWidgetName() {
		return "app_widget_5x2";
	}

	@Override
	public int getWidgetType() {
		return 2;
	}
}
