/*
 * Preview view that creates a fine-rain render on construction and redraws it on every animation
 * frame. The base class draws the render; this class only keeps the frame loop going.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.FineRainRender;

public class FineRainPreviewView extends BasePreviewView {

    public FineRainPreviewView(Context context) {
        super(context);
    }

    public FineRainPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FineRainPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FineRainPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void init() {
        // Constructors with attributes run init twice, once via the base class and once here; the
        // null check keeps one render.
        if (mRender == null) {
            mRender = new FineRainRender();
            mRender.init();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Scheduling the next invalidate after each draw keeps the animation running while the
        // view is shown.
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
