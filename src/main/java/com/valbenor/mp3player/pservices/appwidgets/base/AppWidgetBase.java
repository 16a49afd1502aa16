/*
 * Base for the home-screen music widgets. onUpdate only forwards the placed ids and the widget's
 * name to MusicService, which finds the matching singleton and calls updateWidget. The subclass
 * then builds its RemoteViews, wires the buttons with linkButtons and shows the result with
 * pushUpdate. The helpers build the subtitle, check screen size and font scale, store once whether
 * the placed widgets are large enough, and crop or round cover bitmaps.
 */
package com.valbenor.mp3player.pservices.appwidgets.base;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.valbenor.mp3player.data.models.Song;
import com.valbenor.mp3player.pservices.MusicService;
import com.valbenor.mp3player.violet.R;

/**
 * A home-screen widget. Android instantiates it from the manifest and calls onUpdate; MusicService
 * draws it through the subclass's singleton.
 */
public abstract class AppWidgetBase extends AppWidgetProvider {
    private static final float LARGE_FONT_SCALE = 1.3f;
    private static final String LAYOUT_CHECK_PREFS = "app_widget_layout_check";

    protected int[] appWidgetIds;
    /**
     * Written on the check thread and read from the caller's thread, hence volatile.
     */
    private volatile boolean checkingLayout = false;

    /**
     * The smallest width and height in dp that the layout is made for, and its span in cells.
     */
    protected abstract int[] getCellSize();

    /**
     * MusicService calls this with one provider's ids after onUpdate, and with all placed ids
     * after every change.
     */
    public abstract void updateWidget(MusicService service, int[] appWidgetIds);

    public abstract int getLayoutId(Context context);

    /**
     * Must differ between providers: MusicService matches on it, and checkLayout stores its result
     * under it.
     */
    public abstract String getWidgetName();

    public abstract int getWidgetType();

    /**
     * Asks MusicService to draw this widget's placed instances.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An explicit intent to MusicService; the provider draws nothing itself, and the service
        // draws when it handles the action.
        Intent intent = new Intent(context, MusicService.class)
                .setAction(MusicService.ACTION_WIDGET_UPDATE)
                .putExtra(MusicService.EXTRA_WIDGET_NAME, getWidgetName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }

    protected void linkButtons(Context context, RemoteViews views) {
        // Each button starts MusicService with its own action, which onStartCommand turns into a
        // playback change and a redraw of every widget.
        views.setOnClickPendingIntent(R.id.button_toggle_play_pause, serviceIntent(context, MusicService.ACTION_TOGGLE_PAUSE));
        views.setOnClickPendingIntent(R.id.button_next, serviceIntent(context, MusicService.ACTION_NEXT));
        views.setOnClickPendingIntent(R.id.button_prev, serviceIntent(context, MusicService.ACTION_PREVIOUS));
        views.setOnClickPendingIntent(R.id.ib_shuffle, serviceIntent(context, MusicService.ACTION_SHUFFLE));
        views.setOnClickPendingIntent(R.id.ib_repeat, serviceIntent(context, MusicService.ACTION_REPEAT));
    }

    private PendingIntent serviceIntent(Context context, String action) {
        Intent intent = new Intent(action).setComponent(new ComponentName(context, MusicService.class));
        // All five share request code 0; their different actions keep the PendingIntents apart,
        // because intents that differ in action do not count as equal.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shows the views in the given widgets, or in all of this provider's widgets when the ids are null.
     */
    protected void pushUpdate(Context context, RemoteViews views, int[] appWidgetIds) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            manager.updateAppWidget(appWidgetIds, views);
        } else {
            manager.updateAppWidget(new ComponentName(context, getClass()), views);
        }
    }

    /**
     * The artist and the album, or whichever of the two the song has.
     */
    protected String getSongSubtitle(Song song) {
        if (TextUtils.isEmpty(song.albumName)) return song.artistName;
        if (TextUtils.isEmpty(song.artistName)) return song.albumName;
        // For example, "Artist 1" and "Album 1" give "Artist 1 - Album 1"; when both are empty the
        // artist value, possibly null, is returned.
        return song.artistName + " - " + song.albumName;
    }

    protected boolean isExtraLargeScreen(Context context) {
        return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    protected boolean isLargeScreen(Context context) {
        return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    protected boolean isLargeFontScale(Context context) {
        // A scale of exactly 1.3 already counts as large.
        return context.getResources().getConfiguration().fontScale >= LARGE_FONT_SCALE;
    }

    private int screenSize(Context context) {
        // The mask keeps only the size bits of screenLayout.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    protected boolean isLayoutChecked(Context context) {
        // True once any result is stored, whether that result was true or false, because only the
        // key is checked.
        return layoutCheckPrefs(context).contains(getWidgetName());
    }

    protected boolean isCheckingLayout(Context context) {
        return checkingLayout;
    }

    /**
     * Checks, off the caller's thread, whether every placed widget of this provider is reported at
     * least as large as getCellSize(), and keeps the result under getWidgetName().
     */
    protected void checkLayout(final Context context) {
        // Set before the thread starts, so a caller asking right after sees the check as running.
        checkingLayout = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // cell[0] is compared with the reported minimum width and cell[1] with the minimum
                // height, both in dp.
                int[] cell = getCellSize();
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                boolean fits = true;
                for (int id : manager.getAppWidgetIds(new ComponentName(context, AppWidgetBase.this.getClass()))) {
                    Bundle options = manager.getAppWidgetOptions(id);
                    // &= lets one instance that is too small fail the whole provider; with no
                    // placed instance the result stays true.
                    fits &= options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) >= cell[0]
                            && options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) >= cell[1];
                }
                // isLayoutChecked looks for this key; apply writes it to disk asynchronously.
                layoutCheckPrefs(context).edit().putBoolean(getWidgetName(), fits).apply();
                checkingLayout = false;
            }
        }).start();
    }

    private SharedPreferences layoutCheckPrefs(Context context) {
        return context.getSharedPreferences(LAYOUT_CHECK_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The bitmap cut down to the smallest rectangle that holds all its pixels that are not fully
     * transparent; the bitmap itself when it has none.
     */
    protected Bitmap cropBitmapTransparency(Resources resources, Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only fully transparent pixels (alpha 0) are left out; half-transparent ones
                // count.
                if (Color.alpha(pixels[y * width + x]) != 0) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // maxX stays -1 only when no pixel has any alpha.
        if (maxX < 0) return source;
        // For example, in a 10 x 10 bitmap whose visible pixels lie at (2, 3) and (5, 7), the
        // bounds are 2 to 5 and 3 to 7, so the crop starts at (2, 3) and is 4 wide and 5 high.
        return Bitmap.createBitmap(source, minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    protected Drawable toDrawable(Resources resources, Bitmap bitmap) {
        return new BitmapDrawable(resources, bitmap);
    }

    protected Bitmap createRoundedBitmap(Bitmap bitmap, int width, int height,
                                         float topLeft, float topRight, float bottomLeft, float bottomRight) {
        // Wraps the bitmap in a drawable and draws it through the overload below.
        return createRoundedBitmap(toDrawable(null, bitmap), width, height, topLeft, topRight, bottomLeft, bottomRight);
    }

    /**
     * The drawable scaled to width x height, its corners rounded with the given radii.
     */
    protected Bitmap createRoundedBitmap(Drawable drawable, int width, int height,
                                         float topLeft, float topRight, float bottomLeft, float bottomRight) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Path path = new Path();
        // Path takes an x and a y radius for each corner, clockwise from the top left, so the
        // bottom-right pair comes before the bottom-left pair.
        float[] radii = {topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
        path.addRoundRect(new RectF(0, 0, width, height), radii, Path.Direction.CW);
        // Clipping before drawing is what rounds the corners; pixels outside the path stay
        // transparent in the ARGB_8888 output.
        canvas.clipPath(path);
        // The bounds fill the whole output, so the image is stretched to width x height and its
        // aspect ratio is not kept.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return output;
    }
}
