package motivation.reflectly.real4dwallpaper.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import lib.common.media.MediaSelect;
import lib.common.media.WallpaperConfig;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.details.DynamicWallpaperPreviewActivity;
import motivation.reflectly.real4dwallpaper.details.HostSurfaceView;
import motivation.reflectly.real4dwallpaper.details.WallpaperPreviewActivity;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperServiceA;
import motivation.reflectly.real4dwallpaper.services.CommandService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * A dynamic (Unity) wallpaper previews in its own screen, which loads the scene into
 * the Unity player and asks the app's CommandService (bound as the system binds it) whether the
 * user is VIP and to show the ads that unlock it; Set then applies it to the dynamic service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurfaceView.class)
public class DynamicPreviewTest {

    @Test
    public void sceneLoadsAndAdUnlocksIt() throws Exception {
        // The system runs CommandService in the app's main process and hands out its binder.
        Intent command = new Intent(AppRunner.app(), CommandService.class);
        CommandService service = Robolectric.buildService(CommandService.class, command).create().get();
        shadowOf(AppRunner.app()).setComponentNameAndServiceForBindServiceForIntent(command,
                new ComponentName(AppRunner.app(), CommandService.class), service.onBind(command));
        // The Unity scene listens for scene changes.
        String[] loaded = new String[1];
        WallpaperConfig.setWallpaperUpdateCallback(s -> loaded[0] = WallpaperConfig.currentScene());

        LocalServer.ensure();
        Wallpaper cube = WallpaperHost.load("w11");
        WallpaperPreviewActivity.previewList(new ArrayList<>(Collections.singletonList(cube)), 0, null);
        Activity preview = AppRunner.follow(null);
        assertTrue(preview instanceof DynamicWallpaperPreviewActivity);
        assertTrue(preview.findViewById(R.id.thumbnail).isShown());
        preview.findViewById(R.id.download_button).performClick();
        AppRunner.idleUntil(() -> loaded[0] != null, 10000);
        assertEquals("GravityCube", loaded[0]);
        assertTrue(WallpaperConfig.isPreview());
        assertTrue(new File(WallpaperConfig.currentScenePath()).isFile());
        assertFalse(preview.findViewById(R.id.thumbnail).isShown());

        // The scene asks for a picture: the preview screen picks it from the gallery.
        Bitmap green = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xff00ff00);
        AppRunner.gallery(green, null);
        String[] picked = new String[1];
        MediaSelect.selectImage(AppRunner.app(), path -> picked[0] = path);
        ShadowActivity.IntentForResult request = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        shadowOf(preview).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        AppRunner.idleUntil(() -> picked[0] != null, 10000);
        assertEquals(AppRunner.app().getFilesDir(), new File(picked[0]).getParentFile());
        assertEquals(0xff00ff00, BitmapFactory.decodeFile(picked[0]).getPixel(5, 5));

        // Set: not VIP, so a rewarded ad (through CommandService) unlocks it, then it is applied.
        preview.findViewById(R.id.textView13).performClick();
        Intent picker = AppRunner.lastStarted("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", picker.getAction());
        assertEquals(new ComponentName(AppRunner.app(), AppWallpaperServiceA.class),
                picker.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
        assertEquals("w11", AppWallpaperService.getPreviewWallpaper().getResourceId());

        // Back: an interstitial from the cache (through CommandService), then the screen closes.
        preview.onBackPressed();
        AppRunner.idle(300);
        assertTrue(preview.isFinishing());
    }
}
