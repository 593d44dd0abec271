/*
 * Hosts one loaded native ad inside a FrameLayout, with a faint centered "Ad" label drawn
 * underneath it. Every constructor runs init once, which adds the label. setMaxANativeAd destroys
 * any ad held before, then rebuilds the children as label first and ad second. onDestroy releases
 * the current ad and raises a flag that callers can read through isDestroy.
 */
package motivation.reflectly.real4dwallpaper.ad.max;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxANativeAdView extends FrameLayout {
    /**
     * Stored and returned for callers; nothing in this view reads it.
     */
    private int layoutType = 0;

    private MaxNativeAd.MaxANativeAd maxANativeAd;

    public MaxANativeAdView(Context context) {
        super(context);
        init();
    }

    public MaxANativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaxANativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MaxANativeAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Guards init so the label is added only once per instance.
     */
    private boolean isInit;
    private void init(){
        if (isInit){
            return;
        }
        isInit = true;
        reAddAdTextView();
    }

    private void reAddAdTextView(){
        TextView tv = new TextView(getContext());
        tv.setText("Ad");
        // ARGB literal: alpha 0x44 is 68 of 255, so the label is white at roughly 27% opacity.
        tv.setTextColor(0x44FFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(null, Typeface.BOLD);

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        // The label is added before any ad view, so FrameLayout draws the ad over it.
        addView(tv, p);
    }

    public int getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public MaxNativeAd.MaxANativeAd getMaxANativeAd() {
        return maxANativeAd;
    }

    public void setMaxANativeAd(MaxNativeAd.MaxANativeAd maxANativeAd) {
        // The old ad is destroyed before it is dropped, which releases its rendered ad and loader.
        if (this.maxANativeAd != null){
            this.maxANativeAd.destroy();
        }
        // Clearing everything and re-adding the label keeps the child order as label first and ad
        // second.
        removeAllViews();
        reAddAdTextView();

        this.maxANativeAd = maxANativeAd;


        if (maxANativeAd != null){

            //reset
            ViewParent parent = this.maxANativeAd.getParent();
            // An Android view can have only one parent, and addView throws if it still has one.
            // The ad view is therefore detached from any earlier container by clearing that whole
            // container.
            if (parent != null && (parent instanceof ViewGroup)){
                ((ViewGroup) parent).removeAllViews();
            }
            addView(this.maxANativeAd, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private boolean isDestroy;

    public boolean isDestroy() {
        return isDestroy;
    }

    /**
     * Does not remove the ad from the layout; it only destroys the ad and sets isDestroy.
     */
    public void onDestroy(){
        if (maxANativeAd != null){
            maxANativeAd.destroy();
        }
        this.isDestroy = true;
    }
}
