// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), which no registry here serves.
// Not AppLovin's code. A plain FrameLayout (also inflatable from XML). Built with a view binder it
// holds the binder's layout, empty; otherwise it is an empty frame.
package com.applovin.mediation.nativeAds;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class MaxNativeAdView extends FrameLayout {

    public MaxNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxNativeAdView(String templateType, Context context) {
        super(context);
    }

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        this(null, binder, context);
    }

    public MaxNativeAdView(MaxNativeAd nativeAd, Activity activity) {
        super(activity);
    }

    public MaxNativeAdView(MaxNativeAd nativeAd, String templateType, Activity activity) {
        super(activity);
    }

    public MaxNativeAdView(MaxNativeAd nativeAd, String templateType, Context context) {
        super(context);
    }

    public MaxNativeAdView(MaxNativeAd nativeAd, MaxNativeAdViewBinder binder, Context context) {
        super(context);
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
    }
}
