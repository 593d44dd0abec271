package motivation.reflectly.real4dwallpaper.services.customwallpaper.effect.snow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.Random;

/**
 * Flakes falling from a Bitmap: each flake has its own size, alpha, speed and a small angle off
 * the vertical, falls to the bottom and starts again above the top. The canvas renders use it
 * off-screen, calling onAttachedToWindow, onSizeChanged, onDraw and onDetachedFromWindow
 * themselves, so those are public. Every onDraw moves the flakes by the time since the last one
 * and draws them. The image is drawn at the flake's size in width, keeping its aspect ratio.
 */
public class SnowfallView extends View {

    /**
     * Speeds are in pixels per step of this many milliseconds (one 60 fps frame).
     */
    private static final float STEP_MILLIS = 16f;

    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF mDest = new RectF();

    private Bitmap mImage;
    private int mFlakesNum = 200;
    private int mAlphaMin = 150;
    private int mAlphaMax = 250;
    private int mAngleMax = 10;
    private int mSizeMinInPx;
    private int mSizeMaxInPx;
    private float mSpeedMin = 2f;
    private float mSpeedMax = 8f;
    private boolean mFadingEnabled = false;
    private boolean mAlreadyFalling = false;

    private int mWidth;
    private int mHeight;
    /**
     * Replaced as a whole, so a draw on the render thread always sees a complete set.
     */
    private volatile Flake[] mFlakes;
    /**
     * While false, flakes that leave the screen are not started again.
     */
    private volatile boolean mFalling = true;
    private long mLastDrawTime;

    public SnowfallView(Context context) {
        super(context);
        mSizeMinInPx = dp2Px(2);
        mSizeMaxInPx = dp2Px(8);
    }

    public int dp2Px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setSnowflakeImage(Bitmap image) {
        mImage = image;
    }

    public void setSnowflakesNum(int num) {
        mFlakesNum = num;
    }

    public void setSnowflakeAlphaMin(int alpha) {
        mAlphaMin = alpha;
    }

    public void setSnowflakeAlphaMax(int alpha) {
        mAlphaMax = alpha;
    }

    /**
     * Largest angle off the vertical, in degrees, either way.
     */
    public void setSnowflakeAngleMax(int angle) {
        mAngleMax = angle;
    }

    public void setSnowflakeSizeMinInPx(int size) {
        mSizeMinInPx = size;
    }

    public void setSnowflakeSizeMaxInPx(int size) {
        mSizeMaxInPx = size;
    }

    public void setSnowflakeSpeedMin(float speed) {
        mSpeedMin = speed;
    }

    public void setSnowflakeSpeedMax(float speed) {
        mSpeedMax = speed;
    }

    /**
     * With fading, a flake's alpha drops towards 0 as it nears the bottom.
     */
    public void setSnowflakesFadingEnabled(boolean enabled) {
        mFadingEnabled = enabled;
    }

    /**
     * True spreads the first flakes over the whole height; false starts them all above the top.
     */
    public void setSnowflakesAlreadyFalling(boolean alreadyFalling) {
        mAlreadyFalling = alreadyFalling;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFalling = true;
        mLastDrawTime = 0;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mFalling = false;
        mFlakes = null;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // Flake positions belong to the old size, so a new set is made.
        createFlakes();
    }

    /**
     * Lets the flakes on screen fall out without new ones starting.
     */
    public void stopFalling() {
        mFalling = false;
    }

    /**
     * Starts a new set of flakes with the current count, sizes, speeds and alphas.
     */
    public void restartFalling() {
        mFalling = true;
        mLastDrawTime = 0;
        createFlakes();
    }

    private void createFlakes() {
        if (mWidth <= 0 || mHeight <= 0) {
            mFlakes = null;
            return;
        }
        Flake[] flakes = new Flake[Math.max(0, mFlakesNum)];
        for (int i = 0; i < flakes.length; i++) {
            flakes[i] = new Flake();
            flakes[i].reset(mAlreadyFalling);
        }
        mFlakes = flakes;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Flake[] flakes = mFlakes;
        if (flakes == null || mImage == null || mImage.isRecycled()) {
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        // The first frame only draws; a long pause (screen off) moves the flakes at most 4 steps.
        float steps = mLastDrawTime == 0 ? 0 : Math.min(4f, (now - mLastDrawTime) / STEP_MILLIS);
        mLastDrawTime = now;

        float ratio = (float) mImage.getHeight() / mImage.getWidth();
        for (Flake flake : flakes) {
            flake.move(steps);
            if (!flake.visible) {
                continue;
            }
            float width = flake.size;
            float height = flake.size * ratio;
            mDest.set(flake.x - width / 2, flake.y - height / 2, flake.x + width / 2, flake.y + height / 2);
            int alpha = flake.alpha;
            if (mFadingEnabled) {
                alpha = (int) (alpha * Math.max(0f, Math.min(1f, 1f - flake.y / mHeight)));
            }
            mPaint.setAlpha(alpha);
            canvas.save();
            // The image leans with the flake's direction of travel.
            canvas.rotate(-flake.angleDegrees, flake.x, flake.y);
            canvas.drawBitmap(mImage, null, mDest, mPaint);
            canvas.restore();
        }
    }

    private float randomBetween(float min, float max) {
        if (max <= min) {
            return min;
        }
        return min + mRandom.nextFloat() * (max - min);
    }

    private class Flake {
        float x;
        float y;
        float size;
        int alpha;
        float angleDegrees;
        float dx;
        float dy;
        boolean visible;

        /**
         * New random values; onScreen places the flake anywhere on the screen instead of just
         * above it.
         */
        void reset(boolean onScreen) {
            size = randomBetween(mSizeMinInPx, mSizeMaxInPx);
            alpha = (int) randomBetween(mAlphaMin, mAlphaMax);
            angleDegrees = randomBetween(-mAngleMax, mAngleMax);
            float speed = randomBetween(mSpeedMin, mSpeedMax);
            double radians = Math.toRadians(angleDegrees);
            dx = (float) (speed * Math.sin(radians));
            dy = (float) (speed * Math.cos(radians));
            x = mRandom.nextFloat() * mWidth;
            if (onScreen) {
                y = mRandom.nextFloat() * mHeight;
            } else {
                // Spread above the top so the flakes come in one after another.
                y = -size - mRandom.nextFloat() * mHeight;
            }
            visible = true;
        }

        void move(float steps) {
            if (!visible) {
                return;
            }
            x += dx * steps;
            y += dy * steps;
            float margin = size * 2;
            if (y - margin > mHeight || x < -margin || x > mWidth + margin) {
                if (mFalling) {
                    reset(false);
                } else {
                    visible = false;
                }
            }
        }
    }
}
