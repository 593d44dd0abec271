// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), which no registry here serves.
// Not AppLovin's code. loadAd always succeeds: later, on the main looper, the native ad listener
// set at that time gets the view it was given to render into (nothing is rendered into it).
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxNativeAdLoader {
    private MaxNativeAdListener nativeAdListener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.nativeAdListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void loadAd(final MaxNativeAdView nativeAdView) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (nativeAdListener != null) {
                    nativeAdListener.onNativeAdLoaded(nativeAdView, new MaxAd() {
                    });
                }
            }
        });
    }

    public void destroy(MaxAd ad) {
    }

    public void destroy() {
        nativeAdListener = null;
        revenueListener = null;
    }
}
