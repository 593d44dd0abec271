package motivation.reflectly.real4dwallpaper.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.applovin.mediation.ads.MaxAdView;

import java.util.ArrayList;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobNativeAdView;
import motivation.reflectly.real4dwallpaper.aidl.IAppCommandCallback;
import motivation.reflectly.real4dwallpaper.aidl.IAppCommandInterface;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.bean.WallpaperFeedAd;
import motivation.reflectly.real4dwallpaper.details.SubscriptionActivity;
import motivation.reflectly.real4dwallpaper.main.MainActivity;
import motivation.reflectly.real4dwallpaper.services.CommandService;
import motivation.reflectly.real4dwallpaper.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app-open ad on the splash (the splash moves on when it closes), the banner on the
 * preview screen, a native card, the app-open ad when the app comes back to the foreground (unless the app asked
 * to skip it), and the offer after every tenth ad. The ad stand-ins draw nothing; what shows
 * is where the app puts them and what follows them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

    @Test
    public void splashBannerAndAppOpenAds() throws Exception {
        LocalServer.ensure();
        AppPreference.putBoolean("isGuided", true);
        Intent launch = AppRunner.app().getPackageManager().getLaunchIntentForPackage(AppRunner.app().getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Before the splash's own 10 ms have passed, its ad has shown and closed, and the splash
        // has moved on.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        Activity main = AppRunner.start(next);

        // The preview screen of a user without VIP carries a banner.
        Activity preview = Shop.openFirstWallpaper(main);
        // The preview covers the main screen, which the system stops.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        AppRunner.idle(500);
        ViewGroup banner = preview.findViewById(R.id.bannerView);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof MaxAdView);
        assertEquals(Math.round(55 * preview.getResources().getDisplayMetrics().density), banner.getChildAt(0).getLayoutParams().height);

        // A feed entry's native card gets a native ad from the feed cache (NativeRefresh).
        AdmobNativeAdView card = new AdmobNativeAdView(preview);
        new WallpaperFeedAd().loadAdmobFeed(card);
        AppRunner.idle(300);
        assertNotNull(card.getNativeAd());
        assertTrue(AppRunner.describe(card).contains("#text_view \"Ad\""));

        // Back from the background: the cached app-open ad is shown (taken from the cache).
        AppRunner.idle(500);
        leaveAndComeBack(preview);
        assertNull(TTADSettings.getAd().splashAd.popNextAd());
        // Once asked to (a permission request or a payment leaves the app), the next return shows none.
        AppRunner.idle(500);
        ActivityManager.getManager().setNextSplashAdIgnore(true);
        leaveAndComeBack(preview);
        assertNotNull(TTADSettings.getAd().splashAd.popNextAd());

        // Every tenth ad that counts opens the offer: rewarded ads asked for by another process
        // (as the dynamic preview does) through the command service.
        IAppCommandInterface commands = IAppCommandInterface.Stub.asInterface(
                Robolectric.buildService(CommandService.class).create().get().onBind(new Intent()));
        List<String> answers = new ArrayList<>();
        for (int shown = TTADSettings.getAd().getShowAdCount(); shown < 10; shown++) {
            assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
            commands.registerCallback("showRewardVideo", new IAppCommandCallback.Stub() {
                @Override
                public void onCallback(String command, String rewarded) {
                    answers.add(rewarded);
                }
            });
            commands.appReceiveCommand("showRewardVideo", null);
            AppRunner.idle(200);
        }
        assertTrue(answers.size() > 0 && !answers.contains("false"));
        Intent offer = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("show_ad", offer.getStringExtra("source"));
    }

    /** The user switches to another app and back: the screen stops, then starts again. */
    private static void leaveAndComeBack(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
    }
}
