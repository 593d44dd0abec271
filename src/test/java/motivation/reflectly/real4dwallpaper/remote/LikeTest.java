package motivation.reflectly.real4dwallpaper.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicReference;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.details.WallpaperPreviewActivity;
import motivation.reflectly.real4dwallpaper.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A like in the preview is stored in the catalogue and posted to the fixed like address,
 * which the setting sends to the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {

    @Test
    public void likeInThePreviewIsStoredAndReported() {
        MainActivity main = AppRunner.openMain();
        // The Hot tab, once the server's catalogue (hottest: w18, 990) is in use.
        RecyclerView hot = AppRunner.tab(main, -1);
        assertTrue(AppRunner.idleUntil(() -> AppRunner.app().getSharedPreferences("wallpaper_data", Context.MODE_PRIVATE)
                .getInt("dbFilePath_version", 1) == 6 && AppRunner.rows(hot).size() == 19, 20000));
        AppRunner.idle(100);
        hot.getChildAt(0).performClick();
        Activity preview = AppRunner.follow(main);
        assertTrue(preview instanceof WallpaperPreviewActivity);
        // The preview sorts the list it was given on a thread of its own, then shows the page.
        AppRunner.idleUntil(() -> preview.findViewById(R.id.collect) != null, 10000);

        TextView collect = preview.findViewById(R.id.collect);
        collect.performClick();
        assertEquals("991", collect.getText().toString());
        AtomicReference<Wallpaper> stored = new AtomicReference<>();
        AppRunner.idleUntil(() -> {
            WallpaperDataManager.loadWallpaper("w18", (e, w) -> stored.set(w));
            AppRunner.idle(50);
            return stored.get() != null && stored.get().isLike();
        }, 10000);
        assertTrue(stored.get().isLike());
        assertEquals(991, stored.get().getHot());
        assertTrue(AppRunner.idleUntil(() -> LocalServer.records("like").contains("\"id\": \"w18\", \"p\": \"sssc\""), 10000));
    }
}
