/*
 * Renders with native graphics so pixel reads are real, then checks the cover art path and
 * AppWidgetBase's crop and rounding helpers. art builds a bordered red test image, image pulls the
 * bitmap a placed widget shows, and centre reads its middle pixel, which the end-to-end test polls
 * on until every widget shows the expected cover.
 */
package com.valbenor.mp3player.pservices.appwidgets.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.valbenor.mp3player.Device;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x1_Classic;
import com.valbenor.mp3player.pservices.appwidgets.AppWidget_4x5;
import com.valbenor.mp3player.violet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoversTest {
    /**
     * Middle colour expected when the bundled cover is shown instead of song art.
     */
    private static final int COVER = 0xFF6A1B9A; // ic_cover_widget

    /** A red square with a transparent border of a quarter of its side. */
    private static Bitmap art(int side) {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        // For side 60 the red square spans 15 to 44 on both axes, so the outer 15 pixels stay
        // transparent.
        for (int y = side / 4; y < side * 3 / 4; y++) {
            for (int x = side / 4; x < side * 3 / 4; x++) bitmap.setPixel(x, y, Color.RED);
        }
        return bitmap;
    }

    private static Bitmap image(Device device, int id) {
        return ((BitmapDrawable) ((ImageView) device.view(id, com.utility.R.id.image)).getDrawable()).getBitmap();
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void theArtOfThePlayingSongReachesEveryWidgetAndAFailedLoadShowsTheBundledCover() throws Exception {
        Device device = new Device();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        art(60).compress(Bitmap.CompressFormat.PNG, 100, png);
        device.addSong("Song 1", "Artist 1", "Album 1", 60000, png.toByteArray());
        device.addSong("Song 2", "Artist 2", "Album 2", 60000, null);
        List<Integer> ids = new ArrayList<>();
        // Ids follow Device.WIDGETS order; the asserts below take index 0 as a classic widget and
        // index 2 as a big one.
        for (Class<? extends AppWidgetBase> widget : Device.WIDGETS.keySet()) ids.add(device.place(widget));

        device.tap(ids.get(0), R.id.button_toggle_play_pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The centre of art(60) is red whether cropped or not, so this waits until every widget
        // shows Song 1's art.
        device.waitUntil(() -> ids.stream().allMatch(id -> centre(image(device, id)) == Color.RED));
        Bitmap classic = image(device, ids.get(0));
        // Cropping removed the transparent border, so corner pixels are red except where rounding
        // cut them away.
        assertEquals("cropped and rounded on the left", 0, Color.alpha(classic.getPixel(0, 0)));
        assertEquals("cropped, square on the right", Color.RED, classic.getPixel(classic.getWidth() - 1, 0));
        Bitmap big = image(device, ids.get(2));
        // The big widget keeps the border as loaded, so even its square top right corner is
        // transparent.
        assertEquals("as loaded", 0, Color.alpha(big.getPixel(big.getWidth() - 1, 0)));
        // A launcher that rebuilds the widgets, as on rotation, shows the views that were pushed last.
        for (int id : ids) {
            device.launcher.reconstructWidgetViewAsIfPhoneWasRotated(id);
            assertEquals("Song 1", device.text(id, com.utility.R.id.title));
        }

        // Song 2 has no cover, so every widget should fall back to the bundled one.
        device.tap(ids.get(2), R.id.button_next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.waitUntil(() -> ids.stream().allMatch(id -> centre(image(device, id)) == COVER));
    }

    @Test
    public void cropAndRoundingRules() {
        AppWidgetBase widget = AppWidget_4x1_Classic.getInstance();
        // art(40) is red from 10 to 29, so cropping to it leaves a 20 by 20 bitmap that is red at
        // its top left.
        Bitmap cropped = widget.cropBitmapTransparency(null, art(40));
        assertEquals(20, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(0, 0));
        Bitmap empty = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An all-transparent bitmap has nothing to keep, and the same instance comes back.
        assertSame("nothing to crop to", empty, widget.cropBitmapTransparency(null, empty));

        // As these asserts show, the radii go top left, top right, bottom left, bottom right; the
        // result is 40 by 30 with red reaching the square corners.
        Bitmap round = widget.createRoundedBitmap(cropped, 40, 30, 10, 0, 10, 0);
        assertEquals(40, round.getWidth());
        assertEquals(30, round.getHeight());
        assertEquals("top left", 0, Color.alpha(round.getPixel(0, 0)));
        assertEquals("top right", Color.RED, round.getPixel(39, 0));
        assertEquals("bottom left", 0, Color.alpha(round.getPixel(0, 29)));
        assertEquals("bottom right", Color.RED, round.getPixel(39, 29));
        // The same call also takes a drawable, here from toDrawable, giving the mirror case with
        // the right corners rounded.
        round = AppWidget_4x5.getInstance().createRoundedBitmap(widget.toDrawable(null, cropped), 30, 30, 0, 10, 0, 10);
        assertEquals("top left", Color.RED, round.getPixel(0, 0));
        assertEquals("top right", 0, Color.alpha(round.getPixel(29, 0)));
        assertEquals("bottom right", 0, Color.alpha(round.getPixel(29, 29)));
    }
}
