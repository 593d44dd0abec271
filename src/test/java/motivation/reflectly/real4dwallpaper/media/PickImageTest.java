package motivation.reflectly.real4dwallpaper.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import lib.common.media.MediaSelect;
import lib.common.media.MediaSelectActivity;
import motivation.reflectly.real4dwallpaper.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * J43: MediaSelect.selectImage opens MediaSelectActivity, which asks the system picker for an image
 * and copies the picked one (turned upright by its media-store orientation) into the app's files
 * as a PNG, whose path reaches the callback. The media store is played by a provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickImageTest {
    static final Uri PICKED = Uri.parse("content://media/external/images/media/7");
    static File image;
    static String orientation;

    /** The media store: the picked image's orientation column and its bytes. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.ORIENTATION});
            cursor.addRow(new Object[]{orientation});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final String[] result = new String[1];

    @Before
    public void galleryHoldsAWideRedImage() throws IOException {
        image = File.createTempFile("gallery", ".png");
        image.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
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
        for (int i = 0; i < 30 && !picker.isFinishing(); i++) {
            AppRunner.idle(100);
        }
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
        orientation = null;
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
        orientation = "90";
        pick(Activity.RESULT_OK, new Intent().setData(PICKED));
        Bitmap copy = decode(new File(result[0]));
        assertEquals(20, copy.getWidth());
        assertEquals(40, copy.getHeight());
    }

    @Test
    public void cancelledPickHandsNothingOn() {
        pick(Activity.RESULT_CANCELED, null);
        assertNull(result[0]);
        assertEquals(0, AppRunner.app().getFilesDir().listFiles((dir, name) -> name.endsWith(".png")).length);
    }
}
