/*
 * Provides an adjust panel for a parallax 4D wallpaper, where each setting is a key in the
 * wallpaper's extra JSON. The first time it is shown, a tip with a rocking phone animation covers
 * the controls. The tip goes away on a button press or after five seconds, and a preference
 * records that it was seen. setWallpaper4dRenderer must be called before any slider is moved or
 * hideTip runs, since both use the renderer. It loads the stored wallpaper without blocking and
 * fills the widgets. Each user change writes mExtraJson and pushes it to the wallpaper and the
 * renderer at once. Saving to the database waits until changes stop for one second.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.services.gpuimage.Wallpaper4dRenderer;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;

import org.json.JSONObject;

public class ParallaxAdjustLayout extends BaseAdjustLayout implements SeekBar.OnSeekBarChangeListener {

    private Wallpaper4dRenderer mWallpaper4dRenderer;
    private SeekBar mBackgroundScale;
    private SeekBar mBackgroundOffset;
    private SeekBar mLayerScale;
    private SeekBar mLayerOffset;
    private SeekBar mSize;
    private SeekBar mSpeed;
    private CheckBox mAnimationCheckBox;
    private CheckBox mFollowCheckBox;
    /**
     * The working copy of the wallpaper's extra parameters. Listeners leave it alone while it is
     * still null, before the renderer is set.
     */
    private JSONObject mExtraJson;
    private ViewGroup mTipLayout;
    private ViewGroup mAdjustLayout;
    private SharedPreferences mPreferences;
    /**
     * Holds the pending database write so that a newer change can cancel it.
     */
    private Runnable mUpdateParamsRunnable;
    /**
     * The tip's rocking animation. It is null once the tip has been hidden or was never shown.
     */
    private ValueAnimator mPhoneAnimator;

    public ParallaxAdjustLayout(Context context) {
        super(context);
        init();
    }

    public ParallaxAdjustLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ParallaxAdjustLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setWallpaper4dRenderer(Wallpaper4dRenderer renderer) {
        this.mWallpaper4dRenderer = renderer;
        Wallpaper wallpaper = renderer.getWallpaper();
        // The callback receives the stored copy of the wallpaper. Any saved extra is merged into
        // the renderer's wallpaper before the widgets are filled.
        WallpaperDataManager.loadWallpaper(wallpaper.getResourceId(), new CommonResultCallback<Wallpaper>() {
            @Override
            public void onResult(Exception e, Wallpaper result) {
                if (result != null) {
                    wallpaper.updateExtra(result.getExtraJsonObject());
                }
                mExtraJson = wallpaper.getExtraJsonObject();
                // The "speed" key is taken as the sign that a full parameter set was saved.
                // Without it, every value comes from the renderer defaults.
                if (mExtraJson == null || !mExtraJson.has("speed")) {
                    mExtraJson = renderer.getDefaultParams();
                }
                // Each fraction is multiplied by the slider max and cut down to an int. For
                // example, the fallback bg_scale of 0.3 with a max of 100 gives progress 30. These
                // setProgress calls report fromUser as false, so they write into mExtraJson but do
                // not update the renderer.
                mBackgroundScale.setProgress((int) (mExtraJson.optDouble("bg_scale", 0.3f) * mBackgroundScale.getMax()));
                mBackgroundOffset.setProgress((int) (mExtraJson.optDouble("bg_offset", 0.6f) * mBackgroundOffset.getMax()));
                mLayerScale.setProgress((int) (mExtraJson.optDouble("layer_scale", 0.3f) * mLayerScale.getMax()));
                mLayerOffset.setProgress((int) (mExtraJson.optDouble("layer_offset", 0.6f) * mLayerOffset.getMax()));
                // When a key is missing, its fallback comes from the renderer's own defaults and
                // not from a fixed number.
                mSize.setProgress((int) (mExtraJson.optDouble("size", renderer.getDefaultParams().optDouble("size")) * mSize.getMax()));
                mSpeed.setProgress((int) (mExtraJson.optDouble("speed", renderer.getDefaultParams().optDouble("speed")) * mSize.getMax()));

                mAnimationCheckBox.setChecked(mExtraJson.optBoolean("bg_anim", false));
                mFollowCheckBox.setChecked(mExtraJson.optBoolean("bg_follow", false));

                wallpaper.getParallaxSource();

                // Tip not shown yet: show the adjust layout
                if (!mPreferences.getBoolean("tiped", false)) {
                    // Sets a flag on the wallpaper and makes this panel visible, so the tip can be
                    // seen while the "tiped" preference is still false.
                    wallpaper.showAdjust = true;
                    ParallaxAdjustLayout.this.setVisibility(VISIBLE);
                }
            }
        });

    }

    private void init() {
        if (getChildCount() > 0) {
            return;
        }
        inflate(getContext(), R.layout.wallpaper_parallax_adjust_layout, this);

        // The "tiped" flag in this preferences file decides whether init shows the tip or the
        // controls, and hideTip sets it to true.
        mPreferences = getContext().getSharedPreferences("parallaxAdjustLayout", Context.MODE_PRIVATE);

        mAdjustLayout = findViewById(R.id.scrollView2);
        mTipLayout = findViewById(R.id.tip_layout);

        if (!mPreferences.getBoolean("tiped", false)) {
            mTipLayout.setVisibility(VISIBLE);
            mAdjustLayout.setVisibility(GONE);
            final ImageView phone = findViewById(R.id.phone);
            Button button = findViewById(R.id.button);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTip();
                }
            });
            // Keeps the animator in a field so that hideTip and the detach and attach callbacks
            // can stop or restart it. One cycle goes from -1 to 1 and back over 2000 ms, which
            // rocks the phone between -40 and +40 degrees.
            ValueAnimator valueAnimator = mPhoneAnimator = ValueAnimator.ofFloat(-1f, 1f, -1f);
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.setRepeatMode(ValueAnimator.RESTART);
            valueAnimator.setDuration(2000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    isAttachedToWindow();
                    float f = (float) animation.getAnimatedValue();
                    phone.setRotation(40f * f);
                }
            });
            valueAnimator.start();

            // Hides the tip automatically if the button has not been pressed within five seconds.
            // Both paths call hideTip.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideTip();
                }
            }, 5000);
        } else {
            mTipLayout.setVisibility(GONE);
            mAdjustLayout.setVisibility(VISIBLE);
        }

        mAnimationCheckBox = findViewById(R.id.animator);
        mFollowCheckBox = findViewById(R.id.follow);
        mBackgroundScale = findViewById(R.id.seekBar_bg_scale);
        mBackgroundOffset = findViewById(R.id.seekBar_bg_offset);
        mLayerScale = findViewById(R.id.seekBar_layer_scale);
        mLayerOffset = findViewById(R.id.seekBar_layer_offset);
        mSize = findViewById(R.id.seek_bar_size);
        mSpeed = findViewById(R.id.seekBar_speed);

        // All six sliders share this class as their listener, and onProgressChanged tells them
        // apart by the SeekBar instance.
        mBackgroundScale.setOnSeekBarChangeListener(this);
        mBackgroundOffset.setOnSeekBarChangeListener(this);
        mLayerScale.setOnSeekBarChangeListener(this);
        mLayerOffset.setOnSeekBarChangeListener(this);
        mSize.setOnSeekBarChangeListener(this);
        mSpeed.setOnSeekBarChangeListener(this);

        // Pushes the renderer defaults to the renderer and stores them, then re-runs
        // setWallpaper4dRenderer to reload the stored values into the widgets.
        findViewById(R.id.button_reset).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mExtraJson = mWallpaper4dRenderer.getDefaultParams();
                updateRender();
                WallpaperDataManager.updateWallpaperExtra(mWallpaper4dRenderer.getWallpaper());
                setWallpaper4dRenderer(mWallpaper4dRenderer);
            }
        });

        mAnimationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // A checkbox can change before the stored parameters are loaded, and this
                    // check ignores it.
                    if (mExtraJson == null) {
                        return;
                    }
                    mExtraJson.put("bg_anim", isChecked);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateRender();
            }
        });
        mFollowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (mExtraJson == null) {
                        return;
                    }
                    mExtraJson.put("bg_follow", isChecked);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateRender();

            }
        });
    }

    /**
     * Stops the phone animation and shows the controls. It records that the tip was seen, clears
     * the wallpaper's showAdjust flag and makes the whole panel invisible. After that it shrinks
     * and fades the tip from full size to zero and then removes it from the layout. It needs
     * mWallpaper4dRenderer to be set already.
     */
    private void hideTip() {
        if (mPhoneAnimator != null) {
            mPhoneAnimator.cancel();
            mPhoneAnimator = null;
        }
        mAdjustLayout.setVisibility(VISIBLE);
        mPreferences.edit().putBoolean("tiped", true).apply();
        Wallpaper wallpaper = mWallpaper4dRenderer.getWallpaper();
        if (wallpaper != null) {
            wallpaper.showAdjust = false;
            setVisibility(INVISIBLE);
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                mTipLayout.setScaleX(1 - f);
                mTipLayout.setScaleY(1 - f);
                mTipLayout.setAlpha(1 - f);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mTipLayout.setVisibility(GONE);
            }
        });
        animator.start();
    }

    /**
     * Turns the slider position into a fraction and stores it under the slider's key. This happens
     * for changes from code as well. Only changes the user makes are pushed to the renderer.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Wallpaper wallpaper = mWallpaper4dRenderer.getWallpaper();
        if (wallpaper == null) {
            return;
        }

        if (mExtraJson == null) {
            return;
        }

        float f = progress * 1f / seekBar.getMax();
        try {
            if (seekBar == mBackgroundScale) {
                mExtraJson.put("bg_scale", f);
            } else if (seekBar == mBackgroundOffset) {
                mExtraJson.put("bg_offset", f);
            } else if (seekBar == mLayerScale) {
                // The layer scale slider writes its value to bg_scale too, so a layer change
                // replaces any background scale that was set before.
                mExtraJson.put("layer_scale", f);
                mExtraJson.put("bg_scale", f);
            } else if (seekBar == mLayerOffset) {
                mExtraJson.put("layer_offset", f);
                mExtraJson.put("bg_offset", f);
            } else if (seekBar == mSize) {
                mExtraJson.put("size", f);
            } else if (seekBar == mSpeed) {
                // Clamps speed to between 0.01 and 0.9. For example, progress 0 is stored as 0.01,
                // and the full slider is stored as 0.9 instead of 1.0.
                f = Math.max(0.01f, Math.min(f, 0.9f));
                mExtraJson.put("speed", f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fromUser) {
            updateRender();
        }
    }

    /**
     * Copies mExtraJson into the wallpaper and into the renderer right away, so the live view
     * changes while the slider is still being dragged.
     */
    private void updateRender() {
        final Wallpaper wallpaper = mWallpaper4dRenderer.getWallpaper();
        if (wallpaper == null) {
            return;
        }
        wallpaper.updateExtra(mExtraJson);
        mWallpaper4dRenderer.updateParams(mExtraJson);

        // Debounce persisting the extra params
        if (mUpdateParamsRunnable != null) {
            removeCallbacks(mUpdateParamsRunnable);
        }
        // When a slider is dragged quickly, each call cancels the write that is still waiting.
        // Only one database write runs, one second after the last change.
        postDelayed(mUpdateParamsRunnable = new Runnable() {
            @Override
            public void run() {
                WallpaperDataManager.updateWallpaperExtra(wallpaper);
            }
        }, 1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animation is cancelled when the view is detached, so it starts again here when the
        // view comes back. After hideTip the field is null and nothing restarts.
        if (mPhoneAnimator != null && !mPhoneAnimator.isStarted()) {
            mPhoneAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mPhoneAnimator != null) {
            mPhoneAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
