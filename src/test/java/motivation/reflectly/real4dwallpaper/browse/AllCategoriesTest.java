/*
 * Opens the main screen as a returning user and waits for the server catalogue through Screens,
 * then reaches All categories from the drawer. The first test checks that the ViewPager has one
 * page for each category whose sort_index is not -1 and that every title is visible, then taps two
 * tabs and compares each tab's list with the enabled wallpapers of that category. The second test
 * recreates the screen first and finds the new instance before tapping a tab. The expected values
 * come from Screens.ids queries on wp_category and wp_wallpaper.
 */
package motivation.reflectly.real4dwallpaper.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.viewpager.widget.ViewPager;

import java.util.HashSet;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.category.AllCategoriesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's all categories: a tab per catalogue category, each listing its wallpapers. */
@RunWith(RobolectricTestRunner.class)
public class AllCategoriesTest {

    /**
     * Runs after each test so that no activity the runner started stays alive into the next test.
     */
    @After
    public void leave() {
        AppRunner.closeAll();
    }

    @Test
    public void everyCategoryHasATabListingItsWallpapers() {
        Activity main = AppRunner.openMain();
        Screens.awaitServerCatalogue();
        Activity screen = Screens.fromDrawer(main, "All categories");
        assertTrue(screen instanceof AllCategoriesActivity);
        View window = screen.getWindow().getDecorView();
        ViewPager pages = screen.findViewById(R.id.viewPager);
        // The pager gets its adapter only after the categories load, so the test waits up to 10 s;
        // otherwise getAdapter().getCount() below would throw a NullPointerException.
        AppRunner.idleUntil(() -> pages.getAdapter() != null, 10000);

        // Both queries use the same where and order by clauses, so titles.get(i) and ids.get(i)
        // name the same category; the tab taps below assume tab i is row i.
        List<String> titles = Screens.ids("select title from wp_category where sort_index != -1 order by sort_index");
        List<String> ids = Screens.ids("select id from wp_category where sort_index != -1 order by sort_index");
        assertEquals(titles.size(), pages.getAdapter().getCount());
        for (String title : titles) {
            assertNotNull(title, AppRunner.text(window, title));
        }
        // Tab 3 needs at least four listed categories, or titles.get(3) throws
        // IndexOutOfBoundsException.
        for (int tab : new int[] {0, 3}) {
            AppRunner.tap(window, titles.get(tab));
            List<String> expected = Screens.ids("select resourceId from wp_wallpaper where enable=1 and category=" + ids.get(tab));
            // FragmentPagerAdapter tags the fragments it adds as android:switcher:<pager
            // id>:<position>. The page's fragment exists only once the tap has brought that page
            // in.
            RecyclerView list = ((FragmentActivity) screen).getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab).getView().findViewById(R.id.recyclerView);
            // Compares sets, so row order and duplicates don't count. Waiting before asserting
            // gives time for the load, and the assertion then names the failing tab by its title.
            AppRunner.idleUntil(() -> new HashSet<>(AppRunner.rows(list)).equals(new HashSet<>(expected)), 10000);
            assertEquals(titles.get(tab), new HashSet<>(expected), new HashSet<>(AppRunner.rows(list)));
        }
    }

    /** After the screen is recreated (a rotation), the user taps another category's tab and sees its wallpapers. */
    @Test
    public void anotherTabListsItsWallpapersAfterTheScreenIsRecreated() {
        Activity main = AppRunner.openMain();
        Screens.awaitServerCatalogue();
        Activity before = Screens.fromDrawer(main, "All categories");
        AppRunner.idleUntil(() -> ((ViewPager) before.findViewById(R.id.viewPager)).getAdapter() != null, 10000);
        before.recreate();
        AppRunner.idle(300);
        // recreate() builds a new instance that AppRunner's controllers don't track, so the test
        // takes it from the resumed activities and excludes the old one.
        FragmentActivity screen = (FragmentActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(a -> a instanceof AllCategoriesActivity && a != before).findFirst().get();
        ViewPager pages = screen.findViewById(R.id.viewPager);
        AppRunner.idleUntil(() -> pages.getAdapter() != null, 10000);

        List<String> titles = Screens.ids("select title from wp_category where sort_index != -1 order by sort_index");
        List<String> ids = Screens.ids("select id from wp_category where sort_index != -1 order by sort_index");
        AppRunner.tap(screen.getWindow().getDecorView(), titles.get(1));
        List<String> expected = Screens.ids("select resourceId from wp_wallpaper where enable=1 and category=" + ids.get(1));
        // Tag position 1 matches the tab tapped above on the recreated screen.
        RecyclerView list = screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":1").getView().findViewById(R.id.recyclerView);
        AppRunner.idleUntil(() -> new HashSet<>(AppRunner.rows(list)).equals(new HashSet<>(expected)), 10000);
        assertEquals(titles.get(1), new HashSet<>(expected), new HashSet<>(AppRunner.rows(list)));
    }
}
