/*
 * Sets the install-day count to 9 with a stored last date other than today, so opening the main
 * screen counts today and reaches 10, and the search button shows. The test then opens the search
 * screen, types into its box and compares the rows with a LIKE query on the same catalogue.
 */
package motivation.reflectly.real4dwallpaper.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.details.WallpaperListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start counts install days; from the tenth the main screen offers search, which lists
 * the catalogue rows whose names or keywords hold the typed text.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchShowsFromTheTenthDayAndFindsByNameAndKeyword() {
        // Nine days counted so far, the last one before today.
        AppPreference.putInt("installDayCount", 9);
        AppPreference.putString("installDayLastDate", "2020-0101");
        Activity main = AppRunner.openMain();
        // The new day was counted on start: 9 became 10, the threshold at which search shows.
        assertEquals(10, AppPreference.intValue("installDayCount", 0));
        View search = main.findViewById(R.id.search);
        assertEquals(View.VISIBLE, search.getVisibility());

        search.performClick();
        Activity screen = AppRunner.follow(main);
        assertTrue(screen instanceof WallpaperListActivity);
        EditText box = screen.findViewById(R.id.search);
        assertEquals(View.VISIBLE, box.getVisibility());
        // The list screen shows the search box in place of its title.
        assertEquals(View.GONE, screen.findViewById(R.id.title).getVisibility());
        RecyclerView list = screen.findViewById(R.id.recyclerView);

        box.setText("car");
        // SQLite's LIKE ignores case for ASCII letters, so names such as "Car" match as well; the
        // filter covers resourceName, name and keywords of enabled rows.
        List<String> expected = Screens.ids("select resourceId from wp_wallpaper where enable=1 and "
                + "(resourceName like '%car%' or name like '%car%' or keywords like '%car%')");
        // More than one match is required, so a list holding a single row cannot pass.
        assertTrue(expected.size() > 1);
        AppRunner.idleUntil(() -> !AppRunner.rows(list).isEmpty(), 10000);
        assertEquals(new HashSet<>(expected), new HashSet<>(AppRunner.rows(list)));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.empty).getVisibility());

        // No row holds this text, so the list must empty and the empty view show.
        box.setText("no such wallpaper");
        AppRunner.idleUntil(() -> AppRunner.rows(list).isEmpty(), 10000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
    }
}
