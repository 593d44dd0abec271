/*
 * Draws fireworks into an offscreen bitmap the size of the surface, then copies that bitmap onto
 * the frame canvas. Each frame clears the bitmap, advances every Firework and drops the finished
 * ones. When few are left, it adds a new batch. Each new firework starts disabled, and a handler
 * on its own thread enables it after a random delay of up to 3 s. Config density sets the batch
 * size, and a config update or a detach empties the list.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.render;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.effect.fireworks.Firework;

import org.json.JSONException;
import org.json.JSONObject;

public class FireworksRender extends Render {
    private Config mConfig = new Config();

    private BitmapShader mBitmapShader;
    private Paint mParticlePaint;
    private Paint mBitmapPaint;

    private Bitmap canvasBitmap;
    private Canvas bitmapCanvas;

    private ArrayList<Firework> fireworks;

    @Override
    public void init() {
        super.init();
        fireworks = new ArrayList<>();

        mBitmapPaint = new Paint();
        mParticlePaint = new Paint();
    }

    @Override
    public void updateConfig(BaseConfig config) {
        super.updateConfig(config);
        mConfig = (Config) config;
        if (fireworks != null) {
            fireworks.clear();
        }
    }

    @Override
    public void updateSize(int width, int height) {
        super.updateSize(width, height);
        canvasBitmap = null;
    }

    @Override
    public void detachedFromWindow() {
        super.detachedFromWindow();
        if (fireworks != null) {
            fireworks.clear();
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        // The bitmap is made on the first draw, at that moment's mWidth×mHeight. updateSize drops
        // it, so it is made again at the new size.
        if (canvasBitmap == null || canvasBitmap.isRecycled()) {
            // createBitmap rejects a zero or negative size, so mWidth and mHeight must be positive
            // before the first draw.
            canvasBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(canvasBitmap);
            mBitmapShader = new BitmapShader(canvasBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mBitmapPaint.setShader(mBitmapShader);
            mBitmapPaint.setDither(false);
            // A 6 px blur softens every particle drawn with this paint.
            mParticlePaint.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.NORMAL));
        }

        // CLEAR mode wipes the bitmap to transparent each frame, so nothing carries over from
        // earlier frames.
        bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // The loop walks backwards so that remove(i) does not shift items still waiting to be
        // visited.
        for (int i = fireworks.size() - 1; i >= 0; i--) {
            Firework f = fireworks.get(i);
            f.run(bitmapCanvas, mParticlePaint);
            if (f.done()) {
                fireworks.remove(i);
            }
        }

        // The refill threshold is 15 × density × 0.2. At the default 0.4 that is 1.2, so a new
        // batch is added when one firework or none is left.
        if (fireworks.size() <= (15 * mConfig.density * 0.2f)) {
            randomAdd();
        }

        if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
            canvas.drawBitmap(canvasBitmap, 0, 0, null);
        }

        // This is true only when randomAdd above added nothing, which happens when 15 × density is
        // 0 or less.
        if (fireworks.isEmpty()) {
            randomAdd();
        }
    }

    private void randomAdd() {

        // Adds ceil(15 × density) fireworks: at 0.4 the limit is 6.0, so i runs from 0 to 5. Each
        // one starts at y = mHeight with a random x.
        for (int i = 0; i < 15 * mConfig.density; i++) {
            addNew((float) (Math.random() * mWidth), mHeight, (long) (Math.random() * 3000));
        }
    }

    private void addNew(float x, float y, final long delay) {
        final Firework firework = new Firework(x, y);
        // The firework stays disabled until the delayed post below turns it on, which spreads a
        // batch over 0 to 3 s.
        firework.enable = false;

        fireworks.add(firework);

        // Each firework gets its own HandlerThread, which quits after running its single task.
        final HandlerThread handlerThread = new HandlerThread("fireworks");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                firework.enable = true;
                // one-shot thread, stop it once the firework is enabled
                handlerThread.quit();
            }
        }, delay);
    }


    public static class Config extends BaseConfig {
        public float density = 0.4f;//密度

        @Override
        public String toJson() {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("density", density);
                jsonObject.put("imagePath", imagePath);
                jsonObject.put("bgColor", bgColor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        public static Config parse(String data) {
            Config config = new Config();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
                config.density = (float) jsonObject.optDouble("density", config.density);
                config.imagePath = jsonObject.optString("imagePath", config.imagePath);
                config.bgColor = jsonObject.optInt("bgColor", config.bgColor);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return config;
        }

    }
}
