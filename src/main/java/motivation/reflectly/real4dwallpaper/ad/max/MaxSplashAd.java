/*
 * Loads and shows AppLovin MAX app-open ads through the BaseCacheAd caching flow. Loading mirrors
 * the interstitial path: a MaxAppOpenAdWrap is made for the top activity and, acting as its own
 * listener, reports itself or null through loadAdCompete. innerShow displays the cached ad only
 * while the app is in the foreground with an AppBaseActivity on top, and forwards show and dismiss
 * events to the caller. In every other case the caller is dismissed at once.
 */
package motivation.reflectly.real4dwallpaper.ad.max;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;

import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;
import motivation.reflectly.real4dwallpaper.utils.EventSend;

public class MaxSplashAd extends BaseCacheAd<MaxSplashAd.MaxAppOpenAdWrap> {

    @Override
    public void innerLoadNextAd(Context application) {
        Activity topActivity = ActivityManager.getManager().getTopActivity();
        // No activity means no ad object can be built, so a null result ends this attempt.
        if (topActivity == null){
            loadAdCompete(null);
            return;
        }
        MaxAppOpenAdWrap appOpenAdLoader = new MaxAppOpenAdWrap("YOUR_SPLASH_AD_UNIT_ID", topActivity);
        appOpenAdLoader.setAdLoadCallback(new OnAdLoadCallback<MaxAppOpenAdWrap>() {
            @Override
            public void onLoad(MaxAppOpenAdWrap ad) {
                loadAdCompete(ad);
            }
        });
        appOpenAdLoader.loadAd();
    }

    @Override
    public void innerShow(Activity activity, MaxAppOpenAdWrap ad, OnAdCallback callback) {
        Activity topActivity = ActivityManager.getManager().getTopActivity();
        // Both checks must pass. For example, an app in the foreground whose top activity is not
        // an AppBaseActivity still takes the else branch.
        if (ActivityManager.getManager().isForeground() && topActivity instanceof AppBaseActivity){
            ad.setAdCallback(new OnAdCallback() {
                @Override
                public void onShow() {
                    if (callback != null){
                        callback.onShow();
                    }
                }

                @Override
                public void onDismiss(boolean hsReward, String error) {
                    if (callback != null){
                        callback.onDismiss(hsReward, error);
                    }
                }
            });
            ad.showAd();
        }else {
            if (callback != null){
                // The skipped show is reported as a dismissal with true and a message.
                callback.onDismiss(true, "app not in Foreground");
            }
        }
    }

    /**
     * Inner, non-static class, so it can reach MaxSplashAd.this.adUnitName when building event
     * names.
     */
    protected class MaxAppOpenAdWrap extends MaxAppOpenAd implements MaxAdListener{
        private OnAdLoadCallback<MaxAppOpenAdWrap> adLoadCallback;

        public void setAdLoadCallback(OnAdLoadCallback<MaxAppOpenAdWrap> adLoadCallback) {
            this.adLoadCallback = adLoadCallback;
        }

        private OnAdCallback adCallback;
        public void setAdCallback(OnAdCallback adCallback) {
            this.adCallback = adCallback;
        }

        public MaxAppOpenAdWrap(String adUnitId, Activity activity) {
            super(adUnitId, activity);

            // Registers itself so the overrides below receive this ad's SDK callbacks.
            setListener(this);
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            if (adLoadCallback != null){
                adLoadCallback.onLoad(this);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            if (adLoadCallback != null){
                // A null ad tells the cache that this load failed; the failure is also sent as an
                // event and uploaded as a log.
                adLoadCallback.onLoad(null);
            }
            String errorMessage = error != null ? error.toString() : "onAdFailedToLoad";
            EventSend.event(MaxSplashAd.this.adUnitName() + "_loadFailed");
            HttpRequestClient.uploadLog( 0, "loadSplash", errorMessage);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            if (adCallback != null){
                adCallback.onShow();
            }
        }

        private boolean callHide = false;
        @Override
        public void onAdHidden(MaxAd ad) {
            // Set before the dismiss callback so that a later display failure does not dismiss the
            // caller twice.
            callHide = true;
            if (adCallback != null){
                adCallback.onDismiss(true, null);
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {

        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // Unlike load failures, display failures here are neither logged nor sent as events.
            // The caller is dismissed with true and an error text.
            if (!callHide){
                if (adCallback != null){
                    adCallback.onDismiss(true, "Display Error");
                }
            }
        }
    }

    @Override
    protected String adUnitName() {
        return "SplashAd";
    }
}
