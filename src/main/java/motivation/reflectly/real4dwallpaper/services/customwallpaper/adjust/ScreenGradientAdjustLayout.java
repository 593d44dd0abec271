/*
 * Edits a screen-gradient wallpaper whose config holds a mode, stroke radius, line width, line
 * length, speed, color, background image and, in mode 0, a cutout rectangle. Each seek bar's
 * progress is a fraction of its max, scaled into a pixel range derived from the system display
 * metrics. The config is loaded from the "wallpaper_config" preferences only when setWallpaper or
 * setWallpaperExtra supplies a mode; setConfig then shows or hides sections by mode and syncs the
 * controls. A user change runs save(), which reads every bar into mConfig, refreshes the preview,
 * persists, and notifies the optional listener. update() does the reverse, writing config values
 * back to the bars and background image.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.WeakReference;

import lib.common.media.MediaSelect;
import lib.common.media.ResultCallback;
import lib.common.media.colorpick.ColorPickerDialog;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.preview.BasePreviewView;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.render.ScreenGradientRender;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenGradientAdjustLayout extends BaseAdjustLayout implements SeekBar.OnSeekBarChangeListener {

    public ScreenGradientAdjustLayout(Context context) {
        super(context);
        init();
    }

    public ScreenGradientAdjustLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenGradientAdjustLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    SeekBar screenRadius;
    SeekBar lineWidth;
    SeekBar lineLength;
    /**
     * Display metrics come from Resources.getSystem(), not this view's context; with density 3 the
     * radius range is 0..300 px and the line-width range 0..150 px.
     */
    final float max_screenRadius = Resources.getSystem().getDisplayMetrics().density * 100;
    final float max_lineWidth = Resources.getSystem().getDisplayMetrics().density * 50;
    /**
     * The division binds before the addition, so this is height plus width as a float, e.g. 2400 +
     * 1080 = 3480 px.
     */
    final float max_lineLength = Resources.getSystem().getDisplayMetrics().heightPixels + Resources.getSystem().getDisplayMetrics().widthPixels / 1.f;
    SeekBar speed;
    /**
     * Speed is kept in 0..1, so its bar maps straight to a fraction.
     */
    final float max_speed = 1;

    SeekBar rectRadius;
    SeekBar rectWidth;
    SeekBar rectHeight;
    final float max_radius = max_screenRadius;
    /**
     * With a 1080 px wide screen, cutout width spans 0..864 px and height 0..432 px.
     */
    final float max_rectWidth = Resources.getSystem().getDisplayMetrics().widthPixels * 0.8f;
    final float max_rectHeight = max_rectWidth * 0.5f;

    SeekBar x;
    SeekBar y;
    /**
     * Both cutout position ranges are taken from the screen width.
     */
    final float max_X = Resources.getSystem().getDisplayMetrics().widthPixels;
    final float max_Y = Resources.getSystem().getDisplayMetrics().widthPixels;

    ScreenGradientRender.Config mConfig;
    CheckBox differentScreen;

    ImageView imageView;

    ViewGroup mDifferentLayout;
    ViewGroup mScreenRadioLayout;

    ViewGroup mLineLengthLayout;

    /**
     * Optional; set through setOnUpdateListener and called after each save() with the edited
     * config.
     */
    OnUpdateListener mListener;

    public interface OnUpdateListener {
        void onUpdate(ScreenGradientRender.Config config);
    }

    @Override
    public Render.BaseConfig loadConfig(Context context, int mode) {
        SharedPreferences sp = context.getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE);
        String json = sp.getString(getConfigName(), "{}");
        ScreenGradientRender.Config config = ScreenGradientRender.Config.parse(json);
        // The caller's mode overrides whatever mode the stored JSON held.
        config.mode = mode;
        return config;
    }

    private void init() {
        // Returns early when children already exist, so the layout is never inflated or wired
        // twice.
        if (getChildCount() > 0) return;
        // No config is loaded here; mConfig stays null until setWallpaperExtra() runs, and save()
        // and update() return early until then.
        inflate(getContext(), R.layout.canvas_wallpaper_plan_screen_gradient, this);

        mDifferentLayout = findViewById(R.id.different_layout);
        mScreenRadioLayout = findViewById(R.id.linearLayout3);
        mLineLengthLayout = findViewById(R.id.linearLayout7);

        basePreviewView = findViewById(R.id.screen_stroke_view);
        imageView = findViewById(R.id.bg);

        screenRadius = findViewById(R.id.seekBar_screen_radius);
        lineWidth = findViewById(R.id.seekBar_line_width);
        lineLength = findViewById(R.id.seekBar_line_length);
        speed = findViewById(R.id.seekBar_speed);

        rectRadius = findViewById(R.id.seekBar_radius);
        rectWidth = findViewById(R.id.seekBar_width);
        rectHeight = findViewById(R.id.seekBar_height);

        x = findViewById(R.id.seekBar_x);
        y = findViewById(R.id.seekBar_y);

        // Static field shared across layouts; each init() overwrites it with the activity
        // currently on top.
        ColorPickerDialog.currentActivity = new WeakReference<>(ActivityManager.getManager().getTopActivity());
        differentScreen = findViewById(R.id.checkBox_different);
        findViewById(R.id.button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaSelect.selectImage(v.getContext(), new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (mConfig != null) {
                            mConfig.imagePath = result;
                            update();
                            save();
                        }
                    }
                });
            }
        });
        findViewById(R.id.button_bg_reset).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfig != null) {
                    // Clearing the path makes update() clear the background ImageView.
                    mConfig.imagePath = null;
                    update();
                    save();
                }
            }
        });
        findViewById(R.id.button_color).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.selectColor(v.getContext(), new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        int color = Color.parseColor(result);
                        mConfig.color = color;
                        update();
                        save();
                    }
                });
            }
        });
        findViewById(R.id.button_color_reset).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfig != null) {
                    // Color 0 is written as the reset value.
                    mConfig.color = 0;
                    update();
                    save();
                }
            }
        });

        differentScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling persists at once; when unchecked, save() writes a zero cutout height.
                save();
            }
        });

        // One handler serves every bar; save() reads them all, so it does not need to know which
        // bar moved.
        screenRadius.setOnSeekBarChangeListener(this);
        screenRadius.setOnSeekBarChangeListener(this);
        lineWidth.setOnSeekBarChangeListener(this);
        lineLength.setOnSeekBarChangeListener(this);
        speed.setOnSeekBarChangeListener(this);
        rectRadius.setOnSeekBarChangeListener(this);
        rectWidth.setOnSeekBarChangeListener(this);
        rectHeight.setOnSeekBarChangeListener(this);
        x.setOnSeekBarChangeListener(this);
        y.setOnSeekBarChangeListener(this);
    }

    @Override
    public void setWallpaper(Wallpaper wallpaper) {
        super.setWallpaper(wallpaper);
        // The extra is a JSON string whose "mode" chooses which sections are shown.
        String extra = wallpaper.getExtra();
        setWallpaperExtra(extra);
    }

    public void setOnUpdateListener(OnUpdateListener listener) {
        mListener = listener;
    }

    public void setWallpaperExtra(String extra) {
        try {
            JSONObject jsonObject = new JSONObject(extra);
            // optInt yields 0 when "mode" is missing, so such extras fall back to mode 0.
            int mode = jsonObject.optInt("mode");
            setConfig((ScreenGradientRender.Config) loadConfig(getContext(), mode));
        } catch (JSONException e) {
            // On malformed JSON the error is printed, and the current config and section
            // visibility stay as they were.
            e.printStackTrace();
        }
    }

    private void setConfig(ScreenGradientRender.Config config) {
        mConfig = config;
        // Mode 0 shows the cutout section and its checkbox, mode 2 hides the screen-radius row,
        // and modes 1 and 2 show line length; e.g. mode 1 shows radius and line length but no
        // cutout.
        mDifferentLayout.setVisibility(config.mode == 0 ? VISIBLE : GONE);
        differentScreen.setVisibility(config.mode == 0 ? VISIBLE : GONE);
        mScreenRadioLayout.setVisibility(config.mode == 2 ? GONE : VISIBLE);
        if (config.mode == 1 || config.mode == 2) {
            mLineLengthLayout.setVisibility(VISIBLE);
        } else {
            mLineLengthLayout.setVisibility(GONE);
        }
        // The renderer gets the config here because update() touches only the bars and background,
        // not the preview.
        basePreviewView.getRender().updateConfig(config);
        update();
    }

    private void save() {
        if (mConfig == null) return;
        // Every bar's progress is divided by the screen-radius bar's max and scaled to its range,
        // e.g. 25/100 of a 300 px range gives screenRadio 75 px.
        float max = screenRadius.getMax();
        mConfig.screenRadio = ((float) screenRadius.getProgress()) / max * max_screenRadius;
        mConfig.lineWidth = ((float) lineWidth.getProgress()) / max * max_lineWidth;
        mConfig.lineLength = ((float) lineLength.getProgress()) / max * max_lineLength;
        mConfig.speed = ((float) speed.getProgress()) / max * max_speed;
        // Cutout fields apply only in mode 0; a cutout object is created on the first save if the
        // loaded config had none.
        if (mConfig.mode == 0) {
            if (mConfig.cutout == null) mConfig.cutout = new ScreenGradientRender.Cutout();
            mConfig.cutout.radius = ((float) rectRadius.getProgress()) / max * max_radius;
            mConfig.cutout.topWidth = ((float) rectWidth.getProgress()) / max * max_rectWidth;
            // Bottom width mirrors top width, so the saved cutout is always a rectangle.
            mConfig.cutout.bottomWidth = mConfig.cutout.topWidth;
            mConfig.cutout.height = ((float) rectHeight.getProgress()) / max * max_rectHeight;
            mConfig.cutout.x = ((float) x.getProgress()) / max * max_X;
            mConfig.cutout.y = ((float) y.getProgress()) / max * max_Y;
            // A zero height marks the cutout as off; update() reads height 0 back as an unchecked
            // box.
            if (!differentScreen.isChecked()) {
                mConfig.cutout.height = 0;
            }
        }
        // The preview is refreshed, then the config persisted, then the listener told, in that
        // order on every save.
        basePreviewView.getRender().updateConfig(mConfig);
        saveConfig(getContext(), mConfig);
        if (mListener != null) {
            mListener.onUpdate(mConfig);
        }
    }

    private void update() {
        if (mConfig == null) return;
        float max = screenRadius.getMax();
        // Reverse mapping: 75 px of a 300 px range with max 100 gives progress 25, and the int
        // cast truncates fractions; programmatic setProgress reports fromUser false, so these
        // calls do not save.
        screenRadius.setProgress((int) ((mConfig.screenRadio / max_screenRadius) * max));
        lineWidth.setProgress((int) ((mConfig.lineWidth / max_lineWidth) * max));
        lineLength.setProgress((int) ((mConfig.lineLength / max_lineLength) * max));
        speed.setProgress((int) ((mConfig.speed / max_speed) * max));
        // The cutout bars keep their prior positions when the config has no cutout.
        if (mConfig.cutout != null) {
            rectRadius.setProgress((int) ((mConfig.cutout.radius / max_radius) * max));
            rectWidth.setProgress((int) ((mConfig.cutout.topWidth / max_rectWidth) * max));
            rectHeight.setProgress((int) ((mConfig.cutout.height / max_rectHeight) * max));
            x.setProgress((int) ((mConfig.cutout.x / max_X) * max));
            y.setProgress((int) ((mConfig.cutout.y / max_Y) * max));
            if (mConfig.cutout.height == 0) {
                // setChecked fires the checkbox listener when the state actually changes, which
                // runs save() with the bars just set.
                differentScreen.setChecked(false);
            } else {
                differentScreen.setChecked(true);
            }
        }
        if (!TextUtils.isEmpty(mConfig.imagePath)) {
            // Glide loads the chosen file into the background view; an empty or null path clears
            // it instead.
            Glide.with(imageView).load(new File(mConfig.imagePath)).into(imageView);
        } else {
            imageView.setImageBitmap(null);
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags save; values set by update() pass through without persisting.
        if (fromUser) {
            save();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
