package motivation.reflectly.real4dwallpaper.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lib.common.media.MediaSelect;
import lib.common.media.MediaSelectActivity;
import motivation.reflectly.real4dwallpaper.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * MediaSelect.selectImage opens MediaSelectActivity, which asks the system picker for an image
 * and copies the picked one (turned upright by its media-store orientation) into the app's files
 * as a PNG, whose path reaches the callback. The media store is played by a provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickImageTest {
    static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    private final String[] result = new String[1];

    /** The gallery (the system's media store) holds a wide red image with this orientation. */
    private static void galleryHoldsAWideRedImage(String orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        AppRunner.gallery(bitmap, orientation);
    }

    /**
     * Opens the picker as a scene does, answers the pick request it sends to the system and, as
     * the system does, destroys it once it has finished.
     */
    private void pick(int resultCode, Intent data) {
        MediaSelect.selectImage(AppRunner.app(), path -> result[0] = path);
        Intent started = shadowOf(AppRunner.app()).getNextStartedActivity();
        ActivityController<MediaSelectActivity> controller =
                Robolectric.buildActivity(MediaSelectActivity.class, started).setup();
        Activity picker = controller.get();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        shadowOf(picker).receiveResult(request.intent, resultCode, data);
        // The copy is made on a thread of the picker's own.
        AppRunner.idleUntil(picker::isFinishing, 10000);
        assertTrue(picker.isFinishing());
        controller.pause().stop().destroy();
    }

    private static Bitmap decode(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void pickedImageIsCopiedToFilesAsPng() throws IOException {
        galleryHoldsAWideRedImage(null);
        pick(Activity.RESULT_OK, new Intent().setData(PICKED));
        File saved = new File(result[0]);
        assertEquals(AppRunner.app().getFilesDir(), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".png"));
        Bitmap copy = decode(saved);
        assertEquals(40, copy.getWidth());
        assertEquals(Color.RED, copy.getPixel(5, 5));
    }

    @Test
    public void imageIsTurnedUprightByItsOrientation() throws IOException {
        galleryHoldsAWideRedImage("90");
        pick(Activity.RESULT_OK, new Intent().setData(PICKED));
        Bitmap copy = decode(new File(result[0]));
        assertEquals(20, copy.getWidth());
        assertEquals(40, copy.getHeight());
    }

    /** The gallery gives an orientation that is not a number: the image comes back as it was. */
    @Test
    public void unreadableOrientationGivesAPlainCopy() throws IOException {
        galleryHoldsAWideRedImage("upright");
        pick(Activity.RESULT_OK, new Intent().setData(PICKED));
        Bitmap copy = decode(new File(result[0]));
        assertEquals(40, copy.getWidth());
        assertEquals(Color.RED, copy.getPixel(5, 5));
    }

    @Test
    public void cancelledPickHandsNothingOn() throws IOException {
        galleryHoldsAWideRedImage(null);
        pick(Activity.RESULT_CANCELED, null);
        assertNull(result[0]);
        assertEquals(0, AppRunner.app().getFilesDir().listFiles((dir, name) -> name.endsWith(".png")).length);
    }
}
