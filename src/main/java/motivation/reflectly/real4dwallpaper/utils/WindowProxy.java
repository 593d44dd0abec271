/*
 * Stands in for a PhoneWindow with one FrameLayout, built on first use, that is both the decor and
 * the content parent, so every content call adds to or clears that one view. Besides the decor,
 * the only state is three plain values (status bar colour, navigation bar colour, volume stream),
 * which are stored and returned unchanged. Panel, feature, title, surface, input-queue and
 * hierarchy-state methods do nothing, and the dispatch methods report every event as unhandled.
 */
package motivation.reflectly.real4dwallpaper.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputQueue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Window of the bare Activity that DynamicRenderer builds to host a UnityPlayer inside the
 * wallpaper service, where there is no real activity window. It is never shown: it keeps its
 * content in a decor FrameLayout of its own so that getDecorView()/setContentView()/findViewById()
 * work, keeps the values set on it (bar colours, volume stream) and ignores panels, features and
 * key/touch dispatch, which a window without a screen never gets.
 * The second constructor argument is the Window.Callback that gets this window's events (what an
 * activity normally sets on its window); null for none.
 * Methods without @Override are hidden (@hide) abstract members of Window.
 */
public class WindowProxy extends Window {

    /**
     * Null until getDecorView first runs; peekDecorView, clearContentView and getCurrentFocus
     * treat null as no content.
     */
    private FrameLayout mDecor;
    private int mStatusBarColor;
    private int mNavigationBarColor;
    /**
     * Held only to be returned by getVolumeControlStream; 0 until set.
     */
    private int mVolumeControlStream;

    public WindowProxy(Context context, Object callback) {
        super(context);
        // A null or any other kind of object leaves the Window with no callback set.
        if (callback instanceof Window.Callback) {
            setCallback((Window.Callback) callback);
        }
    }

    @Override
    public View getDecorView() {
        if (mDecor == null) {
            mDecor = new FrameLayout(getContext());
            // The decor carries the content id itself, so a lookup of android.R.id.content finds
            // the decor, and added views sit directly beneath that id as an activity's content
            // does.
            mDecor.setId(android.R.id.content);
        }
        return mDecor;
    }

    @Override
    public View peekDecorView() {
        // Unlike getDecorView it never creates the decor, so it returns null before the first
        // content call.
        return mDecor;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Clearing first makes each setContentView replace earlier content instead of adding to
        // it; the inflated layout is attached straight to the decor.
        clearContentView();
        getLayoutInflater().inflate(layoutResID, (ViewGroup) getDecorView(), true);
    }

    @Override
    public void setContentView(View view) {
        // A bare view is given MATCH_PARENT in both directions, so it fills the decor.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        clearContentView();
        addContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        ((ViewGroup) getDecorView()).addView(view, params);
    }

    /**
     * Removes all children but keeps the decor, its id and its background; does nothing before the
     * decor exists.
     */
    public void clearContentView() {
        if (mDecor != null) {
            mDecor.removeAllViews();
        }
    }

    @Override
    public View getCurrentFocus() {
        // Searches the decor's tree for the focused view; null before any content exists.
        return mDecor == null ? null : mDecor.findFocus();
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        // Inflates with the context given to the constructor.
        return LayoutInflater.from(getContext());
    }

    @Override
    public boolean isFloating() {
        return false;
    }

    @Override
    public void takeSurface(SurfaceHolder.Callback2 callback) {
    }

    @Override
    public void takeInputQueue(InputQueue.Callback callback) {
    }

    public void alwaysReadCloseOnTouchAttr() {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setTitleColor(int textColor) {
    }

    @Override
    public void openPanel(int featureId, KeyEvent event) {
    }

    @Override
    public void closePanel(int featureId) {
    }

    @Override
    public void togglePanel(int featureId, KeyEvent event) {
    }

    @Override
    public void invalidatePanelMenu(int featureId) {
    }

    @Override
    public boolean performPanelShortcut(int featureId, int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean performPanelIdentifierAction(int featureId, int id, int flags) {
        return false;
    }

    @Override
    public void closeAllPanels() {
    }

    @Override
    public boolean performContextMenuIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        // Creates the decor if needed, so a background set before any content still applies to it.
        getDecorView().setBackground(drawable);
    }

    @Override
    public void setFeatureDrawableResource(int featureId, int resId) {
    }

    @Override
    public void setFeatureDrawableUri(int featureId, Uri uri) {
    }

    @Override
    public void setFeatureDrawable(int featureId, Drawable drawable) {
    }

    @Override
    public void setFeatureDrawableAlpha(int featureId, int alpha) {
    }

    @Override
    public void setFeatureInt(int featureId, int value) {
    }

    @Override
    public void takeKeyEvents(boolean get) {
    }

    @Override
    public boolean superDispatchKeyEvent(KeyEvent event) {
        // Returning false reports the event as not consumed; none of the superDispatch methods
        // pass anything to the decor.
        return false;
    }

    @Override
    public boolean superDispatchKeyShortcutEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean superDispatchTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean superDispatchTrackballEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean superDispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }

    @Override
    public Bundle saveHierarchyState() {
        // Nothing is saved, and restoreHierarchyState below ignores whatever bundle it gets.
        return null;
    }

    @Override
    public void restoreHierarchyState(Bundle savedInstanceState) {
    }

    @Override
    protected void onActive() {
    }

    @Override
    public void setChildDrawable(int featureId, Drawable drawable) {
    }

    @Override
    public void setChildInt(int featureId, int value) {
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void setVolumeControlStream(int streamType) {
        // Stored only so the getter returns it; no audio setting is changed.
        mVolumeControlStream = streamType;
    }

    @Override
    public int getVolumeControlStream() {
        return mVolumeControlStream;
    }

    @Override
    public int getStatusBarColor() {
        return mStatusBarColor;
    }

    @Override
    public void setStatusBarColor(int color) {
        mStatusBarColor = color;
    }

    @Override
    public int getNavigationBarColor() {
        return mNavigationBarColor;
    }

    @Override
    public void setNavigationBarColor(int color) {
        mNavigationBarColor = color;
    }

    public void setDecorCaptionShade(int decorCaptionShade) {
    }

    public void setResizingCaptionDrawable(Drawable drawable) {
    }

    public void onMultiWindowModeChanged() {
    }

    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    }
}
