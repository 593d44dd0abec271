/*
 * Rounds all four corners of a Glide bitmap by one radius given in dp, which is converted to
 * pixels with the system display density each time a bitmap is transformed. equals, hashCode and
 * updateDiskCacheKey all depend only on the class identity and the radius. Glide's memory and disk
 * caches therefore keep one entry per radius and reuse it for any request with an equal transform.
 */
package motivation.reflectly.real4dwallpaper.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that rounds the four corners of the bitmap. The radius is in dp. Used after
 * CenterCrop, so the corners are those of the cropped image.
 */
public class RoundedCornersTransform extends BitmapTransformation {

    private static final String ID = "motivation.reflectly.real4dwallpaper.utils.RoundedCornersTransform";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    private final float mRadius;

    public RoundedCornersTransform(float radius) {
        mRadius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Uses the system density rather than a context's, e.g. 8 dp at density 2.75 gives 22 px
        // on every corner.
        float radiusPx = mRadius * Resources.getSystem().getDisplayMetrics().density;
        return TransformationUtils.roundedCorners(pool, toTransform, radiusPx, radiusPx, radiusPx, radiusPx);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornersTransform && ((RoundedCornersTransform) o).mRadius == mRadius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + Float.floatToIntBits(mRadius);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The ID bytes come first so the key differs from other transformations, and the radius
        // follows as its 4 float bytes, so two radii make two disk entries.
        messageDigest.update(ID_BYTES);
        messageDigest.update(ByteBuffer.allocate(4).putFloat(mRadius).array());
    }
}
