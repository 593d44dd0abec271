package motivation.reflectly.real4dwallpaper.live;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.WindowManager;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        AppWallpaperService service = Robolectric.buildService(AppWallpaperService.class).create().get();
        IBinder b = service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE));
        final IWallpaperEngine[] eng = new IWallpaperEngine[1];
        IWallpaperConnection conn = new IWallpaperConnection.Stub() {
            public void attachEngine(IWallpaperEngine e, int d) { eng[0] = e; System.out.println("attachEngine " + e); }
            public void engineShown(IWallpaperEngine e) { System.out.println("shown"); }
            public android.os.ParcelFileDescriptor setWallpaper(String n) { return null; }
            public void onWallpaperColorsChanged(android.app.WallpaperColors c, int d) {}
            public void onLocalWallpaperColorsChanged(android.graphics.RectF a, android.app.WallpaperColors c, int d) {}
        };
        IWallpaperService.Stub.asInterface(b).attach(conn, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 1080, 1920, new Rect(), 0, 1, null);
        AppRunner.idle(500);
        System.out.println("engine=" + eng[0]);
        eng[0].setVisibility(true);
        AppRunner.idle(500);
    }
}
