/*
 * Draws a bitmap as a small button quad near the top-left of the output and makes it pulse. A
 * ValueAnimator on its own HandlerThread moves mScaleValue from 1.0 to 0.88 and back every 1600
 * ms. draw uploads that value each frame, so the fragment shader zooms the button texture toward
 * its centre. The quad's corners are recomputed from WallpaperSettings pixel sizes whenever
 * setBitmap or onOutputSizeChanged runs, and a recompute that finds no animator posts its start to
 * the main thread. mScaleValue is written on the animator thread and read on the GL thread;
 * onDestroy stops the animator and its thread, then lets the parent release its textures.
 */
package motivation.reflectly.real4dwallpaper.services.gpuimage;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.animation.LinearInterpolator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.utils.ScreenListener;

public class GPUImageBlendButton extends GPUImageBlendChild {

    /**
     * Keeps the parent's pass-through vertex shader and swaps in this class's fragment shader.
     * SHADER_CODE is a static field, so it is already set when this constructor runs even though
     * it is declared below.
     */
    public GPUImageBlendButton(){
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}",SHADER_CODE);
    }

    /**
     * main samples inputImageTexture at textureCoordinate after enlargeFun pulls it toward (0.5,
     * 0.5). enlargeFun uses a fixed distance of 0.1 with radius 0.5 and curve 1, so weight = 1 -
     * (1 - scaleValue) * 0.8. At scaleValue 0.88 the weight is 1 - 0.12 * 0.8 = 0.904, the sample
     * point becomes 0.5 + (coord - 0.5) * 0.904, and the image is magnified by about 1.1. At 1.0
     * the weight is 1 and the image is unchanged.
     */
    private static String SHADER_CODE = "varying lowp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "uniform sampler2D maskTexture;\n" +
            "uniform sampler2D backgroundMask;\n" +
            "uniform int hasMask;\n" +
            "uniform int backgroundHasMask;\n" +
            "\n" +
            "uniform highp float backgroundXOffset;\n" +
            "uniform highp float backgroundYOffset;\n" +
            "uniform highp float backgroundXScale;\n" +
            "uniform highp float backgroundYScale;\n" +
            "\n" +
            "\n" +
            "uniform highp float xOffset;\n" +
            "uniform highp float yOffset;\n" +
            "uniform highp float xScale;\n" +
            "uniform highp float yScale;\n" +
            "\n" +
            "\n" +
            "uniform highp float rangeValue;\n" +
            "uniform mediump float scaleValue;\n" +
            "\n" +
            "\n" +
            "highp vec2 getOffsetCoord(sampler2D mask,highp vec2 coord,highp float xS, highp float yS){\n" +
            "\n" +
            "     if(backgroundHasMask != 1){\n" +
            "          return coord;\n" +
            "     }\n" +
            "\n" +
            "     highp vec4 ccolor = texture2D(mask, coord);\n" +
            "\n" +
            "     bool isOffset = false;\n" +
            "     highp float gColor = float(ccolor.a) * (1.0 + rangeValue);\n" +
            "     highp float range = clamp(0.0,1.0,1.0 - gColor);\n" +
            "\n" +
            "     if(range > 0.0){\n" +
            "          highp float x = clamp(coord.x + xS * range, 0.0, 0.9999);\n" +
            "          highp float y = clamp(coord.y + yS * range, 0.0, 0.9999);\n" +
            "\n" +
            "          highp vec2 coordinate = vec2(x, y);\n" +
            "          return coordinate;\n" +
            "     }\n" +
            "     else{\n" +
            "          return coord;\n" +
            "     }\n" +
            "}\n" +
            "\n" +
            "\n" +
            "highp vec2 getOffsetValue(sampler2D mask,highp vec2 coord,highp float xS, highp float yS){\n" +
            "\n" +
            "     if(hasMask != 1){\n" +
            "          return vec2(0.0,0.0);\n" +
            "     }\n" +
            "\n" +
            "     highp vec4 ccolor = texture2D(mask, coord);\n" +
            "\n" +
            "     bool isOffset = false;\n" +
            "     highp float gColor = float(ccolor.a) * (1.0 + rangeValue);\n" +
            "     highp float range = clamp(0.0,1.0,1.0 - gColor);\n" +
            "\n" +
            "     if(range > 0.0){\n" +
            "          highp vec2 coordinate = vec2(xS * range, yS * range);\n" +
            "          return coordinate;\n" +
            "     }\n" +
            "     else{\n" +
            "          return vec2(0.0,0.0);\n" +
            "     }\n" +
            "}\n" +
            "\n" +
            "highp vec2 enlargeFun(mediump vec2 curCoord,mediump vec2 circleCenter,mediump float radius,mediump float intensity,mediump float curve){\n" +
            "    mediump float currentDistance = 0.1;//distance(curCoord, circleCenter);\n" +
            "    {\n" +
            "        mediump float weight = currentDistance/radius;\n" +
            "\n" +
            "        weight = 1.0-intensity*(1.0-pow(weight, curve));\n" +
            "        weight = clamp(weight, 0.0, 1.0);\n" +
            "        curCoord = circleCenter+(curCoord-circleCenter)*weight;\n" +
            "    }\n" +
            "    return curCoord;\n" +
            "}\n" +
            "void main(){\n" +
            "    mediump vec2 coord = enlargeFun(textureCoordinate,vec2(0.5,0.5),0.5,1.0 - scaleValue,1.0);\n" +
            "\n" +
            "\n" +
            "    mediump vec4 result = texture2D(inputImageTexture, coord);\n" +
            "    gl_FragColor = result;\n" +
            "}";

    /**
     * Initial quad in normalized device coordinates, covering x 0..0.5 and y 0..0.2. It is loaded
     * in onInitialized and stays until updateTexturePosition replaces the buffer with the laid-out
     * button corners.
     */
    static final float CUBE[] = {
            0.0f, 0.0f,
            0.5f, 0.0f,
            0.0f, 0.2f,
            0.5f, 0.2f,
    };

    /**
     * Texture coordinates paired with the four position vertices in order. The two vertices built
     * first (the lower edge in updateTexturePosition) get t = 1 and the last two get t = 0, so
     * texture row t = 0 lands on the upper edge.
     */
    public static final float TEXTURE_NO_ROTATION[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * Last computed button corners in normalized device coordinates, as four x,y pairs in
     * triangle-strip order.
     */
    private float textureCords[];

    private FloatBuffer mButtonGLCubeBuffer;
    private FloatBuffer mButtonGLTextureBuffer;

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // glVertexAttribPointer reads memory outside the Java heap, so the buffers are direct and
        // in native byte order, at 4 bytes per float.
        mButtonGLCubeBuffer =
                ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mButtonGLCubeBuffer.put(CUBE).position(0);

        mButtonGLTextureBuffer = ByteBuffer.allocateDirect(TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mButtonGLTextureBuffer.clear();
        mButtonGLTextureBuffer.put(TEXTURE_NO_ROTATION).position(0);
        // The listener must exist before draw, which queries isScreenOn every frame; its state
        // callbacks are empty.
        screenListener = new ScreenListener(Real4dApplication.current());
        screenListener.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {

            }

            @Override
            public void onScreenOff() {
            }

            @Override
            public void onUserPresent() {
            }
        });

    }

    private void updateTexturePosition() {
        // Both inputs must be present: without a bitmap there is nothing to place, and with a zero
        // width the 2 / width rate below would be infinite.
        if (getBitmap() == null || mOutputWidth == 0) {
            return;
        }

        // Pixel sizes are converted to normalized device coordinates (-1..1)
        float pixWRate = 2.0f / mOutputWidth;
        // Example: a 1080 x 1920 output gives pixWRate 0.00185 and pixHRate 0.00104, so a button
        // 216 px wide spans 0.4 in x.
        float pixHRate = 2.0f / mOutputHeight;

        float buttonWidth = WallpaperSettings.buttonWidth * pixWRate;
        float buttonHeight = WallpaperSettings.buttonHeight * pixHRate;

        float paddingLeft = WallpaperSettings.buttonLeftPadding * pixWRate;
        float paddingTop = WallpaperSettings.buttonTopPadding * pixHRate;

        // In NDC y grows upward, so this first vertex sits paddingTop + buttonHeight below the
        // top, on the button's lower edge. The bottom points add buttonHeight and reach 1 -
        // paddingTop, the upper edge. Example: paddingTop 0.1 and height 0.2 put the lower edge at
        // y 0.7 and the upper edge at 0.9.
        PointF topLeft = new PointF(-1.0f + paddingLeft, 1.0f - paddingTop - buttonHeight);
        PointF topRight = new PointF(topLeft.x + buttonWidth, topLeft.y);
        PointF bottomLeft = new PointF(topLeft.x,topLeft.y + buttonHeight);
        PointF bottomRight = new PointF(topRight.x,bottomLeft.y);

        // The order lower-left, lower-right, upper-left, upper-right forms two triangles under
        // GL_TRIANGLE_STRIP and matches the order of TEXTURE_NO_ROTATION.
        textureCords = new float[]{ topLeft.x,topLeft.y,  topRight.x,topRight.y,
                                    bottomLeft.x,bottomLeft.y,  bottomRight.x,bottomRight.y};


        // Each recompute allocates a new buffer instead of reusing the initial one; draw uses
        // whichever buffer the field holds when it runs.
        mButtonGLCubeBuffer =
                ByteBuffer.allocateDirect(textureCords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mButtonGLCubeBuffer.put(textureCords).position(0);

        // The animator is created on the main thread through a post, so valueAnimator stays null
        // until that post runs. Recomputes in between may post again, and startAnimator cancels
        // any earlier animator so only the newest one writes mScaleValue.
        if(valueAnimator == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startAnimator();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Any failure during shutdown is printed and swallowed, so super.onDestroy below always
        // runs and the parent still releases its textures and bitmaps.
        try {
            if (valueAnimator != null) {
                if (handlerThread != null) {
                    Looper looper = handlerThread.getLooper();
                    if (looper != null) {
                        // The cancel must run on the thread the animator was started on, so the
                        // cancel and the quit are posted to that thread's looper. Locals capture
                        // both objects because the fields are cleared right after the post.
                        final ValueAnimator animator = valueAnimator;
                        final HandlerThread thread = handlerThread;
                        new Handler(looper).post(new Runnable() {
                            @Override
                            public void run() {
                                animator.cancel();
                                thread.quit();
                            }
                        });
                    } else {
                        // With no looper nothing can be posted, so the thread is quit directly.
                        handlerThread.quit();
                    }
                }
                valueAnimator = null;
                handlerThread = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Both are created by startAnimator and set back to null by onDestroy.
     */
    private ValueAnimator valueAnimator;
    private HandlerThread handlerThread;

    private void startAnimator() {
        // The thread is created once and reused across restarts. ValueAnimator needs a Looper
        // thread, and this one keeps the animation callbacks off the main and GL threads.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("ValueAnimator");
            handlerThread.start();
        }

        if(this.valueAnimator != null){
            this.valueAnimator.cancel();
        }

        // Values run 1.0 → 0.88 → 1.0 over 1600 ms with even spacing and a linear interpolator:
        // down for 800 ms, up for 800 ms, then restart without end. Sent as scaleValue, this
        // magnifies the button by up to about 1.1 and back.
        valueAnimator = ValueAnimator.ofFloat(1.0f,0.88f,1.0f);

        valueAnimator.setDuration(1600);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The listener runs on the thread the animator was started on, so mScaleValue is
                // written from the HandlerThread and read by the GL thread in draw.
                float value = (Float)animation.getAnimatedValue();

                mScaleValue = value;
            }
        });
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.setInterpolator(new LinearInterpolator());
        final ValueAnimator animator = valueAnimator;
        // Starting through this post makes the handler thread the animator's thread, which is also
        // where onDestroy cancels it.
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        });
    }
    /**
     * Rotates (x, y) about the origin by angle degrees counterclockwise; for example (1, 0)
     * rotated by 90 gives about (0, 1).
     */
    private float[] rotate(float x, float y, float angle){
        return new float[]{   (float) ((x * Math.cos(Math.toRadians(angle))) -  (y * Math.sin(Math.toRadians(angle))    )  ),(float)((x * Math.sin(Math.toRadians(angle)) +  (y * Math.cos(Math.toRadians(angle))))) };
    }
    @Override
    public void setBitmap(Bitmap bitmap){
        super.setBitmap(bitmap);

        // The parent only stores the bitmap. Its presence is a precondition of
        // updateTexturePosition, so the quad is laid out again here.
        updateTexturePosition();

    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // The parent records the new mOutputWidth and mOutputHeight first, and the layout below
        // divides by them.
        updateTexturePosition();
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer) {
        super.onDraw(textureId,cubeBuffer,textureBuffer);
    }

    /**
     * Created in onInitialized and queried in draw to decide whether the texture-coordinate
     * attribute is set.
     */
    private ScreenListener screenListener;

    @Override
    public void draw(int backgroundTexture,int backgroundHasMask, int backgroundMaskTexture, float backgroundXOffset, float backgroundYOffset, float backgroundXScale, float backgroundYScale, final FloatBuffer cubeBuffer,
						 final FloatBuffer textureBuffer) {
        	// Uses its own button quad instead of the cubeBuffer passed in, and takes none of the
        	// background arguments. Only the texture and scaleValue are set here, so every other
        	// uniform keeps the value the program last held.
        	GLES20.glUseProgram(mGLProgId);
		// The program is bound before pending tasks run, so tasks that set uniforms apply to this
		// program.
		runPendingOnDrawTasks();
		if (!isInitialized()) {
			return;
		}

        mButtonGLCubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mButtonGLCubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        // The texture-coordinate attribute is pointed at the button buffer only while
        // ScreenListener reports the screen on.
        if(screenListener.isScreenOn()) {
            mButtonGLTextureBuffer.position(0);
            GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mButtonGLTextureBuffer);
            GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        }

                // textureId, textureActive and textureIndex are the parent's fields. textureActive
                // must be GL_TEXTURE0 + n and textureIndex the matching n.
                if (textureId != -1) {
                    if (mGLUniformTexture != -1) {
                        GLES20.glActiveTexture(this.textureActive);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                        GLES20.glUniform1i(mGLUniformTexture, this.textureIndex);
                    }
                }

                // The animated pulse reaches the shader only through this per-frame upload.
                // onDrawArraysPre runs after it, so that hook can add further uniforms.
                GLES20.glUniform1f(mScaleValueLocation,mScaleValue);
                onDrawArraysPre();

                // Four vertices as a strip draw the button's two triangles. Both attribute arrays
                // are then disabled so they don't stay pointed at this filter's buffers for the
                // next draw.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(mGLAttribPosition);
                GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
    }
}
