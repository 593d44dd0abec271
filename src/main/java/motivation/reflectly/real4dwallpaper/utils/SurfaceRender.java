/*
 * Runs a background thread that repeatedly locks the SurfaceHolder's canvas, clears it to
 * transparent, hands it to an OnDrawCallback and posts it, padding each frame up to
 * mRenderWaitDelay milliseconds. The holder's callbacks start that thread when the surface is
 * created, forward size changes, and on destruction stop and join it before releasing the surface.
 * setDrawCallback may be called after the surface already exists and then replays the create and
 * size callbacks itself. pause, resume and stop set volatile flags on the thread and wake it
 * through its own monitor.
 */
package motivation.reflectly.real4dwallpaper.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.animation.AnimationUtils;

import com.orhanobut.logger.Logger;

public class SurfaceRender implements SurfaceHolder.Callback {
    /**
     * Minimum milliseconds per frame; with the default 0 frames are drawn back to back without
     * sleeping.
     */
    int mRenderWaitDelay = 0;
    SurfaceHolder mHolder;
    OnDrawCallback mDrawCallback;
    RenderThread mRenderThread;

    public SurfaceRender(SurfaceHolder holder) {
        this.mHolder = holder;
        // From here on the holder delivers surfaceCreated, surfaceChanged and surfaceDestroyed to
        // this object.
        holder.addCallback(this);
    }


    /**
     * 设置线程重绘的最小等待时间(毫秒)
     *
     * @param waitDelay 最小等待时间值
     */
    public void setRenderWaitDelay(int waitDelay) {
        this.mRenderWaitDelay = waitDelay;
    }

    public void setDrawCallback(OnDrawCallback drawCallback) {
        mDrawCallback = drawCallback;
        // Surface 已可用时，主动启动渲染线程
        if (mHolder.getSurface().isValid()) {
            // With no thread yet, the create path plus a size callback with the current frame size
            // already invoke onSurfaceCreate and onSizeChanged, so returning avoids calling them
            // twice.
            if (mRenderThread == null) {
                surfaceCreated(mHolder);
                surfaceChanged(mHolder, 3, mHolder.getSurfaceFrame().width(), mHolder.getSurfaceFrame().height());
                return;
            }
            // A thread is already running, so only the new callback needs telling that the surface
            // exists; its size is replayed below.
            if (mDrawCallback != null) {
                mDrawCallback.onSurfaceCreate();
            }
        }
        // 画布已有尺寸时，主动回调尺寸
        if (mHolder.getSurfaceFrame().width() != 0 && mHolder.getSurfaceFrame().height() != 0) {
            if (mDrawCallback != null) {
                mDrawCallback.onSizeChanged(mHolder.getSurfaceFrame().width(), mHolder.getSurfaceFrame().height());
            }
        }
    }

    /**
     * 暂停绘制
     */
    public void pause() {
        if (mRenderThread != null) {
            mRenderThread.pauseRender();
        }
    }

    /**
     * 恢复绘制
     */
    public void resume() {
        if (mRenderThread != null) {
            mRenderThread.resumeRender();
        }
    }

    /**
     * 停止绘制
     */
    public void stop() {
        if (mRenderThread != null) {
            mRenderThread.stopRender();
            // stop does not join, so the old thread may still finish its current frame after the
            // reference is cleared.
            mRenderThread = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 渲染线程已停止时不再处理
        if (mRenderThread != null && mRenderThread.isStop) {
            return;
        }
        // The thread starts before onSurfaceCreate is called, so the first onDraw can run before
        // or alongside that callback.
        mRenderThread = new RenderThread();
        mRenderThread.start();
        if (mDrawCallback != null) {
            mDrawCallback.onSurfaceCreate();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 渲染线程已停止时不再处理
        if (mRenderThread != null && mRenderThread.isStop) {
            return;
        }
        if (mDrawCallback != null) {
            mDrawCallback.onSizeChanged(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mDrawCallback != null) {
            mDrawCallback.onSurfaceDestroy();
        }
        if (mRenderThread != null) {
            mRenderThread.stopRender();
            try {
                mRenderThread.join();
            } catch (InterruptedException e) {
                // If the join is interrupted, the stack trace is printed and the surface is
                // released anyway.
                e.printStackTrace();
            }
            // The surface is released only after the render thread has finished.
            this.mHolder.getSurface().release();
            mRenderThread = null;
        }
    }


    private class RenderThread extends Thread {
        /**
         * Both flags are volatile so writes from the caller's thread are seen by the render loop
         * without taking the lock.
         */
        volatile boolean isStop;
        volatile boolean isPause;

        void stopRender() {
            // The flag is set before notifyAll so a paused thread that wakes sees it and leaves
            // its wait.
            isStop = true;
            synchronized (this) {
                notifyAll();
            }
        }

        void pauseRender() {
            // No notify is needed; the loop sees the flag at the top of the next frame and then
            // waits.
            isPause = true;
        }

        void resumeRender() {
            isPause = false;
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public void run() {
            // 解锁失败的画布会保留下来，线程结束时再尝试解锁
            Canvas canvas = null;
            while (true) {
                if (isStop) {
                    break;
                }
                if (isPause) {
                    synchronized (this) {
                        try {
                            // The while loop absorbs spurious wakeups; when woken by stop it falls
                            // through and can draw one more frame before the check at the loop top
                            // breaks out.
                            while (isPause && !isStop) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (mHolder.isCreating() || !mHolder.getSurface().isValid()) {
                    continue;
                }

                try {
                    // lockCanvas may return null, in which case nothing is drawn, no sleep happens
                    // and the loop tries again.
                    canvas = mHolder.lockCanvas();
                    if (canvas != null) {
                        int width = mHolder.getSurfaceFrame().width();
                        int height = mHolder.getSurfaceFrame().height();

                        // Only the clear and onDraw are timed, not the lock or the post.
                        long startTime = AnimationUtils.currentAnimationTimeMillis();
                        // 清空画布
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        // 绘制一帧
                        if (mDrawCallback != null) {
                            mDrawCallback.onDraw(canvas, width, height);
                        }
                        long finishTime = AnimationUtils.currentAnimationTimeMillis();
                        // 按最小等待时间补足两帧之间的间隔
                        processDrawThreadSleep(finishTime - startTime);
                    }
                } catch (Exception e) {
                    // 忽略本帧的绘制异常
                } finally {
                    // canvas is reset only after the unlock step succeeds; if the surface is
                    // invalid the post is skipped but the reference is still dropped, and if the
                    // unlock throws the canvas stays held until the next lockCanvas replaces it or
                    // the loop ends.
                    if (canvas != null) {
                        try {
                            // 提交画布
                            if (mHolder.getSurface().isValid()) {
                                mHolder.unlockCanvasAndPost(canvas);
                            }
                            canvas = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (canvas != null) {
                Logger.d("画布解锁");
                try {
                    if (mHolder.getSurface().isValid()) {
                        mHolder.unlockCanvasAndPost(canvas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void processDrawThreadSleep(long drawTime) {
            // Example: delay 16 and a 5 ms draw sleeps 11 ms; a 20 ms draw gives -4, so no sleep.
            long diffTime = mRenderWaitDelay - drawTime;
            if (diffTime > 0) {
                try {
                    Thread.sleep(diffTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * onDraw runs on the render thread once per frame; the other three are called from the holder
     * callbacks and setDrawCallback.
     */
    public interface OnDrawCallback {
        /**
         * 重绘方法
         *
         * @param canvas 画布
         * @param width  画布宽度
         * @param height 画布高度
         */
        void onDraw(Canvas canvas, int width, int height);

        void onSizeChanged(int width, int height);

        void onSurfaceCreate();

        void onSurfaceDestroy();
    }
}
