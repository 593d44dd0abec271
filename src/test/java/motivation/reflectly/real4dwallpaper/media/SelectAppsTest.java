/*
 * Drives the dialogs that a scene opens, under Robolectric, by clicking and touching their views
 * as a user would. Each test then reads what reached the callback in results and, where the choice
 * is stored, reads it back through WallpaperConfig. The dialogs fill and save on other threads, so
 * every step that waits uses AppRunner.idle or idleUntil before it looks at views or results.
 * Expected colour strings come from the picker's own getColor rather than fixed values, so the
 * exact hue under a touch does not matter.
 */
package motivation.reflectly.real4dwallpaper.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import lib.common.media.R;
import lib.common.media.SelectAppsDialog;
import lib.common.media.WallpaperConfig;
import lib.common.media.colorpick.ColorPickerDialog;
import motivation.reflectly.real4dwallpaper.AppRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import top.defaults.colorpicker.ColorPickerView;

/**
 * The dialogs a scene opens. SelectAppsDialog lists the launchable apps; the user ticks some,
 * picks a background colour with ColorPickerDialog and a size; Confirm saves them and hands the
 * config JSON to the scene.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectAppsTest {
    /**
     * Each callback string is appended here; JUnit builds a fresh test instance per test, so the
     * list starts empty every time.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void sceneHostIsOnScreen() {
        // The activity hosting the scene registers itself, as DynamicWallpaperPreviewActivity does.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Both statics are replaced before every test with a freshly set-up activity, so no test
        // sees the host of an earlier one.
        SelectAppsDialog.currentActivity = new WeakReference<>(host);
        ColorPickerDialog.currentActivity = new WeakReference<>(host);
    }

    /** A finger put down and lifted at (x, y) of the colour picker. */
    private static void touch(View picker, float x, float y) {
        // Down and up share one timestamp and one point, so the picker sees a zero-length tap at
        // exactly (x, y) with no movement between.
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void chosenAppsAreSavedAndHandedToTheScene() throws Exception {
        SceneApiTest.install("Notes", "com.example.notes", true);
        SceneApiTest.install("Camera", "com.example.camera", true);
        // Scene index 0 is the same one passed to loadAppsConfig below, so the saved choice is
        // read back for this scene.
        SelectAppsDialog.show(AppRunner.app(), 0, results::add);
        AppRunner.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView grid = dialog.findViewById(R.id.recyclerView);
        // The apps are listed from a thread of the dialog's own.
        AppRunner.idleUntil(() -> grid.getAdapter().getItemCount() >= 3 && grid.getChildCount() >= 3, 10000);
        // The user taps Notes in the grid of apps, which ticks it.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            // contentEquals compares the view's CharSequence directly; only rows currently
            // attached to the grid are checked, which is why the wait above also requires at least
            // three children.
            if ("Notes".contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                row.findViewById(R.id.imageView).performClick();
            }
        }
        // A background colour: a red from the picker's left edge; then Choose.
        dialog.findViewById(R.id.background_color).performClick();
        AppRunner.idle(100);
        Dialog colors = ShadowDialog.getLatestDialog();
        ColorPickerView picker = colors.findViewById(R.id.colorPicker);
        touch(picker, 0, picker.getHeight() * 0.3f);
        colors.findViewById(R.id.choose).performClick();
        ((SeekBar) dialog.findViewById(R.id.seek_bar_size)).setProgress(250);
        dialog.findViewById(R.id.confirm_button).performClick();
        // Confirm must hand on exactly one config, hence the size check of one after this wait.
        AppRunner.idle(300);

        assertEquals(1, results.size());
        JSONObject config = new JSONObject(results.get(0));
        JSONArray apps = config.getJSONArray("apps");
        assertEquals(1, apps.length());
        assertEquals("com.example.notes", apps.getJSONObject(0).getString("packageName"));
        File icon = new File(apps.getJSONObject(0).getString("spriteFile"));
        assertEquals(new File(AppRunner.app().getFilesDir(), "apps"), icon.getParentFile());
        assertTrue(icon.exists());
        // Integer.toHexString of an opaque colour gives eight lowercase digits, e.g. 0xffdc3c28
        // becomes "#ffdc3c28".
        String red = "#" + Integer.toHexString(picker.getColor());
        assertEquals(red, config.getString("backgroundColor"));
        assertEquals(0.5, config.getDouble("size"), 0.001);
        // Stored: the next time the scene loads its apps it gets this choice.
        List<String> loaded = new ArrayList<>();
        WallpaperConfig.loadAppsConfig(AppRunner.app(), 0, loaded::add);
        JSONObject stored = new JSONObject(loaded.get(0));
        assertEquals(red, stored.getString("backgroundColor"));
        assertEquals("Notes", stored.getJSONArray("apps").getJSONObject(0).getString("name"));
    }

    /** The user slides the white's opacity down to 8 of 255 and confirms; the dialog opens again with it. */
    @Test
    public void nearlyTransparentColourIsStoredAndTheDialogOpensAgain() throws Exception {
        SceneApiTest.install("Notes", "com.example.notes", true);
        SelectAppsDialog.show(AppRunner.app(), 0, results::add);
        AppRunner.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView grid = dialog.findViewById(R.id.recyclerView);
        AppRunner.idleUntil(() -> grid.getAdapter().getItemCount() > 0, 10000);
        dialog.findViewById(R.id.background_color).performClick();
        AppRunner.idle(100);
        Dialog colors = ShadowDialog.getLatestDialog();
        ColorPickerView picker = colors.findViewById(R.id.colorPicker);
        // x is 8/255 of the width, so on a 255-pixel-wide picker the touch lands at x = 8; height
        // - 1 keeps it on the last row inside the view.
        touch(picker, picker.getWidth() * 8 / 255f, picker.getHeight() - 1);
        colors.findViewById(R.id.choose).performClick();
        dialog.findViewById(R.id.confirm_button).performClick();
        AppRunner.idle(300);

        // Integer.toHexString(0x08ffffff) would drop the leading zero and give "8ffffff", so this
        // literal expects the stored form to keep all eight digits.
        assertEquals("#08ffffff", new JSONObject(WallpaperConfig.getApps2dConfig()).getString("backgroundColor"));
        SelectAppsDialog.show(AppRunner.app(), 0, results::add);
        AppRunner.idle(100);
        Dialog again = ShadowDialog.getLatestDialog();
        // The reopened dialog must be a new instance, not the first one shown again.
        assertTrue(again != dialog && again.isShowing());
        // The stored string is parsed back to the same int that the colour button now draws as its
        // background.
        assertEquals(0x08ffffff, ((ColorDrawable) again.findViewById(R.id.background_color).getBackground()).getColor());
    }

    @Test
    public void colourPickerHandsOnTheChosenColourOnly() {
        ColorPickerDialog.selectColor(AppRunner.app(), results::add);
        AppRunner.idle(100);
        Dialog colors = ShadowDialog.getLatestDialog();
        ColorPickerView picker = colors.findViewById(R.id.colorPicker);
        touch(picker, picker.getWidth() / 3f, picker.getHeight() / 4f);
        colors.findViewById(R.id.choose).performClick();
        // The last entry is compared because the list holds whatever earlier callbacks added.
        assertEquals("#" + Integer.toHexString(picker.getColor()), results.get(results.size() - 1));
        // The touch must have moved the colour away from opaque white.
        assertTrue(!"#ffffffff".equals(results.get(results.size() - 1)));

        // Cancel is judged by the count: no new entry may appear after it.
        int given = results.size();
        ColorPickerDialog.selectColor(AppRunner.app(), results::add);
        AppRunner.idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertEquals(given, results.size());
        // The latest dialog is still the cancelled colour picker, which must have closed.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
