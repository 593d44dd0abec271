package motivation.reflectly.real4dwallpaper.live;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Binder;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.http.DownloadListener;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Plays the system's wallpaper host for a declared wallpaper service: binds it, attaches an engine
 * through the service's own IWallpaperService, gives the engine a surface whose frames land in a
 * bitmap, shows it, touches it and detaches it.
 */
public final class WallpaperHost {
    public final WallpaperService.Engine engine;
    public final FrameSurface surface = new FrameSurface();
    private final IWallpaperEngine system;

    private WallpaperHost(IWallpaperEngine system) throws Exception {
        this.system = system;
        engine = (WallpaperService.Engine) field(system, "mEngine");
    }

    /** Binds the service and attaches a home-screen (or preview) engine, shown with a surface. */
    public static WallpaperHost show(Class<? extends WallpaperService> type, boolean preview) throws Exception {
        WallpaperService service = Robolectric.buildService(type).create().get();
        IWallpaperEngine[] attached = new IWallpaperEngine[1];
        IWallpaperConnection connection = new IWallpaperConnection.Stub() {
            @Override
            public void attachEngine(IWallpaperEngine engine, int displayId) {
                attached[0] = engine;
            }

            @Override
            public void engineShown(IWallpaperEngine engine) {
            }

            @Override
            public android.os.ParcelFileDescriptor setWallpaper(String name) {
                return null;
            }

            @Override
            public void onWallpaperColorsChanged(android.app.WallpaperColors colors, int displayId) {
            }

            @Override
            public void onLocalWallpaperColorsChanged(android.graphics.RectF area, android.app.WallpaperColors colors, int displayId) {
            }
        };
        Display display = ShadowDisplay.getDefaultDisplay();
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview,
                        display.getWidth(), display.getHeight(), new Rect(), display.getDisplayId(), WallpaperManager.FLAG_SYSTEM, null);
        AppRunner.idle(100);
        WallpaperHost host = new WallpaperHost(attached[0]);
        // The window manager hands the engine a surface; here its frames are kept in a bitmap.
        ((BaseSurfaceHolder) host.engine.getSurfaceHolder()).mSurface = host.surface;
        host.system.setVisibility(true);
        AppRunner.idle(300);
        return host;
    }

    /** A tap at (x, y), as the system dispatches it to the wallpaper under the launcher. */
    public void tap(float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        system.dispatchPointer(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        system.dispatchPointer(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle(100);
    }

    public void detach() throws Exception {
        system.destroy();
        AppRunner.idle(100);
    }

    /** A wallpaper of the app's catalogue, with its files downloaded from the local server. */
    public static Wallpaper download(String id) {
        LocalServer.ensure();
        Wallpaper wallpaper = load(id);
        String[] result = new String[1];
        wallpaper.download(new DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int current) {
            }

            @Override
            public void onFinish(String path) {
                result[0] = "finished";
            }

            @Override
            public void onError(String msg) {
                result[0] = msg;
            }
        });
        AppRunner.idleUntil(() -> result[0] != null, 20000);
        if (!"finished".equals(result[0])) {
            throw new IllegalStateException(id + " not downloaded: " + result[0]);
        }
        // The thread that stored the file records the download in the DB after the finish.
        AppRunner.idleUntil(() -> !wallpaper.isDownloading, 10000);
        return wallpaper;
    }

    /** A wallpaper's row in the app's catalogue, read after the app's earlier DB tasks. */
    public static Wallpaper load(String id) {
        Wallpaper[] found = new Wallpaper[1];
        WallpaperDataManager.loadWallpaper(id, (e, wallpaper) -> found[0] = wallpaper);
        AppRunner.idleUntil(() -> found[0] != null, 10000);
        return found[0];
    }

    /** The renderer the engine chose (AppEngine.wallpaperRender). */
    public Object renderer() throws Exception {
        return field(engine, "wallpaperRender");
    }

    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The next frame the engine posts to its surface (waits up to 10 s, letting the app run). */
    public Bitmap nextFrame() {
        int seen = surface.posts;
        AppRunner.idleUntil(() -> surface.posts != seen, 10000);
        return surface.frame();
    }

    /** A surface whose posted frames are kept. */
    public static final class FrameSurface extends Surface {
        private Bitmap drawing;
        private Bitmap posted;
        private volatile int posts;
        private boolean released;

        @Override
        public boolean isValid() {
            return !released;
        }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            if (drawing == null) {
                drawing = Bitmap.createBitmap(dirty.width(), dirty.height(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(drawing);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            posted = drawing.copy(Bitmap.Config.ARGB_8888, false);
            posts++;
        }

        @Override
        public void release() {
            released = true;
        }

        synchronized Bitmap frame() {
            return posted;
        }
    }

    /**
     * Host fix: Robolectric's display reports no committed power state (0, unknown), and the
     * system shows a wallpaper only on a display that is on. Here the committed state is the
     * display's state.
     */
    @Implements(Display.class)
    public static class ShadowScreen extends ShadowDisplay {
        @RealObject
        Display display;

        @Implementation
        protected int getCommittedState() {
            return display.getState();
        }
    }
}
