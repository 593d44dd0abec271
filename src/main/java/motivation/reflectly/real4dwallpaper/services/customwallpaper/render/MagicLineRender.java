/*
 * Animates drifting dots and joins any two that are closer than mPointDistance with a line. Touch
 * pulls nearby dots into a ring around the finger. A background thread made by startCalc moves
 * every DrawInfo about every 14 ms and records which pairs to join. drawContent only reads the
 * list that thread publishes in mDraws, painting lines first and then dots. updateConfig calls
 * init before using the paints, and updateSize sets the radii and link distance before starting a
 * thread.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.render;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;
import motivation.reflectly.real4dwallpaper.utils.ColorEvaluator;

import org.json.JSONException;
import org.json.JSONObject;

public class MagicLineRender extends Render {

    /**
     * This is read only in init: both paints get anti-aliasing and dither only if it is true by
     * then.
     */
    public boolean mIsPreview;

    /**
     * Set by stop and never cleared here. Once it is true, every calc thread leaves its loop, and
     * threads started later exit right after publishing their list.
     */
    boolean mIsStop;
    float mSpeed = 1.6f;

    float mPointDistance;

    float mLineWidth = 1.5f * Resources.getSystem().getDisplayMetrics().density;

    float mCircleRadius = 6;
    int mMaxCount = 50;

    Paint mPaint;//画笔
    Paint mLinePaint;//画笔

    /**
     * The calc thread replaces this list as a whole. It is volatile so the draw thread sees the
     * new reference.
     */
    volatile List<DrawInfo> mDraws = new ArrayList<>();

    boolean mInit;
    /**
     * Holds the id of the newest calc thread; a thread keeps looping only while this still equals
     * its own id.
     */
    volatile String mThreadFlag;

    Vector mTouchPoint;
    /**
     * Dots within mCenterRadiusOut of the touch attach to it, and mCenterRadius is the ring they
     * settle on. A 1080 px width gives 270 and 405.
     */
    float mCenterRadius, mCenterRadiusOut;

    /**
     * base  config
     */
    int mBgColor = Color.TRANSPARENT;
    /**
     * Peak alpha for lines and dots. Each DrawInfo subtracts a random offset of up to half of
     * this.
     */
    int mAlpha = 140;
    int mColor = Color.BLACK;//颜色
    boolean mColourful = false;
    float mDensity = 0.5f;
    ColorEvaluator mColorEvaluator;

    @Override
    public void init() {

        // Runs once only, because updateConfig calls init on every update and the paints must not
        // be rebuilt.
        if (mInit) {
            return;
        }
        mColorEvaluator = ColorEvaluator.initWithDefault();
        mInit = true;
        mPaint = new Paint();
        if (mIsPreview) {
            mPaint.setDither(true);
            mPaint.setAntiAlias(true);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);

        mLinePaint = new Paint();
        if (mIsPreview) {
            mLinePaint.setDither(true);
            mLinePaint.setAntiAlias(true);
        }
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(mColor);
        mLinePaint.setStrokeWidth(mLineWidth);

        // Dots are slightly wider than lines: 1.5 dp × 1.1, for example 4.95 px at density 3.
        mCircleRadius = mLineWidth * 1.1f;
    }


    @Override
    public void updateSize(int width, int height) {
        super.updateSize(width, height);

        mCenterRadius = width / 4f;
        mCenterRadiusOut = mCenterRadius * 1.5f;

        updateDensity();

        startCalc();
    }

    @Override
    public void updateConfig(BaseConfig config) {
        super.updateConfig(config);

        init();

        Config mConfig = (Config) config;

        int oldCount = mMaxCount;
        // Gives 200 dots per unit of density, so the default 0.4 gives 80. Speed is scaled by 3.6,
        // so 0.3 moves a dot about 1.08 px per pass.
        int newCount = (int) (mConfig.density * 200);
        mDensity = mConfig.density;
        mSpeed = mConfig.speed * 3.6f;
        mColor = mConfig.color;
        mBgColor = mConfig.bgColor;
        mMaxCount = newCount;
        mColourful = mConfig.colourful;

        mLinePaint.setColor(mColor);
        mPaint.setColor(mColor);

        updateDensity();

        // A new thread is needed only when the count changes, since the running thread reads
        // speed, color and distance live.
        if (oldCount != mMaxCount) {
            startCalc();
        }
    }

    private void updateDensity() {
        // With its default factor, AccelerateInterpolator returns density squared, and the result
        // is floored at 0.3. On a 1080 px width, 0.5 gives 0.25, raised to 0.3, so the distance is
        // 1080 / 7.2 = 150 px. A density of 0.8 gives 0.64 and about 70 px.
        float multiple = Math.max(0.3f, new AccelerateInterpolator().getInterpolation(mDensity));
        mPointDistance = mWidth / (multiple * 4 * 6);
    }

    @Override
    public void touch(float x, float y, int action) {
        super.touch(x, y, action);

        // The vector is created again after each up or cancel nulls it. The calc thread reads this
        // field once per dot, and a null there means no touch.
        if (mTouchPoint == null) {
            mTouchPoint = new Vector();
        }

        mTouchPoint.x = x;
        mTouchPoint.y = y;

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mTouchPoint = null;
                break;
        }
    }


    public void stop() {
        mIsStop = true;

    }

    /**
     * Each call starts a new thread without stopping the old one, which quits on its next check
     * once it sees mThreadFlag changed.
     */
    private void startCalc() {
        new Thread() {
            @Override
            public void run() {

                String flag = UUID.randomUUID().toString();
                // The flag is stamped when the thread starts running, not at start(), so the
                // thread that runs last becomes current.
                mThreadFlag = flag;

                // The list is filled privately and then published whole, so drawContent never sees it partly built.
                List<DrawInfo> draws = new ArrayList<>();
                for (int i = 0; i < mMaxCount; i++) {
                    DrawInfo info = new DrawInfo();
                    info.reset();
                    draws.add(info);
                }
                // The flag is checked under the lock so that a thread already replaced cannot
                // publish over a newer list.
                synchronized (MagicLineRender.this) {
                    if (TextUtils.equals(flag, mThreadFlag)) {
                        mDraws = draws;
                    }
                }

                // A dot is respawned once it passes an edge by more than this margin: its radius
                // plus one link distance, fixed for the thread's life.
                float outValue = mCircleRadius + mPointDistance;

                // A single reused copy of the touch point, so each dot tests against one
                // consistent x and y even if touch() nulls the field meanwhile.
                Vector touch = new Vector();

                while (!mIsStop && TextUtils.equals(flag, mThreadFlag)) {

                    try {
                        for (DrawInfo info : draws) {
                            if (info.point.x < -outValue ||
                                    info.point.x > mWidth + outValue ||
                                    info.point.y < -outValue ||
                                    info.point.y > mHeight + outValue) {
                                info.reset();
                            }
                            info.otherPoints.clear();
                            info.targetPoints.clear();

                            Vector touchPoint = mTouchPoint;
                            // Dots within mCenterRadiusOut attach to the touch. All others detach,
                            // which also ends any earlier attachment.
                            if (touchPoint != null && Math.abs(info.point.subtraction(touchPoint).magnitude()) <= mCenterRadiusOut) {
                                touch.x = touchPoint.x;
                                touch.y = touchPoint.y;
                                info.attachCenter(touch);
                            } else {
                                info.detachCenter();
                            }

                            info.update(1f * mSpeed);


                            try {
                                List<DrawInfo> newDraws = new ArrayList<>(draws);
                                for (DrawInfo other : newDraws) {
                                    if (other == info) {
                                        continue;
                                    }

                                    // Each pair is linked once per pass. When A links B, it stores
                                    // B's hash. When B's turn comes, it finds its own hash in A's
                                    // map and skips A.
                                    if (Math.abs(info.point.subtraction(other.point).magnitude()) <= mPointDistance && !other.otherPoints.containsKey(info.hashCode())) {
                                        info.targetPoints.add(other.point);
                                        info.otherPoints.put(other.hashCode(), 0);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The color evaluator steps once per pass, and only in colourful mode.
                    if (mColourful) {
                        mColorEvaluator.updateStep(0.0001f);
                    }
                    try {
                        // Passes are about 14 ms apart, plus the time the pass itself takes.
                        Thread.sleep(14);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void drawContent(Canvas canvas) {
        try {

            if (mDraws == null)
                return;

            // A list shorter than mMaxCount is skipped, for example the old list just after the
            // count rises and before the new thread publishes.
            if (mDraws.size() < mMaxCount) {
                return;
            }

            if (mColourful) {
                int color = mColorEvaluator.getColor();
                mPaint.setColor(color);
                mLinePaint.setColor(color);
            } else {
                mPaint.setColor(mColor);
                mLinePaint.setColor(mColor);
            }

            // Lines go first because drawLine sets mMaxAlpha, which drawPoint then uses, and the
            // dots are painted on top of the lines.
            for (DrawInfo info : mDraws) {
                info.drawLine(canvas);
            }

            for (DrawInfo info : mDraws) {
                info.drawPoint(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * One dot: its position, its heading, the neighbour points it links to in this pass, and its
     * attachment to a touch point. The calc thread writes these fields and the draw thread reads
     * them.
     */
    class DrawInfo {
        boolean isRecycled;
        Vector center;//圆心
        Vector dir;//动画方向
        List<Vector> targetPoints;//关联的对象
        HashMap<Integer, Integer> otherPoints;//关联的对象
        Vector point;//中心点
        boolean isConnectCenter;
        boolean reConnect;
        int mOffsetAlpha;
        int mMaxAlpha;

        void reset() {

            // The offset is random between 0 and mAlpha / 2 (0 to 70 at an mAlpha of 140), so this
            // dot's lines peak somewhere between 70 and 140.
            mOffsetAlpha = (int) (Math.random() * (mAlpha * 0.5));

            center = null;
            isRecycled = false;
            point = new Vector();
            // On the first reset only, the dot is placed anywhere on screen. Later resets respawn
            // it on an edge through updateNext.
            if (targetPoints == null) {
                targetPoints = new ArrayList<>(5);
                otherPoints = new HashMap<>(5);

                point.x = (float) (Math.random() * mWidth);
                point.y = (float) (Math.random() * mHeight);
            } else {
                updateNext(point);
            }
            targetPoints.clear();
            otherPoints.clear();


            Vector p = new Vector();
            p.x = (float) (Math.random() * mWidth);
            p.y = (float) (Math.random() * mHeight);

            // The dot heads toward a random on-screen point. If that point equals the dot,
            // normalize gives (0,0) and the dot stays put.
            dir = p.subtraction(point).normalize();

        }

        void updateNext(Vector point) {
            // Each of the four edges has a 25% chance.
            double r = Math.random();
            if (r <= 0.25) {//上
                point.x = (float) (Math.random() * mWidth);
                point.y = 0;
            } else if (r <= 0.5) {//下
                point.x = (float) (Math.random() * mWidth);
                point.y = mHeight;
            } else if (r <= 0.75) {//左
                point.x = 0;
                point.y = (float) (Math.random() * mHeight);
            } else {//右
                point.x = mWidth;
                point.y = (float) (Math.random() * mHeight);
            }
        }

        /**
         * On first contact the point heads straight for the touch. Within 1.15 px, or within one
         * step (see update), it flips to pointing away.
         */
        void attachCenter(Vector touch) {
            // center is null only on a dot's first attach after a detach, so reConnect marks a
            // fresh contact. While it is set, update uses a faster step and drawLine hides the
            // line to the touch until the dot is within mCenterRadius.
            if (center == null) {
                reConnect = true;
                isConnectCenter = false;
            }

            dir = touch.subtraction(point).normalize();

            center = touch;

            if (!isConnectCenter && getCenterDis() <= 1.15f) {
                isConnectCenter = true;
            }

            if (isConnectCenter) {
                dir = point.subtraction(touch).normalize();
            }
        }

        void detachCenter() {
            reConnect = false;

            if (center != null) {
                // When it leaves, the dot heads straight away from where the touch was.
                dir = point.subtraction(center).normalize();
            }
            center = null;
            isConnectCenter = false;
        }


        void update(float step) {

            // Steps have a floor of 8 px while reconnecting and 6 px while attached. At speed
            // 1.08, an attached dot therefore moves 6 px per pass.
            if (reConnect) {
                step = Math.max(step, 8);
            } else if (center != null) {
                step = Math.max(step, 6);
            }

            if (reConnect) {
                if (getCenterDis() <= mCenterRadius) {
                    reConnect = false;
                }
            }

            // A dot that would reach the touch within one step counts as arrived, and it turns to
            // point away.
            if (center != null && !isConnectCenter && getCenterDis() <= step) {
                isConnectCenter = true;
                dir = point.subtraction(center).normalize();
            }

            // Here dir points away from the touch, so a negative step pulls an outside dot inward
            // and a positive step pushes an inside dot outward. With a radius of 270, a dot at 300
            // px moves 6 px inward.
            if (isConnectCenter && center != null) {
                if (getCenterDis() > mCenterRadius) {
                    setDistance(-step);
                } else {
                    setDistance(step);
                }
            } else {
                setDistance(step);
            }
        }

        void setDistance(float step) {
            point = point.addition(dir.multiplication(step));
        }

        float getCenterDis() {
            if (point != null && center != null) {
                return Math.abs(point.subtraction(center).magnitude());
            } else {
                return 0;
            }
        }

        void drawLine(Canvas canvas) {
            if (point == null) {
                return;
            }

            mMaxAlpha = mAlpha;

            // targetPoints is copied first because the calc thread clears and refills it while
            // drawing runs.
            List<Vector> newDraws = new ArrayList<>(targetPoints);
            for (Vector draw : newDraws) {
                Vector from = point;
                Vector to = draw;

                if (from == null || to == null) {
                    continue;
                }

                float distance = Math.abs(from.subtraction(to).magnitude());

                // Alpha fades with distance. With a 150 px link distance, a 75 px link gets half
                // alpha, for example (140 − 20) × 0.5 = 60.
                float alp = Math.min(1, (mPointDistance - distance) / mPointDistance);
                int newAlpha = (int) ((mAlpha - mOffsetAlpha) * alp);
                // mMaxAlpha starts at mAlpha and only grows, and drawPoint uses it for the dot.
                mMaxAlpha = Math.max(newAlpha, mMaxAlpha);
                mLinePaint.setAlpha(newAlpha);

                canvas.drawLine(point.x, point.y, to.x, to.y, mLinePaint);
            }


            // The line to the touch appears only once reconnecting has ended, and it fades to
            // nothing at mCenterRadiusOut.
            if (center != null && !reConnect) {

                float centerDis = Math.abs(point.subtraction(center).magnitude());
                float centerAlpha = Math.min(1, (mCenterRadiusOut - centerDis) / mCenterRadiusOut);
                mLinePaint.setAlpha((int) ((mAlpha - mOffsetAlpha) * centerAlpha));
                canvas.drawLine(point.x, point.y, center.x, center.y, mLinePaint);
            }

        }

        void drawPoint(Canvas canvas) {
            if (point == null) {
                return;
            }

            mPaint.setAlpha(mMaxAlpha);
            canvas.drawCircle(point.x, point.y, mCircleRadius, mPaint);
        }

    }

    class Vector {
        public Vector() {

        }

        public Vector(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Vector subtraction(Vector point) {
            return new Vector(x - point.x, y - point.y);
        }

        public Vector addition(Vector offset) {
            return new Vector(x + offset.x, y + offset.y);
        }

        public Vector multiplication(float scale) {
            return new Vector(x * scale, y * scale);
        }

        public Vector normalize() {
            float mag = magnitude();
            // A near-zero vector gives (0,0) instead of dividing by a tiny magnitude.
            if (mag > 0.00001f) { //是否为0向量
                return division(mag);
            } else {
                return new Vector(0, 0);
            }
        }

        public Vector division(float scale) {
            return new Vector(x / scale, y / scale);
        }

        public float magnitude() {
            return (float) Math.sqrt((double) x * x + (double) y * y);
        }

        @Override
        public String toString() {
            return "Vector{" +
                    "x=" + x +
                    ", y=" + y +
                    '}';
        }

        float x, y;

    }


    public static class Config extends BaseConfig {
        public float speed = 0.3f;//速度
        public float density = 0.4f;//密度
        public int color = Color.WHITE;//颜色
        public boolean colourful;//多彩...

        @Override
        public String toJson() {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("speed", speed);
                jsonObject.put("density", density);
                jsonObject.put("imagePath", imagePath);
                jsonObject.put("color", color);
                jsonObject.put("bgColor", bgColor);
                jsonObject.put("colourful", colourful);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        /**
         * Invalid JSON is only logged and the defaults are returned. Any missing key also keeps
         * its default.
         */
        public static Config parse(String data) {
            Config config = new Config();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
                config.colourful = jsonObject.optBoolean("colourful", config.colourful);
                config.color = jsonObject.optInt("color", config.color);
                config.bgColor = jsonObject.optInt("bgColor", config.bgColor);

                config.speed = (float) jsonObject.optDouble("speed", config.speed);
                config.density = (float) jsonObject.optDouble("density", config.density);
                config.imagePath = jsonObject.optString("imagePath", config.imagePath);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return config;
        }

    }

}
