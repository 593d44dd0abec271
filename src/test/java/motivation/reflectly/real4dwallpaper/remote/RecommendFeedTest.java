package motivation.reflectly.real4dwallpaper.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.details.WallpaperFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The "For You" tab lists the server's recommend.json in its order; when the server's list is
 * empty, the recommend.json the app ships.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendFeedTest {
    private final File served = new File(LocalServer.dataDir(), "recommend.json");

    @Before
    public void freshProcess() {
        WallpaperFragment.preloadData = null; // a static the previous test's app left behind
    }

    @After
    public void leave() {
        AppRunner.closeAll();
        served.delete();
    }

    /** The rows of the "For You" tab once it has some. */
    private static List<String> forYouRows() {
        RecyclerView list = AppRunner.tab(AppRunner.openMain(), -2);
        AppRunner.idleUntil(() -> !AppRunner.rows(list).isEmpty(), 10000);
        return AppRunner.rows(list);
    }

    @Test
    public void serverListIsShown() {
        assertEquals(List.of("w18", "w1", "w2", "w4", "w5", "w7", "w9", "w11", "w13"), forYouRows());
        assertTrue(AppPreference.stringValue("main_fragment_last_data", "").contains("\"resourceId\":\"w18\""));
    }

    @Test
    public void emptyServerListFallsBackToTheShippedOne() throws Exception {
        LocalServer.ensure();
        Files.write(served.toPath(), "{\"recommend\":[]}".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("w1", "w2", "w4", "w5", "w7", "w9", "w11", "w13"), forYouRows());
    }
}
