/*
 * Reads the display metrics from the context's resources and returns their width and height in
 * pixels as a Point.
 */
package com.valbenor.mp3player.pservices.helper;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * The display's size in pixels.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
