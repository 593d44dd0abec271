/*
 * Preview view for the rain or snow effect that creates its render in init and redraws on each
 * animation frame. The base class supplies size, draw and detach forwarding.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.RainSnowRender;

public class RainSnowPreviewView extends BasePreviewView {


    public RainSnowPreviewView(Context context) {
        super(context);
        init();
    }

    public RainSnowPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RainSnowPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RainSnowPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void init() {
        super.init();
        // Guard matters because each constructor calls init after the base constructor has already
        // run it.
        if (mRender == null) {
            mRender = new RainSnowRender();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Schedules the next frame, making drawing a continuous loop tied to display refresh.
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
