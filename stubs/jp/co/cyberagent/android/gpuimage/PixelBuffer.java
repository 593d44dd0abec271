// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage:gpuimage-library). Not the
// library's code. The served 1.4.0 has only PixelBuffer(int, int) (an off-screen EGL pbuffer) and
// no onDrawFrame(); the app uses a variant that draws into a window Surface. This stand-in keeps
// the GLSurfaceView.Renderer contract without any EGL: setRenderer reports the surface as created
// and sized, and onDrawFrame / getBitmap have the renderer draw a frame, all on the calling thread.
// With no EGL context nothing reaches the Surface, and getBitmap returns a blank bitmap of the
// buffer's size.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.Surface;

public class PixelBuffer {
    private final int mWidth;
    private final int mHeight;
    private final Surface mSurface;
    private GLSurfaceView.Renderer mRenderer;

    public PixelBuffer(int width, int height, Surface surface) {
        mWidth = width;
        mHeight = height;
        mSurface = surface;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, mWidth, mHeight);
    }

    public void onDrawFrame() {
        if (mRenderer != null) {
            mRenderer.onDrawFrame(null);
        }
    }

    public Bitmap getBitmap() {
        onDrawFrame();
        return Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    public void destroy() {
        mRenderer = null;
    }
}
