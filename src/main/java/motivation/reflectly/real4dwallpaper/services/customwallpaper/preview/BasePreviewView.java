/*
 * Gives a View that hands drawing, size changes and teardown to a Render held in mRender, which
 * subclasses create in init. Every constructor calls init, so the render exists before the first
 * layout or draw. Each forwarding step checks for null, so the base class alone draws nothing and
 * ignores lifecycle events. destroy is separate from detaching and must be called explicitly by
 * the owner.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;

public class BasePreviewView extends View {
    protected Render mRender;

    public BasePreviewView(Context context) {
        super(context);
        init();
    }

    public BasePreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BasePreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BasePreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public Render getRender() {
        return mRender;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mRender != null) {
            mRender.detachedFromWindow();
        }
    }

    /**
     * Hook run from the base constructors, before a subclass constructor body; subclasses that
     * call it again guard against creating a second render.
     */
    protected void init() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mRender != null) {
            mRender.updateSize(w, h);
        }
    }

    public void destroy() {
        if (mRender != null) {
            mRender.destroy();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRender != null) {
            mRender.draw(canvas);
        }
    }
}
