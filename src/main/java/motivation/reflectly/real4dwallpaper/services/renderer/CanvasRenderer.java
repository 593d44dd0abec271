/*
 * Draws a live wallpaper on a plain Canvas by choosing a Render class from the wallpaper's extra
 * JSON and driving it through a SurfaceRender. onCreate fills two maps keyed by the same name, one
 * for the Render class and one for its BaseAdjustLayout, then creates the SurfaceRender and calls
 * updateRender. updateRender instantiates both classes by reflection and loads the config through
 * the layout. It then wraps the render in a DefDraw and hands that to the SurfaceRender, which
 * calls its surface and draw hooks. Touches go to the current DefDraw, and visibility changes
 * pause or resume the SurfaceRender.
 */
package motivation.reflectly.real4dwallpaper.services.renderer;

import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.BaseAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.FineRainAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.FireworksAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.MagicLineAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.RainSnowAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.ScreenGradientAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.ErrorRender;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.FineRainRender;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.FireworksRender;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.MagicLineRender;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.RainSnowRender;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.ScreenGradientRender;
import motivation.reflectly.real4dwallpaper.services.gpuimage.WallpaperSettings;
import motivation.reflectly.real4dwallpaper.utils.SurfaceRender;

import org.json.JSONException;
import org.json.JSONObject;

public class CanvasRenderer extends AppWallpaperService.WallpaperRender {

    /**
     * Both maps share keys: updateRender looks up the adjust class by the name it already found in
     * _RenderMap, so every registered render needs an adjust entry under the same name.
     */
    HashMap<String, Class<? extends Render>> _RenderMap = new HashMap<>();
    HashMap<String, Class<? extends BaseAdjustLayout>> _AdjustMap = new HashMap<>();

    private void registerRender(String name, Class<? extends Render> renderClass, Class<? extends BaseAdjustLayout> adjustClass) {
        _RenderMap.put(name, renderClass);
        _AdjustMap.put(name, adjustClass);
    }

    SurfaceRender mSurfaceRender;
    DefDraw mCurrentDraw;

    @Override
    public void onCreate() {
        super.onCreate();
        // The null check means registration and surface setup happen once per instance even if
        // onCreate is called again.
        if (mSurfaceRender == null) {
            registerRender("ScreenGradient", ScreenGradientRender.class, ScreenGradientAdjustLayout.class);
            registerRender("MagicLine", MagicLineRender.class, MagicLineAdjustLayout.class);
            registerRender("Fireworks", FireworksRender.class, FireworksAdjustLayout.class);
            registerRender("FineRain", FineRainRender.class, FineRainAdjustLayout.class);
            registerRender("RainSnow", RainSnowRender.class, RainSnowAdjustLayout.class);
            registerRender("Error", ErrorRender.class, BaseAdjustLayout.class);
            mSurfaceRender = new SurfaceRender(getSurfaceHolder());
            updateRender();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSurfaceRender.stop();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (mCurrentDraw != null) {
            mCurrentDraw.onTouchEvent(event);
        }
    }


    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            if (mSurfaceRender != null) {
                mSurfaceRender.resume();
            }
        } else {
            if (mSurfaceRender != null) {
                mSurfaceRender.pause();
            }
        }
    }

    @Override
    public void updateRender() {
        // With no wallpaper nothing changes, not even the frame wait.
        if (wallpaper == null) {
            return;
        }
        if (mSurfaceRender != null) {
            // The wait comes from the base class's settings field, while the theme check below
            // re-reads WallpaperSettings from preferences.
            mSurfaceRender.setRenderWaitDelay(settings.getRenderWait());
        }
        if (!TextUtils.isEmpty(wallpaper.getExtra())) {
            try {
                JSONObject extraJson = new JSONObject(wallpaper.getExtra());
                // An empty or unregistered name leaves renderClass null, so the current draw stays
                // in place.
                String customName = extraJson.optString("customName");
                Class<? extends Render> renderClass = _RenderMap.get(customName);
                if (renderClass != null) {
                    try {
                        Constructor<? extends Render> renderConstructor = renderClass.getConstructor();
                        DefDraw defDraw = new DefDraw();
                        Render render = renderConstructor.newInstance();
                        // The theme switch is only ever turned on here, and only outside preview;
                        // when switchTheme is off, the render's own default stands.
                        if (WallpaperSettings.getSettings().isSwitchTheme()) {
                            render.setNeedAddThemeSwitch(!isPreview());
                        }
                        int mode = 0;
                        // Only ScreenGradient reads a mode from the extra:
                        // {"customName":"ScreenGradient","mode":2} passes 2 to loadConfig, while
                        // the same mode with "Fireworks" passes 0.
                        if (render instanceof ScreenGradientRender) {
                            mode = extraJson.optInt("mode");
                        }
                        Application current = Real4dApplication.current();
                        // Adjust layouts must declare a public constructor taking a Context; here
                        // one is built on the application context only to load the stored config.
                        Constructor<? extends BaseAdjustLayout> constructor = _AdjustMap.get(customName).getConstructor(Context.class);
                        BaseAdjustLayout adjustLayout = constructor.newInstance(current);
                        Render.BaseConfig baseConfig = adjustLayout.loadConfig(current, mode);
                        Logger.d("切换壁纸 " + wallpaper.getResourceMode() + "->" + wallpaper.getResourceId() + "->" + wallpaper.getName() + ",切换Draw " + render.getClass() + ",extra " + mode);
                        defDraw.init(render, wallpaper, baseConfig);
                        // The new draw takes touches and reaches the surface only after the render
                        // is initialized and configured.
                        mCurrentDraw = defDraw;
                        mSurfaceRender.setDrawCallback(defDraw);
                    } catch (Exception e) {
                        // A reflection or init failure is only logged, and because the draw is
                        // swapped in last, the previous draw keeps running.
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Adapts SurfaceRender's callbacks to a single Render; init must run before the SurfaceRender
     * receives it, because every other method dereferences mRender.
     */
    public static class DefDraw implements SurfaceRender.OnDrawCallback {
        Render mRender;

        void init(Render render, Wallpaper wallpaper, Render.BaseConfig config) {
            mRender = render;
            render.init();
            render.updateConfig(config);
        }

        public void onTouchEvent(MotionEvent event) {
            mRender.touch(event.getX(), event.getY(), event.getAction());
        }

        @Override
        public void onSurfaceCreate() {

        }

        @Override
        public void onSurfaceDestroy() {
            // The render is destroyed together with the surface, and onSurfaceCreate does nothing,
            // so init is not repeated there.
            mRender.destroy();
        }

        @Override
        public void onSizeChanged(int width, int height) {
            mRender.updateSize(width, height);
        }

        @Override
        public void onDraw(Canvas canvas, int targetWidth, int targetHeight) {
            // targetWidth and targetHeight are ignored here; the render gets sizes only through
            // onSizeChanged.
            mRender.draw(canvas);
        }
    }
}
