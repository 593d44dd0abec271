package motivation.reflectly.real4dwallpaper.money;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.bean.DiamondInfo;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.diamond.DiamondTaskDialog;
import motivation.reflectly.real4dwallpaper.unlock.NewRewardDialog;

import org.robolectric.shadows.ShadowDialog;

/** What the money tests look at and do: the dialogs on screen, the rewards, the purchase table. */
final class Shop {
    private Shop() {
    }

    /** The diamond-task dialog the main screen offers at start (from a thread of its own). */
    static DiamondTaskDialog taskDialog() {
        AppRunner.idleUntil(() -> shown(DiamondTaskDialog.class) != null, 10000);
        return shown(DiamondTaskDialog.class);
    }

    /** The user closes the diamond-task dialog the main screen offers at start. */
    static void closeTasks() {
        taskDialog().findViewById(R.id.close).performClick();
    }

    /** The drawer's daily reward: the reward dialog counts up, the user takes the diamonds. */
    static void takeDailyReward(Activity main) {
        int before = balance();
        main.findViewById(R.id.left_menu).performClick();
        main.findViewById(R.id.menu_daily).performClick();
        AppRunner.idle(1200);
        shown(NewRewardDialog.class).findViewById(R.id.button_yes).performClick();
        // The balance is written by a DB task.
        AppRunner.idleUntil(() -> balance() > before, 10000);
    }

    /** Taps the first wallpaper of the main screen's current tab; returns its preview screen. */
    static Activity openFirstWallpaper(Activity main) {
        ViewPager tabs = main.findViewById(R.id.viewPager);
        Fragment page = (Fragment) tabs.getAdapter().instantiateItem(tabs, tabs.getCurrentItem());
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        AppRunner.idleUntil(() -> list.getChildCount() > 0, 10000);
        list.getChildAt(0).performClick();
        AppRunner.idle(300);
        Activity preview = AppRunner.follow(main);
        AppRunner.idle(300);
        // The preview sorts the list it was given on a thread of its own, then shows the page.
        AppRunner.idleUntil(() -> preview.findViewById(R.id.textView13) != null, 10000);
        return preview;
    }

    /** The last shown dialog of this type that is still on screen, or null. */
    static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    static String screen(Dialog dialog) {
        return AppRunner.describe(dialog.getWindow().getDecorView());
    }

    /** The rows of the purchase table, newest first, as "type count message". */
    static List<String> records() {
        List<String> rows = new ArrayList<>();
        boolean[] done = new boolean[1];
        PurchaseRecordManager.loadAllRecord((error, list) -> {
            for (DiamondInfo info : list) {
                rows.add(info.getType() + " " + info.getCount() + " " + info.getMessage());
            }
            done[0] = true;
        });
        AppRunner.idleUntil(() -> done[0], 10000);
        return rows;
    }

    static int balance() {
        return AppPreference.intValue("user_diamond_count", 0);
    }
}
