/*
 * Wraps a caller's interstitial callback: onShow passes straight through, and on dismiss it stamps
 * the owner's last-show time, counts a rewarded dismiss, forwards the dismiss, then tries the
 * lottery dialog and the subscription check, in that order.
 */
package motivation.reflectly.real4dwallpaper.ad;

import motivation.reflectly.real4dwallpaper.diamond.LotteryDialog;

class LotteryAdCallback implements BaseCacheAd.OnAdCallback{
    final TTADSettings owner;
    final  BaseCacheAd.OnAdCallback callback;

    LotteryAdCallback(final TTADSettings owner, final BaseCacheAd.OnAdCallback callback){
        this.owner = owner;
        this.callback = callback;
    }


    @Override
    public void onShow() {
        if (callback != null) callback.onShow();
    }

    @Override
    public void onDismiss(boolean hsReward, String cause) {
        owner.lastShowInter = System.currentTimeMillis();
        if (hsReward) owner.showAdCount++;
        if (callback != null) callback.onDismiss(hsReward, cause);
        LotteryDialog.tryShow();
        owner.checkShowSubscribe();
    }
}
