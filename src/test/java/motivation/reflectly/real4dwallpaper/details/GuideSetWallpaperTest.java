/*
 * Rewrites both server config files in the local server's data directory with needGuideSet set to
 * 1, then launches the app as a returning user. Main must open GuideSetWallpaperActivity, which
 * downloads the first recommended wallpaper, selects its thumbnail and shows the hand on Set;
 * clicking Set must reach the wallpaper picker for AppWallpaperService with w18 and set the guided
 * flag. After the test the rewritten files are deleted again.
 */
package motivation.reflectly.real4dwallpaper.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * When the app's config asks for it, MainActivity opens GuideSetWallpaperActivity, which
 * picks and downloads the first recommended wallpaper and applies it from its Set button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurfaceView.class)
public class GuideSetWallpaperTest {
    /**
     * Both config files are rewritten, whichever of them the app reads.
     */
    private static final String[] CONFIGS = {"appInfo.json", "appInfo_us.json"};

    @Test
    public void mainOpensTheGuideWhoseSetButtonAppliesTheFirstRecommendedWallpaper() throws Exception {
        // A returning user (the first-run offer was seen); the server's config asks for the guide.
        LocalServer.ensure();
        for (String name : CONFIGS) {
            // Each copy starts from the stub in stubs/server/data and is written to
            // LocalServer.dataDir(), where restoreServerConfig deletes it afterwards.
            JSONObject config = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data", name).toPath()),
                    StandardCharsets.UTF_8));
            config.getJSONObject("config").put("needGuideSet", 1);
            Files.write(new File(LocalServer.dataDir(), name).toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        }
        // With isGuided true the launch goes past the first-run guide.
        AppPreference.putBoolean("isGuided", true);
        Activity splash = AppRunner.launch();
        // The flag must be false while the guide is pending; the test ends by expecting it true
        // once Set was pressed.
        assertTrue(AppRunner.idleUntil(() -> !UserData.share().isGuidedSetWallpaper(), 10000));

        Activity guide = AppRunner.follow(splash);
        assertTrue(guide instanceof GuideSetWallpaperActivity);
        assertTrue("the hand on Set", AppRunner.idleUntil(
                () -> guide.findViewById(R.id.guide_hand).getVisibility() == View.VISIBLE, 10000));
        // The first of the recommended list (the server's recommend.json) is chosen and downloaded.
        assertTrue(new File(AppRunner.app().getFilesDir(), "wallpapers/w18/image.png").isFile());
        RecyclerView thumbnails = guide.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, thumbnails.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.selected).getVisibility());

        // textView13 is the Set button; PreviewScreens.assertPicker checks that the result names
        // AppWallpaperService and w18.
        guide.findViewById(R.id.textView13).performClick();
        PreviewScreens.assertPicker(AppWallpaperService.class, "w18");
        assertTrue(UserData.share().isGuidedSetWallpaper());
    }

    @After
    public void restoreServerConfig() {
        for (String name : CONFIGS) {
            new File(LocalServer.dataDir(), name).delete();
        }
    }
}
