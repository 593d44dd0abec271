/*
 * Draws one layer's texture through a fragment shader that moves where each pixel is sampled:
 * first by the background mask, then by a zoom toward the centre, then by the layer's own mask,
 * then by the background and layer offsets. onInit resolves the uniform locations once, and the
 * setters store offsets, powers and limits in fields. draw binds the layer texture, its mask and
 * the background mask, turns the stored values into uniforms and draws a four-vertex strip.
 * GPUImageBlendButton reuses these texture fields with its own shader and draw. reset and
 * onDestroy delete the GL textures and recycle the bitmaps held.
 */
package motivation.reflectly.real4dwallpaper.services.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageBlendChild extends GPUImageFilter{

    /** 子控件 **/
  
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
            "     highp float range = clamp(1.0 - gColor, 0.0, 1.0);\n" +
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
            "     highp float range = clamp(1.0 - gColor, 0.0, 1.0);\n" +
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
            "\n" +
            "     highp vec2 coord = getOffsetCoord(backgroundMask,textureCoordinate,backgroundXScale,backgroundYScale);\n" +
            "     coord = enlargeFun(coord,vec2(0.5,0.5),0.5,1.0 - scaleValue,1.0);\n" +
            "     highp vec2 offset = getOffsetValue(maskTexture,textureCoordinate,xScale,yScale);\n" +
            "\n" +
            "     coord.x += backgroundXOffset;\n" +
            "     coord.y += backgroundYOffset;\n" +
            "\n" +
            "     coord.x += offset.x;\n" +
            "     coord.y += offset.y;\n" +
            "     coord.x += xOffset;\n" +
            "     coord.y += yOffset;\n" +
            "\n" +
            "     highp vec4 result = texture2D(inputImageTexture, coord);\n" +
            "     gl_FragColor = result;\n" +
            "}";
    /**
     * The fragment shader builds the sample point in steps. getOffsetCoord moves textureCoordinate
     * by backgroundXScale/YScale times range, with range = clamp(1 - alpha * (1 + rangeValue), 0,
     * 1) from the background mask, and keeps the result within 0..0.9999. enlargeFun then pulls
     * the point toward (0.5, 0.5) by weight 1 - 0.8 * (1 - scaleValue). Last, it adds the own-mask
     * displacement (taken at the unshifted coordinate), the background offsets and
     * xOffset/yOffset. Example: rangeValue 1.0 and alpha 0.25 give range 0.5, so an xScale of
     * 0.004 adds 0.002; alpha 0.5 or more gives range 0 and no shift.
     */
    public GPUImageBlendChild() {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", SHADER_CODE);
    }

    /**
     * For subclasses with their own shaders; onInit still looks up all of this class's uniform
     * names in the resulting program.
     */
    public GPUImageBlendChild(final String vertexShader, final String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    /**
     * textureId and maskTextureId use -1 for no texture, and draw skips binding either one while
     * it is -1. The Location fields hold the uniform locations resolved in onInit.
     */
    int textureId = -1,maskTextureId = -1, backgroundMaskLocation,maskLocation,mRangeValueLocation = -1, backgroundYOffsetLocation, backgroundXOffsetLocation, backgroundYScaleLocation, backgroundXScaleLocation;
    private int mXOffsetLocation,mYOffsetLocation,mXScaleLocation,mYScaleLocation,mHasMaskLocation;
    protected int mScaleValueLocation;
    /**
     * maskActive and textureActive go to glActiveTexture and must be GL_TEXTURE0 + n, with
     * maskTextureIndex and textureIndex holding the matching n. If either uses unit 1, the
     * background mask bound later in draw replaces it there.
     */
    int maskActive;
    int maskTextureIndex;
    int textureActive;
    int textureIndex;
    /**
     * Set to 1 by setMask and to 0 by reset. It is sent as the hasMask uniform, which gates the
     * own-mask displacement.
     */
    int hasMask = 0;
    /**
     * Sent as scaleValue on every draw. 1.0 means no zoom and smaller values magnify; 0.88 gives a
     * factor of about 1.1.
     */
    protected float mScaleValue = 1.0f;
    /**
     * With the default rangeValue of 1.0, any mask alpha of 0.5 or more stops the shift. The X/Y
     * powers start at 0, so xOffset and yOffset stay zero until setPowerX/setPowerY. The mask
     * powers start at 1, so the mask scale follows the offset directly.
     */
    private float mXOffset,mYOffset,mXScale,mYScale,mRangeValue= 1.0f,mPowerX = 0.0f,mPowerY = 0.0f,mMaskPowerX = 1.0f,mMaskPowerY = 1.0f;
    private Bitmap mBitmap;
    private Bitmap mMask;
    private int mBackgroundHasMaskLocation;
    /**
     * When false, draw sends 0 for the background offsets but still sends the background scales.
     */
    private boolean mFollowBackgroundOffset;

    /**
     * Limits that offsetToScale and offset multiply into the uniforms; setScaleMaxValue and
     * setOffsetMaxValue overwrite them with scaled values.
     */
    public float mMaxScaleValue = 0.008f;
    public float mMaxOffsetValue = 0.0045f;

    @Override
    public void onInit() {
        // Runs after the program is linked. A uniform the compiled shader doesn't use comes back
        // as -1, and GL ignores glUniform calls at location -1, so shaders that drop some of these
        // names still draw.
        super.onInit();

        this.backgroundXOffsetLocation = GLES20.glGetUniformLocation(mGLProgId,"backgroundXOffset");
        this.backgroundYOffsetLocation = GLES20.glGetUniformLocation(mGLProgId,"backgroundYOffset");
        this.backgroundXScaleLocation = GLES20.glGetUniformLocation(mGLProgId,"backgroundXScale");
        this.backgroundYScaleLocation = GLES20.glGetUniformLocation(mGLProgId,"backgroundYScale");

        this.mRangeValueLocation = GLES20.glGetUniformLocation(mGLProgId,"rangeValue");
        this.backgroundMaskLocation = GLES20.glGetUniformLocation(mGLProgId,"backgroundMask");
        this.maskLocation = GLES20.glGetUniformLocation(mGLProgId,"maskTexture");
        mXOffsetLocation = GLES20.glGetUniformLocation(mGLProgId,"xOffset");
        mYOffsetLocation = GLES20.glGetUniformLocation(mGLProgId,"yOffset");
        mXScaleLocation = GLES20.glGetUniformLocation(mGLProgId,"xScale");
        mYScaleLocation = GLES20.glGetUniformLocation(mGLProgId,"yScale");
        mScaleValueLocation = GLES20.glGetUniformLocation(mGLProgId,"scaleValue");
        mHasMaskLocation = GLES20.glGetUniformLocation(mGLProgId,"hasMask");
        mBackgroundHasMaskLocation = GLES20.glGetUniformLocation(mGLProgId,"backgroundHasMask");
    }

    /**
     * Deletes GL textures, so it must run on the thread that holds the GL context. The ids return
     * to -1 so draw stops binding them. The held bitmaps are recycled, so callers must not use a
     * bitmap after passing it to setBitmap or setMask and then calling reset.
     */
    public void reset(){
        hasMask = 0;
        if (textureId != -1) {
            deleteImageCurrentThread(textureId);
        }
        if (maskTextureId != -1) {
            deleteImageCurrentThread(maskTextureId);
        }
        textureId = -1;
        maskTextureId = -1;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if(mMask != null){
            this.mMask.recycle();
            this.mMask = null;
        }
    }

    @Override
    public void onDestroy() {
        // Parent teardown runs first, then reset releases this layer's textures and bitmaps.
        super.onDestroy();
        reset();
    }

    /**
     * Deletes one texture through a one-element array, in the GL context current on the calling
     * thread.
     */
    public void deleteImageCurrentThread(final int id) {
        int[] buffer = new int[1];
        buffer[0] = id;
        GLES20.glDeleteTextures(1,buffer,0);
    }

    /**
     * Only stores the reference and creates no texture; reset later recycles whatever bitmap is
     * held at that point.
     */
    public void setBitmap(Bitmap bitmap){
        this.mBitmap = bitmap;
    }

    /**
     * hasMask becomes 1 for any argument, null included; only reset clears it.
     */
    public void setMask(Bitmap bitmap){
        this.mMask = bitmap;
        this.hasMask = 1;
    }

    public Bitmap getBitmap(){
        return this.mBitmap;
    }

    public Bitmap getMask(){
        return this.mMask;
    }
    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer) {
        super.onDraw(textureId,cubeBuffer,textureBuffer);
    }

    /**
     * Binds the program, the layer textures and all uniforms, then draws the strip. cubeBuffer and
     * textureBuffer are read from position 0 as two floats per vertex.
     */
    public void draw(int backgroundTexture,int backgroundHasMask, int backgroundMaskTexture, float backgroundXOffset, float backgroundYOffset, float backgroundXScale, float backgroundYScale, final FloatBuffer cubeBuffer,
                        final FloatBuffer textureBuffer) {
    	 	GLES20.glUseProgram(mGLProgId);
        // Pending tasks run after glUseProgram, so queued uniform changes target this program;
        // they run before the initialization check.
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }

        int texture0 = 0;

        cubeBuffer.position(texture0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(texture0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0,
                textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        if (textureId != -1) {
            if (mGLUniformTexture != -1) {
                GLES20.glActiveTexture(this.textureActive);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(mGLUniformTexture, this.textureIndex);
            }
        }

        // The mask is bound the same way as the layer texture, on its own unit, and only when both
        // its id and its sampler location are valid.
        if (maskTextureId != -1) {
            if (maskLocation != -1) {
                GLES20.glActiveTexture(this.maskActive);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);
                GLES20.glUniform1i(maskLocation, this.maskTextureIndex);
            }
        }
        // onDrawArraysPre runs before the background mask and the uniforms below are set, so a
        // value it writes to any of those uniforms is overwritten.
        onDrawArraysPre();

        // The sampler is first given the texture id and then set to unit 1 after the texture is
        // bound to GL_TEXTURE1. The second call wins, so the shader samples unit 1, and
        // GL_TEXTURE1 stays the active unit afterwards.
        if (backgroundMaskLocation != -1 && backgroundMaskTexture != -1) {
            GLES20.glUniform1i(backgroundMaskLocation, backgroundMaskTexture);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundMaskTexture);
            GLES20.glUniform1i(backgroundMaskLocation, 1);
        }

        GLES20.glUniform1f(mScaleValueLocation,mScaleValue);
        // Example: with follow off, the background offsets are sent as 0 even while the background
        // moves.
        GLES20.glUniform1f(backgroundXOffsetLocation,!mFollowBackgroundOffset?0.0f:backgroundXOffset);
        GLES20.glUniform1f(backgroundYOffsetLocation,!mFollowBackgroundOffset?0.0f:backgroundYOffset);
        GLES20.glUniform1f(backgroundXScaleLocation,backgroundXScale);
        GLES20.glUniform1f(backgroundYScaleLocation,backgroundYScale);
        GLES20.glUniform1f(mRangeValueLocation,mRangeValue);
        // Example for X with mXOffset 0.5: xOffset = mPowerX * 0.5 * mMaxOffsetValue, which is 0
        // at the default power 0 and 0.00225 with power 1 and the default limit 0.0045. xScale =
        // mMaskPowerX * 0.5 * mMaxScaleValue = 0.004 at the defaults. Both come from mXOffset, so
        // one setOffset moves the layer and scales its mask shift together.
        GLES20.glUniform1f(mXOffsetLocation,offset(0,mXOffset,mPowerX));
        GLES20.glUniform1f(mYOffsetLocation,offset(0,mYOffset,mPowerY));
        GLES20.glUniform1f(mXScaleLocation,offsetToScale(0,mXOffset,mMaskPowerX));
        GLES20.glUniform1f(mYScaleLocation,offsetToScale(0,mYOffset,mMaskPowerY));
        // Each int flag must be exactly 1 to enable its shader branch; any other value turns that
        // shift off.
        GLES20.glUniform1i(mBackgroundHasMaskLocation,backgroundHasMask);
        GLES20.glUniform1i(mHasMaskLocation,hasMask);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
    }

    public void setFollowBackgroundOffset(boolean followBackgroundOffset){
        this.mFollowBackgroundOffset = followBackgroundOffset;
    }

    public void setPowerX(float x){
        this.mPowerX = x;
    }

    public void setPowerY(float y){
        this.mPowerY = y;
    }
    
    public void setMaskPowerX(float x){
        this.mMaskPowerX = x;
    }

    public void setMaskPowerY(float y){
        this.mMaskPowerY = y;
    }

    /**
     * Raw offsets, multiplied at draw time by the power and limit fields; they are not clamped
     * here.
     */
    public void setOffset(float xOffset,float yOffset){
        this.mXOffset = xOffset;
        this.mYOffset = yOffset;
    }

    public void setScaleValue(float value){
        this.mScaleValue = value;
    }
    
    /**
     * Example: value 0.2 gives 0.008, the default; value 1 gives 0.04.
     */
    public void setScaleMaxValue(float value){
        this.mMaxScaleValue = value * 0.04f;
    }
    /**
     * Example: value 1 gives 0.058 and value 0.5 gives 0.029.
     */
    public void setOffsetMaxValue(float value){
        this.mMaxOffsetValue = value * 0.058f;
    }

    /**
     * Example: value 0.2 gives 1.0, the default. A larger range lets lower mask alpha stop the
     * shift: at 5.0, any alpha above about 0.17 gives no shift.
     */
    public void setRangeValue(float value){
        this.mRangeValue = value * 5.0f;
    }

    /**
     * The result is linear in each factor, so a negative offset or power reverses the direction of
     * the shift.
     */
    public float offset(int index,float offset,float power){
        return power * offset * mMaxOffsetValue;
    }
    public float offsetToScale(int index,float offset,float power){
        return power * offset * mMaxScaleValue;
    }

    public int index = 0;
    public boolean enable = false;

}
