/*
 * Draws a layered parallax wallpaper onto a SurfaceHolder's surface from its own draw thread. It
 * renders GPUImage's image renderer through a PixelBuffer bound to that surface, and a
 * GPUImageBlendFilter combines the background, overlay children, masks and an optional
 * theme-switch button. Wallpaper loading and parameter changes are queued with runOnDraw and
 * drained at the top of each pass of runThread, so layer loading runs on the draw thread.
 * Motion-sensor readings feed offsets into the blend filter and mark a redraw; with nothing to
 * redraw the loop sleeps 10 ms per pass. A breathing scale animation runs on a separate
 * HandlerThread, and destroy makes the loop release its GL objects and post unlockSurfaceCallback
 * to the main thread.
 */
package motivation.reflectly.real4dwallpaper.services.gpuimage;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.orhanobut.logger.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

import lib.common.media.utils.BitmapUtils;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the body of each thread launched by startThread; mStartThread keeps a second draw
 * thread from launching until destroy clears it.
 */
public class Wallpaper4dRenderer implements Runnable {

    /**
     * Decoded from the first layer by the wallpaper job; while it is null the loop skips drawing,
     * and it is recycled when the loop exits.
     */
    Bitmap mBackgroundBitmap;
    GPUImage mGPUImage;

    Context mContext;
    SurfaceHolder mSurfaceHolder;
    HandlerThread mHandlerThread;
    /**
     * mStartThread is set once a draw thread has been launched; mNeedStartThread records that
     * start() was asked for, so surfaceChanged can launch the thread later when the surface
     * becomes valid. destroy clears both.
     */
    boolean mStartThread, mNeedStartThread;
    /**
     * Set by the wallpaper job and cleared after the next drawn frame, which then reports
     * onFirstFrame instead of throttling.
     */
    boolean mChanged;   //wallpaper changed
    /**
     * When true, the next ordinary frame is read back into mClipBitmap and another frame is drawn;
     * the flag clears itself.
     */
    boolean mClip;
    /**
     * Set by surfaceChanged while the thread runs; the loop then rebuilds the PixelBuffer at
     * mWidth x mHeight and reloads the wallpaper.
     */
    boolean mHolderReCreated;
    OnRendererListener mOnRendererListener;
    /**
     * Posted to the main thread once runThread leaves its loop.
     */
    Runnable unlockSurfaceCallback;

    ValueAnimator mBackgroundScaleAnimator;
    /**
     * Main-thread handler used for onFirstFrame, the settings refresh and unlockSurfaceCallback.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    PixelBuffer mPixelBuffer;
    public GPUImageBlendFilter mBlendFilter;
    Bitmap mClipBitmap;
    Wallpaper mWallpaper;
    boolean mSensorChanged;     //设备运动传感器数据是否改变
    /**
     * FIFO of jobs for the draw thread; both adding and polling synchronize on this renderer.
     */
    Queue<Runnable> mRunOnDraw;
    SensorOverData mSensorData;
    /**
     * Loop exit flag: set by destroy, reset to false at the start of runThread so a restarted
     * thread runs again.
     */
    boolean mIsDestroy = false;
    boolean mPaused;    //是否暂停绘制线程
    int mWidth = 0;
    int mHeight = 0;
    /**
     * Held for the whole of run, so a newly launched draw thread waits until the previous one has
     * released its resources and returned.
     */
    private final Object mDrawLock = new Object();

    public boolean mNeedAddThemeSwitch = false;
    /**
     * Minimum time per ordinary frame in milliseconds; faster frames are padded with sleep, and 0
     * disables throttling.
     */
    int mRenderWaitDelay = 0;
    public boolean isPreview = false;
    WallpaperSettings mSettings;

    public void setUnlockSurfaceCallback(Runnable unlockSurfaceCallback) {
        this.unlockSurfaceCallback = unlockSurfaceCallback;
    }

    public void setOnRendererListener(OnRendererListener onRendererListener) {
        this.mOnRendererListener = onRendererListener;
    }

    public void setRenderWaitDelay(int renderWaitDelay) {
        mRenderWaitDelay = renderWaitDelay;
    }

    /**
     * Same as passing isStart true: a valid surfaceChanged can start the thread, and
     * surfaceDestroyed destroys the renderer.
     */
    public Wallpaper4dRenderer(Context context, final SurfaceHolder holder) {
        this(context, holder, true);
    }

    private void startThread() {
        if (mStartThread) {
            return;
        }
        mStartThread = true;
        new Thread(this).start();
    }

    /**
     * Runs on the animation thread, the same looper the animator was started on.
     */
    private void stopBackgroundScaleAnimator() {
        if (mBackgroundScaleAnimator != null && mHandlerThread != null) {
            new Handler(mHandlerThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mBackgroundScaleAnimator.cancel();
                    mBackgroundScaleAnimator.end();
                }
            });
        }
    }

    /**
     * Pause and resume are posted to the animation thread as well, keeping every animator call on
     * that looper.
     */
    private void pauseBackgroundScaleAnimator() {
        if (mBackgroundScaleAnimator != null && mHandlerThread != null) {
            new Handler(mHandlerThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mBackgroundScaleAnimator.pause();
                }
            });
        }
    }

    private void resumeBackgroundScaleAnimator() {
        if (mBackgroundScaleAnimator != null && mHandlerThread != null) {
            new Handler(mHandlerThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mBackgroundScaleAnimator.resume();
                }
            });
        }
    }

    /**
     * Makes sure the animation thread exists and queues a stop of any current animator before
     * building a new one; since both posts go to the same looper, the old animator is cancelled
     * before the new one becomes mBackgroundScaleAnimator.
     */
    private void startBackgroundScaleAnimator() {
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("anim_thread");
            mHandlerThread.start();
        }
        stopBackgroundScaleAnimator();
        // Scale goes 1 to 0.68 and back linearly over 10 s and restarts forever; for example 2.5 s
        // in, a quarter of the cycle, the value is 1 - 0.32 × 0.5 = 0.84.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.f, 0.68f, 1.f);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(10000);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                // An animator that is no longer the current one cancels itself on its next update.
                if (valueAnimator != mBackgroundScaleAnimator) {
                    animation.cancel();
                }
                if (mBlendFilter == null) {
                    return;
                }
                mBlendFilter.setScaleValue(v);
            }
        });
        // Assigned on the animation thread, so the field changes only on that looper.
        new Handler(mHandlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                mBackgroundScaleAnimator = valueAnimator;
                valueAnimator.start();
            }
        });
    }

    public boolean isDestroy() {
        return mIsDestroy;
    }

    /**
     * stop() asks for an empty wallpaper and sensor listening ends. The start flags clear so
     * start() can launch a new thread later, and mIsDestroy makes the running loop exit and free
     * its GL objects.
     */
    public void destroy() {
        stop();
        mSensorData.unregister();
        mStartThread = false;
        mNeedStartThread = false;
        if (!mIsDestroy) {
            mIsDestroy = true;
        }
        stopBackgroundScaleAnimator();
        // Posted after the animator stop, so the animation thread quits only after that stop has
        // run.
        if (mHandlerThread != null) {
            new Handler(mHandlerThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mHandlerThread.quit();
                    mHandlerThread = null;
                }
            });
        }
    }


    /**
     * The blend filter wraps this GPUImage instance; the wallpaper job later binds its renderer to
     * the PixelBuffer.
     */
    private void initGPUImage() {
        mGPUImage = new GPUImage(mContext);
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_CROP);
        mBlendFilter = new GPUImageBlendFilter(mGPUImage);
    }

    /**
     * Records the request even when the surface is not valid yet; surfaceChanged then starts the
     * thread once it is. The size is read before launching because the PixelBuffer is created at
     * mWidth x mHeight.
     */
    public void start() {
        mNeedStartThread = true;
        if (!mStartThread && mSurfaceHolder.getSurface().isValid()) {
            mWidth = mSurfaceHolder.getSurfaceFrame().width();
            mHeight = mSurfaceHolder.getSurfaceFrame().height();
            startThread();
        }
    }

    public boolean isStarted() {
        return mStartThread || mNeedStartThread;
    }

    /**
     * The draw loop keeps running while paused: it still drains queued jobs but sleeps 10 ms
     * instead of drawing.
     */
    public void pauseRenderer() {
        mPaused = true;
        pauseBackgroundScaleAnimator();
    }

    public void resumeRenderer() {
        mPaused = false;
        resumeBackgroundScaleAnimator();
    }

    /**
     * Queues setWallpaper(null) from a short-lived thread; on the draw thread that job resets the
     * blend filter and clears mWallpaper.
     */
    public void stop() {
        new Thread() {
            @Override
            public void run() {
                setWallpaper(null);
            }
        }.start();
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Tagged with this renderer's hash code and the current wallpaper name; preview renderers stay
     * silent.
     */
    private void log(String msg) {
        if (isPreview) {
            return;
        }
        Logger.d("Thread-" + hashCode() + "," + (mWallpaper == null ? "null" : mWallpaper.getName()) + " = " + msg);
    }

    /**
     * Pads the frame to mRenderWaitDelay: with a 16 ms delay and a 5 ms draw it sleeps 11 ms,
     * while a 20 ms draw gives a negative value and no sleep.
     */
    private void processDrawThreadSleep(long usedDrawTime) {
        long sleep = mRenderWaitDelay - usedDrawTime;
        if (sleep > 0) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception ends the thread after its stack trace is printed, releasing mDrawLock.
     */
    @Override
    public void run() {
        synchronized (mDrawLock) {
            try {
                runThread();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each pass drains queued jobs and decides whether a frame is needed. It then handles a resize
     * and draws, and finally either reports the first frame of a new wallpaper or throttles.
     */
    public void runThread() {
        mSettings = WallpaperSettings.getSettings();

        // Sensor events start arriving here; destroy unregisters them.
        mSensorData.register();
        boolean isExit = false;
        mIsDestroy = false;
        boolean surfaceIsValid = false;
        //wait surface is valid
        if (mSurfaceHolder.getSurface().isValid()) {
            surfaceIsValid = true;
            // The PixelBuffer draws straight into the holder's surface at the size captured by
            // start or surfaceChanged.
            mPixelBuffer = new PixelBuffer(mWidth, mHeight, mSurfaceHolder.getSurface());
        }
        // Poll interval in ms for waiting on the surface and for idle passes.
        long wait = 10;
        while (!mIsDestroy) {
            // Until the surface becomes valid only this wait runs, and queued jobs stay queued.
            if (!surfaceIsValid) {
                try {
                    if (mSurfaceHolder.getSurface().isValid()) {
                        surfaceIsValid = true;
                        mPixelBuffer = new PixelBuffer(mWidth, mHeight, mSurfaceHolder.getSurface());
                    }
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Draining first lets a queued wallpaper or params change take effect in this same
            // pass's draw decision.
            runAll(mRunOnDraw);
            if (!mIsDestroy) {
                // A reset blend filter forces a pass even without sensor movement.
                boolean needDraw = mSensorChanged;
                if (mBlendFilter.isReset()) {
                    needDraw = true;
                }
                // Idle pass: paused, nothing marked for redraw, or the surface gone. For example,
                // after 5 s with the device still, mSensorChanged drops to false and, with no
                // other flag set, the thread only wakes every 10 ms to drain jobs.
                if (mPaused || (!mNeedAddThemeSwitch && !needDraw && !mChanged && !mHolderReCreated) || !mSurfaceHolder.getSurface().isValid()) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }
            if (!mIsDestroy) {
                // No wallpaper loaded yet or the filter was just reset: the pass ends without
                // drawing and without sleeping.
                if (mBackgroundBitmap == null || mBlendFilter.isReset()) {
                    continue;
                }
                // After a resize the filter is destroyed, the old PixelBuffer is drawn once,
                // released and replaced at the new size. setWallpaper then queues a full reload of
                // the layers for the next pass.
                if (mHolderReCreated && mSurfaceHolder.getSurface().isValid()) {
                    log("reCreate Holder");
                    mHolderReCreated = false;
                    mBlendFilter.destroy();
                    mPixelBuffer.onDrawFrame();
                    mPixelBuffer.destroy();
                    mPixelBuffer = new PixelBuffer(mWidth, mHeight, mSurfaceHolder.getSurface());
                    mPixelBuffer.setRenderer(mGPUImage.getImageRenderer());
                    mGPUImage.getImageRenderer().setImageBitmap(mBackgroundBitmap, false);
                    setWallpaper(mWallpaper);
                }
                // Animation clock time; the elapsed draw time feeds the throttle below.
                long drawStartTime = AnimationUtils.currentAnimationTimeMillis();
                mPixelBuffer.onDrawFrame();

                // First frame of a new wallpaper: the listener is told on the main thread, and
                // this pass skips the throttle sleep.
                if (mChanged) {
                    mChanged = false;
                    if (mOnRendererListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mOnRendererListener.onFirstFrame();
                            }
                        });
                    }
                } else {
                    if (mClip) {
                        mClip = false;
                        mClipBitmap = mPixelBuffer.getBitmap();
                        mPixelBuffer.onDrawFrame();
                    }
                    long drawUsedTime = AnimationUtils.currentAnimationTimeMillis() - drawStartTime;
                    processDrawThreadSleep(drawUsedTime);
                }
            } else {
                // Destroy was requested during this pass: release the filter and buffer, recycle
                // the background and leave with isExit set so the cleanup below is not repeated.
                mBlendFilter.destroy();
                mPixelBuffer.onDrawFrame();
                mPixelBuffer.destroy();
                if (mBackgroundBitmap != null && !mBackgroundBitmap.isRecycled()) {
                    mBackgroundBitmap.recycle();
                }
                mBackgroundBitmap = null;
                isExit = true;
                break;
            }
        }
        try {
            // Reached when the while condition ended the loop; performs the same release as the
            // branch above.
            if (!isExit) {
                mBlendFilter.destroy();
                mPixelBuffer.onDrawFrame();
                mPixelBuffer.destroy();
                if (mBackgroundBitmap != null && !mBackgroundBitmap.isRecycled()) {
                    mBackgroundBitmap.recycle();
                }
                mBackgroundBitmap = null;
            }
            if (unlockSurfaceCallback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because the field may have been
                        // replaced or cleared after posting.
                        if (unlockSurfaceCallback != null) {
                            unlockSurfaceCallback.run();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNeedAddThemeSwitch(boolean needAddThemeSwitch) {
        this.mNeedAddThemeSwitch = needAddThemeSwitch;
    }

    /**
     * Stores the settings even when null; preview renderers keep their own render delay instead of
     * the settings' value.
     */
    public void updateSettings(WallpaperSettings wallpaperSettings) {
        this.mSettings = wallpaperSettings;
        if (wallpaperSettings == null) {
            return;
        }
        if (!isPreview) {
            setRenderWaitDelay(wallpaperSettings.getRenderWait());
        }
    }

    public GPUImageBlendFilter getBgRender() {
        return mBlendFilter;
    }

    /**
     * Each job is polled under the lock but run outside it, so other threads can keep enqueuing;
     * jobs added while draining also run before this returns.
     */
    private void runAll(Queue<Runnable> queue) {
        while (!queue.isEmpty()) {
            Runnable poll;
            synchronized (this) {
                poll = queue.poll();
            }
            if (poll != null) {
                poll.run();
            }
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (this) {
            mRunOnDraw.add(runnable);
        }
    }

    /**
     * Queues two jobs in order: the layer load, then applying the wallpaper's extra JSON. The FIFO
     * order means the params see the child filters the first job created. For null only the reset
     * job is queued.
     */
    public void setWallpaper(final Wallpaper wallpaper) {
        setWallpaper(wallpaper, true);
        if (wallpaper != null) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    JSONObject value = wallpaper.getExtraJsonObject();
                    updateParams(value);
                }
            });
        }
    }

    /**
     * Null params fall back to getDefaultParams. size sets the starting scale on the background
     * and every child, the scale and offset keys set maximums, and speed goes to the sensor.
     * Without bg_anim the breathing animation is stopped; the defaults contain neither bg_anim nor
     * bg_follow, so they stop it and leave children not following the background.
     */
    public void updateParams(JSONObject params) {
        if (params == null) {
            params = getDefaultParams();
        }
        float bgScale = (float) params.optDouble("bg_scale", 0.3);
        float bgOffset = (float) params.optDouble("bg_offset", 0.6);

        float layerScale = (float) params.optDouble("layer_scale", 0.3);
        float layerOffset = (float) params.optDouble("layer_offset", 0.6);

        float size = (float) params.optDouble("size", 0.9);
        float speed = (float) params.optDouble("speed", 0.5f);

        //设置移动传感器速度
        mSensorData.setSpeed(speed);

        //设置背景缩放效果
        mBlendFilter.setScaleMaxValue(bgScale);
        mBlendFilter.setOffsetMaxValue(bgOffset);
        mBlendFilter.setScaleValue(size);

        //设置叠加图片缩放效果
        List<GPUImageBlendChild> filters = mBlendFilter.getFilters();
        for (int i = 0; i < filters.size(); i++) {
            GPUImageBlendChild gpuImageBlendFilterBak = filters.get(i);
            gpuImageBlendFilterBak.setScaleMaxValue(layerScale);
            gpuImageBlendFilterBak.setOffsetMaxValue(layerOffset);
            gpuImageBlendFilterBak.setScaleValue(size);
            gpuImageBlendFilterBak.setFollowBackgroundOffset(params.optBoolean("bg_follow", false));
        }
        boolean hasBgScaleAnimator = params.optBoolean("bg_anim", false);
        if (hasBgScaleAnimator) {
            startBackgroundScaleAnimator();
        } else {
            stopBackgroundScaleAnimator();
        }
    }

    /**
     * Builds fallback params from the current wallpaper's parallax source. Source 0 or 1 gives
     * bg_scale 0.15 and bg_offset 0.8, and source 2 gives 0.30 and 0.8. Any other source or no
     * wallpaper gives 0.30 and 0.6. layer_scale 0.3, layer_offset 0.8 and size 1.0 hold in every
     * case.
     */
    public JSONObject getDefaultParams() {
        JSONObject params = new JSONObject();
        try {
            float bgScale = 0.30f;
            float bgOffset = 0.6f;
            float layerScale = 0.3f;
            float layerOffset;
            float size = 1.0f;
            float speed = 0.5f;
            // Speed is 0.5 except on devices whose lower-cased brand equals this literal, which
            // get 0.68.
            if (TextUtils.equals(Build.BRAND.toLowerCase(), "redmi")) {
                speed = 0.680f;
            }
            // When called from the params job, the preceding wallpaper job has already set
            // mWallpaper to the new wallpaper.
            Wallpaper wallpaper = getWallpaper();
            if (wallpaper != null) {
                if (wallpaper.getParallaxSource() == 0
                        || wallpaper.getParallaxSource() == 1) {
                    bgScale = 0.15f;
                    bgOffset = 0.8f;
                    layerScale = 0.3f;
                } else if (wallpaper.getParallaxSource() == 2) {
                    bgOffset = 0.8f;
                    layerScale = 0.3f;
                }
            }
            layerOffset = 0.8f;
            params.put("bg_scale", bgScale);
            params.put("bg_offset", bgOffset);

            params.put("layer_scale", layerScale);
            params.put("layer_offset", layerOffset);
            params.put("size", size);
            params.put("speed", speed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    public Wallpaper getWallpaper() {
        return mWallpaper;
    }

    /**
     * Queues the job that rebuilds the blend filter from the wallpaper's parallax layers. The
     * filter is reset first, so a null wallpaper or one with no layers leaves it reset and
     * mChanged untouched.
     */
    public void setWallpaper(final Wallpaper wallpaper, final boolean updateSettings) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mBlendFilter.reset();
                mWallpaper = wallpaper;
                if (mWallpaper == null) {
                    return;
                }
                //原图
                List<Wallpaper.Layer> layers = wallpaper.getParallaxLayers();
                if (layers == null || layers.isEmpty()) {
                    return;
                }

                mChanged = true;
                //第一张图层就是背景
                Wallpaper.Layer backgroundLayer = layers.get(0);
                // Layer 0 is the background, decoded as RGB_565 and so without alpha.
                mBackgroundBitmap = getBitmap(backgroundLayer.imagePath, Bitmap.Config.RGB_565, false);
                mBlendFilter.setBackgroundBitmap(mBackgroundBitmap);
                mBlendFilter.setPowerX(backgroundLayer.powerX);
                mBlendFilter.setPowerY(backgroundLayer.powerY);

                //蒙版
                if (!TextUtils.isEmpty(backgroundLayer.maskPath)) {
                    // Masks are loaded with imageMask true, which turns their green channel into
                    // an alpha-only bitmap.
                    Bitmap maskBitmap = getBitmap(backgroundLayer.maskPath, Bitmap.Config.RGB_565, true);
                    mBlendFilter.setMask(maskBitmap);
                    mBlendFilter.setMaskPowerX(backgroundLayer.maskPowerX);
                    mBlendFilter.setMaskPowerY(backgroundLayer.maskPowerY);
                }

                List<GPUImageBlendChild> filters = mBlendFilter.getFilters();
                // Children are created only when fewer exist than the overlay layers plus the
                // theme button, and then one child is added per overlay layer. Example: 3 layers,
                // no children and no button means 2 are needed and 2 added; reloading the same
                // wallpaper finds 2 and adds none.
                if (filters.size() < layers.size() - 1 + (mNeedAddThemeSwitch ? 1 : 0)) {
                    for (int i = 1; i < layers.size(); i++) {
                        GPUImageBlendChild blendFilterBak = new GPUImageBlendChild();
                        mBlendFilter.addFilter(blendFilterBak);
                    }
                }

                GPUImageBlendButton bigButton = null;
                // Every child starts disabled; only overlays with a loaded image and the theme
                // button are enabled again below. An existing theme button is found by its type.
                for (int i = 0; i < filters.size(); i++) {
                    GPUImageBlendChild gpuImageBlendFilterBak = filters.get(i);
                    gpuImageBlendFilterBak.enable = false;
                    if (gpuImageBlendFilterBak instanceof GPUImageBlendButton) {
                        bigButton = (GPUImageBlendButton) gpuImageBlendFilterBak;
                    }
                }

                // An existing button is removed and added again so it is added after any children
                // created above; its image is the app's switch_theme drawable.
                if (mNeedAddThemeSwitch) {
                    if (bigButton == null) {
                        bigButton = new GPUImageBlendButton();
                    } else {
                        mBlendFilter.removeFilter(bigButton);
                    }
                    mBlendFilter.addFilter(bigButton);
                    bigButton.enable = true;
                    bigButton.setBitmap(BitmapFactory.decodeResource(Real4dApplication.current().getResources(),
                            R.drawable.switch_theme));
                } else {
                    if (bigButton != null) {
                        bigButton.enable = false;
                    }
                }
                int backgroundWidth = mBackgroundBitmap.getWidth();
                int backgroundHeight = mBackgroundBitmap.getHeight();
                // Overlay layer i uses child i - 1; a layer with an empty image path leaves its
                // child disabled.
                for (int i = 1; i < layers.size(); i++) {
                    Wallpaper.Layer layer = layers.get(i);
                    GPUImageBlendChild gpuImageBlendFilterBak = filters.get(i - 1);
                    if (!TextUtils.isEmpty(layer.imagePath)) {
                        Bitmap bitmap = getBitmap(layer.imagePath);
                        if (bitmap == null) {
                            continue;
                        }
                        gpuImageBlendFilterBak.setPowerX(layer.powerX);
                        gpuImageBlendFilterBak.setPowerY(layer.powerY);
                        gpuImageBlendFilterBak.enable = true;

                        //fix怪怪的图片
                        bitmap = fixBitmap(bitmap, backgroundWidth, backgroundHeight);
                        gpuImageBlendFilterBak.setBitmap(bitmap);

                        if (!TextUtils.isEmpty(layer.maskPath)) {
                            gpuImageBlendFilterBak.setMask(getBitmap(layer.maskPath, Bitmap.Config.RGB_565, true));
                            gpuImageBlendFilterBak.setMaskPowerX(layer.maskPowerX);
                            gpuImageBlendFilterBak.setMaskPowerY(layer.maskPowerY);
                        }
                    } else {
                        gpuImageBlendFilterBak.enable = false;
                    }
                }
                // Called once all layer bitmaps are set; then the GPUImage renderer is bound to
                // the PixelBuffer and given the background.
                mBlendFilter.updateBitmap();

                mPixelBuffer.setRenderer(mGPUImage.getImageRenderer());
                mGPUImage.getImageRenderer().setImageBitmap(mBackgroundBitmap, false);
                // The settings refresh runs later on the main thread, applying mSettings and with
                // it the render delay.
                if (updateSettings) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateSettings(mSettings);
                        }
                    });
                }
            }
        });
    }

    /**
     * Overlays keep alpha, so they load as ARGB_8888 without mask conversion.
     */
    private Bitmap getBitmap(String filePath) {
        return getBitmap(filePath, Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Loads through Glide with the memory cache skipped and blocks until the bitmap is ready; its
     * callers here run on the draw thread. Empty paths and failed loads give a 4×4 placeholder,
     * and calls are serialized on this renderer's lock.
     */
    private synchronized Bitmap getBitmap(String path, Bitmap.Config config, boolean imageMask) {
        if (TextUtils.isEmpty(path)) {
            return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        }
        Bitmap bitmap = null;
        try {
            RequestBuilder<Bitmap> requestBuilder = Glide.with(Real4dApplication.current())
                    .asBitmap()
                    .load(path)
                    .skipMemoryCache(true);

            // Only the bounds are decoded here, to cap the height at the screen's. Example: a
            // 2000×4000 image on a 2400-pixel-high screen gives a factor of 0.6 and an override of
            // 1200×2400; images no taller than the screen load at full size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            if (outWidth > 0 && outHeight > 0) {
                int sysHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                if (outHeight > sysHeight) {
                    float heightProportion = (float) sysHeight / outHeight;
                    requestBuilder = requestBuilder.override((int) (outWidth * heightProportion), sysHeight);
                }
            }
            bitmap = requestBuilder.submit().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // convertGreenToAlpha recycles its input, so the isRecycled check avoids a second recycle.
        // If conversion throws, control falls through to the plain return, where a null load
        // becomes the placeholder.
        if (imageMask) {
            try {
                Bitmap bitmap1 = convertGreenToAlpha(bitmap);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return bitmap1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    /**
     * Builds an ALPHA_8 mask whose alpha is each pixel's green value, with the colour set to
     * black: a pixel 0xFF208040 has green 0x80 and becomes alpha 128. The source bitmap is
     * recycled.
     */
    public static Bitmap convertGreenToAlpha(Bitmap sourceImg) {
        int number = sourceImg.getWidth() * sourceImg.getHeight();
        int[] pixArray = new int[number];
        //获取位图的宽，高，以及每个像素点上的颜色值
        sourceImg.getPixels(pixArray, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());
        for (int i = 0; i < pixArray.length; i++) {
            int color = pixArray[i];
            int green = Color.green(color);
            int alpha;
            alpha = green;
            pixArray[i] = Color.argb(alpha, 0, 0, 0);
        }
        // Recycling here is possible because pixArray already holds a copy of the pixels used to
        // build the mask.
        sourceImg.recycle();
        //把拾取的颜色设置为透明
        Bitmap bitmap = Bitmap.createBitmap(pixArray, sourceImg.getWidth(), sourceImg.getHeight(), Bitmap.Config.ALPHA_8);
        return bitmap;
    }

    /**
     * Called on the main thread after the first frame drawn for each newly loaded wallpaper.
     */
    public interface OnRendererListener {
        void onFirstFrame();
    }

    /**
     * The job queue and GPUImage are created before the surface callback is registered, since the
     * callback's reload and the loop use them. isStart decides whether a valid surfaceChanged may
     * start the thread by itself and whether surfaceDestroyed destroys the renderer.
     */
    public Wallpaper4dRenderer(Context context, final SurfaceHolder holder, final boolean isStart) {
        mContext = context;
        mSurfaceHolder = holder;
        mRunOnDraw = new LinkedList<>();
        initGPUImage();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
                // While a thread runs, a size change is only recorded, and the loop rebuilds the
                // buffer itself.
                mSurfaceHolder = holder;
                if (mStartThread) {
                    mWidth = width;
                    mHeight = height;
                    mHolderReCreated = true;
                    return;
                }
                // Without a running thread the current wallpaper is queued again so the next
                // thread reloads it onto the new surface.
                if (mWallpaper != null) {
                    setWallpaper(mWallpaper);
                }

                mWidth = width;
                mHeight = height;
                if ((mNeedStartThread || isStart) && holder.getSurface().isValid()) {
                    startThread();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                log("surfaceDestroyed");
                if (isStart) {
                    Wallpaper4dRenderer.this.destroy();
                }
            }
        });
        mSensorData = new SensorOverData(mContext);
        mSensorData.setOnDataChangedListener(new SensorOverData.OnDataChangedListener() {
            // mStartEmptyTime marks when a streak of exactly-zero x/y readings began. mLastZero
            // marks the start of a near-zero streak, and mLastReset records whether that streak
            // has already reset the offset.
            long mStartEmptyTime = 0;
            long mLastZero = 0;
            boolean mLastReset = false;

            @Override
            public void onChanged(float x, float y, float z) {
                // Every reading marks a redraw; mSensorChanged falls back to false, letting the
                // loop idle, only after 5 s of exactly zero x and y while the scale animation is
                // not running.
                boolean mIsAnim = mBackgroundScaleAnimator != null && mBackgroundScaleAnimator.isRunning();
                mSensorChanged = true;
                if (x != 0 || y != 0 || mIsAnim) {
                    mStartEmptyTime = 0;
                } else {
                    if (mStartEmptyTime == 0) {
                        mStartEmptyTime = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - mStartEmptyTime >= 5000) {
                        mSensorChanged = false;
                    }
                }

                // Readings within 0.002 on both axes for 3 s reset the offset once per streak.
                // Example: steady readings of 0.001 for 3 s trigger one resetOffset; a later
                // reading of 0.01 ends the streak and its offset is applied.
                if (Math.abs(x) <= 0.002 && Math.abs(y) <= 0.002) {
                    if (mLastZero == 0) {
                        mLastZero = System.currentTimeMillis();
                    }
                    if (!mLastReset && System.currentTimeMillis() - mLastZero >= 3000) {
                        mLastReset = true;
                        mBlendFilter.resetOffset();
                    }
                } else {
                    mLastZero = 0;
                    mLastReset = false;
                    if (mBlendFilter != null) {
                        mBlendFilter.setOffset(x, y);
                    }
                }
            }
        });
        // If the surface is already valid, its frame size is recorded now, before any
        // surfaceChanged arrives.
        Surface surface = holder.getSurface();
        if (surface != null && surface.isValid()) {
            mWidth = holder.getSurfaceFrame().width();
            mHeight = holder.getSurfaceFrame().height();
            if (mNeedStartThread && isStart) {
                startThread();
            }
        }
    }

    //修复怪怪的叠加图片，调整大小
    public static Bitmap fixBitmap(Bitmap bitmap, int backgroundWidth, int backgroundHeight) {
        // Overlays whose width/height ratio is within 0.1 of the background's are returned
        // unchanged; otherwise the longer side is kept and the other side follows the background
        // ratio. Example: background 1080×1920 (0.5625) and overlay 1000×1000 differ by 0.4375, so
        // the overlay is resized to 562×1000.
        float proportion = (float) backgroundWidth / backgroundHeight;
        float findBitmapProportion = (float) bitmap.getWidth() / bitmap.getHeight();
        if (Math.abs(proportion - findBitmapProportion) < 0.1) {
            return bitmap;
        }
        int width;
        int height;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            width = bitmap.getWidth();
            height = (int) (width / proportion);
        } else {
            height = bitmap.getHeight();
            width = (int) (proportion * height);
        }
        bitmap = BitmapUtils.resizeBitmap(bitmap, width, height, false);
        return bitmap;
    }
}
