/*
 * Defines the reward tasks (daily open, share, set wallpaper, watch ad, watch wallpaper previews,
 * rate) and tracks their completion in AppPreference. loadAll builds each task from built-in
 * defaults. It then overlays any server JSON saved by setRewardConfig through updateConfig, and
 * attaches a Runnable that performs the task's action. A completion goes through
 * updateCurrentCompleteTask, which shows the diamond dialog, records a gift and updates the
 * per-day counters and timestamps. isDayEnd, isCdLimit and the cooldown getters read those values
 * back. The two static check methods grant the set-wallpaper and preview tasks from the top
 * activity, caching those instances in static fields.
 */
package motivation.reflectly.real4dwallpaper.bean;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.details.WallpaperPreviewActivity;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.unlock.NewRewardDialog;
import motivation.reflectly.real4dwallpaper.unlock.RPermissionDialog;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.Real4dToast;
import motivation.reflectly.real4dwallpaper.view.LoadingDialog;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class RewardInfo {
    /**
     * Created lazily by the check methods, so later checks reuse one instance and its isFinished
     * flag; updateCurrentRewardInfo refreshes their config.
     */
    private static RewardInfo previewWallpaperReward = null;
    private static RewardInfo setWallpaperReward = null;

    /**
     * Re-applies stored config to the cached instances, e.g. after setRewardConfig saves a new
     * array; instances not yet cached are skipped because they read config when they are created.
     */
    public static void updateCurrentRewardInfo() {
        if (previewWallpaperReward != null)
            previewWallpaperReward.updateConfig();
        if (setWallpaperReward != null)
            setWallpaperReward.updateConfig();
    }

    /**
     * isFinished is set before the day-limit check, so the dialog and reward are not repeated on
     * this cached instance while UserData still reports a wallpaper set today.
     */
    public static void checkSetWallpaperReward() {
        Activity activity = ActivityManager.getManager().getTopActivity();
        if (activity == null)
            return;
        // Bails out unless the top screen is an AppBaseActivity.
        if (!(activity instanceof AppBaseActivity))
            return;

        if (setWallpaperReward == null) {
            setWallpaperReward = RewardInfo.getTaskWithId(activity, TASK_SET_WALLPAPER);
        }

        if (!setWallpaperReward.isFinished && UserData.share().toDaySetWallpaper()) {
            setWallpaperReward.isFinished = true;
            if (!setWallpaperReward.isDayEnd()) {
                // Users without a valid real purchase are shown the RPermissionDialog as well as
                // the reward.
                if (!BusinessPayment.isRealPurchaseValid()) {
                    RPermissionDialog dialog = new RPermissionDialog(activity);
                    dialog.show();
                }
                setWallpaperReward.updateCurrentCompleteTask(activity);
            }
        }
    }

    /**
     * Grants the preview task when the preview counter reaches the task's value (5 by default, or
     * a positive configured value). The counter is reset even when today's limit is already
     * reached, so progress restarts from zero either way.
     */
    public static void checkWatchWallpaperReward() {
        Activity activity = ActivityManager.getManager().getTopActivity();
        if (activity == null)
            return;
        if (!(activity instanceof AppBaseActivity))
            return;

        if (previewWallpaperReward == null) {
            previewWallpaperReward = RewardInfo.getTaskWithId(activity, TASK_WATCH_WALLPAPER);
        }

        if (WallpaperPreviewActivity.rewardCurrentPreviewCount >= previewWallpaperReward.getValue()) {
            WallpaperPreviewActivity.resetPreviewCount();
            if (!previewWallpaperReward.isDayEnd()) {
                previewWallpaperReward.updateCurrentCompleteTask(activity);
            }
        }
    }

    /**
     * Task ids; they match the "id" field of the config JSON and are embedded in the preference
     * keys built by updateTaskComplete.
     */
    public static final int TASK_DAILY = 1;
    public static final int TASK_SHARE = 2;
    public static final int TASK_SET_WALLPAPER = 3;
    public static final int TASK_WATCH_AD = 4;
    public static final int TASK_WATCH_WALLPAPER = 5;
    public static final int TASK_RATE = 6;

    private static final String KEY_REWARD_CONFIG = "reward_task_config";

    /**
     * A null array leaves the previously stored config in place.
     */
    public static void setRewardConfig(JSONArray arr) {
        if (arr != null) {
            AppPreference.putString(KEY_REWARD_CONFIG, arr.toString());
        }
    }

    /**
     * Returns the config entry whose id matches, or null when nothing is stored, no entry matches
     * or parsing throws. cd is stored in seconds and converted to milliseconds, e.g. 60 becomes
     * 60000; missing int fields become 0.
     */
    private static RewardInfo loadConfig(int id) {
        String str = AppPreference.stringValue(KEY_REWARD_CONFIG, null);
        if (str != null) {
            try {
                JSONArray arr = new JSONArray(str);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObject = arr.optJSONObject(i);
                    if (jsonObject.optInt("id") == id) {
                        RewardInfo rewardInfo = new RewardInfo();
                        rewardInfo.setId(jsonObject.optInt("id"));
                        rewardInfo.setDiamond(jsonObject.optInt("diamond"));
                        rewardInfo.setCd(jsonObject.optLong("cd", 0) * 1000);
                        rewardInfo.setDayLimit(jsonObject.optInt("dayLimit"));
                        rewardInfo.setValue(jsonObject.optInt("value"));
                        return rewardInfo;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds the full list and picks by id, so each call creates fresh instances with fresh
     * actions; an unknown id gives null.
     */
    public static RewardInfo getTaskWithId(Context context, int id) {
        List<RewardInfo> list = RewardInfo.loadAll(context);
        for (RewardInfo reward : list) {
            if (reward.getId() == id)
                return reward;
        }
        return null;
    }

    /**
     * Each task gets its id, event name, automatic flag, diamonds, daily limit, cooldown in ms and
     * message, then stored config overrides diamonds, cooldown, limit and value. The list is
     * returned in this order.
     */
    public static List<RewardInfo> loadAll(Context context) {
        RewardInfo daily = new RewardInfo(TASK_DAILY, "daily_open", false, 5, 1, 86400000L, context.getString(R.string.diamond_4));
        daily.updateConfig();
        RewardInfo share = new RewardInfo(TASK_SHARE, "share", false, 3, 1, 86400000L, context.getString(R.string.diamond_5));
        share.updateConfig();
        RewardInfo setTask = new RewardInfo(TASK_SET_WALLPAPER, "set_wallpaper", true, 2, 1, 86400000L, context.getString(R.string.diamond_6));
        setTask.updateConfig();

        // Watch-ad defaults allow 5 completions a day with a one-minute cooldown; getValue returns
        // dayLimit for this task, so its target equals the daily limit.
        RewardInfo watchAdTask = new RewardInfo(TASK_WATCH_AD, "watch_ad", false, 3, 5, 60 * 1000, context.getString(R.string.diamond_7));
        watchAdTask.updateConfig();

        // The preview task uses the value-taking constructor with a target of 5 previews and reads
        // its progress live from WallpaperPreviewActivity's counter.
        RewardInfo previewTask = new RewardInfo(TASK_WATCH_WALLPAPER, "watch_wallpaper", true, 2, 4, 0, 5, context.getString(R.string.diamond_8, 5)) {
            @Override
            public int getCurrentProgress() {
                return WallpaperPreviewActivity.rewardCurrentPreviewCount;
            }
        };
        previewTask.updateConfig();

        // A cooldown of Integer.MAX_VALUE is what isOneTask treats as a one-time task.
        RewardInfo rateTask = new RewardInfo(TASK_RATE, "rate", false, 10, 1, Integer.MAX_VALUE, context.getString(R.string.main_menu_7));
        rateTask.updateConfig();

        // Daily open grants immediately unless today's limit has been reached.
        daily.setAction(new Runnable() {
            @Override
            public void run() {
                if (!daily.isDayEnd()) {
                    daily.updateCurrentCompleteTask(context);
                }
            }
        });
        // Opens the system chooser with the store link, then grants once, either when the top
        // AppBaseActivity runs its resumeTask or after 8 seconds, whichever comes first.
        share.setAction(new Runnable() {
            @Override
            public void run() {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.ENGLISH, "https://play.google.com/store/apps/details?id=%s", context.getPackageName()));
                context.startActivity(Intent.createChooser(shareIntent, "Share"));
                EventSend.event("reward_task_share_app");

                Activity activity = ActivityManager.getManager().getTopActivity();
                if (activity != null && activity instanceof AppBaseActivity) {
                    AppBaseActivity baseActivity = (AppBaseActivity) activity;
                    baseActivity.resumeTask = new Runnable() {
                        @Override
                        public void run() {
                            finishTask();
                        }
                    };
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishTask();
                    }
                }, 8000);
            }

            // Per-Runnable flag, so each share action can grant at most once even though both
            // paths call finishTask.
            boolean isFinish = false;

            void finishTask() {
                if (!isFinish) {
                    isFinish = true;
                    if (!share.isDayEnd()) {
                        share.updateCurrentCompleteTask(context);
                    }
                }
            }
        });
        // Shows a loading dialog while the reward video runs. Only a dismissal with hsReward true
        // grants diamonds; otherwise the error text, or a default message when it is empty, is
        // toasted.
        watchAdTask.setAction(new Runnable() {
            @Override
            public void run() {
                LoadingDialog loadingDialog = new LoadingDialog(context);
                loadingDialog.show();
                TTADSettings.getAd().showRewardVideo(ActivityManager.getManager().getTopActivity(), new BaseCacheAd.OnAdCallback() {
                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onDismiss(boolean hsReward, String error) {
                        // Any exception from dismissing is logged so that the reward handling
                        // below still runs.
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        if (hsReward) {
                            watchAdTask.updateCurrentCompleteTask(context);
                        } else {
                            if (TextUtils.isEmpty(error)) {
                                Real4dToast.toast(R.string.preview_string_17);
                            } else {
                                Real4dToast.toast(error);
                            }
                        }
                    }
                });

            }
        });
        // Requests an in-app review flow and grants 2 seconds after the flow completes
        // successfully, and only if the one-time task is not already done. A failed request or
        // flow grants nothing.
        rateTask.setAction(new Runnable() {
            @Override
            public void run() {
                final Activity activity = ActivityManager.getManager().getTopActivity();

                ReviewManager manager = ReviewManagerFactory.create(activity);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We got the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        flow.addOnCompleteListener(task1 -> {
                            if (task1.isSuccessful()) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!rateTask.isEnd()) {
                                            rateTask.updateCurrentCompleteTask(activity);
                                        }
                                    }
                                }, 2000);
                            }
                        });
                    }
                });


            }
        });
        // The preview task has no direct action; it posts a bare RewardInfo carrying only the id
        // on the default EventBus for subscribers.
        previewTask.setAction(new Runnable() {
            @Override
            public void run() {
                RewardInfo info = new RewardInfo();
                info.id = TASK_WATCH_WALLPAPER;
                EventBus.getDefault().post(info);
            }
        });
        List<RewardInfo> rewardInfoList = new ArrayList<>();
        rewardInfoList.add(daily);
        rewardInfoList.add(share);
        rewardInfoList.add(setTask);
        rewardInfoList.add(watchAdTask);
        rewardInfoList.add(previewTask);
        rewardInfoList.add(rateTask);
        return rewardInfoList;
    }

    /**
     * Stores today's state under reward_task_<id>_<yyyyMMdd>_count and _time, with the date in the
     * default time zone. It also stores a date-free done_time that isDayEnd reads for one-time
     * tasks.
     */
    private static void updateTaskComplete(int id) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String prefix = String.format(Locale.ENGLISH, "reward_task_%d_%s", id, format.format(System.currentTimeMillis()));
        int count = AppPreference.intValue(prefix + "_count", 0);
        AppPreference.putInt(prefix + "_count", count + 1);
        AppPreference.putLong(prefix + "_time", System.currentTimeMillis());
        AppPreference.putLong(String.format(Locale.ENGLISH, "reward_task_%d_done_time", id), System.currentTimeMillis());
    }

    /**
     * A new day means a new key, so the count restarts at 0 without any explicit reset.
     */
    private static int getToDayCount(int id) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String prefix = String.format(Locale.ENGLISH, "reward_task_%d_%s", id, format.format(System.currentTimeMillis()));
        int count = AppPreference.intValue(prefix + "_count", 0);
        return count;
    }

    /**
     * Returns 0 when nothing was completed today, so cooldowns do not carry past midnight: a
     * completion at 23:59 is no longer limited at 00:00.
     */
    private static long getLastCompleteTime(int id) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String prefix = String.format(Locale.ENGLISH, "reward_task_%d_%s", id, format.format(System.currentTimeMillis()));

        long time = AppPreference.longValue(prefix + "_time", 0);
        return time;
    }

    public RewardInfo() {
    }

    /**
     * value defaults to 1, so one completion meets the target.
     */
    public RewardInfo(int id, String event, boolean automaticTask, int diamond, int dayLimit, long cd, String message) {
        this.id = id;
        this.event = event;
        this.automaticTask = automaticTask;
        this.diamond = diamond;
        this.dayLimit = dayLimit;
        this.cd = cd;
        this.message = message;
        this.value = 1;
    }

    public RewardInfo(int id, String event, boolean automaticTask, int diamond, int dayLimit, long cd, int value, String message) {
        this.id = id;
        this.event = event;
        this.automaticTask = automaticTask;
        this.diamond = diamond;
        this.dayLimit = dayLimit;
        this.cd = cd;
        this.message = message;
        this.value = value;
    }

    /**
     * diamond, cd and dayLimit are overwritten even when config leaves them out, which makes them
     * 0, while value is replaced only when it is positive.
     */
    public void updateConfig() {
        RewardInfo rewardInfo = loadConfig(this.getId());
        if (rewardInfo != null) {
            this.setDiamond(rewardInfo.getDiamond());
            this.setCd(rewardInfo.getCd());
            this.setDayLimit(rewardInfo.getDayLimit());
            if (rewardInfo.getValue() > 0) {
                this.setValue(rewardInfo.getValue());
            }
        }
    }

    /**
     * Shows the dialog, records the diamonds as a gift, increments today's count and logs
     * complete_task_ plus the event name. It does not check limits itself; callers test isDayEnd
     * or isEnd first.
     */
    public void updateCurrentCompleteTask(Context context) {
        NewRewardDialog.showDiamond(context, this.getDiamond(), this.getMessage());
        PurchaseRecordManager.insertGift(1, this.getDiamond(), this.getMessage());
        updateTaskComplete(getId());
        EventSend.event("complete_task_" + this.event);
    }

    public boolean isOneTask() {
        return this.getCd() == Integer.MAX_VALUE;
    }

    /**
     * One-time tasks end for good once done_time is set. Other tasks end when today's count
     * reaches dayLimit, e.g. with dayLimit 5 and a count of 5 it returns true; a dayLimit of 0
     * ends the task at once.
     */
    public boolean isDayEnd() {
        if (isOneTask()) {
            long last = AppPreference.longValue(String.format(Locale.ENGLISH, "reward_task_%d_done_time", id), 0);
            if (last > 0) {
                return true;
            }
        }
        int count = getToDayCount(id);
        if (count >= this.dayLimit) {
            return true;
        }
        return false;
    }

    /**
     * True while fewer than cd ms have passed since today's last completion, e.g. cd 60000 and a
     * completion 20 s ago gives true.
     */
    public boolean isCdLimit() {
        long last = getLastCompleteTime(id);
        if (System.currentTimeMillis() - last < cd) {
            return true;
        }
        return false;
    }

    /**
     * Remaining cooldown in ms, e.g. 60000 - 20000 = 40000; it turns negative once the cooldown
     * has passed.
     */
    public long getCurrentCd() {
        long last = getLastCompleteTime(id);
        return cd - (System.currentTimeMillis() - last);
    }

    /**
     * Adding a day, formatting as yyyyMMdd and parsing back truncates to local midnight after the
     * last completion. A completion at 15:00, queried at 15:00, leaves about 9 hours. With no
     * completion today, last is 0 and the result is negative. A parse error falls back to one day.
     */
    public long getNextDayCd() {
        long nextTime = getLastCompleteTime(id) + 86400000L;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String today = simpleDateFormat.format(nextTime);
        try {
            long now = simpleDateFormat.parse(today).getTime();
            return now - System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 86400000L;
    }

    /**
     * Appended to complete_task_ for the analytics event.
     */
    public String event;
    /**
     * True in loadAll for the set-wallpaper and preview tasks, the two granted by the static check
     * methods.
     */
    private boolean automaticTask;

    private int id;
    private int diamond;
    private int dayLimit;
    /**
     * Cooldown in milliseconds; Integer.MAX_VALUE marks a one-time task.
     */
    private long cd;
    private String message;


    /**
     * Read and set only by checkSetWallpaperReward on the cached instance.
     */
    public  boolean isFinished;
    private Runnable action;

    /**
     * Returned by getCurrentProgress only for tasks other than watch-ad and preview.
     */
    private int currentProgress;

    /**
     * On top of isDayEnd, one-time tasks also count as ended when they have a completion time
     * recorded today.
     */
    public boolean isEnd() {
        if (isDayEnd()) {
            return true;
        }
        if (isOneTask()) {
            long last = getLastCompleteTime(id);
            if (last > 0) {
                return true;
            }
        }
        return false;
    }


    public boolean isAutomaticTask() {
        return automaticTask;
    }

    /**
     * Target count for progress; getValue returns dayLimit instead for the watch-ad task.
     */
    private int value;

    /**
     * Watch-ad progress is today's completion count and preview progress is the live preview
     * counter; all other tasks use the stored field.
     */
    public int getCurrentProgress() {
        if (id == TASK_WATCH_AD) {
            return getToDayCount(id);
        }
        if (id == TASK_WATCH_WALLPAPER) {
            return WallpaperPreviewActivity.rewardCurrentPreviewCount;
        }
        return this.currentProgress;
    }

    public int getToDayCompleteCount() {
        return getToDayCount(id);
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public long getCd() {
        return cd;
    }

    public void setCd(long cd) {
        this.cd = cd;
    }

    public void setDayLimit(int dayLimit) {
        this.dayLimit = dayLimit;
    }

    public int getDayLimit() {
        return dayLimit;
    }

    public int getValue() {
        if (id == TASK_WATCH_AD) {
            return dayLimit;
        }
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDiamond() {
        return diamond;
    }

    public void setDiamond(int diamond) {
        this.diamond = diamond;
    }

    /**
     * The preview message is rebuilt from the current value, so a configured target shows up in
     * the text.
     */
    public String getMessage() {
        if (id == TASK_WATCH_WALLPAPER) {
            return Real4dApplication.current().getString(R.string.diamond_8, getValue());
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Runnable getAction() {
        return action;
    }

    public void setAction(Runnable action) {
        this.action = action;
    }

}
