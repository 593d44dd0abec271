package motivation.reflectly.real4dwallpaper.browse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.adapter.BaseAdapter;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.main.MainActivity;

import org.robolectric.shadows.ShadowMediaPlayer;

/** What the browsing tests look at: texts on screen, list rows, and the catalogue the app reads. */
final class Screens {
    private Screens() {
    }

    /** A later start of the app (its first-run guide already seen), followed to the main screen. */
    static Activity main() {
        AppPreference.putBoolean("isGuided", true);
        Activity main = AppRunner.follow(AppRunner.launch());
        if (!(main instanceof MainActivity)) {
            throw new AssertionError("not on the main screen: " + main);
        }
        return main;
    }

    /** Opens the main screen's drawer, taps one of its items and follows to the screen it opens. */
    static Activity fromDrawer(Activity main, String item) {
        main.findViewById(R.id.left_menu).performClick();
        AppRunner.idle(200);
        tap(main.getWindow().getDecorView(), item);
        return AppRunner.follow(main);
    }

    /** The host's media player plays whatever video or sound it is given (one second long). */
    static void hostPlaysMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The visible view showing exactly this text (one that listens to taps first), or null. */
    static TextView text(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        for (TextView view : found) {
            if (view.hasOnClickListeners()) {
                return view;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View root, String text, List<TextView> found) {
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            found.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, found);
            }
        }
    }

    /** Taps the text as a user would: the click goes to the view or the parent that listens. */
    static void tap(View root, String label) {
        View view = text(root, label);
        if (view == null) {
            throw new AssertionError("no \"" + label + "\" on screen:\n" + AppRunner.describe(root));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Resource ids of the rows a wallpaper grid lists, in order. */
    static List<String> rows(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        if (list.getAdapter() instanceof BaseAdapter) {
            for (Object row : ((BaseAdapter<?>) list.getAdapter()).getData()) {
                ids.add(((Wallpaper) row).getResourceId());
            }
        }
        return ids;
    }

    /**
     * Waits until the app has moved to the server's catalogue (db.version 6 in appInfo.json). On a
     * first start it may take that update once per config file it reads, so this also waits until
     * the catalogue path and the app's files have stayed the same for a while.
     */
    static void awaitServerCatalogue() {
        SharedPreferences data = AppRunner.app().getSharedPreferences("wallpaper_data", Context.MODE_PRIVATE);
        String[] seen = {""};
        long[] since = {0};
        boolean settled = AppRunner.idleUntil(() -> {
            String now = data.getInt("dbFilePath_version", 1) + data.getString("dbFilePath", "")
                    + Arrays.toString(AppRunner.app().getFilesDir().list());
            if (!now.equals(seen[0])) {
                seen[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return data.getInt("dbFilePath_version", 1) == 6 && System.currentTimeMillis() - since[0] > 1500;
        }, 15000);
        if (!settled) {
            throw new AssertionError("the catalogue update from the server did not arrive");
        }
    }

    /** Resource ids of the rows a query selects in the catalogue file the app uses now. */
    static List<String> ids(String sql) {
        String path = AppRunner.app().getSharedPreferences("wallpaper_data", Context.MODE_PRIVATE)
                .getString("dbFilePath", null);
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return ids;
    }
}
