/*
 * Shows a wallpaper preview using four stacked full-size children: a video view, a surface for the
 * 3D renderer, a frame for canvas adjust layouts, and a thumbnail drawn on top. The wallpaper's
 * resource mode decides which child is visible. setWallpaper must come first, because it stores
 * the wallpaper that preview, showAdjust, onResume and createPreviewThumbnail read, and it loads
 * the thumbnail through Glide. preview() then starts video playback, the renderer, or an adjust
 * layout built by reflection, and hides the thumbnail once content is ready. onResume and onPause
 * forward lifecycle events, and stop and release tear down the renderer and video; release also
 * runs on detach.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import lib.common.media.utils.BitmapUtils;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.BaseAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.FineRainAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.FireworksAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.MagicLineAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.ParallaxAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.RainSnowAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.adjust.ScreenGradientAdjustLayout;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.preview.BasePreviewView;
import motivation.reflectly.real4dwallpaper.services.gpuimage.Wallpaper4dRenderer;
import motivation.reflectly.real4dwallpaper.utils.AlertDialog;
import motivation.reflectly.real4dwallpaper.utils.AppImageLoader;
import motivation.reflectly.real4dwallpaper.utils.Real4dToast;
import motivation.reflectly.real4dwallpaper.view.FullVideoView;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewView extends FrameLayout {
    SurfaceView m3dPreview;
    FrameLayout mCustomLayout;
    FullVideoView mVideoView;
    ImageView mThumbnail;
    Wallpaper mWallpaper;
    Wallpaper4dRenderer mRenderer;
    /**
     * Maps the "customName" from a canvas wallpaper's extra JSON to the adjust layout class that
     * preview() builds. init fills it with five entries, and a name with no entry makes preview()
     * show an error dialog.
     */
    HashMap<String, Class<? extends BaseAdjustLayout>> _adjustLayout = new HashMap<>();

    public PreviewView(Context context) {
        super(context);
        init();
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returns at once if the video view already exists, so a repeated call adds no duplicate
     * children. Children draw in the order they are added, so the thumbnail, added last, covers
     * the other three until it is hidden.
     */
    private void init() {
        if (mVideoView != null) return;
        mVideoView = new FullVideoView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        addView(mVideoView, lp);
        m3dPreview = new SurfaceView(getContext());
        addView(m3dPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCustomLayout = new FrameLayout(getContext());
        addView(mCustomLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mThumbnail = new ImageView(getContext());
        mThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mThumbnail, lp1);
        // Only the thumbnail starts visible; preview() chooses which of the other three to show.
        m3dPreview.setVisibility(GONE);
        mVideoView.setVisibility(GONE);
        mCustomLayout.setVisibility(GONE);
        /*-----------------------------custom preview adjust layout-------------------------------------------*/
        registerAdjust("ScreenGradient", ScreenGradientAdjustLayout.class);
        registerAdjust("MagicLine", MagicLineAdjustLayout.class);
        registerAdjust("Fireworks", FireworksAdjustLayout.class);
        registerAdjust("FineRain", FineRainAdjustLayout.class);
        registerAdjust("RainSnow", RainSnowAdjustLayout.class);
    }

    private void registerAdjust(String customName, Class<? extends BaseAdjustLayout> cls) {
        _adjustLayout.put(customName, cls);
    }

    /**
     * Writes the current preview frame into the app's files directory, named after the last
     * segment of the thumbnail path; for example, "a/b/x.png" becomes filesDir + "/x.png". 3D
     * modes copy pixels from the SurfaceView, whose surface content is not part of a view's
     * drawing cache. Other modes take a snapshot of mCustomLayout instead.
     */
    public void createPreviewThumbnail() {
        if (mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_PARALLAX_3D || mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_NORMAL_3D) {
            // If the surface has not been laid out, its width or height is 0, and createBitmap
            // throws IllegalArgumentException.
            final Bitmap bitmap = Bitmap.createBitmap(m3dPreview.getWidth(), m3dPreview.getHeight(), Bitmap.Config.ARGB_8888);
            // PixelCopy is available only from API 24, so on older releases nothing is saved for
            // 3D modes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The copy is asynchronous and its result is delivered through new Handler(),
                // which binds to the calling thread's looper; callers must therefore be on a
                // looper thread such as the main thread.
                PixelCopy.request(m3dPreview, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        if (copyResult == PixelCopy.SUCCESS) {
                            String dirPath = getContext().getFilesDir().getAbsolutePath();
                            File file = new File(mWallpaper.getThumbnail());
                            String fileName = file.getName();
                            BitmapUtils.saveIconBitmap(bitmap, dirPath + "/" + fileName);
                        } else {
                            Real4dToast.toast("copy pixel fail");
                        }
                    }
                }, new Handler());
            }
        } else {
            // This path is synchronous, and a null snapshot, for example from a zero-sized layout,
            // skips the save.
            Bitmap cacheBitmap = getBitmapByViewCache(mCustomLayout);
            String dirPath = getContext().getFilesDir().getAbsolutePath();
            File file = new File(mWallpaper.getThumbnail());
            String fileName = file.getName();
            if (cacheBitmap != null)
                BitmapUtils.saveIconBitmap(cacheBitmap, dirPath + "/" + fileName);
        }
    }

    /**
     * Returns a copy because destroyDrawingCache below frees the cached bitmap; returns null when
     * no cache could be built.
     */
    private Bitmap getBitmapByViewCache(View view) {
        // 设置可以获取View的cache
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
        Bitmap cacheBitmap = null;
        Bitmap cache_Bitmap = view.getDrawingCache();
        if (cache_Bitmap != null && !cache_Bitmap.isRecycled()) {
            cacheBitmap = Bitmap.createBitmap(cache_Bitmap);
        }
        // Clears the cache and turns caching off again, so the view draws normally afterwards.
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(false);
        return cacheBitmap;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    /**
     * True from preview() until stop() or release(); the video loop and the first-frame callback
     * check it so they do nothing after a stop.
     */
    boolean mIsPreviewing;
    /**
     * Created on the first rendered 3D frame, then kept as a child and reused by later previews.
     */
    ParallaxAdjustLayout mParallaxAdjustLayout;

    /**
     * With true, shows the parallax overlay only in the 3D modes and the canvas layout's
     * adjust_preview_hide_layout only in canvas mode; false hides both. INVISIBLE keeps their
     * layout space, and passing true requires mWallpaper to be set.
     */
    public void showAdjust(boolean showAdjust) {
        if (showAdjust) {
            if (mParallaxAdjustLayout != null) {
                if (mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_NORMAL_3D || mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_PARALLAX_3D) {
                    mParallaxAdjustLayout.setVisibility(VISIBLE);
                } else
                    mParallaxAdjustLayout.setVisibility(INVISIBLE);
            }
            if (mCustomLayout != null) {
                // Searches the adjust layout that preview() added; if no child has this id,
                // nothing changes.
                View _ahl = mCustomLayout.findViewById(R.id.adjust_preview_hide_layout);
                if (_ahl != null) {
                    if (mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_CANVAS) {
                        _ahl.setVisibility(VISIBLE);
                    } else _ahl.setVisibility(INVISIBLE);
                }
            }
        } else {
            if (mParallaxAdjustLayout != null) {
                mParallaxAdjustLayout.setVisibility(INVISIBLE);
            }
            if (mCustomLayout != null) {
                View _ahl = mCustomLayout.findViewById(R.id.adjust_preview_hide_layout);
                if (_ahl != null) {
                    _ahl.setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * Resets the view to a thumbnail-only state and loads the image. Only visibility changes here:
     * a running video or renderer is left for stop() to end.
     */
    public void setWallpaper(Wallpaper wallpaper) {
        this.mWallpaper = wallpaper;
        m3dPreview.setVisibility(GONE);
        mVideoView.setVisibility(GONE);
        mCustomLayout.setVisibility(GONE);
        mThumbnail.setVisibility(VISIBLE);
        // A downloaded static wallpaper loads from its local file, with the current drawable as
        // placeholder so the old image stays until the new one arrives.
        if (wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_STATIC && wallpaper.isDownloaded()) {
            Glide.with(this)
                    .load(new File(wallpaper.getImagePath()))
                    .placeholder(mThumbnail.getDrawable())
                    .into(mThumbnail);
        } else {
            Object loadObj;
            // Wallpapers with a special id load the thumbnail URL with a fixed set of request
            // headers attached through GlideUrl; all others get their URL from
            // AppImageLoader.getLoadUrl.
            if (!TextUtils.isEmpty(wallpaper.getSpecialId())) {
                LazyHeaders headers = new LazyHeaders.Builder()
                        .addHeader("Accept", "image/*;q=0.8")
                        .addHeader("Accept-Encoding", "gzip, deflate")
                        .addHeader("Accept-Language", "zh-cn")
                        .addHeader("Connection", "close")
                        .addHeader("Host", "wallpapers.claritywallpaper.com")
                        .addHeader("User-Agent", "Clarity/2 CFNetwork/1240.0.4 Darwin/20.5.0")
                        .build();
                GlideUrl url = new GlideUrl(wallpaper.getThumbnail(), headers);
                loadObj = url;
            } else {
                loadObj = AppImageLoader.getLoadUrl(wallpaper.getThumbnail());
            }
            Glide.with(mThumbnail)
                    .load(loadObj)
                    .placeholder(R.color.black)
                    .into(mThumbnail);
        }
    }

    public void preview() {
        mIsPreviewing = true;
        mThumbnail.setVisibility(VISIBLE);
        // The thumbnail stays on top of whichever child is shown until that child signals content;
        // a mode matching none of these three leaves only the thumbnail visible.
        m3dPreview.setVisibility(mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_PARALLAX_3D || mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_NORMAL_3D ? VISIBLE : GONE);
        mVideoView.setVisibility(mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_VIDEO ? VISIBLE : GONE);
        mCustomLayout.setVisibility(mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_CANVAS ? VISIBLE : GONE);

        // Stops any earlier playback before the video view gets a new source.
        if (mVideoView != null) mVideoView.stopPlayback();
        if (mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_VIDEO) {
            mVideoView.testWallpaperSupport(mWallpaper);
            mVideoView.setVideoURI(Uri.fromFile(new File(mWallpaper.getVideoPath())));
            // Loops the video by restarting it on completion, but only while a preview is running.
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mIsPreviewing)
                        mVideoView.start();
                }
            });
            mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Hides the thumbnail only once the first video frame renders, so something is
                    // always on screen. Returning false leaves the event unhandled.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        mThumbnail.setVisibility(INVISIBLE);
                    }
                    return false;
                }
            });
            mVideoView.start();
        } else if (mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_NORMAL_3D || mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_PARALLAX_3D) {
            // One renderer is bound to the surface holder per preview session; stop and release
            // destroy it and set it to null, so the next preview creates a fresh one.
            if (mRenderer == null) {
                mRenderer = new Wallpaper4dRenderer(getContext(), m3dPreview.getHolder(), false);
                mRenderer.isPreview = true;
            }
            // Start time, used only for the log line that reports how long the first frame took.
            final long start = System.currentTimeMillis();
            mRenderer.setOnRendererListener(new Wallpaper4dRenderer.OnRendererListener() {
                @Override
                public void onFirstFrame() {
                    Logger.d("第一帧 " + (System.currentTimeMillis() - start));
                    // Checks mIsPreviewing so that a frame arriving after stop() neither hides the
                    // thumbnail nor adds the overlay.
                    if (mIsPreviewing) {
                        mThumbnail.setVisibility(INVISIBLE);
                        if (mParallaxAdjustLayout == null) {
                            mParallaxAdjustLayout = new ParallaxAdjustLayout(getContext());
                            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            lp.gravity = Gravity.CENTER;
                            // Added after the thumbnail, so the overlay draws above every other
                            // child.
                            addView(mParallaxAdjustLayout, lp);
                        }
                        mParallaxAdjustLayout.setWallpaper4dRenderer(mRenderer);
                        // Called here rather than earlier because the overlay does not exist until
                        // the first frame.
                        showAdjust(mWallpaper.showAdjust);
                    }
                }
            });
            Logger.d("开启预览");
            // The listener is set before setWallpaper and start, so it is already in place when
            // frames begin.
            mRenderer.setWallpaper(mWallpaper);
            mRenderer.start();
        } else if (mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_CANVAS) {
            // Destroys the previous adjust layout's preview before removing it, because
            // removeAllViews alone does not call destroy.
            destroyCustomPreviews();
            mCustomLayout.removeAllViews();
            String extra = mWallpaper.getExtra();
            try {
                // The thumbnail is hidden before parsing. If extra is not valid JSON, the catch
                // below leaves the custom layout empty.
                mThumbnail.setVisibility(INVISIBLE);
                JSONObject json = new JSONObject(extra);
                // A missing key matches no registered class, which leads to the error dialog.
                String customName = json.optString("customName");
                Class<? extends BaseAdjustLayout> aClass = _adjustLayout.get(customName);
                if (aClass != null) {
                    try {
                        // Each registered class needs a constructor that takes only a Context. Any
                        // reflection or construction failure is printed, and the layout stays
                        // empty.
                        Constructor<?> constructor = aClass.getDeclaredConstructor(Context.class);
                        BaseAdjustLayout layout = (BaseAdjustLayout) constructor.newInstance(getContext());
                        layout.setWallpaper(mWallpaper);
                        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        mCustomLayout.addView(layout, lp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // When the name has no registered class, an error dialog is shown in place of
                    // a preview.
                    new AlertDialog(getContext())
                            .title("Error")
                            .message(R.string.preview_string_19)
                            .addPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after the adjust layout has been added, so showAdjust can find its hide layout.
            showAdjust(mWallpaper.showAdjust);
        }
    }

    /**
     * Resumes only what preview() started for the current mode, and only while previewing.
     */
    public void onResume() {
        if (mIsPreviewing) {
            if (mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_VIDEO) {
                mVideoView.start();
            } else if (mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_NORMAL_3D || mWallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_PARALLAX_3D) {
                mRenderer.resumeRenderer();
            }
        }
    }

    /**
     * Pauses whether or not a preview is running; the matching onResume restarts only when
     * mIsPreviewing is set.
     */
    public void onPause() {
        mVideoView.pause();
        if (mRenderer != null)
            mRenderer.pauseRenderer();
    }

    /**
     * Returns to showing the thumbnail. The listener is cleared before destroy so that no
     * first-frame callback reaches this view afterwards. The custom layout and parallax overlay
     * are left as they are.
     */
    public void stop() {
        mIsPreviewing = false;
        mThumbnail.setVisibility(VISIBLE);
        if (mRenderer != null) {
            mRenderer.setOnRendererListener(null);
            mRenderer.destroy();
            mRenderer = null;
        }
        mVideoView.stopPlayback();
        m3dPreview.setVisibility(GONE);
        mVideoView.setVisibility(GONE);
    }

    /**
     * Like stop, but it also destroys the custom previews and changes no visibility;
     * onDetachedFromWindow calls it.
     */
    public void release() {
        mIsPreviewing = false;
        mVideoView.stopPlayback();
        if (mRenderer != null) {
            mRenderer.setOnRendererListener(null);
            mRenderer.destroy();
            mRenderer = null;
        }
        if (mCustomLayout != null) {
            destroyCustomPreviews();
        }
    }

    /** Tears down the preview view held by each adjust layout in the custom canvas layout. */
    private void destroyCustomPreviews() {
        // Only BaseAdjustLayout children are touched, and they stay attached, so callers remove
        // them afterwards, as preview() does.
        for (int i = 0; i < mCustomLayout.getChildCount(); i++) {
            View child = mCustomLayout.getChildAt(i);
            if (child instanceof BaseAdjustLayout) {
                BasePreviewView baseView = ((BaseAdjustLayout) child).getBasePreviewView();
                if (baseView != null) {
                    baseView.destroy();
                }
            }
        }
    }
}
