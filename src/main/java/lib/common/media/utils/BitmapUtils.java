package lib.common.media.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers of the media library.
 */
public class BitmapUtils {

    /**
     * Side of the square icon written for the 3D apps scene.
     */
    private static final int SPRITE_SIZE = 128;

    /**
     * The drawable's own bitmap for a BitmapDrawable, otherwise the drawable drawn at its intrinsic
     * size (1 px where it has none) into a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A scaled copy of bitmap. With keepRatio the copy keeps the bitmap's aspect ratio and fits
     * inside width × height; without it the copy is exactly width × height. The source is left
     * as it is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, boolean keepRatio) {
        if (keepRatio) {
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap as a PNG to path (folders are created).
     */
    public static void saveIconBitmap(Bitmap bitmap, String path) {
        FileUtils.saveBitmap(bitmap, path);
    }

    /**
     * Writes an app icon as dirPath/fileName. For the 3D apps scene (sprite true) the icon is
     * first fitted into a transparent SPRITE_SIZE square, so every sprite texture of the scene
     * has the same size and shape; for the 2D scene it is written as it is.
     */
    public static void saveIconBitmap(String fileName, Bitmap bitmap, String dirPath, boolean sprite) {
        if (sprite) {
            Bitmap square = Bitmap.createBitmap(SPRITE_SIZE, SPRITE_SIZE, Bitmap.Config.ARGB_8888);
            Bitmap fitted = resizeBitmap(bitmap, SPRITE_SIZE, SPRITE_SIZE, true);
            float left = (SPRITE_SIZE - fitted.getWidth()) / 2f;
            float top = (SPRITE_SIZE - fitted.getHeight()) / 2f;
            new Canvas(square).drawBitmap(fitted, left, top, new Paint(Paint.FILTER_BITMAP_FLAG));
            bitmap = square;
        }
        FileUtils.saveBitmap(bitmap, dirPath + "/" + fileName);
    }
}
