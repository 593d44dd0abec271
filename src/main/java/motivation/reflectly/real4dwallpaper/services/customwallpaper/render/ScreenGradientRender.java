/*
 * Animates a colored stroke along the screen border, optionally with a notch outline, in one of
 * three modes: the whole outline, two segments chasing each other around the perimeter, or bars
 * rising up both side edges. The stroke is either a solid Config.color or, when that is 0, a
 * three-color gradient fading each frame toward a rotated red/green/blue palette. updateConfig
 * copies Config into fields, scales per-frame steps via updateSpeed and rebuilds paths through
 * updatePath, which updateSize also calls. drawContent advances animation state once per call, so
 * speeds are per frame.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.render;

import android.animation.ArgbEvaluator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Iterator;

import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenGradientRender extends Render {
    private Config mConfig;
    private Paint mPaint;
    private Shader mShader;
    /**
     * Progress from 0 to 1 through the current palette transition.
     */
    private float fullValue = 0;
    private float fullStep = 0;
    private float fullMaxStep = 0.2f;
    private float mRunLineStep;
    private float mRunLineLength;
    /**
     * Perimeter distance the running segments advance per frame at speed 1: 8% of screen width,
     * e.g. 86.4 px on a 1080-px-wide screen.
     */
    private float mRunLineMaxStep = Resources.getSystem().getDisplayMetrics().widthPixels * 0.08f;
    private float currentDistance;
    private float mRunSegmentLength;
    private Path mPath;
    private Path mRunLingPath;
    private Path mSegment = new Path();
    private PathMeasure mPathMeasure;
    private float mLineWidth;
    private float mScreenRadio;
    private float mPowerMaxStep = Resources.getSystem().getDisplayMetrics().widthPixels * 0.08f;
    private ArrayList<RunLine> mRunningLines = new ArrayList<>();
    private RunLine mLastRunLine;
    private float mPowerStep;
    private float mPowerLineLength;
    private int mColor = 0;
    private float mSpeed;

    private ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    private int[] mOriginColors = new int[]{Color.RED, Color.GREEN, Color.BLUE};
    private int[] mColors = new int[mOriginColors.length];
    private int[] mNextColors = new int[mOriginColors.length];
    private int[] mColorIndex = new int[]{2, 1, 0};
    private int[] mLastColors = new int[mOriginColors.length];

    @Override
    public void init() {
        super.init();

        // Only the first call sets up. The updateConfig call below re-enters init, and this guard
        // stops that recursion.
        if (mPaint != null) {
            return;
        }

        mConfig = Config.parse("{}");

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        for (int i = 0; i < mColorIndex.length; i++) {
            mColorIndex[i] = i;
        }

        // Starts from red, green, blue. updateNextColor then makes the targets blue, red, green.
        copyArr(mLastColors, mOriginColors);
        updateNextColor();
        updateConfig(mConfig);
    }

    @Override
    public void updateConfig(BaseConfig config) {
        super.updateConfig(config);
        init();

        mConfig = (Config) config;

        mColor = mConfig.color;
        mScreenRadio = mConfig.screenRadio;
        mLineWidth = mConfig.lineWidth;
        mRunSegmentLength = mConfig.lineLength;
        mPowerLineLength = mConfig.lineLength;
        mPaint.setStrokeWidth(mLineWidth);
        // Sharp mitered corners are used only for a plain full rectangle with square screen
        // corners and no notch. Every other case uses round joins.
        if (mConfig.mode == Config.MODE_FULL && mConfig.screenRadio <= 0 && mConfig.cutout == null) {
            mPaint.setStrokeJoin(Paint.Join.MITER);
        } else {
            mPaint.setStrokeJoin(Paint.Join.ROUND);
        }
        // Dropping the previous bars makes drawPower start again from a single bar at the bottom.
        mLastRunLine = null;
        mRunningLines = new ArrayList<>();
        updateBG(config.imagePath, 0);
        updateSpeed(mConfig.speed);
        updatePath();
    }

    @Override
    public void updateSize(int width, int height) {
        super.updateSize(width, height);
        updatePath();
    }

    public void updateSpeed(float speed) {
        mSpeed = speed;
        // The default speed of 0.2 gives a gradient step of 0.04, so each palette transition takes
        // 25 frames.
        fullStep = fullMaxStep * speed;
        mRunLineStep = mRunLineMaxStep * speed;
        mPowerStep = mPowerMaxStep * speed;
    }

    private void updatePath() {
        // Until a size is known no path is built, and drawContent skips drawing.
        if (mWidth == 0 || mHeight == 0) {
            return;
        }

        int width = mWidth;
        int height = mHeight;

        // This path holds only the rounded border without the notch, so PathMeasure lengths follow
        // the screen edge alone.
        mRunLingPath = new Path();
        // Insetting by half the stroke width keeps the whole stroke on screen.
        mRunLingPath.addRoundRect(new RectF(mLineWidth / 2, mLineWidth / 2, width - mLineWidth / 2, height - mLineWidth / 2), mScreenRadio, mScreenRadio, Path.Direction.CW);

        mPathMeasure = new PathMeasure(mRunLingPath, false);
        mRunLineLength = mPathMeasure.getLength();

        mPath = new Path();
        mPath.addRoundRect(new RectF(mLineWidth / 2, mLineWidth / 2, width - mLineWidth / 2, height - mLineWidth / 2), mScreenRadio, mScreenRadio, Path.Direction.CW);

        // A notch is added only when its height and both widths are nonzero.
        if (mConfig.cutout != null
                && mConfig.cutout.height != 0
                && mConfig.cutout.topWidth != 0
                && mConfig.cutout.bottomWidth != 0) {
            Cutout cutout = mConfig.cutout;


            // The top edge runs from x to x+topWidth, and a bottom edge of width bottomWidth is
            // centred under it. With the default notch on a 1080-px screen (x 432, top 216, bottom
            // 64, height 64), the bottom corners land at 508 and 572.
            if (cutout.topWidth != cutout.bottomWidth) {
                mPath.moveTo(cutout.x, cutout.y);
                mPath.lineTo(cutout.x + cutout.topWidth, cutout.y);
                mPath.lineTo(cutout.x + cutout.topWidth + (cutout.bottomWidth - cutout.topWidth) / 2, cutout.y + cutout.height);
                mPath.lineTo(cutout.x - (cutout.bottomWidth - cutout.topWidth) / 2, cutout.y + cutout.height);
                mPath.lineTo(cutout.x, cutout.y);
            } else {
                // Equal widths give a rounded rectangle with the notch radius instead of a
                // trapezoid.
                mPath.addRoundRect(new RectF(cutout.x, cutout.y, cutout.x + cutout.topWidth, cutout.y + cutout.height), cutout.radius, cutout.radius, Path.Direction.CW);
            }
        }

    }

    private void copyArr(int[] target, int[] source) {
        for (int i = 0; i < target.length; i++) {
            target[i] = source[i];
        }
    }

    /**
     * Steps a slot's palette index back one place, wrapping from 0 to the last color, and returns
     * the color there.
     */
    private int getNextColor(int index) {
        int next = mColorIndex[index] - 1;

        if (next < 0) {
            next = mOriginColors.length - 1;
        }

        int color = mOriginColors[next];

        mColorIndex[index] = next;

        return color;
    }

    /**
     * Each call rotates the palette one place: red, green, blue becomes blue, red, green, then
     * green, blue, red.
     */
    private void updateNextColor() {
        for (int i = 0; i < mNextColors.length; i++) {
            mNextColors[i] = getNextColor(i);
        }
    }


    @Override
    public void drawContent(Canvas canvas) {
        if (mPath == null || mConfig == null) {
            return;
        }

        // A color of 0 selects the animated gradient instead of a solid color.
        if (mColor == 0) {
            fullValue += fullStep;
            // At a full transition the old targets become the new starting colors, and fresh
            // targets are picked.
            if (fullValue >= 1) {
                fullValue = 0;
                copyArr(mLastColors, mNextColors);
                updateNextColor();
            }

            float value = fullValue;


            for (int i = 0; i < mNextColors.length; i++) {
                mColors[i] = (int) mArgbEvaluator.evaluate(value, mLastColors[i], mNextColors[i]);
            }

            // A horizontal gradient across the screen with the three colors evenly spaced. It is
            // rebuilt every frame because the colors change.
            mShader = new LinearGradient(0, mHeight, mWidth, mHeight,
                    mColors, null, Shader.TileMode.CLAMP);

            mPaint.setShader(mShader);
        } else {
            mPaint.setShader(null);
            mPaint.setColor(mColor);
        }

        if (mConfig.mode == Config.MODE_FULL) {
            drawFull(canvas);
        } else if (mConfig.mode == Config.MODE_RUN_LINE) {
            drawRunLine(canvas);
        } else if (mConfig.mode == Config.MODE_POWER) {
            drawPower(canvas);
        }


    }

    private void drawFull(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

    private void drawPower(Canvas canvas) {

        ArrayList<RunLine> lines = mRunningLines;

        // On the first call after a reset, one bar starts with its top at the screen bottom and
        // progress 0.
        if (mLastRunLine == null) {
            final RunLine runLine = new RunLine();
            runLine.x = mLineWidth / 2;
            runLine.startY = mHeight;
            runLine.height = mPowerLineLength;
            runLine.updateStep(0, 0);
            lines.add(runLine);
            mLastRunLine = runLine;
        }

        // While the newest bar's lower end is above the bottom edge, another bar is queued 20 px
        // below it, so bars keep following one another.
        while (mLastRunLine.y + mLastRunLine.getCurrentHeight() < mHeight) {
            RunLine runLine = null;

            // A finished bar is reused before a new one is allocated.
            for (RunLine line1 : lines) {
                if (line1.isRecycler) {
                    line1.isRecycler = false;

                    runLine = line1;

                    break;
                }
            }

            if (runLine == null) {
                runLine = new RunLine();
                lines.add(runLine);
            }


            runLine.x = mLineWidth / 2;
            runLine.startY = mLastRunLine.y + mLastRunLine.getCurrentHeight() + 20;
            runLine.height = mPowerLineLength;
            // A reused bar keeps its old progress, so that progress is cleared here.
            runLine.currentStep = 0;
            runLine.updateStep(-mLineWidth, 0);
            mLastRunLine = runLine;
        }

        for (RunLine runLine : lines) {
            if (runLine.isRecycler) continue;

            // Each bar moves from startY up to minus the stroke width, just off the top. Progress
            // is currentStep over startY eased by a decelerating curve, so bars rise fast, slow
            // near the top and shrink by the same fraction.
            runLine.updateStep(-mLineWidth, mPowerStep);

            // Once progress passes 1 the bar is hidden and left for reuse.
            if (runLine.value <= 1) {
                runLine.draw(canvas, mPaint, mWidth - mLineWidth / 2);
            } else {
                runLine.isRecycler = true;
            }
        }


    }

    long last = System.currentTimeMillis();


    private void drawRunLine(Canvas canvas) {

        // The head position along the perimeter restarts at 0 after a full lap.
        currentDistance += mRunLineStep;
        if (currentDistance >= mRunLineLength) {
            currentDistance = 0;
        }

        // two segments half the border apart, each wrapping over the path start when needed
        float start1 = currentDistance >= mRunSegmentLength ? currentDistance - mRunSegmentLength : 0;
        float end1 = currentDistance;
        mPathMeasure.getSegment(start1, end1, mSegment, true);
        canvas.drawPath(mSegment, mPaint);

        // Near the path start the tail wraps to the path end. With perimeter 4000, segment length
        // 648 and head at 200, the first draw covers 0..200 and this one 3552..4000.
        if (start1 < mRunSegmentLength) {
            float start2 = mRunLineLength - (mRunSegmentLength - end1);
            float end2 = mRunLineLength;
            mPathMeasure.getSegment(start2, end2, mSegment, true);
            canvas.drawPath(mSegment, mPaint);
        }


        // The second head sits half a perimeter ahead, wrapped: a head at 3000 on a 4000 perimeter
        // puts it at 1000.
        float end3 = currentDistance + mRunLineLength / 2;
        if (end3 > mRunLineLength) {
            end3 -= mRunLineLength;
        }

        float start3 = end3 < mRunSegmentLength ? 0 : end3 - mRunSegmentLength;

        mPathMeasure.getSegment(start3, end3, mSegment, true);

        canvas.drawPath(mSegment, mPaint);
        if (start3 < mRunSegmentLength) {
            float start4 = mRunLineLength - (mRunSegmentLength - end3);
            float end4 = mRunLineLength;
            mPathMeasure.getSegment(start4, end4, mSegment, true);
            canvas.drawPath(mSegment, mPaint);
        }

        // getSegment appends to the path it is given, so mSegment is cleared for the next frame.
        mSegment.reset();
    }

    private void showRefresh() {
        long current = System.currentTimeMillis();

        // Prints the gap between consecutive calls only when it is 50 ms or less, then records the
        // current time.
        if (current - last <= 50) {
            System.out.println("wallpaper " + (current - last));
        }

        last = current;
    }

    /**
     * One rising bar in power mode, drawn at both side edges. value is its eased progress, and
     * isRecycler marks it free for reuse.
     */
    private static class RunLine {
        float x;
        float startY;
        float height;
        float y;
        float value;
        boolean isRecycler;

        Interpolator interpolator = new DecelerateInterpolator();

        float totalStep;
        float currentStep;

        /**
         * The visible length shrinks linearly with progress and reaches 0 at value 1.
         */
        float getCurrentHeight() {
            return height * (1 - value);
        }

        void updateStep(float endY, float step) {
            // Progress is measured against the starting y, so a bar starting lower takes
            // proportionally more steps.
            totalStep = startY;
            this.currentStep += step;
            float fraction = currentStep / totalStep;
            value = interpolator.getInterpolation(fraction);
            // Past the end the raw fraction replaces the eased value, so callers can see a value
            // above 1.
            if (fraction >= 1) {
                value = fraction;
            }
            if (currentStep >= totalStep) {
                currentStep = 0;
            }

            // For example, startY 2000, endY -42 and value 0.5 give y = 2000 - 2042*0.5 = 979.
            y = startY + (endY - startY) * value;
        }

        void draw(Canvas canvas, Paint mPaint, float copyX) {
            canvas.drawLine(x, y, x, y + getCurrentHeight(), mPaint);
            // The second copy is drawn at copyX, the right edge.
            canvas.drawLine(copyX, y, copyX, y + getCurrentHeight(), mPaint);
        }
    }

    public static class Config extends BaseConfig {
        public static final int MODE_FULL = 0;
        public static final int MODE_RUN_LINE = 1;
        public static final int MODE_POWER = 2;
        public int mode = MODE_FULL;
        /**
         * Stays 0 unless parsed, which selects the gradient.
         */
        public int color;

        /**
         * Defaults are in pixels from system display metrics: a 24 dp corner radius, a 14 dp
         * stroke and a segment length of 60% of screen width.
         */
        public float screenRadio = Resources.getSystem().getDisplayMetrics().density * 24;
        public float speed = 0.2f;
        public float lineWidth = Resources.getSystem().getDisplayMetrics().density * 14;
        public float lineLength = Resources.getSystem().getDisplayMetrics().widthPixels * 0.6f;
        public Cutout cutout;

        @Override
        public String toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("screenRadio", screenRadio);
                object.put("speed", speed);
                object.put("lineWidth", lineWidth);
                object.put("lineLength", lineLength);
                object.put("imagePath", imagePath);
                object.put("color", color);
                object.put("mode", mode);
                if (cutout != null) {
                    object.put("cutout", cutout.toJson());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }

        /**
         * Missing keys keep their defaults, and a notch is set only when "cutout" is a JSON
         * object. Unparsable text returns all defaults because the constructor throws first.
         */
        public static Config parse(String json) {
            Config config = new Config();

            try {
                JSONObject object = new JSONObject(json);

                config.color = object.optInt("color", config.color);
                config.mode = object.optInt("mode", config.mode);

                config.screenRadio = (float) object.optDouble("screenRadio", config.screenRadio);
                config.speed = (float) object.optDouble("speed", config.speed);
                config.lineWidth = (float) object.optDouble("lineWidth", config.lineWidth);
                config.lineLength = (float) object.optDouble("lineLength", config.lineLength);
                config.imagePath = object.optString("imagePath", config.imagePath);
                JSONObject option = object.optJSONObject("cutout");

                if (option != null) {
                    config.cutout = Cutout.parse(option);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return config;
        }

    }


    public static class Cutout {
        public float topWidth;
        public float bottomWidth;
        public float height;
        public float x;
        public float y;
        public float radius;


        public JSONObject toJson() {
            JSONObject object = new JSONObject();

            try {
                object.put("topWidth", topWidth);
                object.put("bottomWidth", bottomWidth);
                object.put("height", height);
                object.put("x", x);
                object.put("y", y);
                object.put("radius", radius);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return object;
        }

        public static Cutout parse(JSONObject object) {
            Cutout cutout = new Cutout();
            try {
                // Defaults derive from a fifth of screen width. On a 1080-px screen that is 216,
                // giving a bottom width and height of 64 (216*0.3 truncated) and x 432, so the top
                // edge is centred.
                int width = Resources.getSystem().getDisplayMetrics().widthPixels / 5;

                cutout.topWidth = (float) object.optDouble("topWidth", width);
                cutout.bottomWidth = (float) object.optDouble("bottomWidth", (int) (width * 0.3));
                cutout.height = (float) object.optDouble("height", (int) (width * 0.3));
                cutout.x = (float) object.optDouble("x", Resources.getSystem().getDisplayMetrics().widthPixels / 2 - width / 2);
                cutout.y = (float) object.optDouble("y", 0);
                cutout.radius = (float) object.optDouble("radius", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cutout;

        }
    }
}
