/*
 * Keeps the wallpaper's switching and power options as one JSON string in app preferences, and
 * builds a fresh instance from it on every getSettings, copy and class load. Callers change an
 * instance through its setters and pass it to save. save writes the JSON and pushes the
 * theme-button and frame-rate choices into WallpaperConfig. It then messages the Unity scene,
 * posts an UpdateEvent on the default EventBus and broadcasts ACTION_UPDATE_SETTING. Enums are
 * stored by ordinal, so the order of their constants is part of the stored format, and static
 * button sizes are computed once from the system display metrics.
 */
package motivation.reflectly.real4dwallpaper.services.gpuimage;

import android.content.Intent;
import android.content.res.Resources;

import com.unity3d.player.UnityPlayer;

import lib.common.media.WallpaperConfig;

import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.services.WallpaperManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperSettings {
    /**
     * Filled by load() during class initialisation, before the static block at the bottom runs,
     * because static initialisers execute in source order.
     */
    private static WallpaperSettings sSettings = load();

    /**
     * Re-reads preferences on each call, so the result reflects the last save, and sSettings is
     * overwritten every time.
     */
    public static WallpaperSettings getSettings(){
        sSettings = load();
        return sSettings;
    }

    private static WallpaperSettings load() {
        WallpaperSettings settings = new WallpaperSettings();
        // A missing entry yields "{}", so every option keeps the field default set during
        // construction.
        String settingJson = AppPreference.stringValue("wallpaper_4d_settings", "{}");
        try {
            // Only this constructor can throw here, since the opt getters fall back to defaults,
            // so corrupt JSON leaves every field at its default.
            JSONObject json = new JSONObject(settingJson);
            settings.switchAll = json.optBoolean("switchAll");
            settings.switchTheme = json.optBoolean("switchTheme", settings.switchTheme);
            settings.isSwitchNext = json.optBoolean("isSwitchNext", settings.isSwitchNext);
            float switchTime = (float) json.optDouble("switchTime", settings.switchTime);
            settings.switchTime = switchTime;
            int switchMode = json.optInt("switchMode", 0);
            // The stored number indexes values() directly, so it must be an ordinal written by
            // save: 2 gives Time, and a missing key gives 0, Never.
            settings.switchMode = SwitchMode.values()[switchMode];
            int powerMode = json.optInt("powerMode", 0);
            settings.powerMode = PowerMode.values()[powerMode];
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings;
    }

    public static void save(WallpaperSettings settings) {
        try {
            JSONObject value = new JSONObject();
            value.put("switchAll", settings.switchAll);
            value.put("switchMode", settings.switchMode.ordinal());
            value.put("powerMode", settings.powerMode.ordinal());
            value.put("switchTime", settings.switchTime);
            value.put("switchTheme", settings.switchTheme);
            value.put("isSwitchNext", settings.isSwitchNext);
            AppPreference.putString("wallpaper_4d_settings", value.toString());
            WallpaperConfig.setShowThemeButton(settings.switchTheme);
            UnityPlayer.UnitySendMessage("Canvas", "OnFromAndroidMessage", "来自Android 的消息");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even when writing the JSON failed; the frame-rate target is -1 for Balanced, 15 for
        // PowerSaving and 60 for the remaining case, Quality.
        if (settings.powerMode == PowerMode.Balanced) {
            WallpaperConfig.setTargetFrameRate(-1);
        } else if (settings.powerMode == PowerMode.PowerSaving) {
            WallpaperConfig.setTargetFrameRate(15);
        } else {
            WallpaperConfig.setTargetFrameRate(60);
        }
        // The event reaches EventBus subscribers, and the broadcast reaches receivers registered
        // for ACTION_UPDATE_SETTING.
        EventBus.getDefault().post(new UpdateEvent());
        Intent intent = new Intent(WallpaperManager.ACTION_UPDATE_SETTING);
        Real4dApplication.current().sendBroadcast(intent);
    }

    /**
     * Returns an instance freshly read from preferences, not a field copy, so unsaved setter
     * changes on this object are not carried over.
     */
    public WallpaperSettings copy() {
        return load();
    }

    public static class UpdateEvent {
    }

    private boolean switchTheme = true;

    private boolean switchAll = false;
    private boolean isSwitchNext = false;
    private PowerMode powerMode = PowerMode.Balanced;
    private SwitchMode switchMode = SwitchMode.Never;
    /**
     * Minutes, as getSwitchTimeMillisecond shows; the default of 480 is eight hours.
     */
    private float switchTime = 8 * 60;

    public enum PowerMode {
        Balanced,
        Quality,
        PowerSaving,
    }

    public enum SwitchMode {
        Never,
        LockScreen,
        Time
    }

    /**
     * 每帧渲染之间的等待时间，取决于省电模式
     */
    public int getRenderWait() {
        // Balanced waits 12, PowerSaving 24 and Quality 0; CanvasRenderer hands this to
        // SurfaceRender.setRenderWaitDelay.
        if (powerMode == PowerMode.Balanced) {
            return 12;
        } else if (powerMode == PowerMode.PowerSaving) {
            return 24;
        } else {

            return 0;
        }
    }


    public boolean isSwitchNext() {
        return isSwitchNext;
    }

    public void setSwitchNext(boolean switchNext) {
        isSwitchNext = switchNext;
    }

    public boolean isSwitchTheme() {
        return switchTheme;
    }

    public void setSwitchTheme(boolean switchTheme) {
        this.switchTheme = switchTheme;
    }

    public float getSwitchTime() {
        return switchTime;
    }

    public long getSwitchTimeMillisecond() {
        // Minutes to milliseconds: 480 gives 28,800,000 and 1.5 gives 90,000, and the cast drops
        // any fraction.
        return (long) (switchTime * 60 * 1000);
    }

    public void setSwitchTime(float switchTime) {
        this.switchTime = switchTime;
    }

    public boolean isSwitchAll() {
        return switchAll;
    }

    public void setSwitchAll(boolean switchAll) {
        this.switchAll = switchAll;
    }

    public SwitchMode getSwitchMode() {
        return switchMode;
    }

    public PowerMode getPowerMode() {
        return powerMode;
    }

    public void setSwitchMode(SwitchMode switchMode) {
        this.switchMode = switchMode;
    }

    public void setPowerMode(PowerMode powerMode) {
        this.powerMode = powerMode;
    }

    //UI 参数

    public static int buttonWidth;
    public static int buttonHeight;
    public static int buttonTopPadding;
    public static int buttonLeftPadding;

    static {
        Resources resources = Real4dApplication.current().getResources();
        int statusHeight = 0;
        int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            statusHeight = resources.getDimensionPixelSize(statusBarHeightId);
            statusHeight = (int) (statusHeight / Resources.getSystem().getDisplayMetrics().density);
        }
        // 60 density-independent units in pixels, e.g. 180 at density 3.0, and the height follows
        // from the fixed ratio: 180 / 0.585443 ≈ 307.46, truncated to 307.
        buttonWidth = (int) (60 * Resources.getSystem().getDisplayMetrics().density);
        buttonHeight = (int) (buttonWidth / 0.585443f);
        // Offsets are fractions of the full screen in pixels, e.g. 2400 × 0.68 = 1632 from the top
        // and 1080 × 0.8 = 864 from the left.
        buttonTopPadding = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.68f);
        buttonLeftPadding = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.8f);
    }
}
