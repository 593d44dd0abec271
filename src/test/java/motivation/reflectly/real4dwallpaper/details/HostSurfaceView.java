/*
 * Robolectric shadow that gives a SurfaceView a holder backed by a real Surface. getHolder always
 * returns the one Holder; on the first attach a layout listener is added, and a layout with a
 * non-empty size that differs from the current frame resizes the holder. The first resize creates
 * an ImageReader and takes its Surface, fires surfaceCreated and then surfaceChanged; later
 * resizes fire only surfaceChanged. Canvas locking and posting go straight to the current Surface.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for a SurfaceView (tests only): the window system gives a SurfaceView a valid
 * Surface once it is laid out with a size, and tells its holder's callbacks (created, changed).
 * Robolectric's own holder has no Surface at all (getSurface() is null), which the app's
 * renderers cannot take. The Surface here is an ImageReader's (needs the NATIVE graphics mode).
 * Use with {@code @Config(shadows = HostSurfaceView.class)}.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    /**
     * The SurfaceView this shadow belongs to, injected by Robolectric.
     */
    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();
    /**
     * Stays true after the first attach, so a view that is attached again doesn't get a second
     * layout listener.
     */
    private boolean listening;

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        if (listening) {
            return;
        }
        listening = true;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Skips zero-size layouts and unchanged sizes: a layout at 0,0,1080,1920 resizes
                // to 1080x1920, and a repeat with the same size fires nothing.
                if (r > l && b > t && !holder.frame.equals(new Rect(0, 0, r - l, b - t))) {
                    holder.resize(r - l, b - t);
                }
            }
        });
    }

    static class Holder implements SurfaceHolder {
        final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
        final Rect frame = new Rect();
        ImageReader reader;
        /**
         * Until the first resize this is a plain Surface with no ImageReader behind it.
         */
        Surface surface = new Surface();

        void resize(int width, int height) {
            // Checked before frame.set, since afterwards the frame is no longer empty; only the
            // first non-empty size counts as creation.
            boolean created = frame.isEmpty();
            frame.set(0, 0, width, height);
            if (created) {
                // An RGBA_8888 reader with at most 2 images in use at a time, sized to the first
                // frame.
                reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                surface = reader.getSurface();
                // The copy-on-write set lets a callback add or remove callbacks while this loop
                // runs.
                for (Callback callback : callbacks) {
                    callback.surfaceCreated(this);
                }
            }
            for (Callback callback : callbacks) {
                callback.surfaceChanged(this, 1, width, height);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            // Always false, because resize reports creation through the callbacks in one step.
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return surface.lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return surface.lockCanvas(dirty);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            surface.unlockCanvasAndPost(canvas);
        }

        @Override
        public Rect getSurfaceFrame() {
            // Returns a copy, so callers cannot change the holder's frame.
            return new Rect(frame);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
