package motivation.reflectly.real4dwallpaper.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.ParallaxAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.gpuimage.GPUImageBlendChild;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * In the preview of a 3D/4D wallpaper, "adjust" opens ParallaxAdjustLayout; a slider the
 * user moves reaches the running Wallpaper4dRenderer and is saved into the wallpaper's extra in
 * the catalogue DB; Reset brings back the renderer's defaults.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurfaceView.class)
public class ParallaxAdjustTest {

    @Test
    public void aSliderReachesTheRendererAndIsSavedInTheWallpapersExtra() {
        // The user has seen the panel's first-time tip before.
        AppRunner.app().getSharedPreferences("parallaxAdjustLayout", Context.MODE_PRIVATE).edit().putBoolean("tiped", true).apply();
        Activity main = AppRunner.openMain();
        RecyclerView grid = PreviewScreens.grid(main, PreviewScreens.TAB_FOR_YOU);
        Activity preview = PreviewScreens.tap(main, grid, "w5");
        View page = PreviewScreens.page(preview);
        PreviewView view = page.findViewById(R.id.previewView);
        page.findViewById(R.id.download_button).performClick();
        assertTrue("first 3D frame", AppRunner.idleUntil(() -> view.mParallaxAdjustLayout != null, 10000));

        ParallaxAdjustLayout panel = view.mParallaxAdjustLayout;
        AppRunner.idle(300);
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // "adjust" opens the sliders; the user drags the layer scale to three quarters.
        page.findViewById(R.id.adjust).performClick();
        AppRunner.idle(300);
        assertEquals(View.VISIBLE, panel.getVisibility());
        SeekBar layerScale = panel.findViewById(R.id.seekBar_layer_scale);
        touch(layerScale, MotionEvent.ACTION_DOWN, layerScale.getWidth() * 3 / 4);
        touch(layerScale, MotionEvent.ACTION_UP, layerScale.getWidth() * 3 / 4);
        float value = layerScale.getProgress() * 1f / layerScale.getMax();
        assertTrue(value > 0.6f && value < 0.9f);

        // The renderer draws every layer with it at once.
        for (GPUImageBlendChild layer : view.mRenderer.getBgRender().getFilters()) {
            assertEquals(value * 0.04f, layer.mMaxScaleValue, 1e-6);
        }
        // A second later it is in the wallpaper's row of the catalogue.
        AppRunner.idle(1200);
        final Wallpaper[] stored = new Wallpaper[1];
        WallpaperDataManager.loadWallpaper("w5", (e, wallpaper) -> stored[0] = wallpaper);
        assertTrue("DB row", AppRunner.idleUntil(() -> stored[0] != null, 10000));
        assertEquals(value, stored[0].getExtraJsonObject().optDouble("layer_scale"), 1e-6);

        // Reset puts the renderer's defaults on the sliders, the renderer and the row.
        double reset = view.mRenderer.getDefaultParams().optDouble("layer_scale");
        panel.findViewById(R.id.button_reset).performClick();
        AppRunner.idle(1200);
        assertEquals(reset, layerScale.getProgress() * 1.0 / layerScale.getMax(), 0.01);
        assertEquals(reset * 0.04f, view.mRenderer.getBgRender().getFilters().get(0).mMaxScaleValue, 1e-6);
        stored[0] = null;
        WallpaperDataManager.loadWallpaper("w5", (e, wallpaper) -> stored[0] = wallpaper);
        assertTrue("DB row", AppRunner.idleUntil(() -> stored[0] != null, 10000));
        assertEquals(reset, stored[0].getExtraJsonObject().optDouble("layer_scale"), 1e-6);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
