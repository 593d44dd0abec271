/*
 * Draws a soft shadow: a blurred rounded rectangle filling the view inside its padding, in a color
 * set from outside with a fixed alpha.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ShadowEffects extends View {

    Paint mPaint;//原始的画笔
    Paint mShadowPaint;//底部阴影
    int mShadowColor = 0x406621f9;
    int mRadius = (int)(4 * Resources.getSystem().getDisplayMetrics().density);
    /**
     * The blur radius is 4 dp converted with the system density, 11 px at density 2.75.
     */
    BlurMaskFilter mBlur = new BlurMaskFilter(mRadius, BlurMaskFilter.Blur.NORMAL);

    public ShadowEffects(Context context) {
        super(context);
        init();
    }

    public ShadowEffects(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShadowEffects(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (mPaint != null) {
            return;
        }
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mShadowPaint = new Paint();
        mShadowPaint.setDither(true);
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setColor(mShadowColor);
        // BlurMaskFilter is not applied under hardware acceleration, so the view draws in a
        // software layer.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBitmap();
    }

    public void setShadowColor(int color) {
        // Keeps only the RGB bits and forces alpha to 0xaa, zero-padding each two-digit hex part.
        // 0x123456 becomes #aa123456, and 0xff050a0f becomes #aa050a0f.
        String alpha = "aa";
        String colorR = Integer.toHexString(color >> 16 & 0xff);
        String colorG = Integer.toHexString(color >> 8 & 0xff);
        String colorB = Integer.toHexString(color & 0xff);
        color = Color.parseColor("#"+alpha+(colorR.length() == 1 ? "0"+colorR : colorR)+(colorG.length()==1?"0"+colorG:colorG)+(colorB.length()==1?"0"+colorB:colorB));
        // Colors judged too dark fall back to the same default shadow color the field starts with.
        if (isColorDark(color)) {
            color = 0x406621f9;
        }
        this.mShadowColor = color;
        mShadowPaint.setColor(mShadowColor);
        invalidate();
    }

    private boolean isColorDark(int color){
        // Darkness is one minus the weighted luminance over 255. It reaches 0.85 only when
        // luminance is at most 38.25, so pure black (darkness 1) counts as dark while mid grey 128
        // (about 0.5) does not.
        double darkness = 1-(0.299*Color.red(color)+0.587*Color.green(color)+0.114*Color.blue(color))/255;
        if(darkness < 0.85){
            return false;
        }else{
            return true;
        }
    }

    private void updateBitmap() {
        // Before layout the size is zero and nothing is redrawn.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mShadowPaint.setMaskFilter(mBlur);
        // The padding leaves room around the rectangle for the blur to spread into.
        RectF rectF = new RectF(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());
        canvas.drawRoundRect(rectF, 24 * Resources.getSystem().getDisplayMetrics().density, 24 * Resources.getSystem().getDisplayMetrics().density, mShadowPaint);
    }
}
