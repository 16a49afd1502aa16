/*
 * Loads songs from a tab-separated file into a Device, places every widget kind, then applies the
 * comma-separated taps to one chosen widget. After placing and after each tap, show() drains the
 * main looper, prints a line per widget from describe()'s walk of its visible views, and renders
 * each widget to a PNG sized from the cell counts in its name. The placed map, filled once in
 * run(), is what show() iterates.
 */
package com.valbenor.mp3player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valbenor.mp3player.pservices.appwidgets.base.AppWidgetBase;
import com.valbenor.mp3player.violet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: runs the app on Robolectric's device. Puts the songs of a library file on the device,
 * places the six widgets, taps the buttons that -Dtaps names on the widget that -Dwidget names, and
 * after each step prints what every widget shows and writes its picture to target/widgets/.
 * mvn -q test -Dtest=WidgetRun [-Dlibrary=FILE] [-Dwidget=NAME] [-Dtaps=play,wait:3,next,...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRun {
    /**
     * Names accepted in -Dtaps, each mapped to the view id that Device.tap clicks; Map.of fixes no
     * order, so the key list shown on error may come out in any order.
     */
    private static final Map<String, Integer> BUTTONS = Map.of("play", R.id.button_toggle_play_pause,
            "next", R.id.button_next, "prev", R.id.button_prev, "shuffle", R.id.ib_shuffle, "repeat", R.id.ib_repeat);

    private Device device;
    /**
     * Insertion order keeps the printed lines and pictures in the order Device.WIDGETS yields the
     * widgets.
     */
    private final Map<String, Integer> placed = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        device = new Device();
        // One song a line: title, artist, album, duration in ms, cover PNG path or empty.
        Path library = Paths.get(System.getProperty("library", "src/test/resources/library.tsv"));
        for (String line : Files.readAllLines(library)) {
            if (line.isBlank()) continue;
            // A limit of -1 keeps trailing empty fields, so a line ending in a tab gives an empty
            // cover field instead of dropping it; fewer than four fields throws.
            String[] f = line.split("\t", -1);
            // Cover paths are read relative to the library file's folder; a missing or empty field
            // gives null.
            byte[] cover = f.length > 4 && !f[4].isEmpty() ? Files.readAllBytes(library.resolveSibling(f[4])) : null;
            device.addSong(f[0], f[1], f[2], Integer.parseInt(f[3].trim()), cover);
        }
        for (Class<? extends AppWidgetBase> widget : Device.WIDGETS.keySet()) {
            // getInstance is static, hence invoke(null); its widget name becomes the key that
            // -Dwidget is matched against.
            String name = ((AppWidgetBase) widget.getMethod("getInstance").invoke(null)).getWidgetName();
            placed.put(name, device.place(widget));
        }
        int step = 0;
        show(step, "placed");
        Integer target = placed.get(System.getProperty("widget", "app_widget_4x1_classic"));
        if (target == null) throw new IllegalArgumentException("-Dwidget is one of " + placed.keySet());
        // An unset property splits to one empty string, which is skipped; entries are not trimmed,
        // so " next" throws.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isBlank()) continue;
            if (tap.startsWith("wait:")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(tap.substring(5))));
            } else if (BUTTONS.containsKey(tap)) {
                device.tap(target, BUTTONS.get(tap));
            } else {
                throw new IllegalArgumentException("unknown tap " + tap + "; taps are " + BUTTONS.keySet() + " and wait:SECONDS");
            }
            // Only taps that ran advance the step, so pictures go 00 for placing, then 01, 02 and
            // on.
            show(++step, tap);
        }
    }

    /** Lets the covers arrive, then prints each widget and writes its picture. */
    private void show(int step, String what) throws Exception {
        // Idling runs only what is already posted, so the short real sleeps give work on other
        // threads time to post its results; 30 rounds make about 300 ms.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("== " + step + ": " + what);
        File folder = new File("target/widgets");
        folder.mkdirs();
        for (Map.Entry<String, Integer> widget : placed.entrySet()) {
            View view = device.launcher.getViewFor(widget.getValue());
            StringBuilder line = new StringBuilder(String.format("  %-24s", widget.getKey()));
            describe(view, line);
            System.out.println(line);
            // app_widget_4x1_classic yields 4 and 1, hence 320 by 100 pixels; a name without a
            // single-digit pair fails at group().
            Matcher cells = Pattern.compile("(\\d)x(\\d)").matcher(widget.getKey());
            cells.find();
            int width = Integer.parseInt(cells.group(1)) * 80;
            int height = Integer.parseInt(cells.group(2)) * 100;
            // Measured exactly and laid out so the view has the picture's size before it draws.
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream(new File(folder, String.format("%02d-%s.png", step, widget.getKey())))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * A hidden or gone view skips its whole subtree; views of other kinds add nothing.
     */
    private void describe(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), line);
        } else if (view instanceof TextView) {
            // A shown TextView with no id would make getResourceEntryName throw.
            line.append(' ').append(name(view.getId())).append("=\"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ProgressBar) {
            line.append(" progress=").append(((ProgressBar) view).getProgress()).append('%');
        } else if (view instanceof ImageButton) {
            line.append(' ').append(name(shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId()));
        }
    }

    private String name(int id) {
        return device.app.getResources().getResourceEntryName(id);
    }
}
