/*
 * Shows a Unity scene as the wallpaper by hosting a UnityPlayer inside the wallpaper engine and
 * feeding it the engine's surface, visibility, touches and configuration changes.
 * createUnityPlayer builds the player on a bare Activity whose context, window manager, window and
 * application are filled in by reflection. onCreate creates the player once and registers
 * screen-state, query and command callbacks. It then selects the scene through updateRender and
 * attaches a SurfaceHolder callback that attaches the player to the surface when it appears and
 * detaches it when it goes. updateRender passes the scene path, scene name and preview flag to
 * WallpaperConfig, then signals an engine update.
 */
package motivation.reflectly.real4dwallpaper.services.renderer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.orhanobut.logger.Logger;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerWrap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import lib.common.media.ResultCallback;
import lib.common.media.ResultLoadCallback;
import lib.common.media.WallpaperConfig;

import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.utils.ScreenListener;
import motivation.reflectly.real4dwallpaper.utils.WindowProxy;

import org.json.JSONObject;

public class DynamicRenderer extends AppWallpaperService.WallpaperRender implements IUnityPlayerLifecycleEvents {
    private UnityPlayer mUnityPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        // Player and callback setup run only while no player exists; if creation returned no
        // player, the whole block runs again on the next onCreate.
        if (mUnityPlayer == null) {
            mUnityPlayer = createUnityPlayer(this).unityPlayer;
            mScreenListener = new ScreenListener(Real4dApplication.current());
            // Screen on, screen off and unlock all send the same fixed message to Unity's Canvas
            // object, so the message does not say which event happened; the lock state is
            // available through the isLockScreen query below.
            mScreenListener.begin(new ScreenListener.ScreenStateListener() {
                @Override
                public void onScreenOn() {
                    notifyUnity();
                }

                @Override
                public void onScreenOff() {
                    notifyUnity();
                }

                @Override
                public void onUserPresent() {
                    notifyUnity();
                }

                private void notifyUnity() {
                    UnityPlayer.UnitySendMessage("Canvas", "OnFromAndroidMessage", "来自Android 的消息");
                }
            });

            WallpaperConfig.setResultLoadCallback(new ResultLoadCallback() {
                @Override
                public String getResult(String command) {
                    // Answers "true" while the screen is off and "false" while it is on; any other
                    // command gets null.
                    if (TextUtils.equals(command, "isLockScreen")) {
                        return String.valueOf(!mScreenListener.isScreenOn());
                    }
                    return null;
                }
            });

            WallpaperConfig.setCommandCallback(new ResultCallback() {
                @Override
                public void onResult(String path) {
                    // Only onClickDeskThemeButton is handled; every other path is ignored.
                    if (TextUtils.equals(path, "onClickDeskThemeButton")) {
                        AppWallpaperService.onThemeButtonClick();
                    }
                }
            });
        }
        if (mUnityPlayer != null) {
            mUnityPlayer.requestFocus();
        }
        updateRender();
        // addCallback below does not replay surfaceCreated for a surface that already exists, so
        // in that case the player is resumed and attached here directly.
        if (getSurfaceHolder().getSurface().isValid()) {
            if (mUnityPlayer != null) {
                mUnityPlayer.resume();
                mUnityPlayer.displayChanged(0, getSurfaceHolder().getSurface());
            }
            if (mUnityPlayer != null) {
                mUnityPlayer.displayChanged(0, getSurfaceHolder().getSurface());
                mUnityPlayer.windowFocusChanged(true);
            }
        }
        SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.d(isPreview() + " surfaceCreated " + mUnityPlayer);
                if (mUnityPlayer != null) {
                    mUnityPlayer.resume();
                    mUnityPlayer.displayChanged(0, holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.d(isPreview() + " surfaceChanged " + mUnityPlayer);
                if (mUnityPlayer != null) {
                    mUnityPlayer.displayChanged(0, holder.getSurface());
                    mUnityPlayer.windowFocusChanged(true);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.d(isPreview() + " surfaceDestroyed " + mUnityPlayer);
                if (mUnityPlayer != null) {
                    try {
                        // Reads UnityPlayer's private mGlView by reflection and removes that view
                        // from its parent; if this fails it is logged and the pause still happens.
                        Field mGlView = UnityPlayer.class.getDeclaredField("mGlView");
                        mGlView.setAccessible(true);
                        View surfaceView = (View) mGlView.get(mUnityPlayer);
                        if (surfaceView != null) {
                            ViewParent parent = surfaceView.getParent();
                            if (parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(surfaceView);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mUnityPlayer.pause();
                    // Passing null leaves the player with no surface until surfaceCreated attaches
                    // the next one.
                    mUnityPlayer.displayChanged(0, null);

                }
            }
        };
        // Removes the callback from an earlier onCreate, so only one callback of this renderer
        // stays on the holder.
        if (this.mCallback != null) {
            getSurfaceHolder().removeCallback(this.mCallback);
        }
        this.mCallback = callback;
        getSurfaceHolder().addCallback(callback);
    }

    private SurfaceHolder.Callback mCallback;
    private ScreenListener mScreenListener;

    @Override
    public void onDestroy() {
        AppWallpaperService.restart();
        super.onDestroy();
    }

    @Override
    public void onUnityPlayerUnloaded() {

    }

    @Override
    public void onUnityPlayerQuitted() {

    }

    @Override
    public void updateRender() {
        try {
            // A null wallpaper or extra, or malformed JSON, is caught below, and the preview flag
            // and update signal are still sent.
            JSONObject extraJson = new JSONObject(wallpaper.getExtra());
            String sceneName = extraJson.optString("sceneName");
            WallpaperConfig.setCurrentScene(wallpaper.getScenePath(), sceneName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WallpaperConfig.setIsPreview(isPreview());
        WallpaperConfig.notifyEngineUpdate();
    }


    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (mUnityPlayer != null) {
            // Hidden pauses the player; shown resumes it and gives it window focus again.
            if (!visible) {
                mUnityPlayer.pause();
            } else {
                mUnityPlayer.resume();
                mUnityPlayer.windowFocusChanged(true);
            }
        }
    }


    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (mUnityPlayer != null) {
            mUnityPlayer.injectEvent(event);
        }
    }

    @Override
    public void configurationChanged(Configuration newConfig) {
        super.configurationChanged(newConfig);
        if (mUnityPlayer != null) {
            mUnityPlayer.configurationChanged(newConfig);
        }
    }

    /**
     * Both fields can be set at once, since a player may be created and still carry the
     * unsupported-hardware exception.
     */
    public static class UnityPlayerResultWrap {
        public UnityPlayer unityPlayer;
        public Exception exception;
    }

    public static UnityPlayerResultWrap createUnityPlayer(IUnityPlayerLifecycleEvents player) {
        return createUnityPlayer(false, player);
    }

    /**
     * isWrap selects UnityPlayerWrap instead of UnityPlayer; the one-argument overload always uses
     * plain UnityPlayer.
     */
    public static UnityPlayerResultWrap createUnityPlayer(boolean isWrap, IUnityPlayerLifecycleEvents player) {
        Context context = Real4dApplication.current();
        // An empty Activity subclass created with new rather than started by the system; the
        // reflective steps below give it the base context, window manager, window and application
        // an Activity normally gets when attached.
        Activity activity = new Activity() {
        };
        activity.setIntent(new Intent());
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowProxy window = new WindowProxy(context, null);
        try {
            // Each field is set in its own try, so one failure does not stop the rest; if
            // attachBaseContext cannot be invoked, the context is written straight into
            // ContextWrapper.mBase, and the outer catch covers a failure of that fallback.
            try {
                Method attachBaseContext = Activity.class.getDeclaredMethod("attachBaseContext", Context.class);
                attachBaseContext.setAccessible(true);
                attachBaseContext.invoke(activity, Real4dApplication.current());

            } catch (Exception e) {
                e.printStackTrace();
                Field mBase = ContextWrapper.class.getDeclaredField("mBase");
                mBase.setAccessible(true);
                mBase.set(activity, context);
            }
            try {
                Field mWindowManager = Activity.class.getDeclaredField("mWindowManager");
                mWindowManager.setAccessible(true);
                mWindowManager.set(activity, manager);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Field mWindow = Activity.class.getDeclaredField("mWindow");
                mWindow.setAccessible(true);
                mWindow.set(activity, window);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Field mApplication = Activity.class.getDeclaredField("mApplication");
                mApplication.setAccessible(true);
                mApplication.set(activity, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.getApplication();
        try {
            UnityPlayer unityPlayer;
            // If the constructor throws, the catch below returns a result holding the exception
            // and no player.
            if (isWrap) {
                unityPlayer = new UnityPlayerWrap(activity, player);
            } else {
                unityPlayer = new UnityPlayer(activity, player);
            }
            unityPlayer.requestFocus();
            UnityPlayerResultWrap resultWrap = new UnityPlayerResultWrap();
            resultWrap.unityPlayer = unityPlayer;
            try {
                // Calls static method c of com.unity3d.player.j; a false result sets the
                // unsupported-hardware exception, and a failure to make the call is ignored here
                // but logged on the error path.
                Method method = Class.forName("com.unity3d.player.j").getDeclaredMethod("c");
                method.setAccessible(true);
                Boolean result = (Boolean) method.invoke(null);
                if (!result) {
                    resultWrap.exception = new Exception("Your hardware does not support this application.");
                }

            } catch (Exception e) {
            }

            return resultWrap;
        } catch (Exception e) {
            UnityPlayerResultWrap resultWrap = new UnityPlayerResultWrap();
            resultWrap.exception = e;
            try {
                Method method = Class.forName("com.unity3d.player.j").getDeclaredMethod("c");
                method.setAccessible(true);
                Boolean result = (Boolean) method.invoke(null);
                if (!result) {
                    resultWrap.exception = new Exception("Your hardware does not support this application.");
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return resultWrap;
        }
    }
}
