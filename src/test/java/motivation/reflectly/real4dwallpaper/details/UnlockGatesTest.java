package motivation.reflectly.real4dwallpaper.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.DiamondInfo;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The unlock gates (PreviewWallpaperInfoLayout.unlockWallpaper) for a user without VIP: watch an ad,
 * VIP only, diamonds (too few, enough). One method, as the app's statics outlive a test method.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurfaceView.class)
public class UnlockGatesTest {

    @Test
    public void adVipAndDiamondGates() {
        Activity main = AppRunner.openMain();
        RecyclerView grid = PreviewScreens.grid(main, PreviewScreens.TAB_FOR_YOU);
        List<Wallpaper> list = PreviewScreens.list(grid);

        // Watch an ad: the stand-in's rewarded ad reports the reward, then the wallpaper is applied.
        Activity preview = PreviewScreens.tap(main, grid, "w2");
        PreviewScreens.page(preview).findViewById(R.id.textView13).performClick();
        PreviewScreens.assertPicker(AppWallpaperService.class, "w2");

        // VIP only: the subscription screen opens for this wallpaper; nothing is applied.
        View page = PreviewScreens.swipeTo(preview, PreviewScreens.indexOf(list, "w4"));
        page.findViewById(R.id.textView13).performClick();
        Intent subscribe = awaitSubscription();
        assertEquals("set_wallpaper", subscribe.getStringExtra("source"));
        assertEquals("w4", ((Wallpaper) subscribe.getParcelableExtra("wallpaper")).getResourceId());
        AppRunner.idle(300);
        assertFalse(AppRunner.idleUntil(() -> shadowNextPicker() != null, 500));
        preview.finish();
        AppRunner.destroyFinished();

        // Diamonds: 30 for this one (the catalogue's price).
        grid = PreviewScreens.grid(main, PreviewScreens.TAB_HOT);
        preview = PreviewScreens.tap(main, grid, "w3");
        page = PreviewScreens.page(preview);
        assertEquals("x30", ((TextView) page.findViewById(R.id.unlock_text)).getText().toString());

        // Too few (none): no spend, the subscription screen is offered instead.
        page.findViewById(R.id.textView13).performClick();
        awaitSubscription();
        assertEquals(0, PurchaseRecordManager.getCurrentDiamond());

        // Enough (a gift of 100 through the app's own record): the user confirms the spend; 30 go,
        // the wallpaper is unlocked in the DB and applied.
        PurchaseRecordManager.insertGift(1, 100, "test gift");
        assertTrue(AppRunner.idleUntil(() -> PurchaseRecordManager.getCurrentDiamond() == 100, 10000));
        page.findViewById(R.id.textView13).performClick();
        assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppRunner.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Spend 30 diamonds"), 10000));
        AppRunner.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Unlock");
        PreviewScreens.assertPicker(AppWallpaperService.class, "w3");
        // The spend is written by a DB task.
        AppRunner.idleUntil(() -> PurchaseRecordManager.getCurrentDiamond() == 70, 10000);
        assertEquals(70, PurchaseRecordManager.getCurrentDiamond());
        Object[] stored = new Object[2];
        PurchaseRecordManager.loadAllRecord((e, records) -> stored[0] = records);
        WallpaperDataManager.loadWallpaper("w3", (e, wallpaper) -> stored[1] = wallpaper);
        assertTrue(AppRunner.idleUntil(() -> stored[0] != null && stored[1] != null, 10000));
        @SuppressWarnings("unchecked")
        DiamondInfo spend = ((List<DiamondInfo>) stored[0]).get(0);
        assertEquals(2, spend.getType());
        assertEquals(30, spend.getCount());
        assertTrue(((Wallpaper) stored[1]).isUnlocked());
    }

    private static Intent awaitSubscription() {
        return PreviewScreens.awaitStarted("subscription screen", intent -> intent.getComponent() != null
                && SubscriptionActivity.class.getName().equals(intent.getComponent().getClassName()));
    }

    private static Intent shadowNextPicker() {
        Intent intent = org.robolectric.Shadows.shadowOf(AppRunner.app()).getNextStartedActivity();
        return intent != null && PreviewScreens.PICKER.equals(intent.getAction()) ? intent : null;
    }
}
