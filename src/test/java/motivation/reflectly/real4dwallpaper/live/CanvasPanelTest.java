/*
 * Opens canvas wallpapers one at a time in the swipe preview and works their adjust panels with
 * synthetic touches. It reads back what each panel saved in the "wallpaper_config" preferences,
 * under "config_" plus the panel's class name. For fireworks (w15) and the screen gradient (w13),
 * it then renders the live wallpaper through WallpaperHost to check that the saved picture and
 * colour are drawn. The magic line, fine rain and rain/snow panels (w14, w16, w17) are checked
 * only for their density slider. Each config is saved before setCurrentWallpaper and show, and
 * each host is detached once its frame is read.
 */
package motivation.reflectly.real4dwallpaper.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.details.WallpaperPreviewActivity;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.FineRainAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.FireworksAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.MagicLineAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.RainSnowAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.ScreenGradientAdjustLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import top.defaults.colorpicker.ColorPickerView;

/**
 * The adjust panel of a canvas ("moving") wallpaper in its preview: the slider, the picked
 * background image and the picked colour are saved to wallpaper_config, and the live wallpaper's
 * render draws with them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperHost.ShadowScreen.class)
public class CanvasPanelTest {

    /**
     * Declares Exception because Class.forName is used on the panel names below.
     */
    @Test
    public void panelChoicesAreSavedAndDrawn() throws Exception {
        Wallpaper fireworks = WallpaperHost.load("w15");
        Activity preview = open(fireworks);
        preview.findViewById(R.id.adjust).performClick();
        View panel = preview.findViewById(R.id.adjust_preview_hide_layout);
        // isShown is true only if the panel and every ancestor are visible, so this proves the
        // adjust button opened it.
        assertTrue(panel.isShown());

        // The density slider, dragged to three quarters.
        SeekBar density = preview.findViewById(R.id.seekBar_density);
        // The drag starts near the left end (x 1) and ends at three quarters of the width.
        drag(density, density.getWidth() * 3 / 4f);

        // A colour from the picker: pure blue.
        preview.findViewById(R.id.button_bg_color).performClick();
        // A hue of 240 degrees at full saturation is pure blue, opaque 0xff0000ff in ARGB.
        pickColour(240);
        JSONObject saved = savedConfig(FireworksAdjustLayout.class);
        assertEquals(0xff0000ff, saved.getInt("bgColor"));

        // A picture from the gallery.
        Bitmap orange = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        // Opaque orange; the later frame check looks for this exact value.
        orange.eraseColor(0xffff8800);
        AppRunner.gallery(orange, null);
        preview.findViewById(R.id.button).performClick();
        // The image button opens a separate activity, and that activity asks for a gallery pick
        // with startActivityForResult.
        Activity select = AppRunner.follow(preview);
        ShadowActivity.IntentForResult request = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // A RESULT_OK result carrying a media content URI is handed back, as if the user had
        // chosen a picture.
        shadowOf(select).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        // The picture is copied on a thread of its own.
        AppRunner.idleUntil(() -> !savedConfig(FireworksAdjustLayout.class).optString("imagePath").isEmpty(), 10000);
        // Read again after the copy, so all three choices are checked in one final config.
        saved = savedConfig(FireworksAdjustLayout.class);
        // The density is stored as a fraction of the bar: for example, progress 75 on a max of 100
        // is saved as 0.75.
        assertEquals((float) density.getProgress() / density.getMax(), saved.getDouble("density"), 0.001);
        // Confirms that the drag really moved the bar past halfway and did not leave it at its
        // start.
        assertTrue(density.getProgress() > density.getMax() / 2);
        assertEquals(0xff0000ff, saved.getInt("bgColor"));
        // The picked picture is copied straight into the app's files directory, not into a
        // subfolder.
        assertEquals(AppRunner.app().getFilesDir(), new File(saved.getString("imagePath")).getParentFile());

        // The live wallpaper draws the picture as its background.
        AppWallpaperService.setCurrentWallpaper(fireworks);
        WallpaperHost host = WallpaperHost.show(AppWallpaperService.class, false);
        // A pixel near the corner is background, so it must be the picked orange rather than the
        // blue colour.
        assertEquals(0xffff8800, host.nextFrame().getPixel(2, 2));
        host.detach();

        // The screen-gradient panel's line colour: yellow from the palette, drawn round the screen.
        Wallpaper gradient = WallpaperHost.load("w13");
        preview = open(gradient);
        preview.findViewById(R.id.adjust).performClick();
        preview.findViewById(R.id.button_color).performClick();
        // Hue 60 is pure yellow, opaque 0xffffff00.
        pickColour(60);
        assertEquals(0xffffff00, savedConfig(ScreenGradientAdjustLayout.class).getInt("color"));
        AppWallpaperService.setCurrentWallpaper(gradient);
        host = WallpaperHost.show(AppWallpaperService.class, false);
        Bitmap frame = host.nextFrame();
        // x 3 at mid-height lies on the left edge, where the gradient line runs round the screen.
        assertEquals(0xffffff00, frame.getPixel(3, frame.getHeight() / 2));
        host.detach();

        // The other panels keep their sliders under their own keys.
        String[][] others = {{"w14", MagicLineAdjustLayout.class.getName()}, {"w16", FineRainAdjustLayout.class.getName()},
                {"w17", RainSnowAdjustLayout.class.getName()}};
        for (String[] other : others) {
            preview = open(WallpaperHost.load(other[0]));
            SeekBar slider = preview.findViewById(R.id.seekBar_density);
            // A quarter-width drag, so each panel saves a value different from the fireworks one.
            drag(slider, slider.getWidth() / 4f);
            JSONObject config = savedConfig(Class.forName(other[1]));
            // The resource id is the assertion message, so a failure names which wallpaper's panel
            // went wrong.
            assertEquals(other[0], (float) slider.getProgress() / slider.getMax(), config.getDouble("density"), 0.001);
        }
    }

    /** The preview of a wallpaper, once it shows its page (it sorts its list on a thread of its own). */
    private static Activity open(Wallpaper wallpaper) {
        // The list holds just this wallpaper and starts at index 0; follow(null) then picks up the
        // activity this call started.
        WallpaperPreviewActivity.previewList(new ArrayList<>(Collections.singletonList(wallpaper)), 0, null);
        Activity preview = AppRunner.follow(null);
        // The wait's result is not asserted; a missing page fails later, when the adjust button is
        // clicked.
        AppRunner.idleUntil(() -> preview.findViewById(R.id.adjust) != null, 10000);
        return preview;
    }

    /** Picks a pure hue (degrees) in the colour dialog the panel opened, and confirms it. */
    private static void pickColour(float hue) {
        AppRunner.idle(100);
        Dialog picker = ShadowDialog.getLatestDialog();
        ColorPickerView palette = picker.findViewById(lib.common.media.R.id.colorPicker);
        // Only the palette's height less 40 dp is used, so the tap lands at the middle of that
        // upper area.
        float paletteHeight = palette.getHeight() - 40 * palette.getResources().getDisplayMetrics().density;
        // The hue maps linearly across the width: 240 degrees on a 360-pixel-wide palette gives x
        // = 240.
        tap(palette, palette.getWidth() * hue / 360f, paletteHeight / 2);
        // The colour is only saved once the dialog's choose button confirms it.
        picker.findViewById(lib.common.media.R.id.choose).performClick();
    }

    private static JSONObject savedConfig(Class<?> panel) {
        String json = AppRunner.app().getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE)
                .getString("config_" + panel.getName(), "{}");
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so that this helper can be called
            // inside idleUntil lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static void drag(View view, float x) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Down at x 1, then a move and an up at the target 50 and 100 ms later, so the bar follows
        // a drag rather than a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, which the palette takes as a tap at that
        // position.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
