/*
 * Draws the image into an offscreen layer, then paints a rounded-rectangle path over it with a
 * Porter-Duff transfer mode so the path is combined with the image's pixels. The path is rebuilt
 * on every size change, with a corner radius of 5% of the view width, and onDraw paints the path
 * only when one exists. The paint color, the transfer mode and the path's fill type depend on the
 * platform level. On level 28 and later the path is inverted to cover the area outside the rounded
 * rectangle and painted transparent with SRC_IN, which clears that area. Below 28 the path is the
 * rectangle itself, painted white with DST_IN.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class DefaultRoundImageView extends AppCompatImageView {

    private Path mPath;

    private int mRoundRadius = 0;

    private Paint mPaint;
    private Xfermode mXfermode;

    public DefaultRoundImageView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public DefaultRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public DefaultRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    protected void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Each branch sets the mode that onDraw applies again on every frame, and the inverse fill
        // type set in updatePath is used only on the same level-28 branch.
        if (Build.VERSION.SDK_INT >= 28){
            mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            mPaint.setColor(Color.TRANSPARENT);
        } else {
            mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
            mPaint.setColor(Color.WHITE);
        }

        mPaint.setXfermode(mXfermode);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The layer gives the transfer mode a destination that holds only this view's image, so
        // the mode acts on the image's pixels and not on whatever lies behind the view.
        int layerId = canvas.saveLayer(
                0, 0, getWidth(), getHeight(),
                null, Canvas.ALL_SAVE_FLAG
        );

        super.onDraw(canvas);

        // The mode is set again on each frame because it is cleared to null right after the path
        // is drawn.
        mPaint.setXfermode(mXfermode);
        if (mPath != null) {
            canvas.drawPath(mPath, mPaint);
        }
        mPaint.setXfermode(null);

        try {
            canvas.restoreToCount(layerId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    private void updateShadow() {

        invalidate();

    }


    private void updatePath() {

        // The radius is 5% of the width, truncated to an int. For example, 400 px wide gives 20.
        // Widths under 20 px give 0, so no path is built and the image is drawn without the path.
        int newRoundRadius = (int) (0.05f * getWidth());

        mRoundRadius = newRoundRadius;

        if (mRoundRadius != 0) {
            // A path is built only when none exists, and onSizeChanged sets it to null first so
            // the new size is used.
            if (mPath == null) {
                mPath = new Path();

                RectF rect = new RectF(0, 0, getWidth(), getHeight());
                mPath.addRoundRect(rect, mRoundRadius, mRoundRadius, Path.Direction.CCW);
                if (Build.VERSION.SDK_INT >= 28){
                    mPath.setFillType(Path.FillType.INVERSE_WINDING);
                }

            }
        }

        invalidate();

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mPath = null;

        updatePath();
        updateShadow();
    }


}
