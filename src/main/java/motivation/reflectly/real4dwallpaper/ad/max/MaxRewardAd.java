/*
 * Wraps one shared AppLovin MAX rewarded ad for the BaseCacheAd cache, with this class acting as
 * its listener. innerLoadNextAd creates the instance once. It reports the instance at once when it
 * is ready, and otherwise starts a load whose outcome arrives in onAdLoaded or onAdLoadFailed.
 * innerShow stores the caller's callback and resets the per-show flags. onUserRewarded records the
 * reward, and onAdHidden passes it to the caller.
 */
package motivation.reflectly.real4dwallpaper.ad.max;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;
import motivation.reflectly.real4dwallpaper.utils.EventSend;

public class MaxRewardAd extends BaseCacheAd<MaxRewardedAd> implements MaxRewardedAdListener {

    public MaxRewardAd(){
        onlyOneShow = true;
    }

    @Override
    public void setMaxCache(int maxCache) {
        // Only one rewarded instance is kept, so the cache size is capped at 1. For example, 3
        // becomes 1, while 0 or 1 pass through unchanged.
        if (maxCache > 1){
            maxCache = 1;
        }
        super.setMaxCache(maxCache);
    }

    @Override
    public void innerLoadNextAd(Context application) {
        Activity activity = ActivityManager.getManager().getTopActivity();
        // When no activity exists or an ad is already marked loaded, a null result ends this load
        // attempt.
        if (activity != null && !isAdLoaded) {
            if (rewardedAd == null) {
                rewardedAd = MaxRewardedAd.getInstance("YOUR_REWARD_AD_UNIT_ID", activity);
                rewardedAd.setListener(this);
            }
            // A ready instance is reported without being reloaded.
            if (rewardedAd.isReady()){
                loadAdCompete(rewardedAd);
            }else {
                rewardedAd.loadAd();
            }
        } else {
            loadAdCompete(null);
        }
    }

    @Override
    protected boolean canShow() {
        return ActivityManager.getManager().inResumeCountNotZero() || ActivityManager.getManager().isForeground();
    }

    @Override
    public void innerShow(Activity activity, MaxRewardedAd cache, OnAdCallback callback) {
        // Per-show state is reset here because the listener and its flags are shared across every
        // show.
        callHide = false;
        hasReward = false;
        tempCallback = callback;
        // Points the shared instance at the activity it is about to be shown over.
        MaxRewardedAd.updateActivity(activity);
        cache.showAd();
    }

    private boolean hasReward;
    private OnAdCallback tempCallback;
    private boolean callHide = false;

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        isAdLoaded = true;
        loadAdCompete(rewardedAd);
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        if (tempCallback != null){
            tempCallback.onShow();
        }
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {

    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        // Cleared on hide and on both failure paths, so the next innerLoadNextAd starts a fresh
        // load.
        isAdLoaded = false;
        callHide = true;
        if (tempCallback != null){
            // hasReward is true only if onUserRewarded fired during this show.
            tempCallback.onDismiss(hasReward, null);
        }
    }

    @Override
    public void onAdLoadFailed(String s, MaxError maxError) {
        isAdLoaded = false;
        loadAdCompete(null);
        String errorMessage = maxError != null ? maxError.toString() : "onAdFailedToLoad";
        EventSend.event(adUnitName() + "_loadFailed");
        HttpRequestClient.uploadLog(0, "loadRewardAd", errorMessage);
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        isAdLoaded = false;

        // Skipped when onAdHidden has already dismissed the caller, so the caller gets only one
        // dismissal.
        if (!callHide){
            if (tempCallback != null){
                tempCallback.onDismiss(false, "ad display error");
            }
        }
        String errorMessage = maxError != null ? maxError.toString() : "onAdDisplayFailed";
        EventSend.event(adUnitName() + "_showFailed");
        HttpRequestClient.uploadLog(0, "showReward", errorMessage);
    }

    private boolean isAdLoaded;
    private MaxRewardedAd rewardedAd;

    @Override
    protected String adUnitName() {
        return "RewardVideoAd";
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        hasReward = true;
    }

    @Override
    public void onRewardedVideoStarted(MaxAd maxAd) {

    }

    @Override
    public void onRewardedVideoCompleted(MaxAd maxAd) {

    }
}
