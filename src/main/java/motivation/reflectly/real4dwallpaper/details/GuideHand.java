/*
 * A bouncing hint image. startAnimator shows it and moves it down by up to 20 dp and back on an
 * endless 1.4-second loop, while stopAnimator hides it and cancels the loop. The isStart flag
 * records whether the hint is wanted. Detaching from the window stops the animator but keeps the
 * flag, so reattaching starts it again.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class GuideHand extends AppCompatImageView {

    public GuideHand(Context context) {
        super(context);
    }

    public GuideHand(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideHand(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ValueAnimator valueAnimator;
    private boolean isStart;

    public void startAnimator() {
        isStart = true;
        // Repeated calls only set the flag again and keep the existing animator, so at most one
        // loop drives the translation.
        if (valueAnimator != null) {
            return;
        }
        setVisibility(VISIBLE);
        // Each cycle runs 0 → 20 dp → 0; at density 3 that is 0 → 60 px → 0. Because every cycle
        // ends where the next begins, RESTART repeats the bob without a jump.
        valueAnimator = ValueAnimator.ofFloat(0, Resources.getSystem().getDisplayMetrics().density * 20, 0);
        valueAnimator.setDuration(1400);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setTranslationY(value);
            }
        });
        valueAnimator.start();
    }

    public void stopAnimator() {
        isStart = false;
        // INVISIBLE rather than GONE keeps the hint's space in the layout while it is hidden.
        setVisibility(INVISIBLE);
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        valueAnimator = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isStart) {
            startAnimator();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isStart) {
            stopAnimator();
            // keep the flag so the animation resumes when attached again
            isStart = true;
        }
    }
}
