/*
 * Checks the main screen's tabs against the catalogue database the app reads, then the paging of
 * the Hot tab. The one test opens the main screen and waits for the server catalogue. For each
 * entry in TABS it taps the title, finds that tab's list through the fragment the ViewPager holds
 * at that position, and compares the list's rows as a set with the ids the SQL filter selects (or
 * the ids in the stub recommend.json). It then stores 40 new wallpapers, pulls Hot down and
 * scrolls to its footer, comparing exact order. page and list resolve a tab's views, and pullDown
 * builds the drag gesture.
 */
package motivation.reflectly.real4dwallpaper.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The 15 tabs of the main screen list the catalogue; pulling a tab down reloads it and its
 * footer appends the next page.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /** Tab title, and the catalogue rows it lists (null: the server's recommend.json). */
    private static final String[][] TABS = {
            {"Hot", "enable=1"},
            {"For You", null},
            {"Dynamic", "resourceMode in (5,6)"},
            {"4D", "resourceMode=2"},
            {"3D", "resourceMode=1"},
            {"Video", "resourceMode=4"},
            {"4K", "resourceMode=0"},
            {"People", "category=1"},
            {"Car", "category=3"},
            {"Nature/Animals", "category=8"},
            {"Cool/Fantasy", "category=9"},
            {"Movies", "category=12"},
            {"Cartoon", "category=13"},
            {"Games", "category=14"},
            {"Other", "category=10"},
    };

    @Test
    public void tabsListTheCatalogueAndPageThroughIt() throws Exception {
        Activity main = AppRunner.openMain();
        Screens.awaitServerCatalogue();
        View screen = main.getWindow().getDecorView();

        // The loop index doubles as the ViewPager position that list(main, tab) looks up, so TABS
        // must keep the on-screen tab order.
        for (int tab = 0; tab < TABS.length; tab++) {
            AppRunner.tap(screen, TABS[tab][0]);
            RecyclerView list = list(main, tab);
            List<String> expected = TABS[tab][1] == null ? recommended()
                    : Screens.ids("select resourceId from wp_wallpaper where " + TABS[tab][1]);
            // Rows are compared as sets because a tab's order isn't checked here; if the wait
            // times out, the assert below reports the difference under the tab's title.
            AppRunner.idleUntil(() -> new HashSet<>(AppRunner.rows(list)).equals(new HashSet<>(expected)), 10000);
            assertEquals(TABS[tab][0], new HashSet<>(expected), new HashSet<>(AppRunner.rows(list)));
        }

        // The catalogue grows by 40 wallpapers hotter than any other (as the recommend feed adds
        // them); pulling the Hot tab down shows the first page of 30, its footer the rest.
        List<String> hotOrder = new ArrayList<>();
        List<Wallpaper> added = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            Wallpaper wallpaper = new Wallpaper();
            wallpaper.setResourceId("new" + i);
            wallpaper.setThumbnail("thumbs/w1.png");
            // new0 gets hot 5000, new1 gets 4999, down to new39 at 4961, so the expected Hot order
            // starts new0, new1, ..., new39.
            wallpaper.setHot(5000 - i);
            added.add(wallpaper);
            hotOrder.add("new" + i);
        }
        // This query runs before updateNewWallpaper below, so it returns only the older rows and
        // the new ids are not counted twice in hotOrder.
        hotOrder.addAll(Screens.ids("select resourceId from wp_wallpaper where enable=1 order by hot desc, update_date desc"));
        WallpaperDataManager.updateNewWallpaper(added);
        AppRunner.tap(screen, "Hot");
        RecyclerView hot = list(main, 0);
        pullDown(main, 0);
        // The first page holds 30 rows, so after the refresh the list must be exactly new0 to
        // new29 in order.
        AppRunner.idleUntil(() -> AppRunner.rows(hot).size() == 30, 10000);
        assertEquals(hotOrder.subList(0, 30), AppRunner.rows(hot));

        // Scrolling to the last adapter position brings the footer into view, which loads the next
        // page; afterwards the whole hotOrder, the last ten new rows and then every older one,
        // must be listed in order.
        hot.scrollToPosition(hot.getAdapter().getItemCount() - 1);
        AppRunner.idleUntil(() -> AppRunner.rows(hot).size() > 30, 10000);
        assertEquals(hotOrder, AppRunner.rows(hot));
        // A second scroll to the footer, with nothing left to load, must make it show the end
        // text.
        hot.scrollToPosition(hot.getAdapter().getItemCount() - 1);
        AppRunner.idleUntil(() -> AppRunner.text(hot, "No more wallpapers") != null, 10000);
        assertTrue(AppRunner.describe(hot), AppRunner.text(hot, "No more wallpapers") != null);
    }

    private static View page(Activity main, int tab) {
        // Finds the tab's fragment by the tag form "android:switcher:<pager id>:<position>" used
        // by FragmentPagerAdapter; a page not created yet gives null here, and getView() then
        // throws.
        return ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab).getView();
    }

    private static RecyclerView list(Activity main, int tab) {
        return page(main, tab).findViewById(R.id.recyclerView);
    }

    /** A finger dragged down over the top of a tab's list. */
    private static void pullDown(Activity main, int tab) {
        View refresh = page(main, tab).findViewById(R.id.refresh_layout);
        long down = SystemClock.uptimeMillis();
        // DOWN at y=50, then 29 MOVE events from y=80 to 1200 in 40 px steps, each timed y ms
        // after the down, then UP at 1200 after 1300 ms.
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 80; y <= 1200; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
    }

    private static List<String> recommended() throws Exception {
        // Reads the stub server's recommend.json from a path relative to the working directory;
        // the ids keep the feed's order, though callers compare them as a set.
        JSONArray feed = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/recommend.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("recommend");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < feed.length(); i++) {
            ids.add(feed.getJSONObject(i).getString("resourceId"));
        }
        return ids;
    }
}
