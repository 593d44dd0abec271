/*
 * Stamps three wallpapers with increasing watch times through WallpaperDataManager, opens Recently
 * viewed from the drawer and checks their order, newest first. It then clears the history through
 * the trash button and its dialog, and checks the list, the empty view and the database.
 */
package motivation.reflectly.real4dwallpaper.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.details.WatchedWallpaperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's recently viewed list, newest first, and clearing it. */
@RunWith(RobolectricTestRunner.class)
public class WatchHistoryTest {

    @Test
    public void historyListsViewedWallpapersNewestFirstAndClears() {
        Activity main = AppRunner.openMain();
        Screens.awaitServerCatalogue();
        // Viewed in the preview (which stamps each wallpaper it shows like this), w7 last.
        long now = System.currentTimeMillis();
        String[] viewed = {"w3", "w12", "w7"};
        for (int i = 0; i < viewed.length; i++) {
            Wallpaper wallpaper = new Wallpaper();
            wallpaper.setResourceId(viewed[i]);
            // w3 gets now, w12 now+1 and w7 now+2, so newest first gives w7, w12, w3.
            WallpaperDataManager.updateWallpaperWatchTime(wallpaper, now + i);
        }
        // Lets the queued writes reach the database before the screen queries it.
        AppRunner.idle(100);

        Activity screen = Screens.fromDrawer(main, "Recently viewed");
        assertTrue(screen instanceof WatchedWallpaperActivity);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        AppRunner.idleUntil(() -> AppRunner.rows(list).size() == 3, 10000);
        // The order is compared exactly here, unlike the set checks of the other list tests.
        assertEquals(Arrays.asList("w7", "w12", "w3"), AppRunner.rows(list));
        assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());

        screen.findViewById(R.id.trash).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(AppRunner.text(ask.getWindow().getDecorView(), "Clear your viewing history?") != null);
        AppRunner.tap(ask.getWindow().getDecorView(), "Clear");
        AppRunner.idleUntil(() -> AppRunner.rows(list).isEmpty(), 10000);
        assertEquals(0, AppRunner.rows(list).size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
        // Clearing must reset the stored watch times, not only empty the list.
        assertEquals(0, Screens.ids("select resourceId from wp_wallpaper where watch_time>0").size());
    }
}
