package motivation.reflectly.real4dwallpaper.services.customwallpaper.effect.fireworks;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * One firework: a seed particle rises from the launch point, slowed by gravity, and bursts into
 * fragments of its colour when it starts to fall. The fragments spread, fall and fade until all
 * are dead, and then the firework is done. A firework with enable false is neither moved nor drawn.
 */
public class Firework {
    /**
     * Number of fragments in one burst.
     */
    private static final int FRAGMENT_COUNT = 60;

    public boolean enable = true;

    private Particle seed;
    private final ArrayList<Particle> fragments = new ArrayList<>();
    private final FireworksVector gravity;
    private final int hu;

    public Firework(float x, float y) {
        // Particle reads hu as a colour: a random fully saturated, bright hue.
        hu = Color.HSVToColor(new float[]{MPMath.random(0, 360), 1f, 1f});
        // Seeds start at 9-12 dp per step upwards, so this pull makes them burst some 270-480 dp
        // above the launch point.
        gravity = new FireworksVector(0, 0.15f * Resources.getSystem().getDisplayMetrics().density);
        seed = new Particle();
        seed.init(x, y, hu);
    }

    public boolean done() {
        return seed == null && fragments.isEmpty();
    }

    public void run(Canvas canvas, Paint paint) {
        if (!enable) {
            return;
        }
        if (seed != null) {
            seed.applyForce(gravity);
            seed.update();
            if (seed.explode()) {
                burst();
                seed = null;
            } else {
                seed.display(canvas, paint);
            }
        }
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Particle fragment = fragments.get(i);
            fragment.applyForce(gravity);
            fragment.update();
            fragment.display(canvas, paint);
            if (fragment.isDead()) {
                fragments.remove(i);
            }
        }
    }

    private void burst() {
        for (int i = 0; i < FRAGMENT_COUNT; i++) {
            Particle fragment = new Particle();
            fragment.init(seed.location, hu);
            fragments.add(fragment);
        }
    }
}
