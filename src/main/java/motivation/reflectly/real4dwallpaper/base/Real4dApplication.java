/*
 * Sets up process-wide state when the app starts. onCreate stores the Application in a static
 * field that every static helper reads, then configures logging and AppMetrica in each process. It
 * runs the settings, payment, WebView, Firebase, activity, wallpaper and ad initialisers only
 * outside the process named package + ":Metrica". getCurrentProcessName supplies the process name
 * to that check, to isMainProcess and to the log tag, and openSelf relaunches the app's own
 * launcher activity.
 */
package motivation.reflectly.real4dwallpaper.base;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import firebase.FirebaseManager;

import java.util.List;

import lib.common.media.WallpaperConfig;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.utils.sp.Settings;

public class Real4dApplication extends Application {
    /**
     * Set first thing in onCreate. current, getAppName, isMainProcess and the pre-Android P branch
     * of getCurrentProcessName all dereference it, so they need onCreate to have run.
     */
    private static Application application;

    /**
     * 重启应用
     */
    public static void openSelf() {
        //1.获取当前应用程序的默认包管理器
        PackageManager packageManager = current().getPackageManager();
        //2.通过包名获取要跳转的应用的入口类
        Intent launchIntent = packageManager.getLaunchIntentForPackage(current().getPackageName());
        //3.设置跳转过去的Activity任务栈的启动模式
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //4.携带额外的数据
        launchIntent.putExtra("fromSelf", true);
        //5.开启一个新的activity
        current().getApplicationContext().startActivity(launchIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before initLogger: on versions below Android P the log tag calls
        // getCurrentProcessName, which reads this field to reach the activity service.
        application = this;
        initLogger();
        // Analytics is activated before the process check below, so the ":Metrica" process gets it
        // as well.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        YandexMetrica.activate(getApplicationContext(), config);
        // 自动追踪用户启动和 Activity 跳转事件
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(Real4dApplication.this);

        // In the package + ":Metrica" process the method stops here, so none of the initialisers
        // below run there.
        if (!isSelfProcess()) {
            return;
        }
        Settings.init(this);

        BusinessPayment.init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Each process gets its own WebView data directory suffix, because from Android P on,
            // several processes of one app may not share one directory; the call has to happen
            // before any WebView is created in the process.
            String processName = Application.getProcessName();
            try {
                WebView.setDataDirectorySuffix(processName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FirebaseManager.init(this);
        FirebaseManager.updateRemoteConfig();

        ActivityManager.init(this);

        WallpaperConfig.init(this, R.drawable.switch_theme);

        TTADSettings.init(this);
    }

    private boolean isSelfProcess() {
        return !getCurrentProcessName().equals(getPackageName() + ":Metrica");
    }

    public static boolean isMainProcess() {
        try {
            // Any exception, such as a NullPointerException when application is not yet set, makes
            // this answer false.
            return application.getPackageName().equals(Real4dApplication.getCurrentProcessName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取当前进程名
     *
     * @return 进程名
     */
    public static String getCurrentProcessName() {
        // From Android P the platform reports the name directly. Older versions match this pid
        // against the running app processes and return null when that list is unavailable or holds
        // no match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        int pid = android.os.Process.myPid();
        android.app.ActivityManager mActivityManager = (android.app.ActivityManager) application.getSystemService(ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();
        if (list == null) {
            return null;
        }
        for (android.app.ActivityManager.RunningAppProcessInfo appProcess : list) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    private void initLogger() {
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(true)  // Whether to show thread info or not
                .methodCount(4)         // How many method lines to show
                .methodOffset(0)        // Hides internal method calls up to offset
                .tag(getResources().getString(R.string.app_name) + " -> " + getCurrentProcessName())   // Global tag for every log
                .build();

        // isLoggable returns false for every priority and tag, so messages routed through this
        // adapter are never printed.
        AndroidLogAdapter logAdapter = new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        };
        Logger.addLogAdapter(logAdapter);
    }

    public static String getAppName() {
        return application.getResources().getString(R.string.app_name);
    }

    public static Application current() {
        return application;
    }
}
