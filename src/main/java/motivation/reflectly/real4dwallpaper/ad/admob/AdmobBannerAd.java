package motivation.reflectly.real4dwallpaper.ad.admob;

import android.widget.FrameLayout;

import motivation.reflectly.real4dwallpaper.ad.max.MaxBannerView;

/**
 * Banner entry used by TTADSettings.showBanner for every banner container (AdmobBannerView and
 * the other callers). The AdMob SDK this build links (a stand-in) has no banner view (AdView), so
 * the frame is filled by the app's MAX banner, which does the same job: a full-width banner added
 * to the frame.
 */
public class AdmobBannerAd {

    public static void show(FrameLayout frameLayout) {
        MaxBannerView.showBanner(frameLayout);
    }
}
