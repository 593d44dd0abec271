/*
 * Base FrameLayout for a wallpaper settings panel that holds a preview view and persists a render
 * config. Configs are stored as JSON in the "wallpaper_config" shared preferences under a key
 * built from the concrete class name, so each subclass has its own entry. Here loadConfig returns
 * null; subclasses read and parse their entry.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.preview.BasePreviewView;

/**
 * 控制面板
 */
public class BaseAdjustLayout extends FrameLayout {
    protected Wallpaper mWallpaper;
    /**
     * Assigned by subclasses after they inflate their layout; getBasePreviewView returns it.
     */
    protected BasePreviewView basePreviewView;

    public BaseAdjustLayout(Context context) {
        super(context);
    }

    public BaseAdjustLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseAdjustLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public BaseAdjustLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Returns null in the base class; the subclasses shown ignore id.
     */
    public Render.BaseConfig loadConfig(Context context, int id) {
        return null;
    }

    public BasePreviewView getBasePreviewView() {
        return basePreviewView;
    }

    public String getConfigName() {
        // Class name is stable across launches, unlike the identity hash code
        return "config_" + getClass().getName();
    }

    /**
     * config must be non-null because toJson is called on it; apply() writes in the background.
     */
    public void saveConfig(Context context, Render.BaseConfig config) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString(getConfigName(), config.toJson())
                .apply();
    }

    public void setWallpaper(Wallpaper wallpaper) {
        this.mWallpaper = wallpaper;
    }

}
