/*
 * Shows a full-screen reward dialog that counts a number up from 0, bounces its artwork, plays a
 * sound and fires a confetti burst. The static show methods build the dialog, set the icon for the
 * reward kind and show it, returning null if any step throws. showReward first credits the reward
 * through BusinessPayment or a gift record, then picks which show method to call. All animations
 * and effects start in the constructor, so they begin as soon as an instance is created, before
 * show runs.
 */
package motivation.reflectly.real4dwallpaper.unlock;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.view.RewardArcView;

import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.xml.KonfettiView;

public class NewRewardDialog extends Dialog {


    /**
     * Maps reward.type to an action: 2 adds reward.value VIP days, 1 adds reward.value ad-removal
     * days, and any other value records reward.value diamonds as a gift. The credit is applied
     * before the dialog is built, so it stays in place even when a null dialog is returned.
     */
    public static NewRewardDialog showReward(Context context, RewardArcView.Reward reward){
        NewRewardDialog dialog;
        if (reward.type == 2) {
            BusinessPayment.addVipDayCount(reward.value);
            dialog = NewRewardDialog.showVipDayCount(context, reward.value, context.getString(R.string.diamond_29));
        } else if (reward.type == 1) {
            BusinessPayment.addRemoveDayCount(reward.value);
            dialog = NewRewardDialog.showRemoveAdsDayCount(context, reward.value, context.getString(R.string.diamond_30));
        } else {
            PurchaseRecordManager.insertGift(1, reward.value, context.getString(R.string.diamond_24));
            dialog = NewRewardDialog.showDiamond(context, reward.value, context.getString(R.string.diamond_21));
        }
        return dialog;
    }

    /**
     * A null or empty prompt keeps the layout's own headline text.
     */
    public static NewRewardDialog showDiamond(Context context, int count, String prompt) {
        try {
            NewRewardDialog dialog = new NewRewardDialog(context, count, prompt);
            ((ImageView) dialog.findViewById(R.id.imageView8)).setImageResource(R.drawable.got_diamond_icon);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Same flow as showDiamond but with the VIP artwork; count is the number of days the counter
     * reaches.
     */
    public static NewRewardDialog showVipDayCount(Context context, int count, String prompt) {
        try {
            NewRewardDialog dialog = new NewRewardDialog(context, count, prompt);
            ((ImageView)dialog.findViewById(R.id.imageView8)).setImageResource(R.drawable.lottery_vip_dialog);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same flow as showDiamond but with the ad-removal artwork; count is the number of days the
     * counter reaches.
     */
    public static NewRewardDialog showRemoveAdsDayCount(Context context, int count, String prompt) {
        try {
            NewRewardDialog dialog = new NewRewardDialog(context, count, prompt);
            ((ImageView)dialog.findViewById(R.id.imageView8)).setImageResource(R.drawable.lottery_removeads_dialog);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Sets up the window and starts every effect at once. count is the counter's final value, and
     * a non-empty prompt replaces the headline.
     */
    public NewRewardDialog(final Context context, int count, String prompt) {
        super(context);
        setContentView(R.layout.dialog_got_diamond);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Both dimensions match the parent, so the dialog fills the screen rather than wrapping
        // its content.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.windowAnimations = android.R.style.Animation_Dialog;
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        getWindow().setAttributes(params);


        findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        final TextView textView = (TextView) findViewById(R.id.textView17);
        final TextView countView = findViewById(R.id.count);
        final ImageView bg = (ImageView) findViewById(R.id.imageView7);
        final ImageView imageView = (ImageView) findViewById(R.id.imageView8);
        // main_string_29 is formatted with an integer; starting it at 0 matches the counter
        // animator's first value.
        countView.setText(context.getString(R.string.main_string_29, 0));
        if (!TextUtils.isEmpty(prompt)) {
            textView.setText(prompt);
        }

        // Counts from 0 to count over one second, formatting the current int on each frame; e.g. a
        // count of 50 climbs through intermediate values to 50. A count of 0 leaves the text at 0.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, count);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int count = (int) animation.getAnimatedValue();
                countView.setText(context.getString(R.string.main_string_29, count));
            }
        });
        valueAnimator.setDuration(1000);
        valueAnimator.start();

        // One bounce pass scales the artwork from 1 up to 1.2 and back to 1. The count text is
        // scaled a further 1.2 times, peaking at 1.44 and ending at 1.2, so it stays larger
        // afterwards.
        ValueAnimator animator = ValueAnimator.ofFloat(1, 1.2f, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                bg.setScaleX(value);
                bg.setScaleY(value);
                imageView.setScaleX(value);
                imageView.setScaleY(value);
                countView.setScaleX(value * 1.2f);
                countView.setScaleY(value * 1.2f);
            }
        });
        animator.setDuration(1000);
        animator.setInterpolator(new BounceInterpolator());
        animator.start();

        // Sound and confetti also start from the constructor, alongside the two animators.
        playAudio();
        KonfettiView konfettiView = findViewById(R.id.konfettiView);
        // The heart drawable joins squares and circles as a third confetti shape; the true flag
        // lets the library tint it with the party colors.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.practicle_heart);
        Shape.DrawableShape drawableShape = new Shape.DrawableShape(drawable, true);
        explode(konfettiView, drawableShape);
    }

    private void explode(KonfettiView konfettiView, Shape.DrawableShape drawableShape) {
        // Emits at most 100 pieces over 100 ms from a point at half the width and 30% of the
        // height, spread over all 360 degrees at speeds from 0 to 30.
        EmitterConfig emitterConfig = new Emitter(100, TimeUnit.MILLISECONDS).max(100);
        konfettiView.start(
                new PartyFactory(emitterConfig)
                        .spread(360)
                        .shapes(Arrays.asList(Shape.Square.INSTANCE, Shape.Circle.INSTANCE, drawableShape))
                        .colors(Arrays.asList(0xfce18b, 0xff726d, 0xf4306a, 0xb48dee))
                        .setSpeedBetween(0f, 30f)
                        .position(new Position.Relative(0.5, 0.3))
                        .build()
        );
    }

    private void parade(KonfettiView konfettiView, Shape.DrawableShape drawableShape) {
        EmitterConfig emitterConfig = new Emitter(5, TimeUnit.SECONDS).perSecond(30);
        konfettiView.start(
                new PartyFactory(emitterConfig)
                        .angle(-45)
                        .spread(30)
                        .shapes(Arrays.asList(Shape.Square.INSTANCE, Shape.Circle.INSTANCE, drawableShape))
                        .colors(Arrays.asList(0xfce18a, 0xff726c, 0xf4306b, 0xb48dee))
                        .setSpeedBetween(10f, 30f)
                        .position(new Position.Relative(0.0, 0.5))
                        .build(),
                new PartyFactory(emitterConfig)
                        .angle(225)
                        .spread(30)
                        .shapes(Arrays.asList(Shape.Square.INSTANCE, Shape.Circle.INSTANCE, drawableShape))
                        .colors(Arrays.asList(0xfce18b, 0xff726c, 0xf4306e, 0xb48dee))
                        .setSpeedBetween(10f, 30f)
                        .position(new Position.Relative(1.0, 0.5))
                        .build()
        );
    }

    private void rain(KonfettiView konfettiView, Shape.DrawableShape drawableShape) {
        EmitterConfig emitterConfig = new Emitter(5, TimeUnit.SECONDS).perSecond(100);
        konfettiView.start(
                new PartyFactory(emitterConfig)
                        .angle(90)
                        .spread(360)
                        .shapes(Arrays.asList(Shape.Square.INSTANCE, Shape.Circle.INSTANCE, drawableShape))
                        .colors(Arrays.asList(0xfce18c, 0xff726d, 0xf4306e, 0xb48de9))
                        .setSpeedBetween(0f, 15f)
                        .position(new Position.Relative(0.0, 0.0).between(new Position.Relative(1.0, 0.0)))
                        .build()
        );
    }

    /**
     * Plays the get_diamond sound once. Each player releases itself from its own listener, so no
     * reference is kept on the dialog.
     */
    private void playAudio() {
        try {
            // A null result from create, or any failure while setting up or starting, ends in the
            // outer catch and is logged, so the dialog still appears without sound.
            MediaPlayer mMediaPlayer = MediaPlayer.create(getContext(), R.raw.get_diamond);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        mp.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        mp.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            mMediaPlayer.setVolume(1f, 1f);
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
