package motivation.reflectly.real4dwallpaper.services.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * The 4D wallpaper filter, set on the GPUImage it is built for. The GPUImage renderer hands it
 * the background picture as its input texture (cropped by the renderer's buffers); the filter
 * draws that background through a GPUImageBlendChild of its own, moved by the sensor offset and
 * the background's power, depth mask and zoom, and then draws every enabled layer child on top,
 * blended by alpha. Each layer gets the background's offsets, mask and mask scale, so layers can
 * follow the background's depth.
 * <p>
 * Texture units: the input picture is on unit 0, the background mask that the children sample on
 * unit 1 (GPUImageBlendChild binds it there), each layer's image on unit 2 and a mask on unit 3.
 * <p>
 * reset, updateBitmap, the draw and destroy run on the GL thread; the setters may come from any
 * thread.
 */
public class GPUImageBlendFilter extends GPUImageFilter {

    private final GPUImageBlendChild mBackground = new GPUImageBlendChild();
    /**
     * The list getFilters hands out; callers add to it while they iterate, and the sensor updates
     * it from another thread, so it is copy-on-write.
     */
    private final List<GPUImageBlendChild> mFilters = new CopyOnWriteArrayList<>();
    private Bitmap mBackgroundBitmap;
    private volatile boolean mReset = false;

    // The background's motion settings, kept here as well to hand them to the children. Defaults
    // match GPUImageBlendChild: no own offset until a power is set, the mask follows at once.
    private float mOffsetX, mOffsetY;
    private float mPowerX = 0f, mPowerY = 0f;
    private float mMaskPowerX = 1f, mMaskPowerY = 1f;

    public GPUImageBlendFilter(GPUImage gpuImage) {
        super();
        mBackground.textureActive = GLES20.GL_TEXTURE0;
        mBackground.textureIndex = 0;
        mBackground.maskActive = GLES20.GL_TEXTURE3;
        mBackground.maskTextureIndex = 3;
        gpuImage.setFilter(this);
    }

    @Override
    public void onInit() {
        super.onInit();
        if (!mBackground.isInitialized()) {
            mBackground.init();
        }
        for (GPUImageBlendChild child : mFilters) {
            if (!child.isInitialized()) {
                child.init();
            }
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        if (mBackground.isInitialized()) {
            mBackground.onOutputSizeChanged(width, height);
        }
        for (GPUImageBlendChild child : mFilters) {
            if (child.isInitialized()) {
                child.onOutputSizeChanged(width, height);
            }
        }
    }

    /**
     * Frees the children's GL resources and bitmaps together with the filter's own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The input texture belongs to the GPUImage renderer and is not deleted here.
        mBackground.textureId = -1;
        mBackground.destroy();
        for (GPUImageBlendChild child : mFilters) {
            child.destroy();
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }
        // Children added after the filter was set up (new layers, the theme button) start here.
        initChild(mBackground);
        for (GPUImageBlendChild child : mFilters) {
            initChild(child);
        }

        // Background: the input picture with the background's own offset and mask.
        mBackground.textureId = textureId;
        mBackground.draw(textureId, 0, -1, 0f, 0f, 0f, 0f, cubeBuffer, textureBuffer);
        mBackground.textureId = -1;

        int backgroundHasMask = mBackground.maskTextureId != -1 ? 1 : 0;
        float backgroundXOffset = mBackground.offset(0, mOffsetX, mPowerX);
        float backgroundYOffset = mBackground.offset(0, mOffsetY, mPowerY);
        float backgroundXScale = mBackground.offsetToScale(0, mOffsetX, mMaskPowerX);
        float backgroundYScale = mBackground.offsetToScale(0, mOffsetY, mMaskPowerY);

        // Layer bitmaps are premultiplied, as Android uploads them.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (GPUImageBlendChild child : mFilters) {
            if (child.enable && child.textureId != -1) {
                child.draw(textureId, backgroundHasMask, mBackground.maskTextureId,
                        backgroundXOffset, backgroundYOffset, backgroundXScale, backgroundYScale,
                        cubeBuffer, textureBuffer);
            }
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private void initChild(GPUImageBlendChild child) {
        if (!child.isInitialized()) {
            child.init();
            child.onOutputSizeChanged(getOutputWidth(), getOutputHeight());
        }
    }

    /**
     * Drops the current wallpaper: textures are deleted and the children's and the mask's bitmaps
     * recycled. Until the next updateBitmap, isReset is true and the renderer draws no frame.
     */
    public void reset() {
        mReset = true;
        mBackground.textureId = -1;
        mBackground.reset();
        for (GPUImageBlendChild child : mFilters) {
            child.reset();
        }
        mBackgroundBitmap = null;
    }

    public boolean isReset() {
        return mReset;
    }

    /**
     * The picture the GPUImage renderer draws as input; the filter only needs to know that a
     * background is loaded. It stays owned (and recycled) by the caller.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        mBackgroundBitmap = bitmap;
    }

    /**
     * Uploads the background mask and the bitmaps and masks of the enabled children that have no
     * texture yet. With a background set, the filter leaves its reset state.
     */
    public void updateBitmap() {
        Bitmap mask = mBackground.getMask();
        if (mask != null && !mask.isRecycled() && mBackground.maskTextureId == -1) {
            mBackground.maskTextureId = OpenGlUtils.loadTexture(mask, OpenGlUtils.NO_TEXTURE, false);
        }
        for (GPUImageBlendChild child : mFilters) {
            child.textureActive = GLES20.GL_TEXTURE2;
            child.textureIndex = 2;
            child.maskActive = GLES20.GL_TEXTURE3;
            child.maskTextureIndex = 3;
            if (!child.enable) {
                continue;
            }
            Bitmap bitmap = child.getBitmap();
            if (bitmap != null && !bitmap.isRecycled() && child.textureId == -1) {
                child.textureId = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
            }
            Bitmap childMask = child.getMask();
            if (childMask != null && !childMask.isRecycled() && child.maskTextureId == -1) {
                child.maskTextureId = OpenGlUtils.loadTexture(childMask, OpenGlUtils.NO_TEXTURE, false);
            }
        }
        if (mBackgroundBitmap != null) {
            mReset = false;
        }
    }

    public List<GPUImageBlendChild> getFilters() {
        return mFilters;
    }

    public void addFilter(GPUImageBlendChild filter) {
        mFilters.add(filter);
        filter.index = mFilters.size() - 1;
        filter.setOffset(mOffsetX, mOffsetY);
    }

    public void removeFilter(GPUImageBlendChild filter) {
        mFilters.remove(filter);
    }

    public void setMask(Bitmap mask) {
        mBackground.setMask(mask);
    }

    public void setPowerX(float x) {
        mPowerX = x;
        mBackground.setPowerX(x);
    }

    public void setPowerY(float y) {
        mPowerY = y;
        mBackground.setPowerY(y);
    }

    public void setMaskPowerX(float x) {
        mMaskPowerX = x;
        mBackground.setMaskPowerX(x);
    }

    public void setMaskPowerY(float y) {
        mMaskPowerY = y;
        mBackground.setMaskPowerY(y);
    }

    /**
     * Sensor offset, about -1..1 on each axis, for the background and every layer.
     */
    public void setOffset(float x, float y) {
        mOffsetX = x;
        mOffsetY = y;
        mBackground.setOffset(x, y);
        for (GPUImageBlendChild child : mFilters) {
            child.setOffset(x, y);
        }
    }

    public void resetOffset() {
        setOffset(0f, 0f);
    }

    /**
     * Zoom of the background, 1 = none; see GPUImageBlendChild.setScaleValue.
     */
    public void setScaleValue(float value) {
        mBackground.setScaleValue(value);
    }

    public void setScaleMaxValue(float value) {
        mBackground.setScaleMaxValue(value);
    }

    public void setOffsetMaxValue(float value) {
        mBackground.setOffsetMaxValue(value);
    }
}
