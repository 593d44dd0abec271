/*
 * Shows a dialog that lists diamond reward tasks and decides when to offer it. tryTipUser offers
 * it at most three times per calendar day. checkNextCdAndShow starts one endless background thread
 * that sleeps until the nearest task cooldown ends, then shows the dialog over the resumed top
 * activity. Both read the task list through RewardInfo.loadAll off the main thread and post all
 * dialog work to the main looper. The static isShowing flag is shared by every instance: show()
 * sets it, dismiss() and window detach clear it, and the checker thread reads it so it does not
 * stack a second dialog.
 */
package motivation.reflectly.real4dwallpaper.diamond;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.bean.RewardInfo;
import motivation.reflectly.real4dwallpaper.main.AppConfig;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DiamondTaskDialog extends Dialog {

    /**
     * One flag for all instances: true after a successful show(), and false again after any
     * dismiss() or window detach.
     */
    private static boolean isShowing = false;

    public static boolean isShowingTask() {
        return isShowing;
    }

    /**
     * True once tryTipUser has shown the dialog at least one time; the flag is stored under a
     * fixed key and nothing here clears it.
     */
    public static boolean isFirstTipped() {
        return AppPreference.booleanValue("diamond_task_first_tipped", false);
    }


    /**
     * Daily limit for tryTipUser: with 3, stored counts 0, 1 and 2 let the dialog show, while the
     * fourth call of the day finds 3 and returns without showing anything or calling back.
     */
    private static int tipCount = 3;

    /**
     * Runs on a new thread because it reads the task list. showStatusCallback gets true from that
     * background thread before the dialog is posted, then false either when the activity is
     * already gone or when the dialog is dismissed. If the daily limit is reached or every task
     * reports isEnd(), the callback is never called. With autoClose the dialog closes after five
     * seconds unless the user touched it.
     */
    public static void tryTipUser(final Activity activity, final boolean autoClose, final CommonResultCallback<Boolean> showStatusCallback) {
        new Thread() {
            @Override
            public void run() {
                // The key embeds the current day as yyyyMMdd, so the count starts again from zero
                // each day without any reset code.
                String key = String.format(Locale.ENGLISH, "DiamondTaskDialog_%s", new SimpleDateFormat("yyyyMMdd")
                        .format(System.currentTimeMillis())) ;
                int value = AppPreference.intValue(key, 0);
                if (value < tipCount) {
                    List<RewardInfo> list = RewardInfo.loadAll(activity);
                    boolean has = false;
                    for (RewardInfo ob : list) {
                        if (!ob.isEnd()) {
                            has = true;
                            break;
                        }
                    }
                    if (has) {
                        if(showStatusCallback != null) {
                            showStatusCallback.onResult(null, true);
                        }
                        // Dialogs must be created and shown on the main thread, so the rest of the
                        // work is posted to the main looper.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The activity may have finished while the list was loading;
                                // rather than show a dialog on it, the caller is told false.
                                if(activity.isDestroyed() || activity.isFinishing()) {
                                    if(showStatusCallback != null) {
                                        showStatusCallback.onResult(null, false);
                                    }
                                    return;
                                }
                                DiamondTaskDialog dialog = new DiamondTaskDialog(activity);
                                dialog.setOnDismissListener(new OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if(showStatusCallback != null) {
                                            showStatusCallback.onResult(null, false);
                                        }
                                    }
                                });
                                // The daily count and the first-tip flag are written only here,
                                // just before show(), so an attempt that never reaches this point
                                // is not counted.
                                AppPreference.putInt(key, value + 1);
                                AppPreference.putBoolean("diamond_task_first_tipped", true);
                                dialog.show();
                                if (autoClose) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // canDismiss turns false on the first touch, so a user
                                            // who is interacting with the dialog keeps it open
                                            // past the five seconds.
                                            if(dialog.canDismiss) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }, 5000);
                                }
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Main-looper handler used by the checker thread and by checkTask to hand work back to the UI
     * thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last cooldown-driven tip in milliseconds; the initial 0 lets the first tip pass
     * the 30-second check.
     */
    private static long lastTipCdDialog = 0;
    /**
     * Fallback sleep of 10 seconds, used when no task has a positive cooldown.
     */
    private static long checkInter = 10 * 1000;
    /**
     * Minimum gap of 30 seconds between two cooldown-driven tips.
     */
    private static long checkShowInter = 30 * 1000;
    /**
     * Non-null once the checker thread exists and never reset, so later calls to
     * checkNextCdAndShow return at once and only one checker runs.
     */
    private static Runnable checkTaskRunnable = null;

    /**
     * Each pass collects two minimums: min over getCurrentCd() of cooldown-limited tasks that are
     * not day-ended, and minDayCd over getNextDayCd() of day-ended tasks that are not one-time. A
     * value of 0 counts as unset, so a later entry replaces it instead of the minimum staying at
     * zero.
     */
    public static void checkNextCdAndShow() {
        if(checkTaskRunnable != null)return;
        checkTaskRunnable = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    long min = 0;
                    long minDayCd = 0;
                    List<RewardInfo> rewardInfoList = RewardInfo.loadAll(Real4dApplication.current());
                    for (RewardInfo rewardInfo : rewardInfoList) {
                        if (rewardInfo.isDayEnd()) {
                            if (!rewardInfo.isOneTask()) {
                                if (minDayCd > 0) {
                                    minDayCd = Math.min(minDayCd, rewardInfo.getNextDayCd());
                                } else {
                                    minDayCd = rewardInfo.getNextDayCd();
                                }
                            }
                            // Day-ended tasks never feed min, even when they are also
                            // cooldown-limited.
                            continue;
                        }
                        if (rewardInfo.isCdLimit()) {
                            if (min > 0) {
                                min = Math.min(min, rewardInfo.getCurrentCd());
                            } else {
                                min = rewardInfo.getCurrentCd();
                            }
                        }
                    }

                    // Sleep until the nearest cooldown ends, then offer the task dialog again
                    try {
                        // The task cooldown wins over the day cooldown. With cooldowns 4000 and
                        // 9000 and a minDayCd of 60000, the thread sleeps 4000 ms; with neither
                        // positive, it sleeps checkInter.
                        long inter = checkInter;
                        if(min > 0) {
                            inter = min;
                        } else if(minDayCd > 0) {
                            inter = minDayCd;
                        }
                        Thread.sleep(inter);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Only a pass that found some positive cooldown can tip; with nothing cooling
                    // down, the loop just polls every 10 seconds.
                    if (minDayCd > 0 || min > 0) {
                        if (hasTask() && System.currentTimeMillis() - lastTipCdDialog >= checkShowInter) {
                            final Activity topActivity = ActivityManager.getManager().getTopActivity();
                            if(topActivity instanceof AppBaseActivity) {
                                if(((AppBaseActivity) topActivity).isResumed2()) {
                                    // The timestamp is taken even when a dialog is already
                                    // showing, so that visible dialog also delays the next tip by
                                    // 30 seconds.
                                    lastTipCdDialog = System.currentTimeMillis();
                                    if(!isShowingTask()) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                new DiamondTaskDialog(topActivity).show();
                                            }
                                        });
                                    }
                                }
                            }
                            // Posted whenever the task check and the 30-second gap pass, even if
                            // no dialog was shown; subscribers receive an empty RewardInfo
                            // instance.
                            EventBus.getDefault().post(new RewardInfo());
                        }
                    }
                }
            }
        };
        new Thread(checkTaskRunnable).start();

    }
    /**
     * Computes hasTask on a new thread, since it loads the task list, and delivers the result to
     * callback on the main thread; with a null callback the result is dropped.
     */
    public static void checkTask(final CommonResultCallback<Boolean> callback) {
        new Thread() {
            @Override
            public void run() {
                final boolean has = hasTask();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(null, has);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * True as soon as one task is neither finished for the day nor waiting on a cooldown; an empty
     * list gives false.
     */
    private static boolean hasTask() {
        List<RewardInfo> list = RewardInfo.loadAll(Real4dApplication.current());
        for (RewardInfo ob : list) {
            if (!ob.isDayEnd() && !ob.isCdLimit()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cleared by any touch; only tryTipUser's five-second auto-close reads it.
     */
    private boolean canDismiss = true;
    private TaskAdapter adapter;

    public DiamondTaskDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_diamond_task);
        EventSend.event("reward_task_show");
        // Paired with unregister in dismiss() and on detach. onAppConfigUpdate is delivered on the main thread.
        EventBus.getDefault().register(this);
        // Not cancelable, so the back key and outside touches do nothing; only the close button or
        // code dismisses the dialog.
        setCancelable(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Width is 80% of the physical screen width from the system metrics; for example, 1080 px
        // gives 864.
        lp.width = (int)(Resources.getSystem().getDisplayMetrics().widthPixels * 0.80f);
        lp.windowAnimations = android.R.style.Animation_Dialog;
        // An empty BitmapDrawable replaces the default window background, so only the layout's own
        // drawing is visible.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        getWindow().setAttributes(lp);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final ImageView imageView = findViewById(R.id.imageView9);
        // A single bounce of the icon, 1.0 to 1.1 and back over one second; it does not repeat.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 1.1f, 1.0f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                imageView.setScaleX(value);
                imageView.setScaleY(value);
            }
        });
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(new BounceInterpolator());
        valueAnimator.start();


        adapter = new TaskAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Change animations are off because every row is rebound each second below; with them on,
        // each rebind would cross-fade the rows.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // The list is loaded now from what is already stored; if an AppConfigUpdateEvent is later
        // posted, onAppConfigUpdate reloads it.
        AppConfig.checkAppConfigWithCountry(context);
        adapter.reload(getContext());

        // Rebinds every row once a second without reloading data; the runnable reschedules itself
        // and stops only when getWindow() returns null.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getWindow() == null) {
                    return;
                }
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                imageView.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Every touch marks the dialog as in use, not only a tap on a button.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        canDismiss = false;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Registers again if dismiss() unregistered an earlier showing. If super.show() throws, the
     * bus registration is undone and isShowing stays false.
     */
    @Override
    public void show() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        try {
            super.show();
            isShowing = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }
    }

    /**
     * Registration is checked first because dismiss() may already have unregistered this dialog.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isShowing = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Clears the flag and unregisters before closing, and swallows any exception from
     * super.dismiss().
     */
    @Override
    public void dismiss() {
        isShowing = false;
        EventBus.getDefault().unregister(this);
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered on the main thread, so the adapter can be reloaded directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppConfigUpdate(AppConfig.AppConfigUpdateEvent event) {
        if(adapter != null) {
            adapter.reload(getContext());
        }
    }

    /**
     * Reloads whenever focus comes back, such as after another dialog or activity on top goes
     * away, so rows reflect the current task state.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && adapter != null) {
            adapter.reload(getContext());
        }
    }
}
