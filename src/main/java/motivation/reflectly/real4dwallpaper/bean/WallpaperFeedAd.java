/*
 * A wallpaper list item that carries native ad objects for a preview slot and a feed slot, with an
 * Admob and a Max field for each. Each load method passes itself to NativeRefresh with either the
 * Admob view or the Max view, and null for the other, leaving the ad work to NativeRefresh.
 */
package motivation.reflectly.real4dwallpaper.bean;

import com.google.android.gms.ads.nativead.NativeAd;

import motivation.reflectly.real4dwallpaper.ad.NativeRefresh;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobNativeAdView;
import motivation.reflectly.real4dwallpaper.ad.max.MaxANativeAdView;
import motivation.reflectly.real4dwallpaper.ad.max.MaxNativeAd;

public class WallpaperFeedAd extends Wallpaper {
    public NativeAd admobPreviewNativeAd;
    /**
     * Max ads are transient, so Java serialization of this item skips them.
     */
    public transient MaxNativeAd.MaxANativeAd maxPreviewNativeAd;
    public NativeAd admobFeedNativeAd;
    public transient MaxNativeAd.MaxANativeAd maxFeedNativeAd;

    public void loadAdmobWithPreview(AdmobNativeAdView admobNativeAdView) {
        NativeRefresh.instance.refreshNativeAdView(admobNativeAdView, null, this);
    }

    public void loadAdmobFeed(AdmobNativeAdView admobNativeAdView) {
        NativeRefresh.instance.refreshNativeAdView(admobNativeAdView, null, this);
    }

    public void loadMaxWithPreview(MaxANativeAdView maxNativeAdView) {
        NativeRefresh.instance.refreshNativeAdView(null, maxNativeAdView, this);
    }

    public void loadMaxFeed(MaxANativeAdView maxNativeAdView) {
        NativeRefresh.instance.refreshNativeAdView(null, maxNativeAdView, this);
    }
}
