/*
 * Abstract base that paints one wallpaper frame: a background bitmap center-cropped to the
 * surface, or a solid color when there is no bitmap, then subclass content, then an optional
 * pulsing button overlay while the screen is on. Callers feed it through updateConfig and
 * updateSize, and both mark the render initialized on first use. updateBG decodes a new image only
 * when the path changes. The button's scale comes from a looping ValueAnimator running on its own
 * HandlerThread. destroy cancels that animator, quits the thread and unregisters the screen
 * listener.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;

import lib.common.media.utils.BitmapUtils;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.services.gpuimage.WallpaperSettings;
import motivation.reflectly.real4dwallpaper.utils.ScreenListener;

/**
 * 绘图器
 */
public abstract class Render {
    /**
     * Set by init(); updateConfig and updateSize call init() themselves when it is still false.
     */
    protected boolean init;
    /**
     * Surface size from updateSize; draw uses the ratio mWidth / mHeight to decide how to crop the
     * background.
     */
    protected int mWidth, mHeight;

    public Render() {
        super();
        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setDither(true);
        // The listener is started here with empty callbacks; drawAfter instead polls isScreenOn()
        // on every frame.
        screenListener = new ScreenListener(Real4dApplication.current());
        screenListener.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {

            }

            @Override
            public void onScreenOff() {

            }

            @Override
            public void onUserPresent() {

            }
        });
    }


    public void init() {
        init = true;
    }

    protected boolean isDestroy;
    private Bitmap mBgBitmap;
    private int mBGColor;
    private ValueAnimator valueAnimator;
    private float mButtonScale = 1f;
    private Bitmap mButtonBitmap;
    private RectF buttonDest;
    private Rect buttonSrc;
    private Paint mBitmapPaint;

    private Rect src;
    private Rect dest;
    private int lastWidth;
    private int lastHeight;
    private HandlerThread handlerThread;
    /**
     * When true, drawAfter paints the switch-theme button over each frame while the screen is on.
     */
    private boolean mNeedAddThemeSwitch = false;
    private ScreenListener screenListener;

    public void setNeedAddThemeSwitch(boolean needAddThemeSwitch) {
        mNeedAddThemeSwitch = needAddThemeSwitch;
    }


    public void updateConfig(BaseConfig config) {
        if (!init) {
            init();
        }
        if (config != null) {
            updateBG(config.imagePath, config.bgColor);
        }
    }
    /**
     * Path of the bitmap now held in mBgBitmap; passing the same path again skips a second decode.
     */
    private String lastFile;
    public void updateBG(String imagePath, int bgColor) {
        mBGColor = bgColor;
        try {
            // There are three cases: a new non-empty path decodes the file, the same path keeps
            // the current bitmap, and an empty or null path recycles and drops the bitmap so draw
            // falls back to mBGColor.
            if (!TextUtils.isEmpty(imagePath) && !TextUtils.equals(lastFile, imagePath)) {
                lastFile = imagePath;
                // BitmapFactory.decodeFile returns null for an unreadable file, and draw then
                // paints the solid color instead.
                mBgBitmap = BitmapFactory.decodeFile(imagePath);
                // Tells draw to rebuild its src and dest rects for the new bitmap dimensions.
                bitmapChanged = true;
            } else if (TextUtils.isEmpty(imagePath)) {
                lastFile = null;
                if (mBgBitmap != null) {
                    mBgBitmap.recycle();
                }
                mBgBitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateSize(int width, int height) {
        if (!init) {
            init();
        }
        mWidth = width;
        mHeight = height;
    }


    public void destroy() {
        // The screen receiver goes with the first destroy; a render may be destroyed again.
        if (!isDestroy) {
            screenListener.unregisterListener();
        }
        isDestroy = true;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Builds a scale animation going 1 to 1.12 to 1 over 1600 ms, repeating forever at a linear
     * rate, and writes each value into mButtonScale for the next drawAfter to read. start() is
     * posted to the HandlerThread's looper because ValueAnimator needs a Looper thread to run on.
     */
    private void startAnimator() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("ValueAnimator");
            handlerThread.start();
        }
        // Cancels any earlier animator so only one of them writes mButtonScale.
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        valueAnimator = ValueAnimator.ofFloat(1, 1.12f, 1);
        valueAnimator.setDuration(1600);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mButtonScale = value;
            }
        });
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.setInterpolator(new LinearInterpolator());
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                valueAnimator.start();
            }
        });

    }

    public void drawAfter(Canvas canvas) {
        boolean isShowing = screenListener.isScreenOn();

        if (mNeedAddThemeSwitch && isShowing) {
            // The bitmap is loaded and resized lazily on the first frame that needs it, or again
            // after it has been recycled; only then does the pulse animation start.
            if (mButtonBitmap == null || mButtonBitmap.isRecycled()) {
                mButtonBitmap = BitmapFactory.decodeResource(Real4dApplication.current().getResources(), R.drawable.switch_theme);
                mButtonBitmap = BitmapUtils.resizeBitmap(mButtonBitmap, WallpaperSettings.buttonWidth, WallpaperSettings.buttonHeight, false);
                buttonSrc = new Rect(0, 0, mButtonBitmap.getWidth(), mButtonBitmap.getHeight());
                buttonDest = new RectF();
                startAnimator();
            }

            canvas.save();


            // The button grows about its own center. With buttonWidth 100 and scale 1.12, width
            // becomes 112 and left becomes buttonLeftPadding minus 6.
            float width = WallpaperSettings.buttonWidth * mButtonScale;
            float height = WallpaperSettings.buttonHeight * mButtonScale;
            buttonDest.left = WallpaperSettings.buttonLeftPadding + (WallpaperSettings.buttonWidth - width) / 2f;
            buttonDest.top = WallpaperSettings.buttonTopPadding + (WallpaperSettings.buttonHeight - height) / 2f;
            buttonDest.right = buttonDest.left + width;
            buttonDest.bottom = buttonDest.top + height;

            canvas.drawBitmap(mButtonBitmap, buttonSrc, buttonDest, null);


        }
    }

    private boolean bitmapChanged;

    /**
     * The order is fixed: background first, then drawContent, then drawAfter, so the overlay
     * always sits on top.
     */
    public final void draw(Canvas canvas) {
        if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
            // The rects are reallocated only when the size or the bitmap changes; after that the
            // crop edges are rewritten in place.
            if (lastWidth != mWidth || lastHeight != mHeight || bitmapChanged) {
                bitmapChanged = false;
                src = new Rect(0, 0, mBgBitmap.getWidth(), mBgBitmap.getHeight());
                dest = new Rect(0, 0, mWidth, mHeight);
                lastWidth = mWidth;
                lastHeight = mHeight;
            }
            //计算缩放,裁剪图片
            float sw = mWidth;
            float sh = mHeight;
            float bw = mBgBitmap.getWidth();
            float bh = mBgBitmap.getHeight();
            // Compares aspect ratios to center-crop. For a 1080x1920 screen, xs is 0.5625.
            float xs = sw / sh;
            float xb = bw / bh;
            // For a 2000x2000 bitmap, xb is 1 > 0.5625, so w = 1125 and x = 437.5, which gives
            // src.left 437 and src.right 1562 at full height.
            if (xb > xs) {//图片较宽
                float w = bh * xs;
                float x = (bw - w) / 2;
                src.left = (int) x;
                src.right = (int) (bw - x);
            } else {
                float h = bw / xs;
                float y = (bh - h) / 2;
                src.top = (int) y;
                src.bottom = (int) (bh - y);
            }
            canvas.drawBitmap(mBgBitmap, src, dest, null);
        } else {
            canvas.drawColor(mBGColor);
        }


        drawContent(canvas);
        drawAfter(canvas);
    }

    /**
     * touch, drawContent and the window hooks do nothing here; subclasses override them as needed.
     */
    public void touch(float x, float y, int action) {
    }

    protected void drawContent(Canvas canvas) {

    }

    public void attachedToWindow() {

    }

    public void detachedFromWindow() {

    }

    /**
     * Holds the fields updateConfig reads (imagePath and bgColor); toJson gives the string that
     * BaseAdjustLayout.saveConfig stores.
     */
    public static abstract class BaseConfig {
        public String imagePath;
        public int bgColor;

        public abstract String toJson();
    }

}
