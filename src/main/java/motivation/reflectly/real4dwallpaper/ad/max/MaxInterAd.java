/*
 * Loads and shows AppLovin MAX interstitials through the BaseCacheAd caching flow. innerLoadNextAd
 * creates a MaxInterstitialAdWrap bound to the current top activity. The wrapper acts as its own
 * SDK listener and turns load success or failure into a loadAdCompete call. innerShow installs a
 * per-show callback on the cached wrapper and forwards display and dismissal events to the caller.
 * Load and display failures are also sent as events and uploaded as logs.
 */
package motivation.reflectly.real4dwallpaper.ad.max;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;

import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;
import motivation.reflectly.real4dwallpaper.utils.EventSend;

public class MaxInterAd extends BaseCacheAd<MaxInterAd.MaxInterstitialAdWrap> {

    public MaxInterAd(){
        onlyOneShow = true;
    }

    @Override
    public void innerLoadNextAd(Context application) {
        Activity topActivity = ActivityManager.getManager().getTopActivity();
        // Without an activity no interstitial can be created, so a null result is reported
        // straight away to end this load attempt.
        if (topActivity == null){
            loadAdCompete(null);
            return;
        }
        MaxInterstitialAdWrap interstitialAd = new MaxInterstitialAdWrap("YOUR_INTER_AD_UNIT_ID", topActivity);
        interstitialAd.setAdLoadCallback(new OnAdLoadCallback<MaxInterstitialAdWrap>() {
            @Override
            public void onLoad(MaxInterstitialAdWrap ad) {
                loadAdCompete(ad);
            }
        });
        interstitialAd.loadAd();
    }

    @Override
    protected boolean canShow() {
        // Showing is allowed if the activity manager sees any resumed activity or reports the app
        // as being in the foreground.
        return ActivityManager.getManager().inResumeCountNotZero() || ActivityManager.getManager().isForeground();
    }

    @Override
    public void innerShow(Activity activity, MaxInterstitialAdWrap cache, OnAdCallback callback) {
        MaxInterstitialAdWrap interstitialAd = cache;
        // The wrapper keeps only one adCallback, so each show replaces the previous caller's
        // callback.
        interstitialAd.setAdCallback(new OnAdCallback(){

            @Override
            public void onShow() {
                if (callback != null){
                    callback.onShow();
                }
            }

            @Override
            public void onDismiss(boolean hsReward, String errorMessage) {
                if (callback != null){
                    callback.onDismiss(hsReward, errorMessage);
                }
            }
        });
        interstitialAd.showAd();
    }

    /**
     * Inner, non-static class, so it can call the outer adUnitName when building event names.
     */
    protected class MaxInterstitialAdWrap extends MaxInterstitialAd implements MaxAdListener{
        private BaseCacheAd.OnAdLoadCallback<MaxInterstitialAdWrap> adLoadCallback;

        @Override
        public Activity getActivity() {
            // Returns the current top activity instead of the one passed at construction, so the
            // ad follows whichever screen is on top.
            return ActivityManager.getManager().getTopActivity();
        }

        public void setAdLoadCallback(BaseCacheAd.OnAdLoadCallback<MaxInterstitialAdWrap> adLoadCallback) {
            this.adLoadCallback = adLoadCallback;
        }

        private OnAdCallback adCallback;

        public void setAdCallback(OnAdCallback adCallback) {
            this.adCallback = adCallback;
        }

        public MaxInterstitialAdWrap(String adUnitId, Activity activity) {
            super(adUnitId, activity);
            // Registers itself as the listener so the overrides below receive every SDK callback
            // for this instance.
            setListener(this);
        }

        public MaxInterstitialAdWrap(final String adUnitId, final AppLovinSdk sdk, final Activity activity) {
            super(adUnitId, sdk, activity);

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
                // A null ad tells the cache that this load failed.
                adLoadCallback.onLoad(null);
            }
            String errorMessage = error != null ? error.toString() : "onAdFailedToLoad";
            EventSend.event(adUnitName() + "_loadFailed");
            HttpRequestClient.uploadLog( 0, "loadInterAd", errorMessage);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            if (adCallback != null){
                adCallback.onShow();
            }
        }

        private boolean callHide;
        @Override
        public void onAdHidden(MaxAd ad) {
            // Set before the dismiss callback so that a later display failure does not report a
            // second dismissal.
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
            // Skipped once onAdHidden has run, so the caller sees only one dismissal per ad.
            // Otherwise the caller is told the show failed, with hsReward false.
            if (!callHide){
                if (adCallback != null){
                    adCallback.onDismiss(false, "ad display error");
                }
            }
            String errorMessage = error != null ? error.toString() : "onAdDisplayFailed";
            EventSend.event(adUnitName() + "_showFailed");
            HttpRequestClient.uploadLog( 0, "showInter", errorMessage);
        }
    }

    @Override
    protected String adUnitName() {
        return "InterAd";
    }
}
