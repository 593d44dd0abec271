/*
 * Forwards splash-ad events to SplashActivity: showing marks the ad as on screen, and dismissal,
 * with or without an error, triggers navigation.
 */
package motivation.reflectly.real4dwallpaper.splash;

import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;

class SplashAdCallback implements BaseCacheAd.OnAdCallback {

    final SplashActivity splashActivity;

    SplashAdCallback(final SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void onShow() {
        splashActivity.showingAd = true;
    }

    @Override
    public void onDismiss(boolean hasReward, String error) {
        splashActivity.next();
    }
}
