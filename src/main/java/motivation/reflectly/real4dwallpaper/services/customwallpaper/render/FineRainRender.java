/*
 * Renders falling rain by driving a SnowfallView that is never placed in a window. init builds the
 * view with a rain bitmap and fixed ranges for size, alpha and angle. The render then forwards its
 * own size, config, detach and draw calls to the view's callbacks by hand. updateConfig turns
 * density and speed into a flake count and speed bounds, then restarts the fall, so it needs init
 * to have run first. Config stores these two values, plus the base image path and background
 * color, as JSON.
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

public class FineRainRender extends Render {
    Config mConfig;

    SnowfallView snowfallView;

    @Override
    public void init() {
        super.init();

        snowfallView = new SnowfallView(Real4dApplication.current());
        // This is called by hand because the view is never attached to a real window.
        snowfallView.onAttachedToWindow();

        snowfallView.setSnowflakeImage(BitmapFactory.decodeResource(Real4dApplication.current().getResources(), R.drawable.rain));
        // Drop size runs from 0.8 to 1.2 dp, converted to pixels by the view.
        snowfallView.setSnowflakeSizeMinInPx(snowfallView.dp2Px(0.8f));
        snowfallView.setSnowflakeSizeMaxInPx(snowfallView.dp2Px(1.2f));
        snowfallView.setSnowflakeAlphaMin(100);
        snowfallView.setSnowflakeAlphaMax(250);
        snowfallView.setSnowflakeAngleMax(5); //下落时的角度偏差
        snowfallView.setSnowflakesFadingEnabled(false);  //启用或禁用雪花飘落时消失功能
        snowfallView.setSnowflakesAlreadyFalling(false);  //设置雪花是应该已经下落（真实）或从顶部开始


    }

    @Override
    public void updateConfig(BaseConfig config) {
        super.updateConfig(config);
        // The cast throws ClassCastException unless the config is a FineRainRender.Config. With
        // the defaults, the count is 0.4 × 100 + 30 = 70 and the speed range is 1 + 0.6 × 6 = 4.6
        // to 1 + 0.6 × 10 = 7.
        mConfig = (Config) config;

        //密度
        snowfallView.setSnowflakesNum((int) (mConfig.density * 100) + 30);
        //速度
        snowfallView.setSnowflakeSpeedMin(1 + mConfig.speed * 6);
        snowfallView.setSnowflakeSpeedMax(1 + mConfig.speed * 10);

        // The current size is sent again so the view has it before the fall restarts.
        snowfallView.onSizeChanged(mWidth, mHeight, 0, 0);

        // Stopping and then restarting begins the fall again under the new count and speed.
        snowfallView.stopFalling();
        snowfallView.restartFalling();
    }

    @Override
    public void updateSize(int width, int height) {
        super.updateSize(width, height);

        snowfallView.onSizeChanged(width, height, 0, 0);
    }

    @Override
    public void detachedFromWindow() {
        super.detachedFromWindow();

        snowfallView.onDetachedFromWindow();
    }

    @Override
    public void drawContent(Canvas canvas) {
        snowfallView.onDraw(canvas);
    }


    public static class Config extends BaseConfig {
        public float density = 0.4f;//密度
        public float speed = 0.6f;//速度


        @Override
        public String toJson() {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("density", density);
                jsonObject.put("imagePath", imagePath);
                jsonObject.put("bgColor", bgColor);
                jsonObject.put("speed", speed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        /**
         * Invalid JSON is only logged, and the result keeps every default. Any missing key also
         * keeps its default.
         */
        public static Config parse(String data) {
            Config config = new Config();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
                config.density = (float) jsonObject.optDouble("density", config.density);
                config.imagePath = jsonObject.optString("imagePath", config.imagePath);
                config.bgColor = jsonObject.optInt("bgColor", config.bgColor);
                config.speed = (float) jsonObject.optDouble("speed", config.speed);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return config;
        }

    }
}
