package motivation.reflectly.real4dwallpaper.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.guide.PreviewViewDialog;
import motivation.reflectly.real4dwallpaper.view.SinglePreviewView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J44: the subscription screen's wallpaper list opens a tapped wallpaper in PreviewViewDialog,
 * which downloads it and shows it in its SinglePreviewView.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurfaceView.class)
public class PreviewViewDialogTest {

    @Test
    public void aWallpaperOfTheSubscriptionScreenOpensInTheSinglePreviewDialog() {
        Activity main = PreviewScreens.openMain();
        main.findViewById(R.id.imageView10).performClick();
        Activity subscription = AppRunner.follow(main);
        assertTrue(subscription instanceof SubscriptionActivity);
        RecyclerView wallpapers = subscription.findViewById(R.id.recyclerView);
        assertTrue(AppRunner.idleUntil(() -> wallpapers.getChildCount() > 0, 10000));
        wallpapers.getChildAt(0).performClick();

        PreviewViewDialog dialog = (PreviewViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppRunner.idleUntil(
                () -> new File(AppRunner.app().getFilesDir(), "wallpapers/w18/image.png").isFile(), 10000));
        AppRunner.idle(300);
        SinglePreviewView single = dialog.findViewById(R.id.previewView);
        assertEquals(View.VISIBLE, single.previewView.getVisibility());
        Bitmap bitmap = Bitmap.createBitmap(single.getWidth(), single.getHeight(), Bitmap.Config.ARGB_8888);
        single.draw(new Canvas(bitmap));
        assertEquals(Color.rgb(0, 200, 120), bitmap.getPixel(single.getWidth() / 2, single.getHeight() / 2));
    }
}
