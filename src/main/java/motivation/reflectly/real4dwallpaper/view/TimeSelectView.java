/*
 * Draws a horizontal track with the 24 hour positions spread evenly between insets that leave room
 * for the thumb, and places the fill, thumb and value label at the current hour. xOf maps an hour
 * to a pixel and valueAt maps a touch x back to the nearest hour, so drawing and touch share one
 * geometry. mCurrent is the one value both paths change. Touches update it live, while
 * mTouchStartValue keeps the value at finger-down for the lift check and for cancel.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slider for the auto-switch interval of the settings screen, in whole hours from 1 to 24. A tap
 * or drag moves the thumb to the nearest hour; when the finger lifts on a new value the listener
 * gets it. setCurrentTime only moves the thumb and does not call the listener.
 */
public class TimeSelectView extends View {

    private static final int MIN_HOUR = 1;
    private static final int MAX_HOUR = 24;

    /**
     * The shown value before setCurrentTime is called; the clamps in setCurrentTime and valueAt
     * keep it within 1..24.
     */
    private int mCurrent = 8;
    private int mTouchStartValue;
    private OnTimeChangedListener mListener;

    private Paint mTrackPaint;
    private Paint mActivePaint;
    private Paint mTextPaint;
    private Paint mValuePaint;
    private float mDensity;

    public TimeSelectView(Context context) {
        super(context);
        init();
    }

    public TimeSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mDensity = getResources().getDisplayMetrics().density;

        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setColor(0x66999999);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setStrokeWidth(4 * mDensity);

        mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mActivePaint.setColor(0xFF6621F9);
        mActivePaint.setStrokeCap(Paint.Cap.ROUND);
        mActivePaint.setStrokeWidth(4 * mDensity);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xFF999999);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(11 * mDensity);

        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setColor(0xFF9A6BFF);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(14 * mDensity);
        mValuePaint.setFakeBoldText(true);
    }

    /**
     * Hours; values outside 1..24 are shown at the nearest end.
     */
    public void setCurrentTime(int hour) {
        mCurrent = Math.max(MIN_HOUR, Math.min(MAX_HOUR, hour));
        invalidate();
    }

    public void setOnTimeSelectListener(OnTimeChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for the value label, the thumb and the hour labels below the track.
        int height = (int) (56 * mDensity) + getPaddingTop() + getPaddingBottom();
        // Width takes what the parent offers (or the suggested minimum when unspecified); height
        // asks for 56 dp plus padding but yields to an exact or smaller at-most size.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float thumbRadius() {
        return 8 * mDensity;
    }

    private float trackLeft() {
        // Insets the track by the thumb radius plus 4 dp on each side, so a thumb at hour 1 or 24
        // is drawn whole inside the padding.
        return getPaddingLeft() + thumbRadius() + 4 * mDensity;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius() - 4 * mDensity;
    }

    private float xOf(int hour) {
        // Linear over 23 gaps: on a 230 px track each hour is 10 px, so hour 8 sits 70 px right of
        // trackLeft.
        return trackLeft() + (trackRight() - trackLeft()) * (hour - MIN_HOUR) / (MAX_HOUR - MIN_HOUR);
    }

    private int valueAt(float x) {
        float width = trackRight() - trackLeft();
        // Before layout (width 0), or with too little room, the track has no length, so keeping
        // the current value avoids a division by zero.
        if (width <= 0) {
            return mCurrent;
        }
        float fraction = (x - trackLeft()) / width;
        // Rounds to the nearest hour: x 74 px into a 230 px track gives 0.32 × 23 ≈ 7.4, rounded
        // to 7, so hour 8; touches beyond either end clamp to 1 or 24.
        int hour = MIN_HOUR + Math.round(fraction * (MAX_HOUR - MIN_HOUR));
        return Math.max(MIN_HOUR, Math.min(MAX_HOUR, hour));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The track runs along the vertical centre of the content area, and the value label, ticks
        // and hour labels are placed relative to it.
        float trackY = getPaddingTop() + contentHeight * 0.5f;

        canvas.drawLine(trackLeft(), trackY, trackRight(), trackY, mTrackPaint);
        float thumbX = xOf(mCurrent);
        // The active paint covers the track from its left end to the thumb, marking the hours up
        // to the current one.
        canvas.drawLine(trackLeft(), trackY, thumbX, trackY, mActivePaint);

        // A tick for every hour, and a label under 1, 6, 12, 18 and 24.
        for (int hour = MIN_HOUR; hour <= MAX_HOUR; hour++) {
            float x = xOf(hour);
            boolean labelled = hour == MIN_HOUR || hour % 6 == 0;
            float tick = (labelled ? 5 : 3) * mDensity;
            canvas.drawLine(x, trackY + thumbRadius() + 2 * mDensity, x,
                    trackY + thumbRadius() + 2 * mDensity + tick, mTrackPaint);
            if (labelled) {
                // Baseline 18 dp below the thumb's lower edge, under the ticks that begin 2 dp
                // below it.
                canvas.drawText(String.valueOf(hour), x, trackY + thumbRadius() + 18 * mDensity, mTextPaint);
            }
        }

        canvas.drawCircle(thumbX, trackY, thumbRadius(), mActivePaint);
        canvas.drawText(mCurrent + "h", thumbX, trackY - thumbRadius() - 5 * mDensity, mValuePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartValue = mCurrent;
                // Keeps a scrolling parent from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                updateFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                updateFromTouch(event.getX());
                // Fires at most once per gesture, and only when the lifted value differs from the
                // one at finger-down, so a drag that ends where it started reports nothing.
                if (mCurrent != mTouchStartValue && mListener != null) {
                    mListener.onChanged(mCurrent);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the value it had before the touch.
                mCurrent = mTouchStartValue;
                invalidate();
                return true;
        }
        // Other actions, such as events for extra pointers, go to View's default handling.
        return super.onTouchEvent(event);
    }

    private void updateFromTouch(float x) {
        int value = valueAt(x);
        // Redraws only when the hour changes, so moves within one hour cost no invalidate.
        if (value != mCurrent) {
            mCurrent = value;
            invalidate();
        }
    }

    public interface OnTimeChangedListener {
        /**
         * The interval picked, in hours.
         */
        void onChanged(int hour);
    }
}
