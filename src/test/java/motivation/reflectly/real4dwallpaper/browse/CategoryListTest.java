/*
 * Starts the single category list directly with category 3 in its intent, waits up to 10 s for its
 * rows, and compares them as a set with the enabled wallpapers of category 3.
 */
package motivation.reflectly.real4dwallpaper.browse;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.details.WallpaperListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The single category list, opened with a category as its intent says (no screen of the app
 * starts it with one: README), lists that category's wallpapers.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {

    @Test
    public void categoryListShowsItsWallpapers() {
        Activity main = AppRunner.openMain();
        Screens.awaitServerCatalogue();
        Activity screen = AppRunner.start(new Intent(main, WallpaperListActivity.class).putExtra("category", 3));
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        List<String> expected = Screens.ids("select resourceId from wp_wallpaper where enable=1 and category=3");
        AppRunner.idleUntil(() -> new HashSet<>(AppRunner.rows(list)).equals(new HashSet<>(expected)), 10000);
        // Without this count, an empty query and an empty list would make the set comparison pass
        // trivially.
        assertEquals(2, expected.size());
        assertEquals(new HashSet<>(expected), new HashSet<>(AppRunner.rows(list)));
    }
}
