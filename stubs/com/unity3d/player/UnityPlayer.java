// Stand-in for the Unity player (unity-classes.jar, exported with a Unity project; no registry
// serves it). Not Unity's code: a plain FrameLayout that runs no engine and renders nothing. Its
// only child is mGlView, an empty SurfaceView (the app reads that private field by reflection to
// detach it). Lifecycle, surface, input and messages are accepted and dropped; the player never
// unloads or quits on its own, so the lifecycle listener is never called.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private final IUnityPlayerLifecycleEvents mLifecycleEvents;
    private View mGlView;
    private Surface mSurface;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        mLifecycleEvents = lifecycleEvents;
        mGlView = new SurfaceView(context);
        addView(mGlView);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mSurface = null;
        removeAllViews();
    }

    public void lowMemory() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public boolean displayChanged(int index, Surface surface) {
        mSurface = surface;
        return true;
    }

    public boolean injectEvent(MotionEvent event) {
        return true;
    }
}
