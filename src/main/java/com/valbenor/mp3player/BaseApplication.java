/*
 * The app's Application subclass, which holds one process-wide static flag.
 */
package com.valbenor.mp3player;

import android.app.Application;

public class BaseApplication extends Application {
    /**
     * While set, the widgets' one-second ticks skip their redraw.
     */
    public static boolean skipWidgetUpdates = false;
}
