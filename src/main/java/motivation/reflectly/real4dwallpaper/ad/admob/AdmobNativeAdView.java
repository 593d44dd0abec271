/*
 * Frame layout that hosts an AdMob NativeAdView and fills it from a NativeAd. initLayout stores a
 * layout type and inflates once; reCreateAdViews inflates either a small vertical or a large
 * horizontal layout with the text and call-to-action hidden. bindAd then registers the asset views
 * and copies headline, body, media, call to action and icon from the ad. The view owns the bound
 * NativeAd: binding another or calling onDestroy destroys it, and an optional listener hears
 * attach, detach and destroy.
 */
package motivation.reflectly.real4dwallpaper.ad.admob;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import motivation.reflectly.real4dwallpaper.R;

public class AdmobNativeAdView extends FrameLayout {
    /**
     * 0 selects the small vertical layout; any other value selects the large horizontal layout.
     */
    private int layoutType = 0;
    public AdmobNativeAdView(Context context) {
        super(context);
    }

    public AdmobNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdmobNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdmobNativeAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void initLayout(int layoutType){
        this.layoutType = layoutType;
        // Touch is enabled first, but reCreateAdViews turns it off again for the horizontal
        // layout; if children already exist, nothing is inflated and touch stays enabled.
        setTouchEnable(true);
        if(getChildCount() == 0) reCreateAdViews();
    }

    public void reCreateAdViews(){
        // Old children are removed so that switching layout type does not stack two layouts.
        removeAllViews();
        if(layoutType == 0){
            View.inflate(getContext(), R.layout.admob_native_ad_vertical_small, this);
        }else{
            View.inflate(getContext(), R.layout.admob_native_ad_horizontal_max, this);
            // The horizontal layout ignores touches until bindAd receives a non-null ad.
            setTouchEnable(false);
        }
        // Both layouts must contain text_view and cta_button; they stay hidden until bindAd makes
        // them visible.
        findViewById(R.id.text_view).setVisibility(View.INVISIBLE);
        findViewById(R.id.cta_button).setVisibility(View.INVISIBLE);
    }

    private OnAttachedToWindowListener onAttachedToWindowListener;
    public interface OnAttachedToWindowListener{
        void onChanged(boolean attached);
        void onDestroy();
    }

    public void setOnAttachedToWindowListener(OnAttachedToWindowListener onAttachedToWindowListener) {
        this.onAttachedToWindowListener = onAttachedToWindowListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the listener follow attach and detach, for example to pause or resume work tied to
        // visibility.
        if(onAttachedToWindowListener != null) onAttachedToWindowListener.onChanged(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(onAttachedToWindowListener != null) onAttachedToWindowListener.onChanged(false);
    }

    private boolean touchEnable = true;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false drops the event, so no child view sees touches while touch is disabled.
        if(!touchEnable) return false;
        return super.dispatchTouchEvent(ev);
    }
    private boolean isDestroy;

    public boolean isDestroy() {
        return isDestroy;
    }

    public void onDestroy(){
        // Releases the currently bound ad, notifies the listener, then marks the view destroyed;
        // isDestroy only reports this flag.
        if(nativeAd != null) nativeAd.destroy();
        if(onAttachedToWindowListener != null) onAttachedToWindowListener.onDestroy();
        isDestroy = true;
    }

    private void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    private NativeAd nativeAd;

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public void bindAd(NativeAd nativeAd) {
        // The previous ad is destroyed before it is replaced, even when the new one is null.
        if(this.nativeAd != null) this.nativeAd.destroy();
        this.nativeAd = nativeAd;

        // Inflates a layout lazily if initLayout was never called, using the current layoutType,
        // which is 0 by default.
        if(getChildCount() == 0) initLayout(layoutType);
        // On null the method stops here, after the layout check, with the touch state unchanged.
        if(nativeAd == null) return;
        setTouchEnable(true);

        NativeAdView nativeAdView = findViewById(R.id.adView);

        findViewById(R.id.text_view).setVisibility(View.VISIBLE);
        // Set the media view.
        nativeAdView.setMediaView((MediaView) nativeAdView.findViewById(R.id.media_view_container));

        // Set other ad assets.
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.title_text_view));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.body_text_view));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.cta_button));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.icon_image_view));

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
        nativeAdView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        // These assets may be missing, so check before displaying them.
        if (nativeAd.getBody() == null) {
            // INVISIBLE keeps the body's space in the layout, whereas a missing icon below uses
            // GONE and collapses its space.
            nativeAdView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            nativeAdView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            nativeAdView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }

        // Called after every asset view is assigned and filled, so the ad is registered with the
        // complete set of views.
        nativeAdView.setNativeAd(nativeAd);
    }
}
