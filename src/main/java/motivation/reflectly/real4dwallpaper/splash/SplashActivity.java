/*
 * Runs the start screen. When the activity manager tracks exactly one activity, it starts ad
 * preloading, config and wallpaper requests and a notification service, and may show a splash ad;
 * otherwise it closes at once. Navigation goes through next(), which both the 10 ms delayed task
 * and SplashAdCallback's dismissal can call. The showingAd flag decides which of the two actually
 * moves on.
 */
package motivation.reflectly.real4dwallpaper.splash;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.details.WallpaperFragment;
import motivation.reflectly.real4dwallpaper.guide.GuideActivity;
import motivation.reflectly.real4dwallpaper.main.AppConfig;
import motivation.reflectly.real4dwallpaper.main.MainActivity;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.services.NotifiesServer;
import motivation.reflectly.real4dwallpaper.utils.EventSend;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows branding and initializes global state before displaying the main interface.
 */
public class SplashActivity extends AppBaseActivity {

    /**
     * Package-visible so SplashAdCallback can set it when the ad appears; while true, the delayed
     * task leaves navigation to the ad's dismissal.
     */
    boolean showingAd;

    private boolean isGuided;
    /**
     * Latches on the first next() call, so whichever caller comes second does nothing and only one
     * screen is started.
     */
    private boolean next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_progress);
        // Paired with the unregister in onDestroy, so events stop arriving once the activity is
        // gone.
        EventBus.getDefault().register(this);

        if (getIntent() != null) {
            // Only an intent carrying fromSelf=true logs this event; a plain launch skips it.
            if (getIntent().getBooleanExtra("fromSelf", false)) {
                EventSend.event("switch_theme_button_open");
            }
        }

        isGuided = AppPreference.booleanValue("isGuided", false);
        int activityCount = ActivityManager.getManager().getActivities().size();

        // Startup work runs only for a count of exactly 1; any other count finishes this screen
        // without opening another.
        if (activityCount == 1) {
            TTADSettings.getAd().preloadAd();
            AppConfig.checkAppConfigWithCountry(this);
            WallpaperDataManager.requestReSort();
            WallpaperFragment.preloadHome(null);
            startService(new Intent(this, NotifiesServer.class));

            EventSend.startTenjinSDK(SplashActivity.this);
            // The splash ad is waited for only as long as the splash itself waits (10 ms below).
            if (!BusinessPayment.isPurchaseValid()) TTADSettings.getAd().splashAd.show(this, 10, 0, new SplashAdCallback(this));

            // 进度条逻辑

            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);

            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    progressBar.setProgress(value);
                }
            });
            // A duration of 0 sets the bar straight to 100 instead of animating it.
            valueAnimator.setDuration(0);
            valueAnimator.start();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!showingAd) {
                        next();
                    }
                }
            }, 10);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirebaseRemoteConfig(AppConfig.AppConfigUpdateEvent event) {
        // App config update
    }

    final void next() {
        if (next) {
            return;
        }
        next = true;
        // The preference is written before the check below, but the check uses the value read in
        // onCreate. A first launch therefore still sees false and may open the guide, while later
        // launches go to MainActivity.
        if (!isGuided) {
            AppPreference.putBoolean("isGuided", true);
        }

        if (!isGuided && UserData.share().needGuide()) {
            startActivity(new Intent(this, GuideActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }

        // Finishing drops the splash from the back stack, so pressing back on the next screen does
        // not return here.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventSend.startTenjinSDK(SplashActivity.this);
    }
}
