package motivation.reflectly.real4dwallpaper.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.details.HostSurfaceView;
import motivation.reflectly.real4dwallpaper.base.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The guide's close view shows after the config's payCancelButton seconds and closes the
 * guide the way Back does: the second offer, then home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurfaceView.class) // the guide pages play their wallpapers on a SurfaceView
public class GuideCloseTest {

    @Test
    public void closeViewShowsAfterTheConfiguredDelayAndLeavesTheGuide() {
        Activity screen = Screens.firstRunGuide();
        // The server's config (payCancelButton, in seconds) arrives while the first page shows.
        AppRunner.idleUntil(() -> UserData.share().getPayCancelButton() > 0, 10000);
        int seconds = UserData.share().getPayCancelButton();
        assertTrue(seconds > 0);

        ViewPager pages = screen.findViewById(R.id.viewPager);
        pages.findViewWithTag(0).findViewById(R.id.button).performClick();
        pages.findViewWithTag(1).findViewById(R.id.button).performClick();
        View close = pages.findViewWithTag(2).findViewById(R.id.close);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L - 500));
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        AppRunner.idle(100);
        Screens.declineSecondOffer(screen);
    }
}
