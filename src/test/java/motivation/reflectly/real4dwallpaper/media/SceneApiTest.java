package motivation.reflectly.real4dwallpaper.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import lib.common.media.SelectAppsDialog;
import lib.common.media.WallpaperConfig;
import motivation.reflectly.real4dwallpaper.AppRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What a wallpaper scene (the Unity player) asks the app through lib.common.media, as the
 * README shows it. One method: WallpaperConfig keeps its preferences in a static for the process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneApiTest {

    /** Installs an app on the device; with a launcher activity when launchable. */
    static void install(String label, String packageName, boolean launchable) {
        ShadowPackageManager pm = shadowOf(AppRunner.app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void sceneReadsWhatTheAppStored() throws Exception {
        install("Notes", "com.example.notes", true);
        install("Sync", "com.example.sync", false);
        Context context = AppRunner.app();
        // The app writes the theme-button image on a thread of its own at start.
        AppRunner.idleUntil(() -> !WallpaperConfig.getThemeButton().isEmpty(), 10000);
        // The app's side: the applied wallpaper's scene, and the one being previewed.
        WallpaperConfig.setCurrentScene("/data/wallpapers/id7", "Forest");
        WallpaperConfig.setCurrentPreviewScene("/data/wallpapers/id9", "Ocean");

        // --- README example: what a scene does ---
        String scene = WallpaperConfig.currentScene();            // "Ocean": a preview wins
        String button = WallpaperConfig.getThemeButton();         // files/theme_button.png
        int fps = WallpaperConfig.targetFrameRate();              // -1: the scene's own rate
        List<String> config = new ArrayList<>();
        WallpaperConfig.loadAppsConfig(context, 0, config::add);  // apps of the 2D apps scene
        SelectAppsDialog.openApplication(context, "com.example.notes");
        // --- end of example ---

        AppRunner.idleUntil(() -> !config.isEmpty(), 10000);
        assertEquals("Ocean", scene);
        assertEquals(new File(context.getFilesDir(), "theme_button.png").getPath(), button);
        try (FileInputStream in = new FileInputStream(button)) {
            assertTrue(BitmapFactory.decodeStream(in).getWidth() > 0);
        }
        assertEquals(-1, fps);
        JSONObject apps2d = new JSONObject(config.get(0));
        assertEquals("default", apps2d.getString("id"));
        JSONArray apps = apps2d.getJSONArray("apps");
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            packages.add(apps.getJSONObject(i).getString("packageName"));
            assertTrue(new File(apps.getJSONObject(i).getString("spriteFile")).exists());
        }
        assertTrue(packages.contains("com.example.notes"));
        assertTrue(!packages.contains("com.example.sync"));
        System.out.println("apps config: " + apps2d);
        Intent opened = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals("com.example.notes.MainActivity", opened.getComponent().getClassName());

        // A preview whose files are not there yet has no scene: the scene waits.
        WallpaperConfig.setCurrentPreviewScene(null, null);
        assertNull(WallpaperConfig.currentScene());
    }
}
