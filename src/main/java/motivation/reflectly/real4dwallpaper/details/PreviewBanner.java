/*
 * Admob banner for the preview screen that requests an ad only when needShow holds: no valid
 * purchase, and the user has been guided through setting a wallpaper. lastLoad records that a
 * request went out, and until then every window focus change tries again.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.content.Context;
import android.util.AttributeSet;

import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobBannerView;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;

public class PreviewBanner extends AdmobBannerView {
    /**
     * Set when a banner request is made and never reset here, so later focus changes stop
     * triggering loads.
     */
    private boolean lastLoad;

    public PreviewBanner(Context context) {
        super(context);
    }

    public PreviewBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreviewBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void load() {
        if (needShow()) {
            lastLoad = true;
            loadBanner();
        }
    }

    public boolean needShow() {
        return !BusinessPayment.isPurchaseValid() && UserData.share().isGuidedSetWallpaper();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Retries on each focus change until the conditions first allow a load.
        if (!lastLoad) {
            load();
        }
    }

    private void loadBanner() {
        // The banner comes from the ad object returned by TTADSettings.getAd, which fills this
        // view.
        TTADSettings.getAd().showBanner(getContext(), this);
    }
}
