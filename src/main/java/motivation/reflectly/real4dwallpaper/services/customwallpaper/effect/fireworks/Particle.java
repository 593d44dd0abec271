/*
 * Models one fireworks particle in two modes: a seed that rises from a point, and a spark that
 * flies off in a random direction, slows and fades. Forces given to applyForce build up in
 * acceleration, which update folds into velocity and location and then clears, so forces must be
 * applied before update in each frame. update runs at most once per 10 ms of animation time, and
 * display draws with an alpha taken from the share of life left.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.effect.fireworks;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.AnimationUtils;

class Particle {
    FireworksVector location;
    FireworksVector velocity;
    FireworksVector acceleration;

    float speed = 0.95f;
    float life;
    float radius;

    int hu;


    boolean seed = false;

    /**
     * Initializes a rising seed particle at the given position.
     */
    public void init(float x, float y, int hu) {
        this.hu = hu;
        acceleration = new FireworksVector(0, 0);
        float vx = 0;
        // Negative vy moves the seed up the screen; explode waits for this to turn positive.
        float vy = MPMath.random(-dip2px(12f), -dip2px(9f));
        velocity = new FireworksVector(vx, vy);
        location = new FireworksVector(x, y);
        seed = true;
        life = MPMath.random(180, 280);
        initLife = life;

        radius = MPMath.random(6, 6);
    }

    long lastRefresh = 0;

    /**
     * Truncates to int, e.g. 12 dp at density 2.75 gives 33 px.
     */
    int dip2px(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale);
    }

    public void init(FireworksVector location, int hu) {
        this.hu = hu;
        acceleration = new FireworksVector(0, 0);
        velocity = FireworksVector.random2D();
        velocity.mult(MPMath.random(dip2px(5), dip2px(26))); //speed

        this.location = location.get();
        this.life = 255;
        this.initLife = life;

        radius = MPMath.random(dip2px(5f), dip2px(20f));
    }

    void applyForce(FireworksVector force) {
        acceleration.add(force);
    }

    /**
     * Only seeds explode, and only once they stop rising; life 0 also makes isDead true and
     * display skip drawing.
     */
    boolean explode() {
        if (seed && velocity.y > 0) {
            life = 0;
            return true;
        }
        return false;
    }

    void update() {
        if ((AnimationUtils.currentAnimationTimeMillis() - lastRefresh < 10)) {
            return;
        }
        lastRefresh = AnimationUtils.currentAnimationTimeMillis();
        velocity.add(acceleration);
        location.add(velocity);
        if (!seed) {
            // Sparks lose 2 life per step, so from 255 they are dead after 128 updates; seeds keep
            // full life and opacity until explode.
            life -= 2;
            velocity.mult(speed);

        }
        acceleration.mult(0);
    }


    float initLife;

    void display(Canvas canvas, Paint paint) {
        // Alpha is the remaining fraction of life scaled to 255, e.g. initLife 255 and life 127
        // gives 127.
        int alpha = (int) ((1 - (initLife - life) / initLife) * 255);
        float h = hu;
        float s = 1;
        float b = 1;
        int a = (int) ((1 - (initLife - life) / initLife) * 255);
        paint.setColor(HSBTOColor(h, s, b, a));
        paint.setColor(Color.argb(alpha, Color.red(hu), Color.green(hu), Color.blue(hu)));
        float r = seed ? radius : radius * 0.2f;
        if (seed) {
            paint.setStrokeWidth(radius);
        }
        if (life > 0) {
            canvas.drawCircle(location.x, location.y, r, paint);
        }
    }

    boolean isDead() {
        return life <= 0;
    }

    private int HSBTOColor(float h, float s, float b, int a) {
        return Color.HSVToColor(a, new float[]{h, s, b});
    }

}
