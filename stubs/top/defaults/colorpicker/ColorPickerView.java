// Replacement for top.defaults:colorpicker (not served by any registry here), written for this
// project with only what the app uses. Not the library's code. A colour palette drawn in onDraw:
// across, the hue (red to red); down, white at the top to the pure hue in the middle to black at
// the bottom. With alpha enabled a bar below it sets the opacity (transparent on the left). A
// touch on either picks the colour under the finger and every subscribed observer gets it.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's ColorPickerView, which stacks a colour wheel with brightness and alpha
 * sliders as child views, this one has no children and paints a rectangular palette itself.
 */
public class ColorPickerView extends LinearLayout {
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
            0xFFFF00FF, 0xFFFF0000};

    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF paletteRect = new RectF();
    private final RectF alphaRect = new RectF();
    private final float density;
    private boolean enabledAlpha;
    // Hue 0..360, and the vertical position 0 (white) .. 0.5 (pure hue) .. 1 (black).
    private float hue;
    private float shade;
    private int alpha = 0xFF;
    private boolean touchingAlpha;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        // Only the base layout attributes are read; the library also reads its own XML options,
        // such as enableAlpha, from this set.
        super(context, attrs);
        setWillNotDraw(false);
        density = context.getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
    }

    public void setInitialColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        // White-to-hue in the upper half (saturation), hue-to-black in the lower half (value).
        shade = hsv[2] < 1f ? 1f - hsv[2] / 2f : hsv[1] / 2f;
        alpha = Color.alpha(color);
        invalidate();
        notifyObservers(false, true);
    }

    public void setEnabledAlpha(boolean enabledAlpha) {
        this.enabledAlpha = enabledAlpha;
        if (!enabledAlpha) {
            alpha = 0xFF;
        }
        requestLayout();
        invalidate();
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
        observer.onColor(getColor(), false, false);
    }

    public int getColor() {
        return (alpha << 24) | (opaqueColor() & 0x00FFFFFF);
    }

    private int opaqueColor() {
        if (shade <= 0.5f) {
            return Color.HSVToColor(new float[]{hue % 360f, shade * 2f, 1f});
        }
        return Color.HSVToColor(new float[]{hue % 360f, 1f, 2f - shade * 2f});
    }

    private void notifyObservers(boolean fromUser, boolean shouldPropagate) {
        int color = getColor();
        for (ColorObserver observer : observers) {
            observer.onColor(color, fromUser, shouldPropagate);
        }
    }

    private float alphaBarHeight() {
        return enabledAlpha ? 32 * density : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Unless the height is given, the palette is as tall as 3/4 of the width.
        int height = (int) (width * 0.75f + alphaBarHeight());
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
            height = View.MeasureSpec.getSize(heightMeasureSpec);
        } else if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST) {
            height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float gap = enabledAlpha ? 8 * density : 0;
        paletteRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(),
                h - getPaddingBottom() - alphaBarHeight() - gap);
        alphaRect.set(paletteRect.left, paletteRect.bottom + gap, paletteRect.right, h - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paletteRect.width() <= 0 || paletteRect.height() <= 0) {
            return;
        }
        paint.setShader(new LinearGradient(paletteRect.left, 0, paletteRect.right, 0, HUES, null,
                Shader.TileMode.CLAMP));
        canvas.drawRect(paletteRect, paint);
        paint.setShader(new LinearGradient(0, paletteRect.top, 0, paletteRect.bottom,
                new int[]{Color.WHITE, Color.TRANSPARENT, Color.BLACK}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(paletteRect, paint);
        float x = paletteRect.left + hue / 360f * paletteRect.width();
        float y = paletteRect.top + shade * paletteRect.height();
        markerPaint.setColor(shade < 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, 8 * density, markerPaint);

        if (enabledAlpha && alphaRect.height() > 0) {
            int color = opaqueColor();
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0,
                    color & 0x00FFFFFF, color, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            float ax = alphaRect.left + alpha / 255f * alphaRect.width();
            markerPaint.setColor(Color.GRAY);
            canvas.drawRect(ax - 3 * density, alphaRect.top, ax + 3 * density, alphaRect.bottom, markerPaint);
        }
        paint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchingAlpha = enabledAlpha && event.getY() >= alphaRect.top;
                getParent().requestDisallowInterceptTouchEvent(true);
                pick(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                pick(event.getX(), event.getY());
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void pick(float x, float y) {
        if (touchingAlpha) {
            alpha = Math.round(clamp((x - alphaRect.left) / alphaRect.width()) * 255);
        } else {
            hue = clamp((x - paletteRect.left) / paletteRect.width()) * 360f;
            shade = clamp((y - paletteRect.top) / paletteRect.height());
        }
        invalidate();
        notifyObservers(true, true);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
