/*
 * Preview view that builds a fireworks render and redraws it continuously. The base class passes
 * size, draw and detach events to the render, and each draw requests another frame on the
 * animation timing.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.FireworksRender;

public class FireworksPreviewView extends BasePreviewView {


    public FireworksPreviewView(Context context) {
        super(context);
        init();
    }

    public FireworksPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FireworksPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FireworksPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void init() {
        // Every constructor here calls init after the base constructor already did, so this check
        // stops a second render from replacing the first.
        if (mRender == null) {
            mRender = new FireworksRender();
            mRender.init();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Requests the next frame so the fireworks keep moving without outside invalidation.
        ViewCompat.postInvalidateOnAnimation(this);
    }

}
