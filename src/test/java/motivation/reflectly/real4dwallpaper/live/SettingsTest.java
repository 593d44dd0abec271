/*
 * One test opens the settings screen from the main screen's drawer, changes every option and
 * checks both the JSON stored under wallpaper_4d_settings and the values WallpaperConfig derives
 * from it. It then clears the cache and then the downloads through their dialogs, waiting each
 * time for the work to finish on a background thread. The cache is cleared first, so the test can
 * check that downloads survive it before they are cleared as well.
 */
package motivation.reflectly.real4dwallpaper.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import lib.common.media.WallpaperConfig;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.details.SettingActivity;
import motivation.reflectly.real4dwallpaper.main.MainActivity;
import motivation.reflectly.real4dwallpaper.view.TimeSelectView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen, opened from the main screen's drawer, stores the wallpaper options
 * (read by the wallpaper engine and the Unity scenes) and clears cached and downloaded files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void settingsAreStoredAndFilesCleared() throws Exception {
        // The main screen also refreshes the catalogue, and the wait below holds until the DB
        // version has moved off 5.
        Activity screen = AppRunner.start(new Intent(AppRunner.app(), MainActivity.class));
        // The main screen first takes the server's newer catalogue (a new DB file).
        AppRunner.idleUntil(() -> WallpaperDataManager.getCurrentDbVersion() != 5, 20000);
        // castle supplies the cached resource.zip checked later; red is the download whose removal
        // is checked.
        Wallpaper castle = WallpaperHost.download("w5");
        Wallpaper red = WallpaperHost.download("w1");
        screen.findViewById(R.id.menu_settings).performClick();
        // follow returns the SettingActivity that the drawer click started from the main screen.
        SettingActivity settings = (SettingActivity) AppRunner.follow(screen);

        ((CheckBox) settings.findViewById(R.id.checkBox_theme)).performClick();
        ((CheckBox) settings.findViewById(R.id.checkBox_switch_wallpaper)).performClick();
        ((CheckBox) settings.findViewById(R.id.checkBox_switch_all)).performClick();
        ViewGroup switching = settings.findViewById(R.id.items_switching);
        // The third item of each option group maps to stored mode 2, as the assertions below show.
        switching.getChildAt(2).performClick();
        // Hour 2 of the slider is stored as a switchTime of 120.
        drag(settings.findViewById(R.id.time), 2);
        ViewGroup power = settings.findViewById(R.id.items_power);
        power.getChildAt(2).performClick();

        // The "{}" default leaves the keys missing, so getBoolean would throw rather than let a
        // missing setting pass.
        JSONObject stored = new JSONObject(AppPreference.stringValue("wallpaper_4d_settings", "{}"));
        // One click each: the theme box starts checked and ends false, the other two start
        // unchecked and end true.
        assertFalse(stored.getBoolean("switchTheme"));
        assertTrue(stored.getBoolean("isSwitchNext"));
        assertTrue(stored.getBoolean("switchAll"));
        assertEquals(2, stored.getInt("switchMode"));
        assertEquals(120, stored.getDouble("switchTime"), 0);
        assertEquals(2, stored.getInt("powerMode"));
        assertTrue(switching.getChildAt(2).isSelected());
        assertFalse(switching.getChildAt(0).isSelected());
        // What the Unity scenes read.
        assertFalse(WallpaperConfig.showThemeButton());
        // The third power option reaches the Unity scenes as a target of 15 frames per second.
        assertEquals(15, WallpaperConfig.targetFrameRate());

        // Clearing the cache leaves the downloads; clearing the downloads empties the switch pool.
        TextView cacheText = settings.findViewById(R.id.cache_text);
        TextView downloadText = settings.findViewById(R.id.download_text);
        File cachedZip = new File(castle.getCacheDir(), "resource.zip");
        assertTrue(cachedZip.exists());
        assertNotEquals("0 B", cacheText.getText().toString());
        // The download is recorded in the DB by the thread that unpacked it, after the finish.
        assertTrue("recorded download", AppRunner.idleUntil(() -> nextDownloaded() != null, 10000));
        settings.findViewById(R.id.item_cache).performClick();
        // Confirms the dialog by tapping the view whose text is Clear.
        AppRunner.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Clear");
        // The files go on a thread of the settings screen's own.
        AppRunner.idleUntil(() -> !cachedZip.exists() && "0 B".equals(cacheText.getText().toString()), 10000);
        assertFalse(cachedZip.exists());
        assertEquals("0 B", cacheText.getText().toString());
        // Clearing the cache must not touch downloaded wallpapers.
        assertTrue(red.isDownloaded());

        settings.findViewById(R.id.item_download).performClick();
        AppRunner.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Clear");
        AppRunner.idleUntil(() -> !red.isDownloaded() && "0 B".equals(downloadText.getText().toString()), 10000);
        assertFalse(red.isDownloaded());
        assertEquals("0 B", downloadText.getText().toString());
        // With the downloads gone, the next-wallpaper query finds no downloaded wallpaper to
        // switch to.
        assertNull(nextDownloaded());
    }

    /** Drags the interval slider to an hour mark. */
    private static void drag(TimeSelectView view, int hour) {
        // The slider's track is inset 12 dp from each side. For example, density 1, width 300 and
        // hour 2 give x = 12 + 276 * 1 / 23 = 24.
        float inset = 12 * view.getResources().getDisplayMetrics().density;
        float x = inset + (view.getWidth() - 2 * inset) * (hour - 1) / 23f;
        long now = SystemClock.uptimeMillis();
        // The drag starts at the right end of the track, so the move always changes the value, and
        // ends on the target x.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() - inset, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /**
     * Runs the app's next-wallpaper query with no current wallpaper and returns its answer. The
     * done flag tells a null answer apart from one not yet given, so null means the query really
     * found nothing.
     */
    private static Wallpaper nextDownloaded() {
        Wallpaper[] next = new Wallpaper[1];
        boolean[] done = new boolean[1];
        WallpaperDataManager.loadNextWallpaper(null, Arrays.asList(0, 1), false, (e, wallpaper) -> {
            next[0] = wallpaper;
            done[0] = true;
        });
        AppRunner.idleUntil(() -> done[0], 10000);
        return next[0];
    }
}
