/*
 * Loads and shows rewarded ads through the Google Mobile Ads SDK on top of BaseCacheAd.
 * innerLoadNextAd reports the loaded RewardedAd, or null on failure, to loadAdCompete. innerShow
 * attaches content callbacks and shows the ad with a reward listener; the first argument of
 * onDismiss tells the caller whether the reward was earned.
 */
package motivation.reflectly.real4dwallpaper.ad.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.TagHelper;

public class AdmobReward extends BaseCacheAd<RewardedAd> {

    @Override
    protected void innerLoadNextAd(Context context) {
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Null ends the load cycle without an ad; the event logged is
                // AdMobRewardAd_loadFailed.
                loadAdCompete(null);
                if(loadAdError != null) loadAdError.toString();
                EventSend.event(adUnitName() + "_loadFailed");
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                super.onAdLoaded(rewardedAd);
                loadAdCompete(rewardedAd);
            }
        };
        String unitId = "YOUR_AD_UNIT_ID_7";
        // The first request uses the alternate unit id; after setFirstRequested(true), all later
        // loads use the default.
        if(!isFirstRequested){
            setFirstRequested(true);
            unitId = "YOUR_AD_UNIT_ID_1";
        }
        RewardedAd.load(context, unitId,  getAdmobRequest(), adLoadCallback);
    }

    @Override
    protected String adUnitName() {
        return "AdMobRewardAd";
    }

    @Override
    public void innerShow(Activity activity, RewardedAd ad, OnAdCallback callBack) {
        // A mutable holder is needed because anonymous callbacks can only capture effectively
        // final locals; it starts false and turns true only in onUserEarnedReward.
        TagHelper helper = new TagHelper();
        helper.value = false;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            boolean callHide = false;
            @Override
            public void onAdClicked() {
                AdmobReward.this.onAdClick();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                callHide = true;
                // Reports whether the reward was earned before dismissal; closing before the
                // reward callback fires gives onDismiss(false, null).
                if(callBack != null) callBack.onDismiss(helper.value, null);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A display failure reports no reward, and it is skipped if dismissal was already
                // reported.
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
        // The reward listener passed to show only sets the flag; the dismiss callback reads it
        // later.
        ad.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                helper.value = true;
            }
        });
    }
}
