// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage:gpuimage-library). Not the
// library's code. The served 1.4.0 lacks getImageRenderer(); this class takes the place of its
// GPUImage with only the members the app uses: a holder of the library's own GPUImageRenderer
// (starting with the plain GPUImageFilter), which the app binds to a PixelBuffer itself. Unlike
// 1.4.0 it does not check the device's OpenGL ES version in the constructor.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

public class GPUImage {
    private final GPUImageRenderer mRenderer;

    public GPUImage(Context context) {
        mRenderer = new GPUImageRenderer(new GPUImageFilter());
    }

    public void setFilter(GPUImageFilter filter) {
        mRenderer.setFilter(filter);
    }

    public void setScaleType(ScaleType scaleType) {
        mRenderer.setScaleType(scaleType);
    }

    public GPUImageRenderer getImageRenderer() {
        return mRenderer;
    }

    public enum ScaleType {
        CENTER_INSIDE, CENTER_CROP
    }
}
