package motivation.reflectly.real4dwallpaper.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's appInfo.json names catalogue version 6 (the app ships 5): at the start the app
 * downloads the db zip, unpacks it, switches WallpaperDataManager to the new file, carries the
 * unlocked wallpapers over, and the Hot tab refreshes to the new catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueUpdateTest {

    @Test
    public void newerCatalogueReplacesTheShippedOne() {
        LocalServer.ensure();
        // Before this start the user had unlocked w3 in the shipped catalogue.
        AtomicReference<Wallpaper> w3 = new AtomicReference<>();
        WallpaperDataManager.loadWallpaper("w3", (e, wallpaper) -> w3.set(wallpaper));
        AppRunner.idleUntil(() -> w3.get() != null, 10000);
        w3.get().setUnlocked(true);
        WallpaperDataManager.updateWallpaperUnlockStatus(w3.get());

        MainActivity main = AppRunner.openMain();
        SharedPreferences data = AppRunner.app().getSharedPreferences("wallpaper_data", 0);
        assertTrue(AppRunner.idleUntil(() -> data.getInt("dbFilePath_version", 1) == 6, 20000));
        File db = new File(data.getString("dbFilePath", ""));
        assertTrue(db.isFile() && db.getParentFile().getName().startsWith("wallpaper-6-"));

        RecyclerView hot = AppRunner.tab(main, -1);
        assertTrue(AppRunner.rows(hot).toString(), AppRunner.idleUntil(() -> AppRunner.rows(hot).size() == 19, 10000));
        assertEquals("w18", AppRunner.rows(hot).get(0));

        List<String> unlocked = new ArrayList<>();
        WallpaperDataManager.loadUnlockedWallpapers((e, list) -> list.forEach(w -> unlocked.add(w.getResourceId())));
        AppRunner.idleUntil(() -> !unlocked.isEmpty(), 10000);
        assertEquals(List.of("w3"), unlocked);
    }
}
