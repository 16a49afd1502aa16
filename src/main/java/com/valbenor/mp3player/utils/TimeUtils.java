/*
 * Turns playback times into text and progress percentages.
 */
package com.valbenor.mp3player.utils;

import java.util.Locale;

public class TimeUtils {
    /**
     * Formats milliseconds as m:ss, e.g. 185000 as "3:05".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Minutes are not split into hours: 3725000 ms gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The position as a percentage of the duration, 0 to 100; 0 when the duration is 0.
     */
    public static int getProgressPercent(long position, long duration) {
        if (duration <= 0) return 0;
        // Multiplying before dividing keeps the precision: 2500 of 10000 gives 25, and positions
        // past the end stay at 100.
        return (int) Math.min(100, Math.max(0, position * 100 / duration));
    }
}
