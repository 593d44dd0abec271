/*
 * Draws a black screen with a localized message in white, wrapped to 80% of the screen width and
 * placed near the middle. init builds the paint and layout, so it must run before drawContent.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.render;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;

public class ErrorRender extends Render {

    TextPaint mPaint;
    StaticLayout layout;
    String text;

    @Override
    public void init() {
        super.init();

        mPaint = new TextPaint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(0xffffffff);
        // Text size is 20 dp in pixels, for example 60 px on a screen with density 3.
        mPaint.setTextSize(20 * Resources.getSystem().getDisplayMetrics().density);

        text = Real4dApplication.current().getString(R.string.preview_string_56);

        // The wrap width is 80% of the system display width, for example 864 px on a 1080 px
        // screen. The 1.2 spacing multiplier adds 20% to each line's height.
        layout = new StaticLayout(text, mPaint, (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.8f),
                Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, true);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        canvas.drawColor(Color.BLACK);

        canvas.save();

        canvas.translate(mWidth / 2.0f, mHeight / 2.1f);
        layout.draw(canvas);

        canvas.restore();
    }
}
