/*
 * Shows a still-image wallpaper drawn on a canvas through SurfaceRender. Each surface change runs
 * updateRender. That stops any previous SurfaceRender, creates a new one on the current holder,
 * builds an ImageRender set up with the wallpaper's image path, wraps it in a DefDraw and
 * registers that as the draw callback. DefDraw passes surface destruction, size changes, drawing
 * and touches on to the Render. Visibility changes pause or resume the current SurfaceRender.
 */
package motivation.reflectly.real4dwallpaper.services.renderer;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.ImageRender;
import motivation.reflectly.real4dwallpaper.services.gpuimage.WallpaperSettings;
import motivation.reflectly.real4dwallpaper.utils.SurfaceRender;

public class ImageRenderer extends AppWallpaperService.WallpaperRender{
    SurfaceRender mSurfaceRender;

    /**
     * Adapter from SurfaceRender callbacks to a Render. init must run before any callback arrives,
     * because every other method except onSurfaceCreate dereferences mRender.
     */
    public static class DefDraw implements SurfaceRender.OnDrawCallback{

        Render mRender;
        void init(Render render, Wallpaper wallpaper,Render.BaseConfig config){
            mRender = render;
            render.init();
            render.updateConfig(config);
        }

        public void onTouchEvent(MotionEvent event){
            mRender.touch(event.getX(),event.getY(),event.getAction());
        }

        @Override
        public void onSurfaceDestroy() {
            mRender.destroy();
        }

        @Override
        public void onSurfaceCreate() {

        }

        @Override
        public void onSizeChanged(int width, int height) {
            mRender.updateSize(width,height);
        }

        @Override
        public void onDraw(Canvas canvas, int offsetX, int offsetY) {
            mRender.draw(canvas);
        }
    }
    /**
     * Null until the first updateRender, which is why onTouchEvent checks it.
     */
    DefDraw mCurrentDraw;

    public ImageRenderer() {}

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void updateRender() {
        // The old SurfaceRender is stopped before a new one is created on the same holder.
        if (mSurfaceRender != null) {
            mSurfaceRender.stop();
            mSurfaceRender = null;
        }

        mSurfaceRender = new SurfaceRender(getSurfaceHolder());
        // Only imagePath is filled in. toJson returns null for this config.
        Render.BaseConfig config = new Render.BaseConfig() {
            @Override
            public String toJson() {
                return null;
            }
        };
        config.imagePath = wallpaper.getImagePath();
        Render render = new ImageRender();
        // With the setting off, setNeedAddThemeSwitch is not called at all. With it on, the switch
        // is requested only outside preview.
        if(WallpaperSettings.getSettings().isSwitchTheme()) {
            render.setNeedAddThemeSwitch(!isPreview());
        }

        mCurrentDraw = new DefDraw();
        mCurrentDraw.init(render,wallpaper,config);
        mSurfaceRender.setDrawCallback(mCurrentDraw);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSurfaceRender != null) {
            mSurfaceRender.stop();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        updateRender();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if(visible) {
            if (mSurfaceRender != null) {
                mSurfaceRender.resume();
            }
        }else {
            if (mSurfaceRender != null) {
                mSurfaceRender.pause();
            }
        }
    }


    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if(mCurrentDraw != null){
            mCurrentDraw.onTouchEvent(event);
        }
    }
}
