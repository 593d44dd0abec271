/*
 * Paints the text's glyphs with a linear gradient shader set on the view's own text paint.
 * Changing the colors, the default color or the multi-color switch rebuilds the gradient and
 * requests a redraw. A size change rebuilds the gradient for the new size. With the switch off,
 * both gradient stops take the default color, which gives solid text through the same shader path.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class MultipleColorTextView extends AppCompatTextView {
    private Paint mPaint;
    private LinearGradient mLinearGradient;
    private int mColors[];
    private float mPositions[];
    private boolean mHorizontal = true;
    private int mDefaultColor = 0xff888888;
    private boolean mShowMultipleColor = true;

    public MultipleColorTextView(Context context) {
        super(context);
        init();
    }

    public MultipleColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultipleColorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The stops are fixed at 0 and 1, so any colors array passed to setColors must have
        // exactly two entries to match them.
        mPositions = new float[2];
        mPositions[0] = 0.0f;
        mPositions[1] = 1.0f;
        setColors(new int[]{0xfffa3efd, 0xffff4b24});
        // This view renders in software, using the text paint for the layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, getPaint());
    }

    public void setColors(int[] colors) {
        mColors = colors;
        updateLinearGradient();
        postInvalidate();
    }

    public void setDefaultColor(int color) {
        mDefaultColor = color;
        updateLinearGradient();
        postInvalidate();
    }

    public void setShowMultipleColor(boolean b) {
        mShowMultipleColor = b;
        updateLinearGradient();
        postInvalidate();
    }

    private void updateLinearGradient() {
        mPaint = getPaint();
        // The paint color is opaque white, and the shader supplies the visible colors.
        mPaint.setColor(Color.WHITE);
        int[] colors = mColors;
        if (!mShowMultipleColor) {
            colors = new int[2];
            colors[0] = mDefaultColor;
            colors[1] = mDefaultColor;
        }

        // The horizontal gradient runs from the first color at x 0 to the second at the view's
        // width, so a 200 px view reaches the second color at x 200. It repeats beyond that width,
        // while the vertical gradient clamps past the height.
        if (mHorizontal) {
            // The gradient follows getWidth(). Before layout this is 0, so
            // onSizeChanged() rebuilds it with the real size.
            mLinearGradient = new LinearGradient(0, 0, getWidth(), 0, colors, mPositions, Shader.TileMode.REPEAT);
        } else {
            mLinearGradient = new LinearGradient(0, 0, 0, getHeight(), colors, mPositions, Shader.TileMode.CLAMP);
        }
        mPaint.setShader(mLinearGradient);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // refer to LinearGradient(float x0, float y0, float x1, float y1, @NonNull int colors[], @Nullable float positions[], @NonNull Shader.TileMode tile)
        if (w > 0 && mColors != null && mPositions != null) {
            // Height changes also reach this rebuild, even though the horizontal gradient uses
            // only the width.
            updateLinearGradient();
            postInvalidate();
        }
    }
}
