/*
 * Runs the app's live wallpaper service. It keeps a static reference to the live instance, and
 * every engine it creates picks a renderer by the wallpaper's resource mode and passes surface,
 * visibility and touch callbacks to it. The current and preview wallpapers are stored as JSON
 * strings. Writes go to both AppPreference and a private "appService" preferences file; reads try
 * AppPreference first and fall back to the file. Non-preview engines load the stored wallpaper,
 * listen for broadcast and EventBus updates, and can move to the next wallpaper on a timer or when
 * the screen turns off. A switch inside a compatible mode group swaps the renderer in place, while
 * a switch across groups ends the whole process.
 */
package motivation.reflectly.real4dwallpaper.services;

import android.app.ActivityManager;
import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.orhanobut.logger.Logger;
import com.unity3d.player.IUnityPlayerLifecycleEvents;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.event.WallpaperUpdateEvent;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.services.gpuimage.WallpaperSettings;
import motivation.reflectly.real4dwallpaper.services.renderer.CanvasRenderer;
import motivation.reflectly.real4dwallpaper.services.renderer.DynamicRenderer;
import motivation.reflectly.real4dwallpaper.services.renderer.ImageRenderer;
import motivation.reflectly.real4dwallpaper.services.renderer.ParallaxRenderer;
import motivation.reflectly.real4dwallpaper.services.renderer.VideoRenderer;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.ScreenListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AppWallpaperService extends WallpaperService implements IUnityPlayerLifecycleEvents {

    //当前的服务
    private static AppWallpaperService currentService;

    /**
     * Answers only from this process's static field, unlike the private overload below, which asks
     * the system about process names.
     */
    public static boolean isAlive() {
        return currentService != null;
    }



    /**
     * Works synchronously on the caller's thread, and the callback always receives null as its
     * exception argument.
     */
    public static void loadServiceStatus(Context context, Class<? extends AppWallpaperService> _serviceClass, CommonResultCallback<Boolean> callback) {
        boolean b = isAlive(context, _serviceClass);
        if (callback != null) {
            callback.onResult(null, b);
        }

    }


    /**
     * Reads the process name declared for the service component, then scans the running app
     * processes for one with that name. True therefore means the hosting process is running, not
     * that the service itself is bound. The result is false when the component is not declared
     * (NameNotFoundException) or when the process list is null.
     */
    private static boolean isAlive(Context context, Class<? extends AppWallpaperService> _serviceClass) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context, _serviceClass);
            ServiceInfo info = pm.getServiceInfo(cn, 0);
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
            if (processList != null) {
                for (ActivityManager.RunningAppProcessInfo process : processList) {
                    Logger.d("检查壁纸服务是否活动: " + process.processName + "," + info.processName);
                    if (TextUtils.equals(process.processName, info.processName)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Non-dynamic wallpapers use this class itself. Dynamic ones alternate between two subclasses:
     * A when A's process is not running, otherwise B. For example, with A's process up the answer
     * is B. The wallpaper argument must not be null.
     */
    public static Class<? extends AppWallpaperService> getServiceClass(Context context, Wallpaper wallpaper) {
        if (wallpaper.getResourceMode() != Wallpaper.RESOURCE_MODE_DYNAMIC) {
            //不是动态壁纸直接返回
            return AppWallpaperService.class;
        }
        if (!AppWallpaperService.isAlive(context, AppWallpaperServiceA.class)) {
            return AppWallpaperServiceA.class;
        } else {
            return AppWallpaperServiceB.class;
        }
    }

    /***
     * 设置预览壁纸
     *
     * @param wallpaper
     */
    public static void setPreviewWallpaper(Wallpaper wallpaper) {
        // The stored value is the wallpaper's toString, which getPreviewWallpaper parses back with
        // Wallpaper.fromJson, so the two formats must stay in step. Passing null overwrites the
        // key with null in both stores.
        if (wallpaper == null) {
            setString("app_preview_wallpaper", null);
        } else {
            setString("app_preview_wallpaper", wallpaper.toString());
        }
    }

    /**
     * Returns null when nothing is stored under the key or the stored string is empty.
     */
    public static Wallpaper getPreviewWallpaper() {
        String json = getString("app_preview_wallpaper", null);
        if (!TextUtils.isEmpty(json)) {
            return Wallpaper.fromJson(json);
        }
        return null;
    }

    //设置当前壁纸
    public static void setCurrentWallpaper(Wallpaper wallpaper) {
        // The wallpaper must not be null because toString is called on it. The id is logged so
        // that later reads can be matched against this write.
        AppWallpaperService.setString("app_wallpaper", wallpaper.toString());
        Logger.d("设置当前壁纸 " + wallpaper.getResourceId());
    }

    public static Wallpaper getCurrentWallpaper() {
        String json = getString("app_wallpaper", null);
        if (!TextUtils.isEmpty(json)) {
            Wallpaper wallpaper = Wallpaper.fromJson(json);
            Logger.d("获取当前壁纸 " + wallpaper.getResourceId());
            return wallpaper;
        }
        return null;
    }

    /**
     * Writes to both stores. apply() on SharedPreferences updates memory at once and writes to
     * disk in the background, so later reads in this process already see the value.
     */
    private static void setString(String key, String value) {
        AppPreference.putString(key, value);
        Real4dApplication.current().getSharedPreferences("appService", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    private static String getString(String key, String def_value) {
        String value = AppPreference.stringValue(key, def_value);
        // The comparison is by reference. Every caller here passes null as the default, so the
        // fallback to the "appService" file runs whenever AppPreference yields null for the key.
        if (value == def_value) {
            return Real4dApplication.current().getSharedPreferences("appService", Context.MODE_PRIVATE).getString(key, def_value);
        }
        return value;
    }


    /**
     * Acts only while theme switching is on. A touch-down inside the rectangle given by the button
     * padding and size counts as a press, with inclusive bounds. For example, with left padding 40
     * and width 100, x from 40 to 140 is accepted.
     */
    public void onWallpaperTouch(MotionEvent event) {
        if (WallpaperSettings.getSettings().isSwitchTheme()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && (event.getX()) >= (WallpaperSettings.buttonLeftPadding) && (event.getX()) <= (WallpaperSettings.buttonLeftPadding + WallpaperSettings.buttonWidth)
                    && (event.getY()) >= (WallpaperSettings.buttonTopPadding) && (event.getY()) <= (WallpaperSettings.buttonTopPadding + WallpaperSettings.buttonHeight)) {
                onThemeButtonClick();
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

            }
        }
    }

    /**
     * Records an analytics event, then either advances the running engine to the next wallpaper or
     * opens the app, depending on the switch-next setting.
     */
    public static void onThemeButtonClick() {
        EventSend.event("switch_theme_button_click");
        if (WallpaperSettings.getSettings().isSwitchNext()) {
            updateNextWallpaper();
        } else {
            Real4dApplication.openSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        currentService = this;
        Logger.d("创建壁纸服务");
    }

    /**
     * Does nothing when no service is alive or no engine has been created yet. It reaches only the
     * most recently created engine, because onCreateEngine replaces currentEngine each time.
     */
    public static void updateNextWallpaper() {
        if (currentService != null && currentService.currentEngine != null) {
            currentService.currentEngine.updateNextWallpaper();
        }
    }

    /**
     * Ends the whole process, not only this service, which takes every engine and the static
     * fields with it. The next engine therefore starts from a fresh process and reads its
     * wallpaper from storage.
     */
    public static void restart() {
        Logger.d("强制退出壁纸服务");
        /**
         * 退出整个应用程序
         */
        android.os.Process.killProcess(android.os.Process.myPid());

        System.exit(0);
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so that isAlive() and the static helpers stop reaching
        // this instance.
        currentService = null;
        Logger.d("销毁壁纸服务");
        super.onDestroy();

    }

    /**
     * Only the engine created last is kept, even though a preview engine and a home-screen engine
     * can exist at the same time.
     */
    private AppEngine currentEngine;

    @Override
    public Engine onCreateEngine() {

        currentEngine = new AppEngine();
        return currentEngine;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onUnityPlayerQuitted() {
    }

    @Override
    public void onUnityPlayerUnloaded() {
    }

    /**
     * Fallback renderer, used when no class is registered for the mode or when reflection fails.
     * Its updateRender draws nothing.
     */
    private class WallpaperRenderImpl extends WallpaperRender {
        @Override
        public void updateRender() {

        }
    }

    /**
     * The engine attaches currentEngine, settings and the wallpaper in updateWallpaperRenderer
     * before it calls onCreate. It then forwards its lifecycle and surface callbacks to the hooks
     * below, which subclasses override.
     */
    public abstract static class WallpaperRender {

        protected Wallpaper wallpaper;

        protected WallpaperSettings settings;

        /**
         * Assigned by the engine in updateWallpaperRenderer. isPreview and getSurfaceHolder
         * dereference it, so they must not run before the renderer is attached.
         */
        private Engine currentEngine;

        /**
         * Set by onCreate and onDestroy so that subclasses can stop work after the engine has
         * replaced or destroyed them.
         */
        private boolean isDestroy;

        protected final boolean isPreview() {
            return currentEngine.isPreview();
        }

        protected final boolean isDestroy() {
            return isDestroy;
        }

        public void updateWallpaper(Wallpaper wallpaper) {
            this.wallpaper = wallpaper;
        }

        public void updateWallpaperSettings(WallpaperSettings settings) {
            this.settings = settings;
        }


        public void onCreate() {
            isDestroy = false;
        }

        public void onDestroy() {
            isDestroy = true;
        }

        public SurfaceHolder getSurfaceHolder() {
            return currentEngine.getSurfaceHolder();
        }

        /**
         * Called after the wallpaper or the settings change, so the subclass can redraw from the
         * fields above.
         */
        public abstract void updateRender();

        public void configurationChanged(Configuration configuration) {

        }

        public void onVisibilityChanged(boolean visible) {

        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        public void surfaceCreated(SurfaceHolder holder) {
        }

        public void onTouchEvent(MotionEvent event) {

        }
    }

    public class AppEngine extends Engine {

        /**
         * Non-null only while the switch mode is LockScreen.
         */
        ScreenListener mScreenListener;

        private WallpaperRender wallpaperRender;
        private WallpaperManager.WallpaperUpdateReceiver mUpdateReceiver;

        /**
         * Maps a resource mode to a renderer class. registerRenderClass fills it in onCreate
         * before the first renderer is chosen.
         */
        private HashMap<Integer, Class<? extends WallpaperRender>> _renderClass = new HashMap<>();


        /**
         * Runs the switch timer and the read-back polls on the main thread. onDestroy clears
         * everything pending on it in one call.
         */
        Handler mHandler = new Handler(Looper.getMainLooper());

        /**
         * Volatile because the preview poll thread reads it while the main thread writes it.
         */
        private volatile boolean mDestroyed;

        Runnable mSwitchTimeRunnable;

        /**
         * Drops the screen listener unless the mode is still LockScreen, then rebuilds either the
         * timer or the screen listener for the current mode. A timer left from an earlier Time
         * mode is not removed when the mode changes. It fires once more, then stops re-posting
         * because its run checks the mode.
         */
        private void updateSwitchWallpaperTask() {
            WallpaperSettings settings = WallpaperSettings.getSettings();
            if (mScreenListener != null && settings.getSwitchMode() != WallpaperSettings.SwitchMode.LockScreen) {
                mScreenListener.unregisterListener();
                mScreenListener = null;
            }
            if (settings.getSwitchMode() == WallpaperSettings.SwitchMode.Time) {
                // Removing the previous runnable keeps repeated settings updates from stacking
                // several timers.
                if (mSwitchTimeRunnable != null) {
                    mHandler.removeCallbacks(mSwitchTimeRunnable);
                }
                mSwitchTimeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // A missing renderer means the engine has not finished onCreate, so the
                        // tick is skipped and the timer is not re-posted.
                        if (wallpaperRender == null) {
                            return;
                        }
                        AppEngine.this.updateNextWallpaper();
                        if (WallpaperSettings.getSettings().getSwitchMode() == WallpaperSettings.SwitchMode.Time) {
                            // Re-posts only while the mode is still Time, so the interval repeats
                            // from each switch.
                            mHandler.postDelayed(this, settings.getSwitchTimeMillisecond());
                        }
                    }
                };
                mHandler.postDelayed(mSwitchTimeRunnable, settings.getSwitchTimeMillisecond());
            } else if (settings.getSwitchMode() == WallpaperSettings.SwitchMode.LockScreen) {
                if (mScreenListener != null) {
                    mScreenListener.unregisterListener();
                }
                // A new listener is built on every call, and any earlier one is unregistered first
                // so only one stays registered.
                mScreenListener = new ScreenListener(getApplicationContext());
                mScreenListener.begin(new ScreenListener.ScreenStateListener() {
                    @Override
                    public void onScreenOn() {
                    }

                    @Override
                    public void onScreenOff() {
                        // Switching on screen-off lets the new wallpaper appear on the next wake.
                        AppEngine.this.updateNextWallpaper();
                    }

                    @Override
                    public void onUserPresent() {
                    }
                });
            }

        }

        /**
         * Time of the last accepted switch request, used for the one-second throttle below.
         */
        private long lastSwitch;

        /**
         * Preview engines never rotate. A request within 1000 ms of the last accepted one is
         * ignored; for example, a timer tick at 0 ms and a screen-off at 600 ms give a single
         * switch. Without switchAll, the candidates are the current wallpaper's group: the two 3D
         * modes, static with canvas, or the single mode. These groups match
         * isSupportLastResourceMode, so such a switch can be applied in place.
         */
        private void updateNextWallpaper() {
            if (isPreview()) {
                //取消预览切换下一个
                return;
            }
            if (System.currentTimeMillis() - lastSwitch < 1000) {
                return;
            }
            List<Integer> types = new ArrayList<>();
            if (wallpaper == null) {
                wallpaper = getCurrentWallpaper();
            }
            if (WallpaperSettings.getSettings().isSwitchAll()) {
                types.add(Wallpaper.RESOURCE_MODE_STATIC);
                types.add(Wallpaper.RESOURCE_MODE_VIDEO);
                types.add(Wallpaper.RESOURCE_MODE_PARALLAX_3D);
                types.add(Wallpaper.RESOURCE_MODE_NORMAL_3D);
                types.add(Wallpaper.RESOURCE_MODE_CANVAS);
                types.add(Wallpaper.RESOURCE_MODE_DYNAMIC);
            } else {
                if (wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_NORMAL_3D
                        || wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_PARALLAX_3D) {
                    types.add(Wallpaper.RESOURCE_MODE_NORMAL_3D);
                    types.add(Wallpaper.RESOURCE_MODE_PARALLAX_3D);
                } else if (wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_STATIC
                        || wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_CANVAS) {
                    types.add(Wallpaper.RESOURCE_MODE_STATIC);
                    types.add(Wallpaper.RESOURCE_MODE_CANVAS);
                } else {
                    types.add(wallpaper.getResourceMode());
                }
            }
            // Stamped before the asynchronous load, so the throttle also covers the time the load
            // is in flight.
            lastSwitch = System.currentTimeMillis();
            // Only a downloaded result is applied. A null or not-downloaded result keeps the
            // current wallpaper, and lastSwitch still blocks another attempt for a second.
            WallpaperDataManager.loadNextWallpaper(wallpaper, types, !BusinessPayment.isPurchaseValid(), new CommonResultCallback<Wallpaper>() {
                @Override
                public void onResult(Exception e, Wallpaper result) {
                    if (result != null) {
                        if (result.isDownloaded()) {
                            Logger.d("切换壁纸 " + result.getResourceMode() + "->" + result.getResourceId() + "->" + result.getName());
                            updateWallpaper(result);
                        } else {
                            Logger.d("切换壁纸未下载");
                        }
                    }
                }
            });
        }

        /**
         * Persists the wallpaper, then checks every 10 ms until getCurrentWallpaper reads back the
         * same resource id. After 200 retries it goes on anyway, so the first 10 ms delay plus 200
         * × 10 ms gives up after about 2010 ms. A null or not-downloaded wallpaper is ignored.
         */
        private void updateWallpaper(Wallpaper wallpaper) {
            if (wallpaper != null && wallpaper.isDownloaded()) {

                setCurrentWallpaper(wallpaper);
                mHandler.postDelayed(new Runnable() {
                    int waitCount = 0;

                    @Override
                    public void run() {
                        Wallpaper cwp = getCurrentWallpaper();
                        if (cwp != null && TextUtils.equals(cwp.getResourceId(), wallpaper.getResourceId())) {
                            notifyNext();
                        } else {
                            waitCount++;
                            if (waitCount <= 200) {
                                mHandler.postDelayed(this, 10);
                            } else {
                                notifyNext();
                            }
                        }
                    }

                    void notifyNext() {
                        // Compares the engine's shown wallpaper with the new one before the field
                        // is replaced. Compatible modes are applied in this process; any other
                        // pair restarts the process.
                        if (isSupportLastResourceMode(AppEngine.this.wallpaper, wallpaper)) {
                            Logger.d("下一个壁纸支持当前模式,切换下一个");
                            AppEngine.this.wallpaper = wallpaper;
                            // NORMAL_3D to PARALLAX_3D keeps the same ParallaxRenderer instance,
                            // while STATIC to CANVAS destroys the ImageRenderer and creates a
                            // CanvasRenderer.
                            updateWallpaperRenderer();
                            wallpaperRender.updateRender();
                        } else {
                            Logger.d("下一个壁纸不支持当前模式,重启服务");
                            //需要重启引擎
                            AppWallpaperService.restart();
                        }
                    }
                }, 10);
            }
        }

        /**
         * True for the same mode, for both modes in {NORMAL_3D, PARALLAX_3D}, or for both in
         * {STATIC, CANVAS}. VIDEO to DYNAMIC, for example, gives false. Neither argument may be
         * null.
         */
        private boolean isSupportLastResourceMode(Wallpaper last, Wallpaper current) {
            if (last.getResourceMode() == current.getResourceMode()) {
                return true;
            }
            if ((last.getResourceMode() == Wallpaper.RESOURCE_MODE_NORMAL_3D || last.getResourceMode() == Wallpaper.RESOURCE_MODE_PARALLAX_3D)
                    && (current.getResourceMode() == Wallpaper.RESOURCE_MODE_NORMAL_3D || current.getResourceMode() == Wallpaper.RESOURCE_MODE_PARALLAX_3D)) {
                return true;
            }
            if ((last.getResourceMode() == Wallpaper.RESOURCE_MODE_STATIC || last.getResourceMode() == Wallpaper.RESOURCE_MODE_CANVAS)
                    && (current.getResourceMode() == Wallpaper.RESOURCE_MODE_STATIC || current.getResourceMode() == Wallpaper.RESOURCE_MODE_CANVAS)
            ) {
                return true;
            }
            return false;
        }

        /**
         * The wallpaper the renderer shows. onCreate replaces a null with a placeholder before the
         * first renderer is built.
         */
        private Wallpaper wallpaper;

        /**
         * Both 3D modes share ParallaxRenderer, which is why a switch between them needs no new
         * renderer.
         */
        private void registerRenderClass() {
            _renderClass.put(Wallpaper.RESOURCE_MODE_STATIC, ImageRenderer.class);
            _renderClass.put(Wallpaper.RESOURCE_MODE_VIDEO, VideoRenderer.class);
            _renderClass.put(Wallpaper.RESOURCE_MODE_NORMAL_3D, ParallaxRenderer.class);
            _renderClass.put(Wallpaper.RESOURCE_MODE_PARALLAX_3D, ParallaxRenderer.class);
            _renderClass.put(Wallpaper.RESOURCE_MODE_CANVAS, CanvasRenderer.class);
            _renderClass.put(Wallpaper.RESOURCE_MODE_DYNAMIC, DynamicRenderer.class);
        }

        /**
         * Builds a new instance through the no-argument constructor on every call, even when the
         * class matches the existing renderer. setAccessible allows non-public constructors. An
         * unmapped mode or any exception yields WallpaperRenderImpl, so the result is never null.
         */
        private WallpaperRender getWallpaperRender(Wallpaper wallpaper) {
            Class<? extends WallpaperRender> cls = _renderClass.get(wallpaper.getResourceMode());
            if (cls != null) {
                try {
                    Constructor constructor = cls.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    return (WallpaperRender) constructor.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return new WallpaperRenderImpl();
        }

        /**
         * Registered on EventBus only by non-preview engines. It re-reads the stored current
         * wallpaper and applies it. The analytics events are sent even when updateWallpaper
         * ignores a wallpaper that is not downloaded.
         */
        @Subscribe
        public void wallpaperUpdate(WallpaperUpdateEvent event) {
            Wallpaper wallpaper = getCurrentWallpaper();
            updateWallpaper(wallpaper);
            if (!isPreview() && wallpaper != null) {
                EventSend.event(wallpaper.getEventType() + "_Wallpaper_Set", wallpaper.getName());
                EventSend.event("Wallpaper_Set");
            }
        }


        /**
         * Relies on wallpaperRender being set, which holds once onCreate has reached
         * updateWallpaperRenderer. It reapplies the settings to the renderer and rebuilds the
         * switch task for the new mode.
         */
        @Subscribe
        public void wallpaperSettingUpdate(WallpaperSettings.UpdateEvent event) {
            WallpaperSettings settings = WallpaperSettings.getSettings();
            wallpaperRender.updateWallpaperSettings(settings);
            wallpaperRender.updateRender();
            updateSwitchWallpaperTask();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // registerRenderClass must run before updateWallpaperRenderer at the end of this
            // method, or every mode would fall back to the empty renderer.
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            setOffsetNotificationsEnabled(false);
            registerRenderClass();
            // Preview engines neither rotate nor listen for updates.
            if (!isPreview()) {
                updateSwitchWallpaperTask();
            }
            Logger.d("创建引擎 isPreview:" + isPreview());
            if (!isPreview()) {
                // A preview engine records its start time. A home engine created within 2 × 60 ×
                // 1000 = 120000 ms adopts the stored preview wallpaper as current and clears it.
                // For example, a preview at T and a home engine at T+90 s adopt it, but at T+150 s
                // the stored current wallpaper is used.
                long lastSetPreviewTime = AppPreference.longValue("last_preview_time", 0L);
                if (System.currentTimeMillis() - lastSetPreviewTime < 2 * 60 * 1000) {
                    Wallpaper wallpaper = getPreviewWallpaper();
                    if (wallpaper != null) {
                        this.wallpaper = wallpaper;
                        setCurrentWallpaper(wallpaper);
                        setPreviewWallpaper(null);
                    } else {
                        this.wallpaper = getCurrentWallpaper();
                    }
                } else {
                    this.wallpaper = getCurrentWallpaper();
                }
                // This WallpaperManager is the package's own class, not the android.app one used
                // in getCurrentLiveWallpaperName. The receiver and the EventBus subscription are
                // paired, and onDestroy releases both together.
                mUpdateReceiver = new WallpaperManager.WallpaperUpdateReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(WallpaperManager.ACTION_UPDATE_WALLPAPER);
                filter.addAction(WallpaperManager.ACTION_UPDATE_SETTING);
                registerReceiver(mUpdateReceiver, filter);
                EventBus.getDefault().register(this);
            } else {
                AppPreference.putLong("last_preview_time", System.currentTimeMillis());
                this.wallpaper = getPreviewWallpaper();
                listenerWallpaperApply();
            }
            // Runs before the placeholder is substituted, so the "Error" placeholder is never
            // reported as a set wallpaper.
            if (!isPreview() && wallpaper != null) {
                UserData.share().updateSetWallpaperAction();
                EventSend.event(wallpaper.getEventType() + "_Wallpaper_Set");
                EventSend.event("Wallpaper_Set");
                EventSend.event("Wallpaper_Set_" + wallpaper.getEventResourceId());
            }
            // The placeholder gives the renderer choice and later mode checks an object to read;
            // it maps to CanvasRenderer.
            if (wallpaper == null) {
                wallpaper = new Wallpaper();
                wallpaper.setResourceMode(Wallpaper.RESOURCE_MODE_CANVAS);
                wallpaper.setResourceId("Error");
                wallpaper.setExtra("{\"customName\": \"Error\"}");
            }
            updateWallpaperRenderer();
        }

        private void listenerWallpaperApply() {
            // Only preview engines for dynamic wallpapers poll. Every second a background thread
            // compares the system's live wallpaper with the one seen at start. The loop ends when
            // it becomes a different component of this package, and then this engine is
            // destroyed on the main thread, or when this engine is destroyed.
            if (wallpaper != null && wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_DYNAMIC) {
                String lastLiveName = getCurrentLiveWallpaperName();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        while (!mDestroyed) {
                            try {
                                String current = getCurrentLiveWallpaperName();
                                Logger.d("当前壁纸引擎:" + lastLiveName + "-->" + current);
                                // contains matches any component name that includes this package
                                // name as text. A null name, meaning no live wallpaper is set,
                                // never ends the loop.
                                if (current != null && current.contains(getPackageName()) && !TextUtils.equals(lastLiveName, current)) {
                                    Logger.d("当前壁纸引擎改变,重启");
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!mDestroyed) {
                                                // Calls this engine's own onDestroy on the main
                                                // thread. The check skips it if the engine was
                                                // already destroyed in the meantime.
                                                onDestroy();
                                            }
                                        }
                                    });
                                    break;
                                }
                                // An exception, including an interruption of the sleep, is only
                                // logged, and the loop keeps polling until mDestroyed is set.
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                thread.start();
            }
        }

        /**
         * Joins the package and the class name, so package "a.b" with class "a.b.S" gives
         * "a.b.a.b.S". The result is null when no live wallpaper is set.
         */
        private String getCurrentLiveWallpaperName() {
            android.app.WallpaperManager w = android.app.WallpaperManager.getInstance(getApplicationContext());
            WallpaperInfo localWallpaperInfo = w.getWallpaperInfo();
            String current = null;
            ComponentName currentLiveWallpaper = null;
            if (localWallpaperInfo != null) {
                currentLiveWallpaper = localWallpaperInfo.getComponent();
            }
            if (currentLiveWallpaper != null) {
                current = currentLiveWallpaper.getPackageName() + "." + currentLiveWallpaper.getClassName();
            }
            return current;
        }


        //更新动态壁纸
        private void updateWallpaperRenderer() {

            // Builds a candidate renderer on every call. When its class matches the current
            // renderer, the candidate is discarded and the existing one is reused; otherwise the
            // old renderer gets onDestroy before it is replaced. The engine, settings and
            // wallpaper are attached before onCreate runs, so a new renderer can use them at
            // creation.
            final boolean wallpaperTypeChanged;
            WallpaperRender newRender = getWallpaperRender(wallpaper);
            if ((wallpaperRender == null || !wallpaperRender.getClass().equals(newRender.getClass()))) {
                if (wallpaperRender != null) {
                    wallpaperRender.onDestroy();
                }
                wallpaperRender = newRender;
                wallpaperTypeChanged = true;
            } else {
                wallpaperTypeChanged = false;
            }
            // Reassigned even for a reused renderer, so it always points at this engine and the
            // latest settings.
            wallpaperRender.currentEngine = this;
            wallpaperRender.settings = WallpaperSettings.getSettings();
            wallpaperRender.updateWallpaper(wallpaper);
            if (wallpaperTypeChanged) {
                wallpaperRender.onCreate();
            }
        }

        @Override
        public void onDestroy() {
            Logger.d("销毁引擎 isPreview:" + isPreview());
            // mUpdateReceiver is non-null only for home engines, which are also the only ones
            // registered on EventBus, so both are released together.
            if (mUpdateReceiver != null) {
                unregisterReceiver(mUpdateReceiver);
                mUpdateReceiver = null;
                EventBus.getDefault().unregister(this);
            }
            // The mDestroyed guard keeps the renderer from getting onDestroy twice when this
            // method runs both from the preview poll and from the system.
            if (wallpaperRender != null && !mDestroyed) {
                wallpaperRender.onDestroy();
            }
            // Setting the flag stops the preview poll thread. Clearing the handler cancels the
            // switch timer and any pending read-back polls.
            mDestroyed = true;
            mHandler.removeCallbacksAndMessages(null);
            if (mScreenListener != null) {
                mScreenListener.unregisterListener();
                mScreenListener = null;
            }
            super.onDestroy();

        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // wallpaperRender is non-null here because onCreate always ends by choosing a
            // renderer.
            wallpaperRender.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            wallpaperRender.surfaceChanged(holder, format, width, height);

        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            wallpaperRender.surfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            wallpaperRender.onVisibilityChanged(visible);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // The renderer sees the touch first, then the theme-button hit test runs on the same
            // event.
            wallpaperRender.onTouchEvent(event);
            onWallpaperTouch(event);
        }
    }

}
