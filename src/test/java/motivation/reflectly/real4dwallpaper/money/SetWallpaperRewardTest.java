package motivation.reflectly.real4dwallpaper.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.live.WallpaperHost;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.unlock.NewRewardDialog;
import motivation.reflectly.real4dwallpaper.unlock.RPermissionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Back from the system picker after setting a wallpaper, the task
 * pays its diamonds and the two-step offer (storage permission, then the two_step product) shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperHost.ShadowScreen.class)
public class SetWallpaperRewardTest {
    private static final String PICKER = "android.service.wallpaper.CHANGE_LIVE_WALLPAPER";

    @Test
    public void settingAWallpaperPaysOnceAndOffersTheTwoStepPlan() throws Exception {
        Activity main = AppRunner.openMain();
        Shop.closeTasks();
        // The first recommended wallpaper (free), then Set.
        Activity preview = Shop.openFirstWallpaper(main);
        AppRunner.idle(700);
        preview.findViewById(R.id.textView13).performClick();
        // An interstitial, the download, then the picker.
        Intent picker = AppRunner.lastStarted(PICKER);
        assertEquals(PICKER, picker.getAction());
        // Leaving for the picker alone pays nothing: the wallpaper is not set yet.
        returnTo(preview);
        assertNull(Shop.shown(RPermissionDialog.class));
        assertEquals(0, Shop.balance());

        preview.findViewById(R.id.textView13).performClick();
        AppRunner.lastStarted(PICKER);
        // The system picker previews it; the user sets it, and the home screen's engine starts.
        WallpaperHost.show(AppWallpaperService.class, true).detach();
        WallpaperHost.show(AppWallpaperService.class, false);
        returnTo(preview);
        AppRunner.idle(1200);
        NewRewardDialog reward = Shop.shown(NewRewardDialog.class);
        assertNotNull(reward);
        assertTrue(Shop.screen(reward).contains("#count \"+2\""));
        // The balance is written by a DB task.
        AppRunner.idleUntil(() -> Shop.balance() == 2, 10000);
        assertEquals(2, Shop.balance());
        assertEquals(List.of("1 2 Set a wallpaper"), Shop.records());

        // Step one: storage permission; step two unlocks whatever the user answered.
        RPermissionDialog offer = Shop.shown(RPermissionDialog.class);
        View step1 = offer.findViewById(R.id.button1);
        View step2 = offer.findViewById(R.id.button2);
        assertTrue(Shop.screen(offer).contains("$0.49 for a 3-day trial,then $39.99/week"));
        assertTrue(step1.isEnabled());
        assertFalse(step2.isEnabled());
        step1.performClick();
        String[] asked = shadowOf(preview).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked));
        shadowOf(AppRunner.app()).grantPermissions(asked);
        preview.onRequestPermissionsResult(1018, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppRunner.idle(500);
        assertFalse(step1.isEnabled());
        assertTrue(step2.isEnabled());
        // Step two buys vip.week.b; the billing stand-in answers unpaid and the offer closes.
        step2.performClick();
        AppRunner.idle(500);
        assertFalse(offer.isShowing());
        assertFalse(BusinessPayment.isPurchaseValid());

        // Setting it again the same day pays nothing more.
        preview.findViewById(R.id.textView13).performClick();
        assertEquals(PICKER, AppRunner.lastStarted(PICKER).getAction());
        returnTo(preview);
        assertEquals(2, Shop.balance());
        assertEquals(1, Shop.records().size());
    }

    /** The user leaves the screen for another app's (the system picker) and comes back. */
    private static void returnTo(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppRunner.idle(300);
    }
}
