/*
 * Draws a prize wheel with one equal wedge per Reward and spins the whole view to a weighted
 * random prize. setRewards gives each reward the rotation that brings its wedge to the top and
 * picks a text size. draw paints every wedge at the top and rotates the canvas between them. start
 * chooses a winner, animates the view's rotation through several full turns to that reward's
 * angle, plays a sound meanwhile, and passes the reward to the callback when the spin ends.
 * isAnimaing blocks a second spin until the first finishes.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.common.media.utils.BitmapUtils;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.Real4dToast;

import org.json.JSONObject;

public class RewardArcView extends View {

    RectF mRectF = new RectF();
    Paint mPaint;
    TextPaint mTextPaint;
    List<Reward> mRewards;
    int mStrokeWidth = (int) (2 * Resources.getSystem().getDisplayMetrics().density);
    int mTextStrokeWidth = (int) (4 * Resources.getSystem().getDisplayMetrics().density);
    boolean isAnimaing;
    MediaPlayer mMediaPlayer;

    public void setRewards(List<Reward> rewards) {
        if (rewards == null) {
            return;
        }
        for (int i=0; i<rewards.size(); i++) {
            Reward reward = rewards.get(i);
            // Wedge i is drawn i wedges clockwise of the top, so rotating the view by 360 minus
            // that angle brings it back up. With 4 rewards the angles are 360, 270, 180 and 90.
            reward.angle = 360 - Math.round(360f * i / rewards.size());
        }
        final float min = 10f * Resources.getSystem().getDisplayMetrics().density;
        final float max = 20f * Resources.getSystem().getDisplayMetrics().density;
        // The size grows by one pixel per reward from 10 dp and is capped at 20 dp. At density 2
        // with 8 rewards it is 20 + 8 = 28 px.
        float font = min + rewards.size() / 1f;
        if (font < min) {
            font = min;
        } else if (font > max) {
            font = max;
        }
        mTextPaint.setTextSize(font);
        this.mRewards = rewards;
        invalidate();

    }

    public void start(final CommonResultCallback<Reward> callback) {
        if (isAnimaing) {
            Real4dToast.toast(R.string.diamond_25);
            return;
        }
        if (mRewards == null || mRewards.isEmpty()) {
            return;
        }
        isAnimaing = true;
        // weighted pool: each reward index appears v * 10 times
        List<Integer> copyed = new ArrayList<>();
        for (int i=0; i<mRewards.size(); i++) {
            Reward reward = mRewards.get(i);
            // v is truncated after multiplying by 10: v 0.25 gives 2 entries, and v below 0.1
            // gives none, so that reward cannot win. If every v is below 0.1, each reward gets
            // one entry instead.
            int vv = (int) (reward.v * 10);
            while (vv-- > 0) {
                copyed.add(i);
            }
        }
        if (copyed.isEmpty()) {
            for (int i=0; i<mRewards.size(); i++) {
                copyed.add(i);
            }
        }
        Collections.shuffle(copyed);
        // The winner is drawn uniformly from the pool, so each reward's chance is its entry count
        // over the pool size. v values of 1, 0.5 and 0.25 give 10, 5 and 2 entries, hence 10/17,
        // 5/17 and 2/17.
        final int position = copyed.get((int) (Math.random() * copyed.size()));
        final Reward reward = mRewards.get(position);
        // The stop angle can fall anywhere within about half a wedge either side of the reward's
        // angle, so the wheel does not always stop dead center.
        int angle = reward.getRotateAngle(mRewards.size());
        // Adds 4, 5 or 6 full turns, so the spin covers several revolutions before settling.
        int randomCircle = ((int) (Math.random() * 3) + 4) * 360;
        // Animates the View rotation property from the current rotation to the target, turning the
        // drawn wheel along with the view.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(RewardArcView.this, "rotation", new float[]{getRotation(), randomCircle + angle});
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimaing = false;
                // Folding the rotation back into 0 to 360 leaves the same pose and keeps the next
                // spin's start small. A target of 2060 becomes 260.
                setRotation(getRotation() % 360);
                if (callback != null) {
                    callback.onResult(null, reward);
                }
                stopAudio();
            }
        });
        objectAnimator.setDuration((int)(1500 + 3000 * Math.random()));
        objectAnimator.start();

        // The sound starts together with the animation and is stopped when the spin ends, unless
        // it has already finished.
        playAudio();
    }

    private void playAudio() {
        try {
            stopAudio();
            mMediaPlayer = MediaPlayer.create(getContext(), R.raw.start_lottery);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopAudio();
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                    stopAudio();
                    // Returning false tells MediaPlayer the error was not handled, which makes it
                    // call the completion listener as well; that second stopAudio finds no player.
                    return false;
                }
            });
            mMediaPlayer.setVolume(1, 1);
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopAudio() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The oval is inset by half the stroke width because strokes are centered on the path, so
        // the outline stays inside the view.
        mRectF.left = mPaint.getStrokeWidth() / 2;
        mRectF.top = mPaint.getStrokeWidth() / 2;
        mRectF.right = w - mPaint.getStrokeWidth() / 2;
        mRectF.bottom = h - mPaint.getStrokeWidth() / 2;
    }

    public RewardArcView(Context context) {
        super(context);
        init();
    }

    private void init() {
        if (mPaint != null) {
            return;
        }
        isAnimaing = false;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setTextSize(30);
        mTextPaint = new TextPaint();
        mTextPaint.setDither(true);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setShadowLayer(10f,0f,0f,0xffff0000);
    }

    public RewardArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RewardArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RewardArcView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mRewards == null || mRewards.isEmpty()) {
            return;
        }
        // With 7 rewards each wedge is about 51.4 degrees, 360 in all.
        final float splitAngle = 360f / mRewards.size();
        for (int i=0; i<mRewards.size(); i++) {
            Reward reward = mRewards.get(i);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(reward.color);
            // Each wedge is drawn centered on the top (-90 degrees in Canvas terms), filled first
            // and then outlined with the same sweep. The canvas rotation at the end of the loop
            // moves the next reward one wedge clockwise.
            canvas.drawArc(mRectF, -90 - splitAngle/2, splitAngle, true, mPaint);
            mPaint.setStrokeWidth(mStrokeWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(reward.strokeColor);
            canvas.drawArc(mRectF, -90 - splitAngle/2, splitAngle, true, mPaint);
            if (reward.icon != null && !reward.icon.isRecycled()) {
                int width = reward.icon.getWidth();
                int height = reward.icon.getHeight();
                // The icon keeps its bitmap size. It is centered horizontally and starts 5% of the
                // height down, inside the wedge currently facing up.
                int top = (int) (getHeight() * 0.05f);
                canvas.drawBitmap(reward.icon, null, new Rect(getWidth() / 2 - width / 2, top, getWidth() / 2 + width / 2, height + top), null);
            }
            if (!TextUtils.isEmpty(reward.text)) {
                mPaint.setStrokeWidth(mTextStrokeWidth);
                final float lineHeight = mTextPaint.getTextSize();
                // Labels are split on newlines and stacked one text size apart, starting near a
                // sixth of the height.
                String[] lines = reward.text.split("\n");
                for (int j=0; j<lines.length; j++) {
                    canvas.drawText(lines[j], getWidth() / 2f, getHeight() / 6.2f + lineHeight * j + mTextPaint.getTextSize() / 2, mTextPaint);
                }
            }
            canvas.rotate(splitAngle, getWidth() / 2f, getHeight() / 2f);
            canvas.save();
        }

    }

    public static class Reward {

        public int id;//礼物ID
        public int type;//礼物类型
        public int value;//礼物面值
        public float v = 1f;//中奖概率
        public String text;
        public Bitmap icon;
        public int color = 0xff0000ff;
        public int strokeColor = 0xfffc8b00;
        public static final int TYPE_DIAMOND = 0;
        public static final int TYPE_REMOVE_AD = 1;
        public static final int TYPE_VIP = 2;
        /**
         * Rotation that brings this wedge to the top. setRewards sets it and getRotateAngle reads
         * it, so setRewards must run first.
         */
        int angle = 0;

        int getRotateAngle(int size) {
            // Integer division: with 7 rewards pre is 51, so for an angle of 360 the result lies
            // from 335 to 384.
            int pre = 360 / size;
            int min = angle - pre / 2;
            int max = angle + pre / 2;
            return (int) (min + (max - min) * Math.random());
        }

        public static Reward fromJson(Context context, int index, JSONObject jsonObject) {
            /**
             {
             "id": 1,
             "t": 0,   //奖励类型，0:钻石, 1:移除广告, 2:vip
             "value": 2,
             "v": 1,    //中奖概率
             "color": "#fcefe4"
             }
             */
            int id = jsonObject.optInt("id");
            int type = jsonObject.optInt("t", 0);
            int value = jsonObject.optInt("value");
            // A missing v reads as 0, which gives this reward no entries in the spin pool unless
            // every reward has fewer than one.
            float v = (float) jsonObject.optDouble("v", 0);
            String color = jsonObject.optString("color");
            int int_color = 0;
            // Without a color, wedges alternate between two fills by index parity. A malformed
            // color string makes Color.parseColor throw IllegalArgumentException.
            if (!TextUtils.isEmpty(color)) {
                int_color = Color.parseColor(color);
            } else {
                if (index % 2 == 0) {
                    int_color = 0xffffd26d;
                } else {
                    int_color = 0xffffeec2;
                }
            }
            Reward reward = new Reward();
            reward.id = id;
            reward.value = value;
            reward.v = v;
            reward.type = type;
            // Types other than TYPE_VIP and TYPE_REMOVE_AD, including unknown ones, get the
            // plus-value label and diamond icon.
            if (type == TYPE_VIP) {
                reward.text = context.getString(R.string.diamond_27, value);
                reward.icon = BitmapUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.lottery_vip));
            } else if (type == TYPE_REMOVE_AD) {
                reward.text = context.getString(R.string.diamond_28, value);
                reward.icon = BitmapUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.lottery_remove_ads));
            } else {
                reward.text = "+" + value;
                reward.icon = BitmapUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.icon_diamond));
            }
            // A zero value replaces whichever label was chosen, while the icon is kept.
            if (reward.value == 0) {
                reward.text = context.getString(R.string.diamond_18);
            }
            // strokeColor is not read from JSON and keeps its field default.
            reward.color = int_color;
            return reward;
        }

    }
}
