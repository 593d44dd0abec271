/*
 * Checks the Liked wallpapers screen opened from the drawer. It first expects its empty view, then
 * stores likes for w2 and w9 through WallpaperDataManager and opens the screen again to see
 * exactly those two rows.
 */
package motivation.reflectly.real4dwallpaper.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.HashSet;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.details.WallpaperListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's liked wallpapers: empty at first, then the wallpapers the user liked. */
@RunWith(RobolectricTestRunner.class)
public class LikedListTest {

    @Test
    public void likedListShowsWhatWasLiked() {
        Activity main = AppRunner.openMain();
        Screens.awaitServerCatalogue();
        Activity screen = Screens.fromDrawer(main, "Liked wallpapers");
        assertTrue(screen instanceof WallpaperListActivity);
        assertEquals("My favorites", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        // The list loads asynchronously, so the empty view is waited for before it is asserted.
        AppRunner.idleUntil(() -> screen.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
        // Closes the first list screen and clears finished activities so that the second
        // fromDrawer follows the newly opened screen.
        screen.findViewById(R.id.back).performClick();
        AppRunner.destroyFinished();

        // Liked in the preview (its heart button stores the like like this).
        int[] stored = {0};
        for (String id : Arrays.asList("w2", "w9")) {
            // loadWallpaper hands the row back in a callback; the count lives in an array because
            // the lambda can only capture an effectively final variable.
            WallpaperDataManager.loadWallpaper(id, (e, wallpaper) -> {
                wallpaper.setLike(true);
                WallpaperDataManager.updateWallpaperLike(wallpaper);
                stored[0]++;
            });
        }
        // Both likes are queued before the list asks the DB (one task queue).
        AppRunner.idleUntil(() -> stored[0] == 2, 10000);
        Activity liked = Screens.fromDrawer(main, "Liked wallpapers");
        RecyclerView list = liked.findViewById(R.id.recyclerView);
        AppRunner.idleUntil(() -> AppRunner.rows(list).size() == 2, 10000);
        // Only membership is checked, not the order of the two rows.
        assertEquals(new HashSet<>(Arrays.asList("w2", "w9")), new HashSet<>(AppRunner.rows(list)));
        assertEquals(View.INVISIBLE, liked.findViewById(R.id.empty).getVisibility());
    }
}
