/*
 * Shows a settings panel for a magic-line wallpaper and keeps one MagicLineRender.Config in step
 * with its widgets, its live preview and stored preferences. The config is parsed from the
 * "wallpaper_config" preferences when the view is built. Every control writes its value into
 * mConfig, then calls update() and then save(). update() copies the config into the sliders,
 * checkbox and preview renderer. save() reads the widgets back into the config, stores it and
 * notifies the optional listener. Because save() re-reads the widgets, update() must run before
 * it.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import java.lang.ref.WeakReference;

import lib.common.media.MediaSelect;
import lib.common.media.ResultCallback;
import lib.common.media.colorpick.ColorPickerDialog;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.preview.BasePreviewView;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.MagicLineRender;

public class MagicLineAdjustLayout extends BaseAdjustLayout {

    /**
     * Shared by every handler. It stays null only if loadConfig returns null; update() and save()
     * both check for that.
     */
    MagicLineRender.Config mConfig;
    /**
     * Optional. It is told after each save, but not on the first load or on setConfig.
     */
    OnUpdateListener mListener;
    SeekBar mSeekBarSpeed;
    SeekBar mSeekBarDensity;
    CheckBox mColourFulCheckBox;

    public MagicLineAdjustLayout(Context context) {
        super(context);
        init();
    }

    public MagicLineAdjustLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MagicLineAdjustLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public Render.BaseConfig loadConfig(Context context, int extra) {
        // The JSON for this panel is stored under getConfigName(). When nothing is stored, "{}" is
        // parsed, so the Config defaults apply. The extra argument is not used here.
        SharedPreferences preferences = context.getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE);
        MagicLineRender.Config configConfig = MagicLineRender.Config.parse(preferences.getString(getConfigName(), "{}"));
        return configConfig;
    }

    private void init() {
        // All three constructors call init(), so this check stops the layout from being inflated
        // twice into a view that already has children.
        if (getChildCount() > 0) {
            return;
        }
        // The config has to be loaded before any listener is attached, because the handlers and
        // the final update() write into mConfig and read from it.
        mConfig = (MagicLineRender.Config) loadConfig(getContext(), 0);
        inflate(getContext(), R.layout.canvas_wallpaper_plan_magic_line, this);
        basePreviewView = findViewById(R.id.magic_line);
        mSeekBarSpeed = findViewById(R.id.seekBar_speed);
        mSeekBarDensity = findViewById(R.id.seekBar_density);
        mColourFulCheckBox = findViewById(R.id.checkBox_colourful);
        // Puts the current top activity into a static field on the color picker. The weak
        // reference does not keep that activity alive after it is finished.
        ColorPickerDialog.currentActivity =
                new WeakReference<>(ActivityManager.getManager().getTopActivity());
        mSeekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // update() calls setProgress, which reports fromUser as false. This check stops
                // that echo from running update and save again. Progress is stored as a fraction,
                // so 40 of a max of 100 gives speed 0.4.
                if (fromUser) {
                    mConfig.speed = (progress) * 1f / (seekBar.getMax());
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
                    mConfig.density = (progress) * 1f / (seekBar.getMax());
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
        mColourFulCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // update() calls setChecked(mConfig.colourful). That only calls this listener when
                // the state changes, and by then the state already matches, so the handlers do not
                // loop.
                mConfig.colourful = isChecked;
                update();
                save();
            }
        });
        findViewById(R.id.button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaSelect.selectImage(v.getContext(), new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        // The image picker answers later, so the config is checked before it is
                        // used.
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
                    public void onResult(String colorString) {
                        // Color.parseColor throws IllegalArgumentException on a string it cannot
                        // parse. The string comes straight from the picker.
                        int color = Color.parseColor(colorString);
                        mConfig.bgColor = color;
                        // Clears the chosen image so that the new solid background color is the
                        // one used.
                        mConfig.imagePath = null;
                        update();
                        save();
                    }
                });
            }
        });
        findViewById(R.id.button_color).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.selectColor(v.getContext(), new ResultCallback() {
                    @Override
                    public void onResult(String colorString) {
                        int color = Color.parseColor(colorString);
                        mConfig.color = color;
                        update();
                        save();
                    }
                });
            }
        });
        // Puts the loaded values into the widgets and the preview. If the stored colourful flag
        // differs from the checkbox's starting state, the checkbox listener runs here and also
        // saves.
        update();
    }

    public void setOnUpdateListener(OnUpdateListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the config and refreshes the widgets and the preview, but does not store it or
     * notify the listener.
     */
    private void setConfig(MagicLineRender.Config configConfig) {
        mConfig = configConfig;
        update();
    }

    private void save() {
        if (mConfig == null) {
            return;
        }

        // Both fractions are taken from the widget positions, not from mConfig. For example, speed
        // progress 25 with a max of 100 gives 0.25. The result is then stored through saveConfig.
        float max = mSeekBarSpeed.getMax();
        mConfig.speed = (mSeekBarSpeed.getProgress()) / max;
        mConfig.density = (mSeekBarDensity.getProgress()) / max;
        mConfig.colourful = mColourFulCheckBox.isChecked();
        saveConfig(getContext(), mConfig);
        if (mListener != null) {
            mListener.onUpdate(mConfig);
        }
    }

    /**
     * Slider positions are the fraction times the max, cut down to an int. For example, a density
     * of 0.377 with a max of 100 gives progress 37.
     */
    private void update() {
        if (mConfig == null) {
            return;
        }
        int max = mSeekBarSpeed.getMax();
        mSeekBarSpeed.setProgress((int) (max * mConfig.speed));
        mSeekBarDensity.setProgress((int) (max * mConfig.density));
        mColourFulCheckBox.setChecked(mConfig.colourful);
        // Passes the same config object to the preview's renderer, so the preview shows the change
        // at once.
        basePreviewView.getRender().updateConfig(mConfig);
    }

    /**
     * Called with the same config instance that the panel keeps changing.
     */
    public interface OnUpdateListener {
        void onUpdate(MagicLineRender.Config config);
    }
}
