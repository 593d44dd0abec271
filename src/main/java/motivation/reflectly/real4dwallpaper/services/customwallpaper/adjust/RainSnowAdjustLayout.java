/*
 * Edits the rain/snow wallpaper settings. A Config is parsed from the "wallpaper_config" shared
 * preferences once, at construction, and shown on two seek bars, an image picker and a color
 * picker. The same Config is pushed to the embedded preview's renderer. Every user action runs in
 * one order: it writes the field into mConfig, then update() syncs the bars and preview, then
 * save() reads the bars back and persists. Construction also points the color picker's static
 * activity reference at the current top activity.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import java.lang.ref.WeakReference;

import lib.common.media.MediaSelect;
import lib.common.media.ResultCallback;
import lib.common.media.colorpick.ColorPickerDialog;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.preview.BasePreviewView;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.RainSnowRender;

public class RainSnowAdjustLayout extends BaseAdjustLayout {

    SeekBar mSeekBarDensity;
    SeekBar mSeekBarSpeed;
    /**
     * Loaded in init() before any listener is attached; every handler edits this one instance in
     * place.
     */
    RainSnowRender.Config mConfig;

    public RainSnowAdjustLayout(Context context) {
        super(context);
        init();
    }

    public RainSnowAdjustLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RainSnowAdjustLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public Render.BaseConfig loadConfig(Context context, int mode) {
        // Reads the JSON stored under getConfigName(), falling back to "{}" when nothing is saved,
        // so parse gets an empty object on first use; the mode argument is not read here.
        SharedPreferences sp = context.getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE);
        String json = sp.getString(getConfigName(), "{}");
        return RainSnowRender.Config.parse(json);
    }

    private void init() {
        // Returns early when children already exist, so a second init() call neither inflates the
        // layout twice nor reattaches listeners.
        if (getChildCount() > 0) return;
        // Loaded before inflating so the update() call at the end of init() has values to apply.
        mConfig = (RainSnowRender.Config) loadConfig(getContext(), 0);

        inflate(getContext(), R.layout.canvas_wallpaper_plan_rain_snow, this);

        basePreviewView = findViewById(R.id.fireworks);
        mSeekBarDensity = findViewById(R.id.seekBar_density);
        mSeekBarSpeed = findViewById(R.id.seekBar_speed);


        // Static field shared across layouts; each init() overwrites it with whatever activity is
        // on top at construction time.
        ColorPickerDialog.currentActivity = new WeakReference<>(ActivityManager.getManager().getTopActivity());
        mSeekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write back; update() also calls setProgress, and this guard
                // keeps those calls from looping into save().
                if (fromUser) {
                    // Progress is normalized to 0..1, e.g. 40 of max 100 gives speed 0.4; save()
                    // then recomputes it from the bar, so the stored value lands on a bar step.
                    mConfig.speed = (float) progress / seekBar.getMax();
                    update();
                    save();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mSeekBarDensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mConfig.density = (float) progress / seekBar.getMax();
                    update();
                    save();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        findViewById(R.id.button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaSelect.selectImage(v.getContext(), new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        // The picked path replaces any previous image path.
                        if (mConfig != null) {
                            mConfig.imagePath = result;
                            update();
                            save();
                        }
                    }
                });
            }
        });
        findViewById(R.id.button_bg_color).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.selectColor(v.getContext(), new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and
                        // throws IllegalArgumentException otherwise.
                        int color = Color.parseColor(result);
                        mConfig.bgColor = color;
                        // Clearing imagePath leaves the picked color as the only background
                        // setting in the config.
                        mConfig.imagePath = null;
                        update();
                        save();
                    }
                });
            }
        });
        // Applies the loaded values to the freshly inflated bars and preview.
        update();
    }

    private void save() {
        if (mConfig == null) return;
        // Rebuilds speed and density from the current bar positions, dividing both by the speed
        // bar's max, before persisting through saveConfig.
        float max = mSeekBarSpeed.getMax();
        mConfig.speed = (float) mSeekBarSpeed.getProgress() / max;
        mConfig.density = (float) mSeekBarDensity.getProgress() / max;
        saveConfig(getContext(), mConfig);
    }

    private void update() {
        if (mConfig == null) return;
        float max = mSeekBarSpeed.getMax();
        // Inverse of save(): 0.4 with max 100 sets progress 40, and the int cast truncates, so
        // 0.457 becomes 45; setProgress here reports fromUser false, so the bar listeners do not
        // save again.
        mSeekBarSpeed.setProgress((int) (mConfig.speed * max));
        mSeekBarDensity.setProgress((int) (mConfig.density * max));
        // The preview renderer receives the same Config instance this layout edits.
        basePreviewView.getRender().updateConfig(mConfig);
    }


}
