package motivation.reflectly.real4dwallpaper.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.services.gpuimage.WallpaperSettings;
import motivation.reflectly.real4dwallpaper.splash.SplashActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The theme button drawn on the wallpaper opens the app, or shows the next downloaded
 * wallpaper; the engine also switches on a timer or when the screen goes off, as the settings
 * (saved in the app's process) say.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperHost.ShadowScreen.class)
public class WallpaperSwitchTest {
    private static final int RED = 0xffdc3c28;
    private static final int BLUE = 0xff285adc;
    private static final int GREEN = 0xff28a046;

    private static float buttonX() {
        return WallpaperSettings.buttonLeftPadding + WallpaperSettings.buttonWidth / 2f;
    }

    private static float buttonY() {
        return WallpaperSettings.buttonTopPadding + WallpaperSettings.buttonHeight / 2f;
    }

    @Test
    public void themeButtonOpensTheApp() throws Exception {
        WallpaperHost host = WallpaperHost.show(AppWallpaperService.class, false);
        host.tap(20, 20);
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
        host.tap(buttonX(), buttonY());
        Intent opened = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromSelf", false));
        host.detach();
    }

    @Test
    public void switchesToTheNextUnlockedDownload() throws Exception {
        Wallpaper red = WallpaperHost.download("w1");
        Wallpaper blue = WallpaperHost.download("w2");
        Wallpaper green = WallpaperHost.download("w3");
        WallpaperSettings settings = WallpaperSettings.getSettings();
        settings.setSwitchNext(true);
        WallpaperSettings.save(settings);
        AppWallpaperService.setCurrentWallpaper(red);
        WallpaperHost host = WallpaperHost.show(AppWallpaperService.class, false);
        assertEquals(RED, host.nextFrame().getPixel(5, 5));

        // Without a subscription only unlocked downloads take turns: the blue one.
        unlock(blue, true);
        host.tap(buttonX(), buttonY());
        assertEquals(BLUE, awaitShown(host, "w2"));

        // Timed switching, chosen in the app's process: only the broadcast reaches the engine's
        // process (its EventBus is another one).
        unlock(blue, false);
        unlock(green, true);
        EventBus.getDefault().unregister(host.engine);
        settings.setSwitchMode(WallpaperSettings.SwitchMode.Time);
        settings.setSwitchTime(1);
        WallpaperSettings.save(settings);
        EventBus.getDefault().register(host.engine);
        AppRunner.idle(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(GREEN, awaitShown(host, "w3"));

        // Switching when the screen goes off. The timer's last run switches nothing new (the red
        // one is the only choice) and it runs no more.
        unlock(green, false);
        unlock(red, true);
        settings.setSwitchMode(WallpaperSettings.SwitchMode.LockScreen);
        WallpaperSettings.save(settings);
        AppRunner.idle(1000);
        AppRunner.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(RED, awaitShown(host, "w1"));
        AppRunner.idle(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        unlock(red, false);
        unlock(blue, true);
        AppRunner.idle(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AppRunner.idle(300);
        assertEquals("w1", AppWallpaperService.getCurrentWallpaper().getResourceId());
        host.detach();
    }

    private static void unlock(Wallpaper wallpaper, boolean unlocked) {
        wallpaper.setUnlocked(unlocked);
        WallpaperDataManager.updateWallpaperUnlockStatus(wallpaper);
        WallpaperHost.load(wallpaper.getResourceId());
    }

    /** Waits until the engine has made the wallpaper current and returns the colour it draws. */
    private static int awaitShown(WallpaperHost host, String id) {
        AppRunner.idleUntil(() -> id.equals(AppWallpaperService.getCurrentWallpaper().getResourceId()), 10000);
        AppRunner.idle(100);
        host.nextFrame();
        return host.nextFrame().getPixel(5, 5);
    }
}
