// Stand-in for the AdMob SDK (play-services-ads), which no registry here serves. Not Google's code.
// Event listener of AdLoader; the defaults do nothing.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
