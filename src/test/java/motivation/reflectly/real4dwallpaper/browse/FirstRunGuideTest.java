package motivation.reflectly.real4dwallpaper.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.details.HostSurfaceView;
import motivation.reflectly.real4dwallpaper.unlock.RecommendDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * On a first start the guide's button walks its pages and then offers the first standard
 * product; the store answers unpaid, so the second offer comes and, declined, leads home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurfaceView.class) // the guide pages play their wallpapers on a SurfaceView
public class FirstRunGuideTest {

    @Test
    public void guideButtonWalksThePagesThenPaysAndGoesHomeUnpaid() {
        Activity screen = Screens.firstRunGuide();
        ViewPager pages = screen.findViewById(R.id.viewPager);
        assertEquals(3, pages.getAdapter().getCount()); // remote config guide_type 0: three pages
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the first page has come in

        for (int page = 0; page < 2; page++) {
            assertEquals(page, pages.getCurrentItem());
            pages.findViewWithTag(page).findViewById(R.id.button).performClick();
            AppRunner.idle(100);
        }
        assertEquals(2, pages.getCurrentItem());
        TextView price = pages.findViewWithTag(2).findViewById(R.id.price);
        assertTrue(price.getText().toString(), price.getText().toString().endsWith(". Cancel anytime."));

        pages.findViewWithTag(2).findViewById(R.id.button).performClick();
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof RecommendDialog, 10000);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().length() > 0);
        // The app posts its billing log to the server on a thread of its own.
        AppRunner.idleUntil(() -> LocalServer.records("log").contains("launchBillingFlow"), 10000);
        assertTrue(LocalServer.records("log").contains("launchBillingFlow"));

        Screens.declineSecondOffer(screen);
    }
}
