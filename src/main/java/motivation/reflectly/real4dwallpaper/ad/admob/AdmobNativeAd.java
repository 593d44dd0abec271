/*
 * Preloads native ads through an AdLoader from the Google Mobile Ads SDK for the BaseCacheAd
 * cache, with video assets starting muted. The builder chains a native-ad listener, a general
 * AdListener and the native options, then loadAd starts the request with the shared Admob request.
 * A loaded NativeAd goes to loadAdCompete, and a failed load sends null and logs
 * AdmobNativeAd_loadFailed.
 */
package motivation.reflectly.real4dwallpaper.ad.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.utils.EventSend;

public class AdmobNativeAd extends BaseCacheAd<NativeAd> {
    @Override
    protected void innerLoadNextAd(Context context) {
        // Video in native ads starts muted; these options are applied to the loader through
        // withNativeAdOptions.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        String unitId = "YOUR_AD_UNIT_ID_6";
        // The first request uses the alternate unit id and later ones use the default; the flag is
        // set before the load starts, so the next attempt uses the default id even if this one
        // fails.
        if(!isFirstRequested){
            setFirstRequested(true);
            unitId = "YOUR_AD_UNIT_ID_5";
        }
        AdLoader adLoader = new AdLoader.Builder(context, unitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        loadAdCompete(nativeAd);
                    }
                })
                .withAdListener(new AdListener() {
                    // Only onAdFailedToLoad adds behavior; the other overrides just call through
                    // to AdListener.
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Null signals a finished load without an ad, so the base class is not
                        // left waiting.
                        loadAdCompete(null);
                        if(loadAdError != null) loadAdError.toString();
                        EventSend.event(adUnitName() + "_loadFailed");
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                }).withNativeAdOptions(adOptions).build();

        // An exception thrown by loadAd is caught and dropped, and then no loadAdCompete call
        // comes from this attempt.
        try {
            adLoader.loadAd(getAdmobRequest());
        }catch(Exception e){}
    }

    @Override
    protected String adUnitName() {
        return "AdmobNativeAd";
    }

    @Override
    public void innerShow(Activity activity, NativeAd ad, OnAdCallback callBack) {

    }
}
