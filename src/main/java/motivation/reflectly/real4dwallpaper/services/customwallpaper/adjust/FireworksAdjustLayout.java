/*
 * Settings panel for the fireworks wallpaper, with one density seekbar plus image and background
 * color pickers. The saved config is loaded once in init; each user change edits mConfig,
 * refreshes the bar and the preview through update, and writes it to preferences through save.
 * Density is stored as progress divided by the bar's max.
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
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.FireworksRender;

/**
 * 控制面板
 */
public class FireworksAdjustLayout extends BaseAdjustLayout {
    FireworksRender.Config mConfig;
    SeekBar mSeekBarDensity;

    public FireworksAdjustLayout(Context context) {
        super(context);
        init();
    }

    public FireworksAdjustLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FireworksAdjustLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public Render.BaseConfig loadConfig(Context context, int id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE);

        return FireworksRender.Config.parse(sharedPreferences.getString(getConfigName(), "{}"));
    }

    private void init() {
        // The constructors all call init, so returning once children exist prevents a second
        // inflate.
        if (getChildCount() > 0) return;
        // If the preferences hold no entry yet, "{}" is passed to Config.parse.
        mConfig = (FireworksRender.Config) loadConfig(getContext(), 0);
        inflate(getContext(), R.layout.canvas_wallpaper_plan_fireworks, this);
        basePreviewView = findViewById(R.id.fireworks);
        mSeekBarDensity = findViewById(R.id.seekBar_density);
        ColorPickerDialog.currentActivity = new WeakReference<>(ActivityManager.getManager().getTopActivity());

        mSeekBarDensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled; the setProgress inside update triggers this with
                // fromUser false.
                if (fromUser) {
                    // For example, progress 75 on a max of 100 gives density 0.75.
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
                        // The picked color replaces any image: with imagePath null, the render
                        // paints bgColor.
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
     * Replaces the config and resyncs the bar and the preview from it.
     */
    private void setConfig(FireworksRender.Config config) {
        this.mConfig = config;
        update();
    }

    /**
     * Density is read back from the bar, so a value like 0.756 at max 100 is saved as 0.75.
     */
    private void save() {
        if (mConfig == null) return;
        float max = mSeekBarDensity.getMax();
        mConfig.density = mSeekBarDensity.getProgress() / max;
        saveConfig(getContext(), mConfig);
    }

    /**
     * Syncs the bar to the config, then passes the config to the preview render so the change
     * shows at once.
     */
    private void update() {
        if (mConfig == null) return;
        float max = mSeekBarDensity.getMax();
        mSeekBarDensity.setProgress((int) (mConfig.density * max));
        basePreviewView.getRender().updateConfig(mConfig);
    }
}
