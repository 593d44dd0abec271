/*
 * Preview view for the magic-line effect that forwards touches to its render and redraws without
 * pause. The render is created in init from the base constructors; touches near the bottom of the
 * screen fall back to default view handling.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.preview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.MagicLineRender;

public class MagicLinePreviewView extends BasePreviewView {
    public MagicLinePreviewView(Context context) {
        super(context);
    }

    public MagicLinePreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MagicLinePreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MagicLinePreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();
        if (mRender == null) {
            mRender = new MagicLineRender();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches in the bottom 10% of the screen are not passed to the render
        if (event.getRawY() >= Resources.getSystem()
                .getDisplayMetrics().heightPixels * 0.9) {
            return super.onTouchEvent(event);
        }
        // Uses view-local coordinates; returning true keeps the move and up events of the gesture
        // coming here.
        mRender.touch(event.getX(), event.getY(), event.getAction());
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Invalidating after each draw keeps redrawing for as long as the view is shown.
        postInvalidate();
    }
}
