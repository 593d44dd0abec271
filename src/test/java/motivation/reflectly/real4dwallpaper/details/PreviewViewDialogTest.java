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
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.guide.PreviewViewDialog;
import motivation.reflectly.real4dwallpaper.view.SinglePreviewView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The subscription screen's wallpaper list opens a tapped wallpaper in PreviewViewDialog,
 * which downloads it and shows it in its SinglePreviewView.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurfaceView.class)
public class PreviewViewDialogTest {

    @Test
    public void aWallpaperOfTheSubscriptionScreenOpensInTheSinglePreviewDialog() {
        Activity main = AppRunner.openMain();
        // The offer lists the main screen's last list, which the app keeps once the server's
        // recommend feed (w18 first) has arrived.
        AppRunner.idleUntil(() -> AppPreference.stringValue("main_fragment_last_data", "")
                .contains("\"resourceId\":\"w18\""), 10000);
        main.findViewById(R.id.imageView10).performClick();
        Activity subscription = AppRunner.follow(main);
        assertTrue(subscription instanceof SubscriptionActivity);
        RecyclerView wallpapers = subscription.findViewById(R.id.recyclerView);
        // The list starts scrolling by itself a while after it shows; the user taps its first wallpaper.
        assertTrue(AppRunner.idleUntil(() -> first(wallpapers) != null, 10000));
        first(wallpapers).performClick();

        PreviewViewDialog dialog = (PreviewViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppRunner.idleUntil(
                () -> new File(AppRunner.app().getFilesDir(), "wallpapers/w18/image.png").isFile(), 10000));
        SinglePreviewView single = dialog.findViewById(R.id.previewView);
        // Glide decodes the picture on threads of its own.
        AppRunner.idleUntil(() -> single.previewView != null && single.previewView.getVisibility() == View.VISIBLE
                && centre(single) == Color.rgb(0, 200, 120), 10000);
        assertEquals(View.VISIBLE, single.previewView.getVisibility());
        assertEquals(Color.rgb(0, 200, 120), centre(single));
    }

    /** The row of the list's first wallpaper, or null (then the list is scrolled back to it). */
    private static View first(RecyclerView list) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        if (row == null) {
            list.scrollToPosition(0);
            return null;
        }
        return row.itemView;
    }

    private static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
