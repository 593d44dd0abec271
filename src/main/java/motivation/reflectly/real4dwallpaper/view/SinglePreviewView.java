/*
 * A full-size frame that previews a wallpaper either through a PreviewView or through a Unity
 * player drawing into a SurfaceView, with a Glide-loaded thumbnail shown while a dynamic wallpaper
 * is not yet downloaded. setWallpaper chooses the path by resource mode, creates the needed child
 * on first use and hides the other one. On the dynamic path the player and surface callback are
 * set up once, and later calls only switch the scene. The callback ties the player to the
 * surface's lifecycle, touches are forwarded to the player, and release tears the player and
 * callback down.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import lib.common.media.WallpaperConfig;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.details.PreviewView;
import motivation.reflectly.real4dwallpaper.services.renderer.DynamicRenderer;
import motivation.reflectly.real4dwallpaper.utils.AppImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class SinglePreviewView extends FrameLayout {

    public PreviewView previewView;
    SurfaceView surfaceView;
    ImageView mThumbnail;


    public SinglePreviewView(Context context) {
        super(context);
        init();
    }

    public SinglePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SinglePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SinglePreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The thumbnail is added first, so children added later (preview or surface) draw above it
     * until bringToFront is called on it.
     */
    private void init() {
        mThumbnail = new ImageView(getContext());
        mThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // -1 is MATCH_PARENT for both width and height, so the child fills this frame.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-1,-1);
        this.addView(mThumbnail,fp);
    }

    Wallpaper wallpaper;
    public void setWallpaper(Wallpaper w) {
        Wallpaper old = this.wallpaper;
        this.wallpaper = w;
        // Every mode other than dynamic goes through the PreviewView, and its preview starts only
        // once the wallpaper is downloaded.
        if (w.getResourceMode() != Wallpaper.RESOURCE_MODE_DYNAMIC) {
            mThumbnail.setVisibility(View.GONE);
            if (previewView == null) {
                previewView = new PreviewView(getContext());
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-1,-1);
                this.addView(previewView,fp);
            }
            if (surfaceView != null) {
                surfaceView.setVisibility(View.GONE);
            }
            previewView.setVisibility(View.VISIBLE);
            previewView.setWallpaper(w);
            if (w.isDownloaded()) {
                previewView.preview();
            }
        } else {
            if (surfaceView == null) {
                surfaceView = new SurfaceView(getContext());
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-1,-1);
                this.addView(surfaceView,fp);
            }
            if (previewView != null) {previewView.setVisibility(View.GONE);}
            surfaceView.setVisibility(View.VISIBLE);
            mThumbnail.setVisibility(View.VISIBLE);
            Glide.with(mThumbnail).load(AppImageLoader.getLoadUrl(w.getThumbnail())).placeholder(R.drawable.image_loading_default).into(mThumbnail);

            initWallpaper(w);
        }

    }

    /**
     * A non-null callback marks that the player and callback already exist, so repeated calls skip
     * straight to updateScene. Because release clears the callback, the next dynamic wallpaper
     * builds a new player.
     */
    private void initWallpaper(Wallpaper w) {
        surfaceView.setVisibility(View.VISIBLE);

        if (callback != null) {
            updateScene(w);
            return;
        }

        mUnityPlayer = DynamicRenderer.createUnityPlayer(true,null).unityPlayer;

        callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                if (mUnityPlayer != null) {
                    mUnityPlayer.resume();
                    mUnityPlayer.displayChanged(0, surfaceHolder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                if (mUnityPlayer != null) {

                    mUnityPlayer.displayChanged(0, surfaceHolder.getSurface());
                    mUnityPlayer.windowFocusChanged(true);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                if(mUnityPlayer != null)
                {
                    // Detach Unity's internal GL view from its parent before pausing
                    try {
                        // Reflection reads Unity's private GL view and removes it from its parent
                        // before pausing. Any reflection failure is only printed, so pause and the
                        // display reset still run.
                        Field field = UnityPlayer.class.getDeclaredField("mGlView");
                        field.setAccessible(true);
                        View mGlView = (View) field.get(mUnityPlayer);
                        if (mGlView != null)
                        {
                            ViewParent parent = mGlView.getParent();
                            if (parent instanceof ViewGroup)
                            {
                                ((ViewGroup) parent).removeView(mGlView);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mUnityPlayer.pause();
                    // Passing a null surface detaches the player from the surface that is being
                    // destroyed.
                    mUnityPlayer.displayChanged(0, null);
                }
            }
        };

        surfaceView.getHolder().addCallback(callback);
        // If the surface already exists when the callback is added, surfaceCreated will not fire
        // for it, so the player is resumed and bound to it here.
        if (!surfaceView.getHolder().isCreating() && surfaceView.getHolder().getSurface().isValid()) {
            if (mUnityPlayer != null) {
                mUnityPlayer.resume();
                mUnityPlayer.displayChanged(0, surfaceView.getHolder().getSurface());
                mUnityPlayer.windowFocusChanged(true);
            }
        }

        updateScene(w);
    }

    private void updateScene(Wallpaper w) {
        try {
            if (w.isDownloaded()) {
                mThumbnail.setVisibility(View.GONE);
                // The extra string must parse as JSON; on a JSONException the scene is left
                // unchanged and the thumbnail keeps its current visibility. optString does not
                // throw when sceneName is missing.
                JSONObject extra = new JSONObject(w.getExtra());
                WallpaperConfig.setCurrentPreviewScene(w.getScenePath(),extra.optString("sceneName"));
                WallpaperConfig.setIsPreview(false);
                // The scene path, name and preview flag are set before the engine is notified, so
                // the update carries the new values.
                WallpaperConfig.notifyEngineUpdate();

            }else {
                // The SurfaceView was added after the thumbnail, so the thumbnail is raised to
                // cover it until the download finishes.
                mThumbnail.bringToFront();
                mThumbnail.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    SurfaceHolder.Callback callback;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mUnityPlayer != null)
        {
            // The event is already relative to this view, which the surface fills.
            mUnityPlayer.injectEvent(event);
        }
        // Every touch is consumed, even when no player exists.
        return true;
    }

    UnityPlayer mUnityPlayer;

    /**
     * The callback is removed before the player is destroyed, so a later surface destruction
     * cannot call into a destroyed player. Exceptions are only printed.
     */
    public void release() {
        try {
            if (previewView != null) {
                previewView.release();
            }
            if (surfaceView != null) {
                if (callback != null) {
                    surfaceView.getHolder().removeCallback(callback);
                }
                callback = null;
                surfaceView = null;
            }
            if (mUnityPlayer != null) {
                mUnityPlayer.destroy();
                // Clearing the field makes onTouchEvent and the surface callbacks skip the
                // destroyed player.
                mUnityPlayer = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
