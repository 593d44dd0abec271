package motivation.reflectly.real4dwallpaper.view.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import motivation.reflectly.real4dwallpaper.view.Loading;

/**
 * The progress ring of the pull-to-refresh header and footer. It is the app's Loading ring: while
 * pulling, the ring follows the pull (0-100); while loading, it fills round and round until
 * stopAnim, which leaves the ring where it is. Visibility is up to the caller.
 */
public class ProgressAnimation extends Loading {

    private ValueAnimator mLoadingAnimator;

    public ProgressAnimation(Context context) {
        super(context);
    }

    public ProgressAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Percent of the ring, 0 to 100.
     */
    public void setProgress(int progress) {
        setCurrent(progress);
    }

    public void startLoadingAnim() {
        if (mLoadingAnimator != null && mLoadingAnimator.isRunning()) {
            return;
        }
        mLoadingAnimator = ValueAnimator.ofInt(0, 100);
        mLoadingAnimator.setDuration(1000);
        mLoadingAnimator.setInterpolator(new LinearInterpolator());
        mLoadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mLoadingAnimator.setRepeatMode(ValueAnimator.RESTART);
        mLoadingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setCurrent((int) animation.getAnimatedValue());
            }
        });
        mLoadingAnimator.start();
    }

    public void stopAnim() {
        if (mLoadingAnimator != null) {
            mLoadingAnimator.cancel();
            mLoadingAnimator = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Loading defaults to 30% of the screen width; a refresh ring defaults to 28 dp square.
        // Exact sizes from the layout are kept as they are.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int size = (int) (28 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDetachedFromWindow() {
        // An endless animator would otherwise keep running for a view that is gone.
        stopAnim();
        super.onDetachedFromWindow();
    }
}
