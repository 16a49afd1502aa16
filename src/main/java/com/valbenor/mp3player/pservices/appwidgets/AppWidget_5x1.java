/*
 * Renders a one-row music player widget from the current MusicService state. updateWidget builds a
 * RemoteViews set with the song's title, subtitle, shuffle, repeat and transport icons and pushes
 * it. It then loads the album cover asynchronously and pushes the same set again with the image. A
 * single shared instance keeps the last Glide target, so each new update cancels the previous
 * cover load. When no song is selected, only the empty-state message is shown and no cover is
 * loaded.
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

public class AppWidget_5x1 extends AppWidgetBase {

	/**
	 * Created lazily by getInstance; coverTarget lives on it, so every caller shares one pending
	 * cover load.
	 */
	private static AppWidget_5x1 instance;

	/**
	 * Zero means not yet read. Both values are filled from dimension resources on the first update
	 * that has a song, then reused.
	 */
	private static int imageSize = 0;
	private static float cardRadius = 0;

	/**
	 * The Glide target of the most recent cover request, cleared before the next request starts.
	 */
	private Target<Bitmap> coverTarget;

	public static synchronized AppWidget_5x1 getInstance() {

		if (instance == null) instance = new AppWidget_5x1();
		return instance;
	}

	@Override
	protected int[] getCellSize() {

		return new int[]{350, 80, 4};
	}

	@Override
	public int getLayoutId(Context context) {
		// checkLayout runs only when the layout has neither been checked nor is being checked, so
		// repeated calls don't start it twice. The same layout id is returned either way.
		if (!isLayoutChecked(context) && !isCheckingLayout(context)) {
			checkLayout(context);
		}

		return R.layout.app_widget_classic_5x1;
	}

	@Override
	public void updateWidget(final MusicService service, final int[] appWidgetIds) {

		DebugLog.loge(getWidgetName());

		if (service == null) return;

		// Stored on the base class field so later base-class work sees the ids of this update.
		this.appWidgetIds = appWidgetIds;

		// Build the widget update.
		RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));

		// Buttons are wired before any push, so every pushed set carries the click handling.
		linkButtons(service, views);

		boolean isPlaying = service.isPlaying();

		final Song song = CurrentSongProvider.getCurrentSong(service);

		// A cursorId of -1 marks that there is no current song, and the else branch shows the
		// empty-state message instead of the controls.
		if (song.cursorId != -1) {

			views.setViewVisibility(R.id.msg_no_selected_song, View.GONE);
			views.setViewVisibility(R.id.rl_control_music, View.VISIBLE);

			// Titles are hidden only when both title and artist are empty. Shuffle and repeat
			// icons are set only in the branch with text, and a repeat mode other than the three
			// handled keeps the layout's icon.
			if (TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artistName)) {
				views.setViewVisibility(R.id.media_titles, View.GONE);
			} else {
				views.setViewVisibility(R.id.media_titles, View.VISIBLE);

				views.setTextViewText(com.utility.R.id.title, song.title);
				views.setTextViewText(com.utility.R.id.text, getSongSubtitle(song));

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

			// The first push shows the text and controls at once, without waiting for the cover.
			pushUpdate(service, views, appWidgetIds);

			if (imageSize == 0) imageSize = service.getResources().getDimensionPixelSize(R.dimen
					.app_widget_classic_image_size);
			if (cardRadius == 0)
				cardRadius = service.getResources().getDimension(R.dimen.app_widget_card_radius);

			// Load album cover
			final Context appContext = service.getApplicationContext();

			service.post(new Runnable() {
				@Override
				public void run() {

					// Clearing the old target cancels a cover load still in flight, so an earlier
					// song's art can't arrive after this one.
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
									// A failed load still refreshes the widget, with the default
									// cover.
									applyCover(null);
								}

								@Override
								public void onResourceReady(Bitmap bm, GlideAnimation<? super Bitmap> transition) {

									applyCover(bm);
								}

								private void applyCover(Bitmap bm) {

									// Null means the load failed, and the bundled ic_cover_widget
									// drawable takes the place of the art.
									if (bm == null) {
										Bitmap defaultBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable
												.ic_cover_widget);
										views.setImageViewBitmap(com.utility.R.id.image, defaultBitmap);
									} else {
										// The card radius fills two of the four corner arguments
										// of createRoundedBitmap; the other two stay 0.
										Bitmap cover = createRoundedBitmap(toDrawable(service.getResources(), bm), imageSize,
												imageSize, cardRadius, 0, cardRadius, 0);
										views.setImageViewBitmap(com.utility.R.id.image, cover);
									}

									// Pushes the same views object built above, now also holding
									// the cover, so the text and icons are resent along with it.
									pushUpdate(service, views, appWidgetIds);
								}
							});


				}
			});


		} else {
			views.setViewVisibility(R.id.msg_no_selected_song, View.VISIBLE);
			views.setViewVisibility(R.id.rl_control_music, View.GONE);
			pushUpdate(service, views, appWidgetIds);
		}

	}

	@Override
	public String getWidgetName() {
		return "app_widget_5x1_classic";
	}

	@Override
	public int getWidgetType() {
		return 1;
	}
}
