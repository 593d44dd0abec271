package motivation.reflectly.real4dwallpaper.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.ScreenGradientAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.gpuimage.GPUImageBlendChild;
import motivation.reflectly.real4dwallpaper.services.gpuimage.Wallpaper4dRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A tap in the main screen's list opens the swipe preview at that wallpaper; swiping moves
 * through the list, and each page, once downloaded, shows its wallpaper the way its mode needs; a
 * failed download offers a retry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurfaceView.class)
public class WallpaperPreviewTest {

    @Test
    public void swipingThroughTheListDownloadsAndShowsEachWallpaperByItsMode() {
        Activity main = AppRunner.openMain();
        RecyclerView grid = PreviewScreens.grid(main, PreviewScreens.TAB_FOR_YOU);
        List<Wallpaper> list = PreviewScreens.list(grid);
        Activity preview = PreviewScreens.tap(main, grid, "w18");
        File files = AppRunner.app().getFilesDir();

        // Static: the downloaded picture fills the page (its colour is 0,200,120).
        View page = PreviewScreens.page(preview);
        assertEquals("New Arrival", ((TextView) page.findViewById(R.id.name)).getText().toString());
        PreviewView image = page.findViewById(R.id.previewView);
        // First its file is missing on the server: the download fails and the retry panel shows.
        String url = image.mWallpaper.getDownloadUrl();
        image.mWallpaper.setDownloadUrl("wallpapers/missing.png");
        page.findViewById(R.id.download_button).performClick();
        View failed = page.findViewById(R.id.download_fail);
        assertTrue("retry panel", AppRunner.idleUntil(() -> failed.getVisibility() == View.VISIBLE, 10000));
        image.mWallpaper.setDownloadUrl(url);
        page.findViewById(R.id.retry).performClick();
        assertTrue("image.png", AppRunner.idleUntil(() -> new File(files, "wallpapers/w18/image.png").isFile(), 10000));
        assertEquals(View.GONE, failed.getVisibility());
        // Glide decodes the picture on threads of its own.
        AppRunner.idleUntil(() -> pixel(image, image.getWidth() / 2, image.getHeight() / 2) == Color.rgb(0, 200, 120), 10000);
        assertEquals(Color.rgb(0, 200, 120), pixel(image, image.getWidth() / 2, image.getHeight() / 2));

        // 3D, reached by swiping back up from the page below it: the layers of its zip go to a
        // Wallpaper4dRenderer on the page's surface, which replaces the thumbnail once its first
        // frame is drawn.
        PreviewScreens.swipeTo(preview, PreviewScreens.indexOf(list, "w5") + 1);
        page = PreviewScreens.swipeTo(preview, PreviewScreens.indexOf(list, "w5"));
        assertEquals("3D Castle", ((TextView) page.findViewById(R.id.name)).getText().toString());
        page.findViewById(R.id.download_button).performClick();
        PreviewView view3d = page.findViewById(R.id.previewView);
        assertTrue("first 3D frame", AppRunner.idleUntil(() -> view3d.mThumbnail.getVisibility() == View.INVISIBLE, 10000));
        Wallpaper4dRenderer renderer = view3d.mRenderer;
        assertEquals("w5", renderer.getWallpaper().getResourceId());
        int drawnLayers = 0;
        for (GPUImageBlendChild child : renderer.getBgRender().getFilters()) {
            drawnLayers += child.enable ? 1 : 0;
        }
        assertEquals(renderer.getWallpaper().getParallaxLayers().size() - 1, drawnLayers);
        assertTrue(drawnLayers > 0);
        assertEquals(View.VISIBLE, view3d.m3dPreview.getVisibility());

        // Video: the file plays in the page's video view. (The host can decode it: the app's probe
        // of the system player sees a first frame.)
        int video = PreviewScreens.indexOf(list, "w9");
        ShadowMediaPlayer.MediaInfo decodable = new ShadowMediaPlayer.MediaInfo(10000, 0);
        decodable.scheduleInfoAtOffset(0, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.get(video).getVideoPath()), decodable);
        page = PreviewScreens.swipeTo(preview, video);
        page.findViewById(R.id.download_button).performClick();
        assertTrue("video.mp4", AppRunner.idleUntil(() -> new File(files, "wallpapers/w9/video.mp4").isFile(), 10000));
        PreviewView videoView = page.findViewById(R.id.previewView);
        AppRunner.idleUntil(() -> videoView.mVideoView.getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, videoView.mVideoView.getVisibility());

        // Canvas, the last page: nothing to download; the effect its extra names is drawn in code,
        // and stays on screen when the list's load-more answer arrives.
        page = PreviewScreens.swipeTo(preview, PreviewScreens.indexOf(list, "w13"));
        AppRunner.idle(1000);
        PreviewView view = page.findViewById(R.id.previewView);
        assertTrue(view.mCustomLayout.getChildAt(0) instanceof ScreenGradientAdjustLayout);
        assertEquals(View.VISIBLE, view.mCustomLayout.getVisibility());
        assertEquals(View.INVISIBLE, view.mThumbnail.getVisibility());
        assertNotEquals(Color.BLACK, pixel(view, view.getWidth() / 2, 3));
    }

    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
