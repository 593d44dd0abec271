/*
 * Loads and shows full-screen interstitial ads through the Google Mobile Ads SDK on top of
 * BaseCacheAd. innerLoadNextAd requests an ad and reports the loaded ad, or null on failure, to
 * loadAdCompete. innerShow takes a cached ad and shows it only if the app is in the foreground
 * with an AppBaseActivity on top; it wires show, click and dismiss events to the caller's
 * OnAdCallback.
 */
package motivation.reflectly.real4dwallpaper.ad.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.utils.EventSend;

public class AdmobInterAd extends BaseCacheAd<InterstitialAd> {
    {
        onlyOneShow = true;
    }
    @Override
    protected void innerLoadNextAd(Context context) {
        AdRequest adRequest = getAdmobRequest();
        String unitId = "YOUR_AD_UNIT_ID_4";
        // Only the first request uses the alternate unit id; setFirstRequested(true) switches all
        // later loads to the default one.
        if(!isFirstRequested){
            setFirstRequested(true);
            unitId = "YOUR_AD_UNIT_ID_3";
        }
        InterstitialAd.load(context,unitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                loadAdCompete(interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Null tells the base class that the load ended without an ad; the failure event
                // is named AdMobInterAd_loadFailed.
                loadAdCompete(null);
                if(loadAdError != null) loadAdError.toString();
                EventSend.event(adUnitName() + "_loadFailed");
            }
        });
    }

    @Override
    protected String adUnitName() {
        return "AdMobInterAd";
    }

    @Override
    public void innerShow(Activity activity, InterstitialAd ad, OnAdCallback callBack) {
        Activity topActivity = ActivityManager.getManager().getTopActivity();
        // If the app is in the background, or the top activity is null or not an AppBaseActivity,
        // the ad is not shown and the caller gets onDismiss(true, "app not in Foreground") at
        // once.
        if(!ActivityManager.getManager().isForeground() || !(topActivity instanceof AppBaseActivity)){
            if(callBack != null) callBack.onDismiss(true, "app not in Foreground");
            return;
        }
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            // Marks that dismissal was already reported, so a later show failure does not call
            // onDismiss a second time.
            boolean callHide = false;
            @Override
            public void onAdClicked() {
                AdmobInterAd.this.onAdClick();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                callHide = true;
                if(callBack != null) callBack.onDismiss(true, null);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A display failure passes false to onDismiss, while a normal dismissal passes
                // true.
                if(!callHide && callBack != null) callBack.onDismiss(false, "ad display error");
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
        ad.show(activity);
    }
}
