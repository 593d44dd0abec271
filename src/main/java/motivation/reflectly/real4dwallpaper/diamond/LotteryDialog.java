/*
 * Runs a diamond lottery wheel. The dialog loads wheel segments and two limits from a stored JSON
 * config, and each spin is paid for either with a free spin earned from a rewarded ad or with
 * diamonds. start() disables both buttons, pulses the pointer and lets RewardArcView pick a
 * segment; a positive value opens NewRewardDialog, otherwise LotteryThanksDialog. Free spins live
 * in mWatchAdGetCount for this instance only, while the spin cost and ad bonus are static and
 * overwritten on every config load.
 */
package motivation.reflectly.real4dwallpaper.diamond;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import lib.common.media.utils.BitmapUtils;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.unlock.GetTokenDialog;
import motivation.reflectly.real4dwallpaper.unlock.NewRewardDialog;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.view.LoadingDialog;
import motivation.reflectly.real4dwallpaper.view.RewardArcView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryDialog extends Dialog {

    /**
     * Shared by all instances: set on a successful show(), cleared on dismiss() and on detach.
     */
    private static boolean isShowing = false;
    /**
     * Once true, tryShow does nothing for the rest of the process.
     */
    private static boolean showed = false;

    /**
     * Opens the dialog over the top activity at most once per process; if no activity is on top,
     * showed stays false and a later call may try again.
     */
    public static void tryShow() {
        if(showed)return;
        Activity activity = ActivityManager.getManager().getTopActivity();
        if(activity != null) {
            showed = true;
            new LotteryDialog(activity).show();
        }
    }

    public static boolean isDialogShowing() {
        return isShowing;
    }

    /**
     * Stores the config for the next dialog that is constructed; a null object keeps the previous
     * one, and a dialog already open is not updated.
     */
    public static void setLotteryConfig(JSONObject object) {
        if(object != null) {
            AppPreference.putString("lottery_config", object.toString());
        }
    }


    /**
     * Diamonds charged per paid spin; loadAll overwrites it from the config's consume field,
     * keeping the current value when the field is absent.
     */
    private static int START_LOTTERY_CONSUME = 5;

    RewardArcView rewardArcView;
    TextView mTextView;
    ImageView mPointer;
    /**
     * Free spins earned from ads in this dialog; each new dialog starts from 0.
     */
    int mWatchAdGetCount = 0;
    TextView mStartButtonText;
    Button mWatchAdButton;
    View mStartButton;
    /**
     * Free spins granted per rewarded ad; loadAll overwrites it from the adGet field.
     */
    private static int WATCH_AD_GET_COUNT = 2;

    /**
     * Default config, used when none was stored: adGet 2, consume 5, and six arc entries, each
     * with id, value, t and v fields that are passed as-is to Reward.fromJson.
     */
    private static String defJson = "{\n" +
            "\t\t\t\"adGet\":2,\n" +
            "\t\t\t\"consume\":5,\n" +
            "\t\t\t\"arc\":[\n" +
            "\t\t\t\t{\n" +
            "\t\t\t\t\t\"id\":1,\n" +
            "\t\t\t\t\t\"value\":2,\n" +
            "\t\t\t\t\t\"t\":0,\n" +
            "\t\t\t\t\t\"v\":0.7\n" +
            "\t\t\t\t},\n" +
            "\t\t\t\t{\n" +
            "\t\t\t\t\t\"id\":2,\n" +
            "\t\t\t\t\t\"value\":5,\n" +
            "\t\t\t\t\t\"t\":0,\n" +
            "\t\t\t\t\t\"v\":0.2\n" +
            "\t\t\t\t},\n" +
            "\t\t\t\t{\n" +
            "\t\t\t\t\t\"id\":3,\n" +
            "\t\t\t\t\t\"value\":20,\n" +
            "\t\t\t\t\t\"t\":0,\n" +
            "\t\t\t\t\t\"v\":0.03\n" +
            "\t\t\t\t},\n" +
            "\t\t\t\t{\n" +
            "\t\t\t\t\t\"id\":4,\n" +
            "\t\t\t\t\t\"value\":100,\n" +
            "\t\t\t\t\t\"t\":0,\n" +
            "\t\t\t\t\t\"v\":0.01\n" +
            "\t\t\t\t},\n" +
            "\t\t\t\t{\n" +
            "\t\t\t\t\t\"id\":5,\n" +
            "\t\t\t\t\t\"value\":30,\n" +
            "\t\t\t\t\t\"t\":1,\n" +
            "\t\t\t\t\t\"v\":0.04\n" +
            "\t\t\t\t},\n" +
            "\t\t\t\t{\n" +
            "\t\t\t\t\t\"id\":6,\n" +
            "\t\t\t\t\t\"value\":30,\n" +
            "\t\t\t\t\t\"t\":2,\n" +
            "\t\t\t\t\t\"v\":0.02\n" +
            "\t\t\t\t}\n" +
            "\t\t\t]\n" +
            "\t\t}";
    /**
     * Parses the stored config, updating both static limits before reading the arc array. Any
     * exception stops parsing but keeps the entries already built; for example, a missing arc
     * array throws on arr.length() and leaves the list empty. An empty list becomes a single
     * zero-value diamond segment, so the wheel always has a segment, and landing on it ends in the
     * thanks dialog.
     */
    private static List<RewardArcView.Reward> loadAll(Context context) {
        List<RewardArcView.Reward> list = new ArrayList<>();
        String str = AppPreference.stringValue("lottery_config", defJson);
        if(str != null) {
            try {
                JSONObject object = new JSONObject(str);
                WATCH_AD_GET_COUNT = object.optInt("adGet", WATCH_AD_GET_COUNT);
                START_LOTTERY_CONSUME = object.optInt("consume", START_LOTTERY_CONSUME);
                JSONArray arr = object.optJSONArray("arc");
                for(int i=0;i<arr.length();i++) {
                    JSONObject object1 = arr.optJSONObject(i);
                    RewardArcView.Reward r = RewardArcView.Reward.fromJson(context, i, object1);
                    list.add(r);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(list.isEmpty()) {
            RewardArcView.Reward reward = new RewardArcView.Reward();
            reward.value = 0;
            reward.icon = BitmapUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.icon_diamond));
            reward.text = context.getString(R.string.diamond_18);
            reward.color = 0xFFFE8800;
            list.add(reward);
        }
        return list;
    }

    public LotteryDialog(@NonNull Context context) {
        super(context);
        EventSend.event("lottery_view");
        setContentView(R.layout.dialog_reward_rotate);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Width is 90% of the screen width; for example, 1080 px gives 972.
        lp.width = (int)(Resources.getSystem().getDisplayMetrics().widthPixels * 0.90f);
        lp.windowAnimations = android.R.style.Animation_Dialog;
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        getWindow().setAttributes(lp);

        mPointer = findViewById(R.id.pointer);
        rewardArcView = findViewById(R.id.rewardArcView);
        mTextView = findViewById(R.id.info);
        mStartButtonText = findViewById(R.id.button_diamond_text);
        mWatchAdButton = findViewById(R.id.button_ad);
        mStartButton = findViewById(R.id.button_diamond);

        mStartButton.setEnabled(true);
        mWatchAdButton.setEnabled(true);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled while the wheel spins; this check also drops a click
                // that arrives while they are disabled.
                if(!v.isEnabled())return;
                // A free spin is used first, and diamonds are charged only when none remain. With
                // a balance of 4 and a cost of 5, the token dialog opens and no spin starts.
                if(mWatchAdGetCount > 0) {
                    start();
                } else {
                    EventSend.event("lottery_consume_diamond");
                    if(PurchaseRecordManager.getCurrentDiamond() < START_LOTTERY_CONSUME) {
                        GetTokenDialog dialog = new GetTokenDialog(context);
                        dialog.show();
                    } else {
                        // The cost is recorded before the spin starts, so it is charged even if
                        // the dialog closes mid-spin.
                        PurchaseRecordManager.insertGetLottery(START_LOTTERY_CONSUME);
                        start();
                    }

                }
            }
        });

        mWatchAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!v.isEnabled())return;
                EventSend.event("lottery_watch_ad");
                final LoadingDialog loadingDialog = new LoadingDialog(context);
                loadingDialog.show();
                // The ad is shown on the current top activity, which is not necessarily the one
                // that owns this dialog.
                TTADSettings.getAd().showRewardVideo(ActivityManager.getManager().getTopActivity(), new BaseCacheAd.OnAdCallback() {
                    @Override
                    public void onShow() {

                    }

                    @Override
                    public void onDismiss(boolean hsReward, String error) {
                        loadingDialog.dismiss();
                        // Only a completed reward adds spins: from 0, one ad adds 2, and the
                        // automatic start() below spends one, leaving 1.
                        if(hsReward) {
                            mWatchAdGetCount += WATCH_AD_GET_COUNT;
                            updateInfo();
                            if(mWatchAdGetCount > 0) {
                                start();
                            }
                        }
                    }
                });
            }
        });

        // Loading also sets the static limits, so updateInfo below shows the configured cost and
        // bonus.
        List<RewardArcView.Reward> list = loadAll(context);

        rewardArcView.setRewards(list);

        updateInfo();
    }

    @Override
    public void show() {
        try {
            super.show();
            isShowing = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.d("onDetachedFromWindow--------------");
        isShowing = false;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        isShowing = false;
    }

    /**
     * Two states. With free spins, the info line shows the count and the start button loses its
     * diamond icon; without them, the line is hidden and the button shows the cost next to a
     * diamond icon. The ad button always shows the per-ad bonus.
     */
    private void updateInfo() {
        if(mWatchAdGetCount > 0) {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(getContext().getString(R.string.diamond_17, mWatchAdGetCount));
            mStartButtonText.setText(R.string.diamond_19);
            mStartButtonText.setCompoundDrawables(null, null, null, null);
        } else {
            mTextView.setVisibility(View.INVISIBLE);
            mStartButtonText.setText(getContext().getString(R.string.diamond_16, START_LOTTERY_CONSUME));
            Drawable drawable = getContext().getDrawable(R.drawable.icon_diamond);
            // setCompoundDrawables draws nothing without bounds, so the intrinsic size is applied
            // first.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mStartButtonText.setCompoundDrawables(drawable, null, null, null);
        }
        mWatchAdButton.setText(getContext().getString(R.string.diamond_15, WATCH_AD_GET_COUNT));
    }
    /**
     * Callers check eligibility; this method only decrements when a free spin exists, so a paid
     * spin leaves the count at 0.
     */
    private void start() {
        EventSend.event("lottery_start");
        if(mWatchAdGetCount > 0) {
            mWatchAdGetCount--;
        }
        mStartButton.setEnabled(false);
        mWatchAdButton.setEnabled(false);
        // Pulses the pointer between 1 and 0.98 every 800 ms with no repeat limit, until end() is
        // called in the result callback.
        final ValueAnimator alpha = ValueAnimator.ofFloat(1f, 0.98f, 1f);
        alpha.setRepeatMode(ValueAnimator.RESTART);
        alpha.setRepeatCount(-1);
        alpha.setDuration(800);
        alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                mPointer.setScaleX(value);
                mPointer.setScaleY(value);
            }
        });
        alpha.start();
        rewardArcView.start(new CommonResultCallback<RewardArcView.Reward>() {
            @Override
            public void onResult(Exception err, RewardArcView.Reward reward) {
                alpha.end();
                mStartButton.setEnabled(true);
                mWatchAdButton.setEnabled(true);
                EventSend.event("lottery_get_id_" + reward.id);
                Dialog dialog = null;
                // Only the thanks path chains spins: closing the thanks dialog starts another spin
                // if free spins remain, so with 1 left after a miss it is spent at once. A
                // positive reward leaves the next spin to the user.
                if(reward.value > 0) {
                    NewRewardDialog.showReward(getContext(), reward);
                } else {
                    dialog = new LotteryThanksDialog(getContext());
                    dialog.show();
                }
                // Runs after start() has already decremented, so the count shown matches the spins
                // left.
                updateInfo();
                if(dialog != null) {
                    dialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(mWatchAdGetCount > 0) {
                                start();
                            }
                        }
                    });
                }
            }
        });
    }
}
