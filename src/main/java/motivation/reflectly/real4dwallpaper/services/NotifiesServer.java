/*
 * Runs a foreground service whose notification cycles through messages from a JSON config.
 * onStartCommand shows a placeholder notification and starts loadJsonConfig, which downloads the
 * config, falls back to the bundled asset on failure, and hands the result to sendNotifies.
 * sendNotifies schedules a repeating task that picks the next message within the allowed hours and
 * calls loadImage. loadImage fetches up to six wallpapers of the message's category on the
 * executor, then messages mHandler, which loads their thumbnails and replaces the notification.
 * Title, text and the wallpaper list are static fields shared between these steps, and the message
 * position is persisted in preferences.
 */
package motivation.reflectly.real4dwallpaper.services;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.bean.NotifiesSleep;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.http.DownloadListener;
import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;
import motivation.reflectly.real4dwallpaper.utils.AppImageLoader;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;
import motivation.reflectly.real4dwallpaper.utils.NotificationHelper;

public class NotifiesServer extends Service {
    public static final String TAG = NotifiesServer.class.getName();
    /**
     * Preference key for the position of the last sent message; an absent key reads as -1, meaning
     * nothing has been sent yet.
     */
    public static final String NOTIFIES_MSG_INDEX = "notifies_msg_index";
    /**
     * Two worker threads are shared by the periodic message task and wallpaper loading; a rejected
     * task is submitted again to the same executor unless it has been shut down.
     */
    ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(2, r -> new Thread(r, "Notifies-Thread-%%s"), new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            Logger.d(NotifiesServer.class.getName(), "线程池出现问题！");
            if (!executor.isShutdown())
                executor.execute(r);
        }
    });
    /**
     * Handle of the current repeating task, kept so that a newer config can cancel it.
     */
    private ScheduledFuture<?> notifiesTask;
    /**
     * Last config passed to sendNotifies; the repeating task reads this field on every run, not
     * its own parameter.
     */
    private static NotifiesSleep notifiesSleep;
    /**
     * Title and text start as placeholder values; loadImage overwrites them before each
     * notification update.
     */
    private static String notifies_msg = "Start changing the wallpaper";
    private static String notifies_title = "Welcome to Feeling";
    /**
     * Up to six wallpapers for the next notification; loadImage clears and refills this list on an
     * executor thread, and the mHandler thread reads it.
     */
    private static List<Wallpaper> wps = new ArrayList<>();
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // What 66 is sent only by loadImage, after wps, the title and the text are set.
            // Thumbnail loading blocks, so it runs on a new thread instead of the main looper.
            if (msg.what == 66) {
                new Thread() {
                    @Override
                    public void run() {
                        List<Bitmap> icons = new ArrayList<>();
                        if (wps.size() > 0) {
                            for (int i = 0; i < wps.size(); i++) {
                                if (i < 6) {//最多加载6张图片
                                    // A thumbnail that fails to load adds null, so icons keeps the
                                    // same order as wps.
                                    Bitmap bitmap = getBitmap(AppImageLoader.getLoadUrl(wps.get(i).getThumbnail()));
                                    icons.add(bitmap);
                                } else break;
                            }
                        }
                        // Reusing id 1000 from onStartCommand updates the existing foreground
                        // notification instead of adding a second one.
                        Notification notification = NotificationHelper.show(NotifiesServer.this, notifies_title, notifies_msg, icons, wps);
                        //把这条通知消息设置为前台服务
                        startForeground(1000, notification);
                    }
                }.start();
            }
        }
    };

    //同步加载缩略图
    private synchronized Bitmap getBitmap(String url) {
        // Blocks the calling thread until Glide decodes the image at 200×300, bypassing the memory
        // cache. Any failure, interruption included, returns null. It is called only from a
        // background thread, since get() waits.
        Bitmap bitmap = null;
        try {
            bitmap = Glide.with(Real4dApplication.current()).asBitmap().override(200, 300).load(url)
                    .skipMemoryCache(true)
                    .submit().get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Shutting down ends the repeating schedule, because periodic tasks are not kept after
        // shutdown by default. It also makes the rejection handler stop resubmitting.
        threadPoolExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Stores the config statically and starts the rotation. Does nothing for a null config or an
     * empty message list. Each call schedules a periodic task that replaces the one scheduled by an
     * earlier call.
     */
    public void sendNotifies(NotifiesSleep notifiesSleep) {
        NotifiesServer.notifiesSleep = notifiesSleep;
        if (notifiesSleep != null && notifiesSleep.getMsg() != null && notifiesSleep.getMsg().size() > 0) {
            EventSend.event("notifies_start_sleep");
            // cancel(false) lets a run already in progress finish but stops further runs of the
            // old schedule.
            if (notifiesTask != null)
                notifiesTask.cancel(false);
            // The first run starts at once (delay 0), and each later run starts getSleep() minutes
            // after the previous one ends. The task reads the static config, so a config from a
            // later call is what it sees.
            notifiesTask = threadPoolExecutor.scheduleWithFixedDelay(() -> {
                int index = getIndex();

                //只在12:00-15:00、18:00-20:00之间或首次时推送
                if (!isCurrentInTimeScope(12, 0, 15, 0) && index != -1 && !isCurrentInTimeScope(18, 0, 20, 0)) {
                    return;
                }
                if (index == -1) {
                    EventSend.event("first_send_notifies");
                    index = 0;
                }
                // 取下一条消息，越界则从头开始
                index++;
                if (NotifiesServer.notifiesSleep.getMsg().size() <= index)
                    index = 0;
                NotifiesSleep.NotifiesMsg notifiesMsg = NotifiesServer.notifiesSleep.getMsg().get(index);
                loadImage(notifiesMsg.getTitle(), notifiesMsg.getMsg(), notifiesMsg.getCategory(), 0);
                // The position is saved right after loadImage returns, before the image work it
                // queued has finished.
                AppPreference.putInt(NOTIFIES_MSG_INDEX, index);
            }, 0, notifiesSleep.getSleep(), TimeUnit.MINUTES);
        }
    }

    private Integer getIndex() {
        // Reads -1 when the key has never been written.
        return AppPreference.intValue(NOTIFIES_MSG_INDEX, -1);
    }

    private void loadJsonConfig() {
        // The downloaded copy goes to the app's private files directory; the same file name is
        // read from assets as the fallback.
        String filePath = Real4dApplication.current().getFilesDir().getAbsolutePath() + "/notifies.json";
        HttpRequestClient.downloadFile(AppImageLoader.getLoadUrl("notifies.json"), filePath, new DownloadListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFinish(String localPath) {
                try {
                    // Reads the path reported by the listener. An unreadable file, or JSON that
                    // Gson rejects, lands in the catch and falls back to the bundled config.
                    String jsonText = FileUtil.stream2String(new FileInputStream(localPath), "utf-8");
                    EventSend.event("notifies_json_finish");
                    NotifiesSleep notifiesSleep = new Gson().fromJson(jsonText, NotifiesSleep.class);
                    sendNotifies(notifiesSleep);
                } catch (Exception e) {
                    Logger.d(TAG + "Load onFinish Error" + e.toString());
                    loadDefault();
                }
            }

            @Override
            public void onError(String e) {
                Logger.d(TAG + "Load onError");
                loadDefault();
            }

            @Override
            public void onStart() {

            }

            // Parses the bundled assets/notifies.json; if that also fails, the error is only
            // logged and no schedule is started.
            private void loadDefault() {
                try {
                    String jsonText = FileUtil.readAssetsFileContent(Real4dApplication.current(), "notifies.json", "utf-8");
                    NotifiesSleep notifiesSleep = new Gson().fromJson(jsonText, NotifiesSleep.class);
                    Logger.d(TAG, "loadDefault");
                    sendNotifies(notifiesSleep);
                } catch (Exception e) {
                    Logger.e(NotifiesServer.class.getName() + "消息发送出错！" + e.toString());
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the check fails, the user is sent to the system notification settings; the service
        // keeps starting either way.
        if (!isOpenNotify()) {
            goToSetNotify();
        }
        loadJsonConfig();

        // startForeground is called right away with the placeholder text and no icons, because the
        // config download and image loads finish later.
        Notification notification = NotificationHelper.show(this, notifies_title, notifies_msg, null, null);
        //把这条通知消息设置为前台服务
        startForeground(1000, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    private void getImg(String path, int conunt) {
        // Only waits for the image to load; the bitmap is dropped, and the target is cleared in
        // finally on every attempt.
        FutureTarget<Bitmap> f = Glide.with(NotifiesServer.this).asBitmap().load(AppImageLoader.getLoadUrl(path)).submit();
        try {
            Bitmap localBitmap = f.get();
            if (localBitmap == null || localBitmap.isRecycled()) {
                throw new NullPointerException("文件为空！");
            }
        } catch (NullPointerException e) {
            Logger.e("NotifiesServer Error loadImage" + e);
        } catch (Exception e) {
            // Errors other than a null or recycled bitmap retry recursively while conunt is below
            // 10. Calls with counts 0 through 9 each retry once, so there are at most eleven tries
            // in total.
            if (conunt < 10)
                getImg(path, ++conunt);
            Logger.e("NotifiesServer Error loadImage" + e);
        } finally {
            Glide.with(NotifiesServer.this).clear(f);
        }
    }

    private void loadImage(String title, String msg, Integer categroy, int index) {
        // A message without a category uses category 15.
        if (categroy == null) categroy = 15;
        Integer finalCategroy = categroy;
        try {
            WallpaperDataManager.loadWallpapersByCategory(finalCategroy, (e, event) -> {
                // The loader's callback is moved onto the executor because getImg blocks. Only the
                // first six results are kept, matching the six thumbnails mHandler loads. The
                // error argument is not checked.
                threadPoolExecutor.execute(() -> {
                    wps.clear();
                    for (int i = 0; i < event.size(); i++) {
                        if (i < 6) {//最多加载6张图片
                            wps.add(event.get(i));
                            getImg(event.get(i).getThumbnail(), 0);
                        }
                    }
                    // Title and text are set before message 66 is sent, so the handler thread
                    // reads the values for this message.
                    NotifiesServer.notifies_title = title;
                    NotifiesServer.notifies_msg = msg;
                    mHandler.sendMessage(Message.obtain(mHandler, 66));
                });
            });
        } catch (Exception e) {
            Logger.e(NotifiesServer.class.getName(), e.getLocalizedMessage(), e);
        }
    }

    //判断是否开启了通知
    public boolean isOpenNotify() {
        AppOpsManager mAppOps = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = this.getApplicationInfo();
        String pkg = getApplicationContext().getPackageName();
        int myUid = appInfo.uid;
        try {
            // checkOpNoThrow and OP_POST_NOTIFICATION are reached by reflection, and for a static
            // field get() ignores its argument. Any reflection failure returns false, which makes
            // onStartCommand open the settings screen.
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, myUid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //跳转到权限设置界面
    public void goToSetNotify() {
        try {
            Intent localIntent = new Intent();
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //直接跳转到应用通知设置的代码：
            if (Build.VERSION.SDK_INT >= 21) {
                localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                localIntent.putExtra("app_package", this.getPackageName());
                localIntent.putExtra("app_uid", this.getApplicationInfo().uid);
                startActivity(localIntent);
            } else if (Build.VERSION.SDK_INT == 19) {
                localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.setData(Uri.parse("package:" + this.getPackageName()));
                startActivity(localIntent);
            }
        } catch (Exception e) {
            Logger.e("权限申请异常" + e);
        }
    }

    /**
     * Compares now with today's begin and end times, both inclusive. Seconds are copied from now
     * into both bounds, so the whole end minute counts: at 15:00:40, the range 12:00-15:00 still
     * gives true. When begin is not before end, the range wraps past midnight. For 22:00-8:00 at
     * 23:00, the first check (yesterday 22:00 to today 8:00) fails, then the start moves back to
     * today 22:00 and the time passes. At 07:00, the first check already passes.
     */
    public static boolean isCurrentInTimeScope(int beginHour, int beginMin, int endHour, int endMin) {
        boolean result = false;
//指定日期的评判要用指定日期的毫秒数进行比较
        long currentTimeMillis = System.currentTimeMillis();
        Time time = new Time();
        time.set(currentTimeMillis);
        Time startTime = new Time();
        startTime.set(currentTimeMillis);
        startTime.hour = beginHour;
        startTime.minute = beginMin;
        Time endTime = new Time();
        endTime.set(currentTimeMillis);
        endTime.hour = endHour;
        endTime.minute = endMin;
        if (!startTime.before(endTime)) {
//跨天的特殊情况（比如22:00-8:00）
            startTime.set(startTime.toMillis(true) - 24 * 60 * 60 * 1000);
            result = !time.before(startTime) && !time.after(endTime);//先比较大的一段
            startTime.set(startTime.toMillis(true) + 24 * 60 * 60 * 1000);
            result = result || !time.before(startTime);//会含一个边界值，可忽略
        } else {
            result = !time.before(startTime) && !time.after(endTime); //是否在今天的这个时间区间内
        }
        return result;
    }
}
