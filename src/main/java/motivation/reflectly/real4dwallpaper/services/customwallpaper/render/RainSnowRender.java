/*
 * Draws falling rain and snow as two separately configured SnowfallView layers, painted onto the
 * Canvas it is given. init builds both layers with fixed images, sizes, alpha and angle limits.
 * updateConfig then derives flake counts and speeds from Config, sizes both layers to the render's
 * current dimensions and restarts them. init must run before any other override, since they all
 * dereference rain and snow.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.render;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.effect.snow.SnowfallView;

import org.json.JSONException;
import org.json.JSONObject;

public class RainSnowRender extends Render {
    SnowfallView rain;
    SnowfallView snow;
    Config mConfig;

    @Override
    public void init() {
        super.init();
        rain = new SnowfallView(Real4dApplication.current());
        // The views are never added to a window, so the attach callback is invoked by hand here,
        // and its detach counterpart in detachedFromWindow.
        rain.onAttachedToWindow();
        rain.setSnowflakeImage(BitmapFactory.decodeResource(Real4dApplication.current().getResources(), R.drawable.rain));
        rain.setSnowflakeSizeMinInPx(rain.dp2Px(1.5f));
        rain.setSnowflakeSizeMaxInPx(rain.dp2Px(2.5f));
        rain.setSnowflakeAlphaMin(100);
        rain.setSnowflakeAlphaMax(250);
        rain.setSnowflakeAngleMax(10);
        rain.setSnowflakesFadingEnabled(false);
        rain.setSnowflakesAlreadyFalling(false);

        snow = new SnowfallView(Real4dApplication.current());
        snow.onAttachedToWindow();
        snow.setSnowflakeImage(BitmapFactory.decodeResource(Real4dApplication.current().getResources(), R.drawable.snow));
        // Snow sizes are converted through rain's dp2Px, so rain must already exist at this point.
        snow.setSnowflakeSizeMinInPx(rain.dp2Px(12f));
        snow.setSnowflakeSizeMaxInPx(rain.dp2Px(30f));
        snow.setSnowflakeAlphaMin(100);
        snow.setSnowflakeAlphaMax(250);
        snow.setSnowflakeAngleMax(10);
        snow.setSnowflakesFadingEnabled(false);
        snow.setSnowflakesAlreadyFalling(false);
    }

    @Override
    public void updateConfig(BaseConfig config) {
        super.updateConfig(config);

        // A config of any other subclass throws ClassCastException here.
        mConfig = (Config) config;

        // With the defaults, density 0.4 gives 300*0.4+80 = 200 raindrops and 100*0.4+80 = 120
        // snowflakes. Speed 0.6 gives a speed range of 7 to 13 for both layers. Density 0 still
        // leaves 80 of each.
        rain.setSnowflakesNum((int) (300 * mConfig.density) + 80);
        rain.setSnowflakeSpeedMin(1.f + 10f * mConfig.speed);
        rain.setSnowflakeSpeedMax(1.f + 20f * mConfig.speed);
        // Uses the width and height held by the base class, so the new counts are laid out over
        // the current surface.
        rain.onSizeChanged(mWidth, mHeight, 0, 0);
        rain.stopFalling();
        rain.restartFalling();

        snow.setSnowflakesNum((int) (100 * mConfig.density) + 80);
        snow.setSnowflakeSpeedMin(1.f + 10f * mConfig.speed);
        snow.setSnowflakeSpeedMax(1.f + 20f * mConfig.speed);
        snow.onSizeChanged(mWidth, mHeight, 0, 0);
        snow.stopFalling();
        snow.restartFalling();
    }

    @Override
    public void updateSize(int width, int height) {
        super.updateSize(width, height);
        rain.onSizeChanged(width, height, 0, 0);
        snow.onSizeChanged(width, height, 0, 0);
    }

    @Override
    public void detachedFromWindow() {
        super.detachedFromWindow();
        rain.onDetachedFromWindow();
        snow.onDetachedFromWindow();
    }

    @Override
    public void drawContent(Canvas canvas) {
        // Snow is drawn after rain, so snowflakes appear on top.
        rain.onDraw(canvas);
        snow.onDraw(canvas);
    }

    public static class Config extends BaseConfig {
        public float density = 0.4f;
        public float speed = 0.6f;

        @Override
        public String toJson() {
            // A NaN or infinite float makes put throw JSONException, which is only logged, so the
            // returned string then lacks that key and the ones after it.
            JSONObject object = new JSONObject();
            try {
                object.put("density", density);
                object.put("imagePath", imagePath);
                object.put("bgColor", bgColor);
                object.put("speed", speed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }

        /**
         * Keys missing from the JSON keep the field defaults. Text that is not a JSON object makes
         * the constructor throw before any field is read, so a default Config is returned.
         */
        public static Config parse(String json) {
            Config config = new Config();

            try {
                JSONObject object = new JSONObject(json);
                config.density = (float) object.optDouble("density", config.density);
                config.imagePath = object.optString("imagePath", config.imagePath);
                config.bgColor = object.optInt("bgColor", config.bgColor);
                config.speed = (float) object.optDouble("speed", config.speed);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return config;
        }
    }
}
