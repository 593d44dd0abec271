package motivation.reflectly.real4dwallpaper.browse;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.guide.GuideActivity;
import motivation.reflectly.real4dwallpaper.main.MainActivity;
import motivation.reflectly.real4dwallpaper.unlock.RecommendDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the browsing tests look at: the guide, the drawer's screens, and the catalogue the app reads. */
final class Screens {
    private Screens() {
    }

    /** Opens the main screen's drawer, taps one of its items and follows to the screen it opens. */
    static Activity fromDrawer(Activity main, String item) {
        main.findViewById(R.id.left_menu).performClick();
        AppRunner.idle(200);
        AppRunner.tap(main.getWindow().getDecorView(), item);
        return AppRunner.follow(main);
    }

    /** The host's media player plays whatever video or sound it is given (one second long). */
    static void hostPlaysMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A first start of the app, whose guide pages play their media; returns the guide screen. */
    static Activity firstRunGuide() {
        hostPlaysMedia();
        Activity screen = AppRunner.follow(AppRunner.launch());
        assertTrue(String.valueOf(screen), screen instanceof GuideActivity);
        return screen;
    }

    /** The guide's second offer is on screen; its Cancel closes the guide and leads home. */
    static void declineSecondOffer(Activity guide) {
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(offer), offer instanceof RecommendDialog && offer.isShowing());
        AppRunner.tap(offer.getWindow().getDecorView(), "Cancel");
        AppRunner.idle(100);
        assertTrue(guide.isFinishing());
        assertTrue(AppRunner.follow(guide) instanceof MainActivity);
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
