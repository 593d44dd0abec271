/*
 * Loads and shows a portrait app-open ad through the Google Mobile Ads SDK, plugged into the
 * BaseCacheAd cache. innerLoadNextAd starts an asynchronous load and hands the result to
 * loadAdCompete, passing null on failure so the base class hears back on both outcomes. innerShow
 * later receives a cached ad, attaches content callbacks that forward show, click and dismiss to
 * the caller's OnAdCallback, then displays it.
 */
package motivation.reflectly.real4dwallpaper.ad.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.utils.EventSend;

public class AdmobAppOpenAd extends BaseCacheAd<AppOpenAd> {

    {
        // Sets the inherited onlyOneShow flag for every instance of this ad type at construction.
        onlyOneShow = true;
    }

    @Override
    protected void innerLoadNextAd(Context context) {
        String unitId = "YOUR_AD_UNIT_ID_2";
        // The first request picks a different unit id; once isFirstRequested is set, every later
        // load uses the other one.
        if(!isFirstRequested){
            setFirstRequested(true);
            unitId = "YOUR_AD_UNIT_ID_1";
        }
        AppOpenAd.load(context, unitId, getAdmobRequest(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd appOpenAd) {
                loadAdCompete(appOpenAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load still completes the cycle with null, then logs an event named
                // AdMobOpenAd_loadFailed.
                loadAdCompete(null);
                if(loadAdError != null) loadAdError.toString();
                EventSend.event(adUnitName() + "_loadFailed");
            }
        });
    }

    @Override
    protected boolean needWaitSdkInited() {
        return false;
    }

    @Override
    protected String adUnitName() {
        return "AdMobOpenAd";
    }

    @Override
    public void innerShow(Activity activity, AppOpenAd ad, OnAdCallback callBack) {
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            // Set on dismissal so that a show-failure callback arriving afterwards does not report
            // a second dismiss.
            boolean callHide = false;
            @Override
            public void onAdClicked() {
                AdmobAppOpenAd.this.onAdClick();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                callHide = true;
                if(callBack != null) callBack.onDismiss(true, null);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A display failure reaches the caller with true as the first argument, unlike the
                // interstitial and rewarded classes, which pass false here.
                if(!callHide && callBack != null) callBack.onDismiss(true, "ad display error");
                if(adError != null) adError.toString();
                EventSend.event(adUnitName() + "_showFailed");
            }

            @Override
            public void onAdImpression() {

            }

            @Override
            public void onAdShowedFullScreenContent() {
                if(callBack != null) callBack.onShow();
            }
        });
        // The callbacks are attached before show so that the show and dismiss events reach them.
        ad.show(activity);
    }
}
