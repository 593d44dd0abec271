/*
 * Settings panel for the fine rain wallpaper. It loads the saved config, inflates its layout, and
 * wires a speed seekbar, a density seekbar, an image picker and a background color picker. Every
 * change writes into mConfig, pushes it to the preview's render through update, and persists it
 * through save. Seekbar progress is stored as a fraction of the bar's max, in the range 0 to 1.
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
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.FineRainRender;

/**
 * 控制面板
 */
public class FineRainAdjustLayout extends BaseAdjustLayout {
    FineRainRender.Config mConfig;
    SeekBar mSeekBarDensity;
    SeekBar mSeekBarSpeed;

    public FineRainAdjustLayout(Context context) {
        super(context);
        init();
    }

    public FineRainAdjustLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FineRainAdjustLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    @Override
    public Render.BaseConfig loadConfig(Context context, int id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE);

        return FineRainRender.Config.parse(sharedPreferences.getString(getConfigName(), "{}"));
    }

    private void init() {
        // Every constructor calls init, so this guard keeps the layout from being inflated twice
        // into the same view.
        if (getChildCount() > 0) return;
        // When nothing is saved, "{}" is passed to Config.parse and its defaults apply.
        mConfig = (FineRainRender.Config) loadConfig(getContext(), 0);
        inflate(getContext(), R.layout.canvas_wallpaper_plan_fine_rain, this);
        basePreviewView = findViewById(R.id.fireworks);
        mSeekBarDensity = findViewById(R.id.seekBar_density);
        mSeekBarSpeed = findViewById(R.id.seekBar_speed);
        // The color picker gets the current top activity through a WeakReference before any button
        // is tapped.
        ColorPickerDialog.currentActivity = new WeakReference<>(ActivityManager.getManager().getTopActivity());

        mSeekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // update() calls setProgress, which fires this listener with fromUser false; the
                // check stops that from looping back into update and save.
                if (fromUser) {
                    // For example, progress 30 with max 100 gives speed 0.3.
                    mConfig.speed = (float) progress / (float) seekBar.getMax();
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
                    mConfig.density = (float) progress / (float) seekBar.getMax();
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
                    public void onResult(String path) {
                        // The picked path replaces the background image, and render.updateBG
                        // decodes it on the next update.
                        if (mConfig != null) {
                            mConfig.imagePath = path;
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
                        // Clearing imagePath makes render.updateBG drop the bitmap, so the chosen
                        // color shows.
                        int color = Color.parseColor(result);
                        mConfig.bgColor = color;
                        mConfig.imagePath = null;
                        update();
                        save();
                    }
                });
            }
        });
        update();
    }

    /**
     * Recomputes both values from the bars' current progress before writing, so what is stored is
     * the truncated value the bar shows. For example, speed 0.377 with max 100 becomes progress 37
     * and is stored as 0.37. Both are divided by the speed bar's max.
     */
    private void save() {
        if (mConfig == null) return;
        float max = mSeekBarSpeed.getMax();
        mConfig.speed = mSeekBarSpeed.getProgress() / max;
        mConfig.density = mSeekBarDensity.getProgress() / max;
        saveConfig(getContext(), mConfig);
    }

    /**
     * Moves the config onto the bars (fraction times max, truncated) and then hands it to the
     * preview render, whose updateConfig initializes it if needed and reloads the background.
     */
    private void update() {
        if (mConfig == null) return;
        float max = mSeekBarSpeed.getMax();
        mSeekBarSpeed.setProgress((int) (mConfig.speed * max));
        mSeekBarDensity.setProgress((int) (mConfig.density * max));
        basePreviewView.getRender().updateConfig(mConfig);
    }
}
