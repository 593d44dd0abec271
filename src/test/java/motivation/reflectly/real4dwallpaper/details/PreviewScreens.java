package motivation.reflectly.real4dwallpaper.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.function.Predicate;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.adapter.BaseAdapter;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.view.ViewPagerRecyclerView;

/**
 * Steps the preview tests share: a wallpaper tapped in a tab of the main screen, the preview page
 * on screen, a swipe, the intents the app sent.
 */
final class PreviewScreens {
    static final int TAB_HOT = 0;
    static final int TAB_FOR_YOU = 1;
    static final String PICKER = "android.service.wallpaper.CHANGE_LIVE_WALLPAPER";

    private PreviewScreens() {
    }

    /** The grid of a tab of the main screen, after switching to that tab. */
    static RecyclerView grid(Activity main, int tab) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(tab);
        AppRunner.idle(300);
        Fragment fragment = (Fragment) ((FragmentPagerAdapter) pager.getAdapter()).instantiateItem(pager, tab);
        RecyclerView grid = fragment.getView().findViewById(R.id.recyclerView);
        assertTrue("empty grid", AppRunner.idleUntil(() -> grid.getAdapter().getItemCount() > 1, 10000));
        return grid;
    }

    @SuppressWarnings("unchecked")
    static List<Wallpaper> list(RecyclerView grid) {
        return ((BaseAdapter<Wallpaper>) grid.getAdapter()).getData();
    }

    static int indexOf(List<Wallpaper> list, String resourceId) {
        for (int i = 0; i < list.size(); i++) {
            if (resourceId.equals(list.get(i).getResourceId())) {
                return i;
            }
        }
        throw new AssertionError(resourceId + " is not listed");
    }

    /**
     * Taps a wallpaper in a grid of the main screen; returns the preview the app opens, once it
     * shows a page (it sorts the list it was given on a thread of its own).
     */
    static Activity tap(Activity main, RecyclerView grid, String resourceId) {
        int index = indexOf(list(grid), resourceId);
        grid.scrollToPosition(index);
        AppRunner.idle(100);
        grid.findViewHolderForAdapterPosition(index).itemView.performClick();
        Activity preview = AppRunner.follow(main);
        assertTrue("no preview page", AppRunner.idleUntil(() -> page(preview) != null, 10000));
        return preview;
    }

    /** The page the preview shows now. */
    static View page(Activity preview) {
        ViewPagerRecyclerView pager = preview.findViewById(R.id.viewPager);
        return pager.findViewWithTag(pager.getCurrentItem());
    }

    /** Flings the preview's pager to a position and lets it settle; returns the page shown. */
    static View swipeTo(Activity preview, int index) {
        ViewPagerRecyclerView pager = preview.findViewById(R.id.viewPager);
        pager.smoothScrollToPosition(index);
        assertTrue("swipe", AppRunner.idleUntil(() -> pager.getCurrentItem() == index
                && pager.getScrollState() == RecyclerView.SCROLL_STATE_IDLE, 10000));
        AppRunner.idle(100);
        return page(preview);
    }

    /** Lets the app run until it starts an activity the predicate matches (others are skipped). */
    static Intent awaitStarted(String what, Predicate<Intent> match) {
        Intent[] found = new Intent[1];
        assertTrue("no " + what, AppRunner.idleUntil(() -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(AppRunner.app()).getNextStartedActivity()) != null) {
                found[0] = match.test(intent) ? intent : null;
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    /** The system's live-wallpaper picker was asked for the service, with the wallpaper stored. */
    static void assertPicker(Class<? extends AppWallpaperService> service, String resourceId) {
        Intent picker = awaitStarted("live-wallpaper picker", intent -> PICKER.equals(intent.getAction()));
        assertEquals(new ComponentName(AppRunner.app(), service),
                picker.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
        assertEquals(resourceId, AppWallpaperService.getPreviewWallpaper().getResourceId());
    }
}
