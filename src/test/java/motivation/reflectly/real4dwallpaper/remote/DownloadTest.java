/*
 * Loads one wallpaper of each mode from the catalogue, starts each download with a listener that
 * records the final path or an error per id, waits until all five have reported, then checks the
 * files the getters point to against the server's data. The two maps are filled from callbacks and
 * polled by AppRunner.idleUntil on the test thread. The local server must be running before any
 * download starts.
 */
package motivation.reflectly.real4dwallpaper.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.http.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Wallpaper.download fetches each mode's file from the server and leaves it in
 * files/wallpapers/<id>/ under the names the renderers open (image.png, video.mp4, the parallax
 * layers, the scene named after the download URL).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Keyed by resource id; it is filled by the loadWallpaper callbacks, so its size tells when
     * all five have loaded.
     */
    private final Map<String, Wallpaper> wallpapers = new TreeMap<>();
    /**
     * Errors are stored here too, so a size of five means every download ended, not that each
     * succeeded; the byte comparisons and isDownloaded checks below catch a failure.
     */
    private final Map<String, String> finished = new TreeMap<>();

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/server/data/wallpapers", name).toPath());
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void eachModeIsUnpackedUnderTheRenderersNames() throws Exception {
        LocalServer.ensure();
        // static, 3D (back/middle/front), 4D (layer_<n>), video, dynamic (Unity scene)
        for (String id : List.of("w1", "w5", "w7", "w9", "w11")) {
            WallpaperDataManager.loadWallpaper(id, (e, wallpaper) -> wallpapers.put(id, wallpaper));
        }
        // The result of idleUntil is ignored here; on a timeout a wallpaper is missing and the
        // loop below starts fewer downloads, so the size check at the end fails.
        AppRunner.idleUntil(() -> wallpapers.size() == 5, 10000);
        for (Wallpaper wallpaper : wallpapers.values()) {
            assertTrue(!wallpaper.isDownloaded());
            wallpaper.download(new DownloadListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int percent) {
                }

                @Override
                public void onFinish(String path) {
                    finished.put(wallpaper.getResourceId(), path);
                }

                @Override
                public void onError(String error) {
                    finished.put(wallpaper.getResourceId(), "error: " + error);
                }
            });
        }
        AppRunner.idleUntil(() -> finished.size() == 5, 20000);
        assertEquals(5, finished.size());

        assertArrayEquals(served("w1.png"), read(wallpapers.get("w1").getImagePath()));
        assertArrayEquals(served("w9.mp4"), read(wallpapers.get("w9").getVideoPath()));
        // For the 3D mode the layers are expected in back, middle, front order: index 0 is
        // back.png and index 2 is front.png.
        List<Wallpaper.Layer> layers3d = wallpapers.get("w5").getParallaxLayers();
        assertEquals(3, layers3d.size());
        assertTrue(layers3d.get(0).imagePath.endsWith("/w5/back.png") && layers3d.get(2).imagePath.endsWith("/w5/front.png"));
        List<Wallpaper.Layer> layers4d = wallpapers.get("w7").getParallaxLayers();
        assertEquals(2, layers4d.size());
        assertTrue(new File(layers4d.get(1).maskPath).isFile());
        // A delta of 0 requires the layer's powerX to be exactly 0.5.
        assertEquals(0.5f, layers4d.get(1).powerX, 0);
        String scene = wallpapers.get("w11").getScenePath();
        assertTrue(scene.endsWith("/wallpapers/w11/w11.zip"));
        assertEquals("placeholder Unity scene for w11\n", new String(read(scene), "UTF-8"));
        for (Wallpaper wallpaper : wallpapers.values()) {
            assertTrue(wallpaper.getResourceId(), wallpaper.isDownloaded());
        }
    }
}
