package motivation.reflectly.real4dwallpaper;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import motivation.reflectly.real4dwallpaper.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host opens the launcher activity and follows the screens the app starts itself,
 * to the main screen, then prints that screen and writes it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherLeadsToMainScreen() throws Exception {
        // First run: the user declines the guide's offer with Back and closes the dialog that follows.
        Activity screen = AppRunner.launchPastGuide();
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println(AppRunner.describe(screen.getWindow().getDecorView()));
        File png = AppRunner.snapshot(screen.getWindow().getDecorView(), "start-screen.png");
        System.out.println("Picture: " + png.getAbsolutePath());
        assertTrue(screen instanceof MainActivity);
    }
}
