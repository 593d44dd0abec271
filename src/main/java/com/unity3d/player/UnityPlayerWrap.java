package com.unity3d.player;

import android.content.Context;

import com.orhanobut.logger.Logger;

/**
 * The app's own UnityPlayer for previews embedded in the app's screens (SinglePreviewView, through
 * DynamicRenderer.createUnityPlayer(true, ..)). The wallpaper services run Unity in processes of
 * their own that they restart, and DynamicWallpaperPreviewActivity listens itself; an embedded
 * preview is created without a listener and is destroyed while the app goes on. So the wrap always
 * gives the player a listener: with none from the caller, unload and quit are only logged and
 * leave the app's process alone.
 */
public class UnityPlayerWrap extends UnityPlayer {

    public UnityPlayerWrap(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context, lifecycleEvents != null ? lifecycleEvents : new IUnityPlayerLifecycleEvents() {
            @Override
            public void onUnityPlayerUnloaded() {
                Logger.d("preview unity player unloaded");
            }

            @Override
            public void onUnityPlayerQuitted() {
                Logger.d("preview unity player quitted");
            }
        });
    }
}
