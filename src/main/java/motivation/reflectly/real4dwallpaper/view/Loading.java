/*
 * Draws a circular progress ring with three parts: a faint full circle, an opaque arc, and the
 * integer percentage centred inside. The arc starts at the top and sweeps in proportion to
 * current/max. Sizes come from the width alone, so the drawing assumes a square view. setCurrent
 * triggers a redraw, but setMax does not. start resets progress to zero and shows the view, and
 * stop hides it.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class Loading extends View {

    private float _width;
    private float _arcWidth;

    private int _current = 0;
    private int _max = 100;

    private Rect _rect;
    private RectF _rectF;
    private Paint _paint;

    public Loading(Context context) {
        super(context);
        init();
    }

    public Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Loading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        _paint = new Paint();
        _paint.setAntiAlias(true);
        _paint.setStyle(Paint.Style.FILL);
        _paint.setStrokeJoin(Paint.Join.ROUND);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        _rectF = new RectF();
        _rect = new Rect();

        _paint.setShadowLayer(8,0,0,0x556621F9);
    }

    public void start() {
        setCurrent(0);
        setVisibility(View.VISIBLE);
    }

    public void stop() {
        setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unless both dimensions are exact, the view is a square 30% of the screen width, for
        // example 324 px on a 1080 px screen.
        int width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.3);
        int heigh = width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            heigh = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, heigh);
    }

    public void setCurrent(int value) {
        _current = value;
        invalidate();
    }

    public void setMax(int max) {
        _max = max;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        _width = (float) w;
        // The stroke is 1/24 of the width and the text 1/8 of it, so a 300 px view gets a 12.5 px
        // ring and 37.5 px text.
        _arcWidth = _width / 24;
        _paint.setTextSize(_width / 8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(_width <= 0){
            return;
        }

        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(_arcWidth);
        _paint.setColor(0x446AC6E1);

        float center = _width / 2;

        // The circle's radius and the arc's rectangle are both inset by the stroke width, so the
        // arc runs exactly over the faint circle.
        canvas.drawCircle(center, center, center - _arcWidth, _paint);

        _paint.setColor(0xff6AC6E1);

        _rectF.set(_arcWidth, _arcWidth, _width - _arcWidth, _width - _arcWidth);
        // The sweep uses integer math, so current 25 of max 100 sweeps 90 degrees from the top.
        // max must be nonzero, or this division throws.
        canvas.drawArc(_rectF, -90, 360 * _current / _max, false, _paint);

        _paint.setStyle(Paint.Style.FILL);
        // This is also integer division, so 1 of 3 shows 33%.
        String per = 100 * _current / _max + "%";
        _paint.getTextBounds(per, 0, per.length(), _rect);
        _paint.setStrokeWidth(1 * Resources.getSystem().getDisplayMetrics().density);

        // Centres the text using its measured bounds: x is shifted left by half the text width,
        // and the baseline is moved down by half its height.
        canvas.drawText(per, center - _rect.width() / 2, center + _rect.height() / 2, _paint);
    }
}
