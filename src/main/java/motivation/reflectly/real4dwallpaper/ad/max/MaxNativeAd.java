/*
 * Loads AppLovin MAX native ads into MaxANativeAd views for the BaseCacheAd cache. The
 * constructor's layoutType chooses which layout the binder inflates. innerLoadNextAd builds the
 * binder and the target view, pairs them with a new MaxNativeAdLoader, and reports the view or
 * null through loadAdCompete. Callers show the ad by placing the cached view in a
 * MaxANativeAdView. destroy on MaxANativeAd releases both the rendered ad and its loader.
 */
package motivation.reflectly.real4dwallpaper.ad.max;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;

public class MaxNativeAd extends BaseCacheAd<MaxNativeAd.MaxANativeAd> {

    /**
     * A value of 0 selects the small vertical layout; any other value selects the horizontal one.
     */
    private int layoutType = 0;

    public MaxNativeAd(int layoutType){
        this.layoutType = layoutType;
    }

    @Override
    public void loadAdCompete(MaxANativeAd ad) {
        super.loadAdCompete(ad);
    }

    @Override
    public void innerLoadNextAd(Context application) {
        // Each setter maps a native-ad asset to a view id, and that id must exist in whichever
        // layout is chosen.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(layoutType == 0 ? R.layout.max_native_ad_vertical_small : R.layout.max_native_ad_horizontal_max)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setAdvertiserTextViewId(R.id.advertiser_text_view)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.options_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build();
        // A new view and a new loader are made for each load, so every cached ad owns its own
        // loader.
        MaxANativeAd maxNativeAdView = new MaxANativeAd(binder, application);
        MaxNativeAdLoader nativeAdLoader = new MaxNativeAdLoader("YOUR_NATIVE_AD_UNIT_ID", application);
        // Kept on the view so that destroy can release this loader later.
        maxNativeAdView.adLoader = nativeAdLoader;

        nativeAdLoader.setRevenueListener(maxAd -> {
            // Optional revenue callback
        });

        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener(){
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView adView, final MaxAd maxAd) {
                // The listener is cleared after the first load result, so this loader reports to
                // the cache only once.
                nativeAdLoader.setNativeAdListener(null);

                // Save ad for cleanup.
                maxNativeAdView.maxAd = maxAd;

                loadAdCompete(maxNativeAdView);
            }

            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                nativeAdLoader.setNativeAdListener(null);
                loadAdCompete(null);
            }

            @Override
            public void onNativeAdClicked(final MaxAd maxAd) {
                // Optional click callback
            }

            @Override
            public void onNativeAdExpired(final MaxAd maxAd) {
                // The cached view is not removed here; only hasValid is set to false, and the
                // listener is detached.
                maxNativeAdView.hasValid = false;
                nativeAdLoader.setNativeAdListener(null);
            }

        });

        nativeAdLoader.loadAd(maxNativeAdView);
    }

    @Override
    public void innerShow(Activity activity, MaxANativeAd maxANativeAd, OnAdCallback callback) {

    }

    @Override
    protected String adUnitName() {
        return "NativeAd";
    }

    /**
     * Inner class of MaxNativeAd. The loader path uses its view-binder constructor; the other
     * constructors pass straight through to MaxNativeAdView.
     */
    public class MaxANativeAd extends MaxNativeAdView{
        private MaxNativeAdLoader adLoader;
        private MaxAd maxAd;
        /**
         * Starts true and is set to false only when the SDK reports that the ad has expired.
         */
        public boolean hasValid = true;

        public MaxANativeAd(com.applovin.mediation.nativeAds.MaxNativeAd maxNativeAd, Activity activity) {
            super(maxNativeAd, activity);
        }

        public MaxANativeAd(com.applovin.mediation.nativeAds.MaxNativeAd maxNativeAd, MaxNativeAdViewBinder maxNativeAdViewBinder, Context context) {
            super(maxNativeAd, maxNativeAdViewBinder, context);
        }

        public MaxANativeAd(com.applovin.mediation.nativeAds.MaxNativeAd maxNativeAd, String s, Activity activity) {
            super(maxNativeAd, s, activity);
        }

        public MaxANativeAd(com.applovin.mediation.nativeAds.MaxNativeAd maxNativeAd, String s, Context context) {
            super(maxNativeAd, s, context);
        }

        public MaxANativeAd(MaxNativeAdViewBinder maxNativeAdViewBinder, Context context) {
            super(maxNativeAdViewBinder, context);
        }

        public MaxANativeAd(String s, Context context) {
            super(s, context);
        }

        /**
         * Destroys the loaded ad through its loader first, then destroys the loader itself.
         */
        public void destroy(){
            if (maxAd != null){
                adLoader.destroy(maxAd);
            }
            if (adLoader != null){
                adLoader.destroy();
            }
        }
    }
}
