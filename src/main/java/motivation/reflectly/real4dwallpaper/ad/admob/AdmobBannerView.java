/*
 * Frame layout that requests a banner ad into itself as soon as it is constructed, unless
 * BusinessPayment reports a valid purchase; TTADSettings.getAd().showBanner does the actual
 * loading and uses this view as the container.
 */
package motivation.reflectly.real4dwallpaper.ad.admob;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;

public class AdmobBannerView extends FrameLayout {

    private boolean isInit;

    public AdmobBannerView(Context context) {
        super(context);
        init();
    }

    public AdmobBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdmobBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AdmobBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        // isInit stops a second banner request if init runs more than once on the same view.
        if(isInit) return;
        isInit = true;
        if(!BusinessPayment.isPurchaseValid()) load();
    }

    public void load(){
        TTADSettings.getAd().showBanner(getContext(), this);
    }
}
