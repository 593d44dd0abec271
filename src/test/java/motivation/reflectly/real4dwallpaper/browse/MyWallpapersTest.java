/*
 * Two tests of the My wallpapers screen. The first marks w5 and w8 unlocked through
 * updateWallpaperUnlockStatus and gives each one a file, then deletes one row through the trash
 * mode and its dialog, checking the list, the database and the files. The second writes to the
 * app's SQLite file directly, copying every row and unlocking all of them, then scrolls until the
 * footer reports the end. After each test every opened activity is closed.
 */
package motivation.reflectly.real4dwallpaper.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.details.MyWallpaperActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's unlocked wallpapers; deleting one re-locks it and removes its files. */
@RunWith(RobolectricTestRunner.class)
public class MyWallpapersTest {

    @After
    public void leave() {
        AppRunner.closeAll();
    }

    @Test
    public void unlockedWallpapersAreListedAndDeletingReLocksThem() throws Exception {
        Activity main = AppRunner.openMain();
        Screens.awaitServerCatalogue();
        // Unlocked (as the unlock flow stores it) and downloaded.
        for (String id : Arrays.asList("w5", "w8")) {
            Wallpaper wallpaper = new Wallpaper();
            wallpaper.setResourceId(id);
            wallpaper.setUnlocked(true);
            WallpaperDataManager.updateWallpaperUnlockStatus(wallpaper);
            // Each unlocked wallpaper gets a base directory with an image.png, so the delete has
            // files to remove; the first test later checks that the directory is gone.
            new File(wallpaper.getBaseDir()).mkdirs();
            new File(wallpaper.getBaseDir(), "image.png").createNewFile();
        }
        // Lets the queued database writes run before the screen reads them.
        AppRunner.idle(100);

        Activity screen = Screens.fromDrawer(main, "My wallpapers");
        assertTrue(screen instanceof MyWallpaperActivity);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        AppRunner.idleUntil(() -> AppRunner.rows(list).size() == 2, 10000);
        assertEquals(new HashSet<>(Arrays.asList("w5", "w8")), new HashSet<>(AppRunner.rows(list)));

        screen.findViewById(R.id.trash).performClick();
        AppRunner.idle(100);
        // The id is read before the click because the row at position 0 is the one that gets
        // deleted.
        String deleted = AppRunner.rows(list).get(0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.delete_button).getVisibility());
        screen.findViewById(R.id.delete_button).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The dialog text carries the number of selected rows, here 1.
        assertTrue(AppRunner.text(ask.getWindow().getDecorView(), "Delete 1 wallpapers?") != null);
        AppRunner.tap(ask.getWindow().getDecorView(), "Delete");

        AppRunner.idleUntil(() -> AppRunner.rows(list).size() == 1, 10000);
        assertFalse(AppRunner.rows(list).contains(deleted));
        // The one row left must also be the only row with isUnlocked=1, so deleting also cleared
        // the unlock flag in the database.
        assertEquals(Collections.singletonList(AppRunner.rows(list).get(0)),
                Screens.ids("select resourceId from wp_wallpaper where isUnlocked=1"));
        Wallpaper gone = new Wallpaper();
        gone.setResourceId(deleted);
        assertFalse(new File(gone.getBaseDir()).exists());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.trash).getVisibility());
    }

    @Test
    public void scrollingPastAFullPageAddsTheRestOnce() {
        Activity main = AppRunner.openMain();
        Screens.awaitServerCatalogue();
        // A copy of every catalogue wallpaper under a new id, and all of them unlocked.
        String path = AppRunner.app().getSharedPreferences("wallpaper_data", Context.MODE_PRIVATE)
                .getString("dbFilePath", null);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        String columns = "resourceMode, resourceName, downloadUrl, thumbnail, name, keywords, specialId,"
                + " animationUrl, extra, isVip, unlock_token, hot, category, update_date, enable";
        // The SQLite concatenation 'copy-' || resourceId gives every row a copy under a new id, so
        // w1 becomes copy-w1 and the row count doubles.
        db.execSQL("insert into wp_wallpaper (resourceId, " + columns + ") select 'copy-' || resourceId, "
                + columns + " from wp_wallpaper");
        db.execSQL("update wp_wallpaper set isUnlocked=1");
        // Closed before the app opens the same file for the list.
        db.close();
        List<String> unlocked = Screens.ids("select resourceId from wp_wallpaper where isUnlocked=1");
        // More than 21 rows are needed because the test treats 21 as a full first page, waited for
        // below.
        assertTrue(unlocked.size() > 21);

        Activity screen = Screens.fromDrawer(main, "My wallpapers");
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        AppRunner.idleUntil(() -> AppRunner.rows(list).size() >= 21, 10000);
        // The user scrolls to the footer until it says there is no more.
        AppRunner.idleUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return AppRunner.text(list, "No more wallpapers") != null;
        }, 10000);
        // Comparing the count as well as the set catches rows that were added twice.
        assertEquals(unlocked.size(), AppRunner.rows(list).size());
        assertEquals(new HashSet<>(unlocked), new HashSet<>(AppRunner.rows(list)));
    }
}
