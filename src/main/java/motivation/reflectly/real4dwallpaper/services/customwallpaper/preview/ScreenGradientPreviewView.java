/*
 * Preview view for the screen-gradient effect, together with Cutout, the settings for a screen
 * cutout shape and its line style, saved and loaded as JSON. The view makes its render in init and
 * keeps redrawing through postInvalidate. Cutout.parse fills defaults sized to the display for any
 * missing key, and toJson writes the same keys back, so a saved string can be parsed again.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.preview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;

import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.ScreenGradientRender;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenGradientPreviewView extends BasePreviewView {
    public ScreenGradientPreviewView(Context context) {
        super(context);
    }

    public ScreenGradientPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenGradientPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void init() {
        super.init();
        if (mRender == null) {
            mRender = new ScreenGradientRender();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRender != null) {
            mRender.draw(canvas);
        }
        postInvalidate();
    }

    /**
     * Vertical line segment that moves down from startY to a bottom edge with deceleration while
     * its length shrinks, drawn as a mirrored pair.
     */
    private static class RunLine {
        float x, y;
        boolean isRecycler;
        float height;
        float startY;
        float totalStep;
        float currentStep;
        Interpolator interpolator = new DecelerateInterpolator();
        float value;

        /**
         * Length goes from full height at value 0 to nothing at value 1.
         */
        float getCurrentHeight() {
            return height * (1 - value);
        }

        void updateStep(float bottomY, float step) {
            // Total step count equals startY, so progress is currentStep / startY.
            totalStep = startY;
            currentStep += step;
            float progress = currentStep / totalStep;
            // Example: startY 100, two steps of 25 give progress 0.5, and the decelerate curve
            // 1-(1-p)^2 gives 0.75.
            value = interpolator.getInterpolation(progress);
            // Past the end the raw progress is used, so the segment reaches the bottom instead of
            // stopping short.
            if (progress >= 1) {
                value = progress;
            }
            // Resets the step count so the next call starts the run again from the top.
            if (currentStep >= totalStep) {
                currentStep = 0;
            }
            // Interpolates position, e.g. value 0.75 with startY 100 and bottomY 500 gives y 400.
            y = startY + (bottomY - startY) * value;
        }

        void draw(Canvas canvas, Paint paint, float x2) {
            canvas.drawLine(x, y, x, y + getCurrentHeight(), paint);
            canvas.drawLine(x2, y, x2, y + getCurrentHeight(), paint);
        }
    }

    /**
     * Cutout shape and line settings exchanged as JSON; color is not among the keys written or
     * read.
     */
    public static class Cutout {
        public float topWidth;
        public float bottomWidth;
        public float height;
        public float x;
        public float y;
        public float radius;
        public float screenRadio;
        public float speed;
        public float lineWidth;
        public int color;
        public String imagePath;

        /**
         * A JSONException during put is printed and the keys added so far are still returned.
         */
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("topWidth", topWidth);
                jsonObject.put("bottomWidth", bottomWidth);
                jsonObject.put("height", height);
                jsonObject.put("x", x);
                jsonObject.put("y", y);
                jsonObject.put("screenRadio", screenRadio);
                jsonObject.put("radius", radius);
                jsonObject.put("speed", speed);
                jsonObject.put("lineWidth", lineWidth);
                jsonObject.put("imagePath", imagePath);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        /**
         * Defaults follow the system display width: at 1080 px topWidth 216, bottomWidth and
         * height 64, x 432, y 0, speed 0.5 and lineWidth 20 dp.
         */
        public static Cutout parse(String json) {
            Cutout cutout = new Cutout();
            try {
                int defaultTopWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 5;
                int topWidth = defaultTopWidth;
                int bottomWidth = (int) (topWidth * 0.3);
                int defaultHeight = (int) (topWidth * 0.3);
                int defaultX = (Resources.getSystem().getDisplayMetrics().widthPixels / 2 - topWidth / 2);
                int defaultY = 0;
                // If the string is not valid JSON, the exception is caught before any field is
                // set, and the returned Cutout keeps zeros and a null path.
                JSONObject object = new JSONObject(json);
                Cutout config = cutout;
                config.topWidth = (float) object.optDouble("topWidth", defaultTopWidth);
                config.bottomWidth = (float) object.optDouble("bottomWidth", bottomWidth);
                config.height = (float) object.optDouble("height", defaultHeight);
                config.x = (float) object.optDouble("x", defaultX);
                config.y = (float) object.optDouble("y", defaultY);
                config.screenRadio = (float) object.optDouble("screenRadio", 0.0);
                config.radius = (float) object.optDouble("radius", 0.0);
                config.speed = (float) object.optDouble("speed", 0.5);
                config.lineWidth = (float) object.optDouble("lineWidth", 20 * Resources.getSystem().getDisplayMetrics().density);
                // optString returns an empty string rather than null when the key is absent.
                config.imagePath = (object.optString("imagePath"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return cutout;
        }
    }


}
