/*
 * Runs one free wallpaper (w18) and one dynamic wallpaper (w11) through the Set path, with every
 * check made on the intents and dialogs the app starts, in three stages. First the preview's Set
 * button must reach the live-wallpaper picker for the base service. Then, with the picker made
 * unresolvable, it must reach ChoiceWallpaperAppDialog and, on dismissal, a set-wallpaper chooser.
 * Last, WallpaperManager.startPreview must choose service A, or B once a process named for A is
 * reported running. The stages share the shadow application's queue of started activities, which
 * each wait drains up to its match.
 */
package motivation.reflectly.real4dwallpaper.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.http.DownloadListener;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperServiceA;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperServiceB;
import motivation.reflectly.real4dwallpaper.services.WallpaperManager;
import motivation.reflectly.real4dwallpaper.utils.ChoiceWallpaperAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The preview's Set button unlocks the wallpaper and hands it to the system's live-wallpaper
 * picker (the host's: checked by the intent the app sends), or to the fallback dialog when there
 * is no picker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurfaceView.class)
public class UnlockApplyTest {

    /**
     * The stages must run in this order: each wait consumes intents from the shared queue, and the
     * app's static preview wallpaper is overwritten by each apply.
     */
    @Test
    public void setAppliesAFreeWallpaperThroughThePickerOrItsFallback() {
        Activity main = AppRunner.openMain();
        RecyclerView grid = PreviewScreens.grid(main, PreviewScreens.TAB_FOR_YOU);
        // tap returns only once the preview shows a page, so page(preview) below is not null.
        Activity preview = PreviewScreens.tap(main, grid, "w18");

        // Free wallpaper, user without VIP: an interstitial, the download, then the picker.
        PreviewScreens.page(preview).findViewById(R.id.textView13).performClick();
        // Waits for the picker intent, then checks that it names AppWallpaperService and that the
        // static preview wallpaper is w18.
        PreviewScreens.assertPicker(AppWallpaperService.class, "w18");
        // By the time the picker was asked for, the picture must already be on disk.
        assertTrue(new File(AppRunner.app().getFilesDir(), "wallpapers/w18/image.png").isFile());

        // No picker on the device: a dialog says how to set it; closing it opens the system's chooser.
        shadowOf(AppRunner.app()).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any intent
        // that no registered activity resolves, so the picker cannot open and the app falls back
        // to its dialog.
        PreviewScreens.page(preview).findViewById(R.id.textView13).performClick();
        assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ChoiceWallpaperAppDialog, 10000));
        // Turned off again before the dismissal, so the chooser started then is recorded rather
        // than checked for a resolving activity.
        shadowOf(AppRunner.app()).checkActivities(false);
        ChoiceWallpaperAppDialog dialog = (ChoiceWallpaperAppDialog) ShadowDialog.getLatestDialog();
        // The dialog names the wallpaper: "New Arrival" is w18's title.
        assertTrue(AppRunner.describe(dialog.getWindow().getDecorView()).contains("New Arrival"));
        dialog.dismiss();
        Intent chooser = PreviewScreens.awaitStarted("chooser", intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
        // The chooser carries the real request in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A dynamic wallpaper goes to service A, or to B while A's process runs.
        List<Wallpaper> list = PreviewScreens.list(grid);
        // The Wallpaper object is taken from the grid adapter's own data, not a copy built here.
        Wallpaper dynamic = list.get(PreviewScreens.indexOf(list, "w11"));
        // The listener ignores every callback; completion is polled through isDownloaded below.
        dynamic.download(new DownloadListener() {
            public void onStart() {
            }

            public void onProgress(int progress) {
            }

            public void onFinish(String file) {
            }

            public void onError(String message) {
            }
        });
        assertTrue(AppRunner.idleUntil(dynamic::isDownloaded, 10000));
        // Called directly, without the preview screen; with no processes reported, service A is
        // chosen.
        WallpaperManager.startPreview(dynamic);
        PreviewScreens.assertPicker(AppWallpaperServiceA.class, "w11");
        // A single running process named package plus ":wallpaperA" is what makes the next
        // startPreview pick service B.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = AppRunner.app().getPackageName() + ":wallpaperA";
        shadowOf((ActivityManager) AppRunner.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        WallpaperManager.startPreview(dynamic);
        PreviewScreens.assertPicker(AppWallpaperServiceB.class, "w11");
    }
}
