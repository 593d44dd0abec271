/*
 * Drives a parallax wallpaper through a Wallpaper4dRenderer that onCreate builds on the engine's
 * surface holder. Each surface change pushes the theme-switch flag, the current wallpaper and the
 * settings into that renderer, then starts and resumes it. Visibility changes pause or resume it,
 * and onDestroy destroys it.
 */
package motivation.reflectly.real4dwallpaper.services.renderer;

import android.view.SurfaceHolder;

import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.services.gpuimage.Wallpaper4dRenderer;
import motivation.reflectly.real4dwallpaper.services.gpuimage.WallpaperSettings;

public class ParallaxRenderer extends AppWallpaperService.WallpaperRender{
    Wallpaper4dRenderer mRenderer;
    public ParallaxRenderer() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A renderer left from an earlier onCreate is destroyed before it is replaced.
        if(mRenderer!=null){
            mRenderer.destroy();
        }
        mRenderer = new Wallpaper4dRenderer(Real4dApplication.current(),getSurfaceHolder(),false);
        mRenderer.isPreview = isPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mRenderer!=null){
            mRenderer.destroy();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder,format, width, height);
        updateRender();
    }
    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if(visible) {
            // Relies on onCreate having created mRenderer before any visibility change.
            mRenderer.resumeRenderer();
        }else {
            mRenderer.pauseRenderer();
        }
    }

    @Override
    public void updateRender() {
        // With the setting on, a theme switch is requested only outside preview. With it off, no
        // switch is requested.
        if(WallpaperSettings.getSettings().isSwitchTheme()) {
            mRenderer.setNeedAddThemeSwitch(!isPreview());
        }else {
            mRenderer.setNeedAddThemeSwitch(false);
        }
        // Wallpaper and settings are applied before start and resumeRenderer, so the renderer
        // begins with the current data on every surface change.
        mRenderer.setWallpaper(wallpaper);
        mRenderer.updateSettings(settings);
        mRenderer.start();
        mRenderer.resumeRenderer();
    }

}
