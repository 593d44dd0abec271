/*
 * A single Robolectric test walks the app's wallpaper engine through each kind of wallpaper in
 * turn: nothing stored, a static image, a canvas render, video on two players, layered 4D and a
 * Unity scene. Each step stores a catalogue wallpaper as current through AppWallpaperService and
 * shows an engine with WallpaperHost, whose surface keeps posted frames. The test then reads
 * pixels from a frame or follows the chosen renderer's private fields by reflection. The current
 * wallpaper and the settings carry from step to step, so the order matters. Each host is detached
 * before the next is shown, except the last.
 */
package motivation.reflectly.real4dwallpaper.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;

import java.io.File;

import lib.common.media.WallpaperConfig;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperServiceA;
import motivation.reflectly.real4dwallpaper.services.WallpaperManager;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.FireworksAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.FireworksRender;
import motivation.reflectly.real4dwallpaper.services.gpuimage.GPUImageBlendButton;
import motivation.reflectly.real4dwallpaper.services.gpuimage.GPUImageBlendChild;
import motivation.reflectly.real4dwallpaper.services.gpuimage.Wallpaper4dRenderer;
import motivation.reflectly.real4dwallpaper.services.gpuimage.WallpaperSettings;
import motivation.reflectly.real4dwallpaper.services.renderer.CanvasRenderer;
import motivation.reflectly.real4dwallpaper.services.renderer.DynamicRenderer;
import motivation.reflectly.real4dwallpaper.services.renderer.ImageRenderer;
import motivation.reflectly.real4dwallpaper.services.renderer.ParallaxRenderer;
import motivation.reflectly.real4dwallpaper.services.renderer.VideoRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The system binds the app's wallpaper service and attaches an engine with a surface; the
 * engine adopts the stored wallpaper and draws it with the renderer of its mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperHost.ShadowScreen.class)
public class LiveWallpaperTest {

    @Test
    public void engineDrawsTheStoredWallpaperByItsMode() throws Exception {
        // Nothing stored yet: the placeholder canvas says so in white on black, with the theme button.
        long screenReceivers = screenReceivers();
        // With preview false this is the home-screen engine; with nothing stored it falls back to
        // the placeholder CanvasRenderer.
        WallpaperHost host = WallpaperHost.show(AppWallpaperService.class, false);
        assertTrue(host.renderer() instanceof CanvasRenderer);
        Bitmap frame = host.nextFrame();
        assertEquals(Color.BLACK, frame.getPixel(5, 5));
        // Scans the middle horizontal third across the full width, so for a 480-pixel-high frame
        // that is rows 160 to 319; the text only has to yield more than 50 pure white pixels.
        assertTrue(countPixels(frame, 0, frame.getHeight() / 3, frame.getWidth(), frame.getHeight() * 2 / 3, Color.WHITE) > 50);
        // Samples the centre of the theme button's rectangle, computed from the padding and size
        // held in WallpaperSettings, and needs a strong blue channel there.
        assertTrue(Color.blue(frame.getPixel(WallpaperSettings.buttonLeftPadding + WallpaperSettings.buttonWidth / 2,
                WallpaperSettings.buttonTopPadding + WallpaperSettings.buttonHeight / 2)) > 200);
        // Destroying the engine must also unregister the renderer's screen-on receiver, so the
        // count falls back to the value taken before show.
        host.detach();
        // The render's screen receiver goes with it.
        assertEquals(screenReceivers, screenReceivers());

        // Static: applied through the app, the system shows its preview engine and then, once the
        // user sets it, the home-screen engine, which takes it over as the current wallpaper.
        Wallpaper red = WallpaperHost.download("w1");
        // The app does not draw the wallpaper itself here; it starts the system chooser, naming
        // AppWallpaperService as the live wallpaper component.
        WallpaperManager.startPreview(red);
        Intent picker = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", picker.getAction());
        assertEquals(new ComponentName(AppRunner.app(), AppWallpaperService.class),
                picker.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
        // The preview engine (preview true) draws the wallpaper handed to startPreview before it
        // becomes current.
        WallpaperHost preview = WallpaperHost.show(AppWallpaperService.class, true);
        assertTrue(preview.renderer() instanceof ImageRenderer);
        assertEquals(0xffdc3c28, preview.nextFrame().getPixel(5, 5));
        // The home engine is shown while the preview engine still runs, as the system does once
        // the user confirms; only then does w1 become the current wallpaper.
        host = WallpaperHost.show(AppWallpaperService.class, false);
        preview.detach();
        assertEquals("w1", AppWallpaperService.getCurrentWallpaper().getResourceId());
        // A second pixel, away from the corner, checks that the whole image fills the frame, not
        // just its edge.
        assertEquals(0xffdc3c28, host.nextFrame().getPixel(160, 100));
        host.detach();

        // Canvas: the customName's render with the config its panel saved.
        Wallpaper fireworks = WallpaperHost.download("w15");
        FireworksRender.Config config = new FireworksRender.Config();
        config.bgColor = 0xff00aa00;
        // The config is saved before the engine is created, so the render reads the green
        // background when it starts.
        new FireworksAdjustLayout(AppRunner.app()).saveConfig(AppRunner.app(), config);
        AppWallpaperService.setCurrentWallpaper(fireworks);
        host = WallpaperHost.show(AppWallpaperService.class, false);
        // Two reflective hops: the renderer's mCurrentDraw, then that object's mRender.
        assertTrue(WallpaperHost.field(WallpaperHost.field(host.renderer(), "mCurrentDraw"), "mRender") instanceof FireworksRender);
        assertEquals(0xff00aa00, host.nextFrame().getPixel(0, 0));
        host.detach();

        // Video: Android's player, fed by the host's decoder, plays muted; a clip the probe found
        // unsupported goes to the ijkplayer stand-in instead, in the same process.
        Wallpaper ocean = WallpaperHost.download("w9");
        // ShadowMediaPlayer only plays sources registered this way; the info gives a 1000 ms clip
        // with a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ocean.getVideoPath()), new ShadowMediaPlayer.MediaInfo(1000, 10));
        AppWallpaperService.setCurrentWallpaper(ocean);
        host = WallpaperHost.show(AppWallpaperService.class, false);
        assertTrue(host.renderer() instanceof VideoRenderer);
        // The renderer wraps the platform MediaPlayer; its player field is the instance under
        // test.
        MediaPlayer player = (MediaPlayer) WallpaperHost.field(WallpaperHost.field(host.renderer(), "mMediaPlayer"), "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // A left volume of zero is how the muted playback shows on the shadow.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        host.detach();

        Wallpaper movie = WallpaperHost.download("w10");
        // Marking the clip as unsupported in its extra JSON makes the renderer pick the IJKImpl
        // player rather than MediaPlayer.
        movie.setExtra("{\"supportVideo\":false}");
        AppWallpaperService.setCurrentWallpaper(movie);
        host = WallpaperHost.show(AppWallpaperService.class, false);
        assertEquals("IJKImpl", WallpaperHost.field(host.renderer(), "mMediaPlayer").getClass().getSimpleName());
        // isPrepared is read as a boxed Boolean, so it is compared with equals rather than
        // asserted directly.
        assertEquals(true, WallpaperHost.field(host.renderer(), "isPrepared"));
        host.detach();

        // 4D: the layers load into the GPUImage blend filter, which draws through the PixelBuffer.
        Wallpaper space = WallpaperHost.download("w7");
        AppWallpaperService.setCurrentWallpaper(space);
        host = WallpaperHost.show(AppWallpaperService.class, false);
        assertTrue(host.renderer() instanceof ParallaxRenderer);
        Wallpaper4dRenderer renderer = (Wallpaper4dRenderer) WallpaperHost.field(host.renderer(), "mRenderer");
        // The renderer loads the layers on a thread of its own.
        AppRunner.idleUntil(() -> !(boolean) field(renderer, "mChanged"), 10000);
        assertEquals("w7", renderer.getWallpaper().getResourceId());
        // A blend filter that is no longer reset means the layers have reached it.
        assertFalse(renderer.mBlendFilter.isReset());
        assertEquals(false, WallpaperHost.field(renderer, "mChanged"));
        Bitmap background = (Bitmap) WallpaperHost.field(renderer, "mBackgroundBitmap");
        // The loaded background must be mostly blue: more than 80 blue and less than 40 red at (5,
        // 5).
        assertTrue(Color.blue(background.getPixel(5, 5)) > 80 && Color.red(background.getPixel(5, 5)) < 40);
        assertTrue(themeButtonShown(renderer));
        // Turned off in the settings, the theme button leaves the 4D wallpaper too.
        WallpaperSettings settings = WallpaperSettings.getSettings();
        settings.setSwitchTheme(false);
        // The renderer picks up the saved settings on its own schedule, hence the wait that
        // follows.
        WallpaperSettings.save(settings);
        AppRunner.idleUntil(() -> !themeButtonShown(renderer), 10000);
        assertFalse(themeButtonShown(renderer));
        host.detach();

        // Dynamic: its own service; the Unity player gets the surface and the scene to load.
        Wallpaper cube = WallpaperHost.download("w11");
        // w11 is routed to the separate AppWallpaperServiceA, which is why the engine below is
        // shown from that class.
        assertSame(AppWallpaperServiceA.class, AppWallpaperService.getServiceClass(AppRunner.app(), cube));
        AppWallpaperService.setCurrentWallpaper(cube);
        String[] loaded = new String[1];
        // The callback is set before the engine is shown, so the scene name is captured when the
        // Unity player loads it.
        WallpaperConfig.setWallpaperUpdateCallback(s -> loaded[0] = WallpaperConfig.currentScene());
        host = WallpaperHost.show(AppWallpaperServiceA.class, false);
        assertTrue(host.renderer() instanceof DynamicRenderer);
        assertEquals("GravityCube", loaded[0]);
        assertTrue(new File(WallpaperConfig.currentScenePath()).isFile());
        // A home-screen engine, so the Unity side must not report preview mode.
        assertFalse(WallpaperConfig.isPreview());
        // The Unity player must draw on the very surface the host gave the engine.
        assertSame(host.surface, WallpaperHost.field(WallpaperHost.field(host.renderer(), "mUnityPlayer"), "mSurface"));
        // Not detached: a dynamic renderer ends its process when destroyed.
    }

    /**
     * Counts every receiver the app has registered whose filter includes ACTION_SCREEN_ON.
     */
    private static long screenReceivers() {
        return shadowOf(AppRunner.app()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(Intent.ACTION_SCREEN_ON)).count();
    }

    /**
     * Wraps the checked exception so the reflective read can be used inside the idleUntil lambda.
     */
    private static Object field(Object owner, String name) {
        try {
            return WallpaperHost.field(owner, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only if some layer is a GPUImageBlendButton with enable set; an empty filter list gives
     * false.
     */
    private static boolean themeButtonShown(Wallpaper4dRenderer renderer) {
        for (GPUImageBlendChild layer : renderer.mBlendFilter.getFilters()) {
            if (layer instanceof GPUImageBlendButton && layer.enable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts exact colour matches in the half-open box [left, right) by [top, bottom); an empty
     * box gives 0.
     */
    private static int countPixels(Bitmap frame, int left, int top, int right, int bottom, int color) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (frame.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }
}
