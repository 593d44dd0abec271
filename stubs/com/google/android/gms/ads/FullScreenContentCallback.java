// Stand-in for the AdMob SDK (play-services-ads), which no registry here serves. Not Google's code.
// Callbacks of a shown full-screen ad; the defaults do nothing.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
