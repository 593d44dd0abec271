package motivation.reflectly.real4dwallpaper.money;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import org.robolectric.shadows.ShadowDialog;

/** What the money tests look at: the dialogs on screen, list rows and the purchase table. */
final class Shop {
    private Shop() {
    }

    /** A returning user (the first-run guide was seen) opens the app; returns the main screen. */
    static Activity toMain() {
        AppPreference.putBoolean("isGuided", true);
        return AppRunner.follow(AppRunner.launch());
    }

    /** Taps the first wallpaper of the main screen's current tab; returns its preview screen. */
    static Activity openFirstWallpaper(Activity main) {
        ViewPager tabs = main.findViewById(R.id.viewPager);
        Fragment page = (Fragment) tabs.getAdapter().instantiateItem(tabs, tabs.getCurrentItem());
        ((RecyclerView) page.getView().findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        AppRunner.idle(300);
        Activity preview = AppRunner.follow(main);
        AppRunner.idle(300);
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

    /** The view showing exactly this text, or null. */
    static View row(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row (or button) showing this text: the click goes to the view or a parent that listens. */
    static void tap(View root, String text) {
        View view = row(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + AppRunner.describe(root));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppRunner.idle(200);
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
        AppRunner.idleUntil(() -> done[0], 2000);
        return rows;
    }

    static int balance() {
        return AppPreference.intValue("user_diamond_count", 0);
    }
}
