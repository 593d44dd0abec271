package motivation.reflectly.real4dwallpaper.utils;

import android.graphics.Color;

/**
 * A colour that cycles through the hues: updateStep moves it along the colour wheel (a step of 1
 * is one whole turn) and getColor gives the colour at the current place. Stepped from one thread
 * and read from another (MagicLineRender).
 */
public class ColorEvaluator {

    private final float mSaturation;
    private final float mValue;
    private volatile float mProgress;

    private ColorEvaluator(float startHue, float saturation, float value) {
        mProgress = startHue / 360f;
        mSaturation = saturation;
        mValue = value;
    }

    /**
     * Starts at red, full saturation and brightness.
     */
    public static ColorEvaluator initWithDefault() {
        return new ColorEvaluator(0f, 1f, 1f);
    }

    public void updateStep(float step) {
        float progress = mProgress + step;
        mProgress = progress - (float) Math.floor(progress);
    }

    public int getColor() {
        return Color.HSVToColor(new float[]{mProgress * 360f, mSaturation, mValue});
    }
}
