/*
 * Builds an AppLovin MAX banner, sizes it to full width with a device-dependent height, starts its
 * load and attaches it to the given container. Request, display success and failure events are
 * reported through EventSend.
 */
package motivation.reflectly.real4dwallpaper.ad.max;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import motivation.reflectly.real4dwallpaper.utils.EventSend;

public class MaxBannerView {

    /**
     * Each call creates a new MaxAdView and adds it to frameLayout; any existing children are left
     * in place.
     */
    public static void showBanner(FrameLayout frameLayout){
        EventSend.event("request_show_BannerAd");
        MaxAdView adView = new MaxAdView( "YOUR_BANNER_AD_UNIT_ID", frameLayout.getContext());
        adView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {

            }

            @Override
            public void onAdCollapsed(MaxAd ad) {

            }

            @Override
            public void onAdLoaded(MaxAd ad) {

            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                EventSend.event("request_show_success_BannerAd");
            }

            @Override
            public void onAdHidden(MaxAd ad) {

            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            // Load failures and display failures share one event name, so analytics cannot tell
            // the two cases apart.
            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                EventSend.event("request_show_fail_BannerAd");
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                EventSend.event("request_show_fail_BannerAd");
            }
        });

        // Stretch to the width of the screen
        boolean isTablet = AppLovinSdkUtils.isTablet( frameLayout.getContext() );
        // Tablets get 90dp and other devices 55dp, converted to pixels for the layout params. For
        // example, at a density of 2.0, 55dp becomes 110px.
        int heightPx = AppLovinSdkUtils.dpToPx( frameLayout.getContext(), isTablet ? 90 : 55 );

        adView.setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, heightPx ) );

        // Load the ad
        adView.loadAd();

        frameLayout.addView( adView );
    }
}
