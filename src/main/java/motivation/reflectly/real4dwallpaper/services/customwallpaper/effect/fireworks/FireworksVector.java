package motivation.reflectly.real4dwallpaper.services.customwallpaper.effect.fireworks;

/**
 * Mutable 2-D vector for particle location, velocity and forces. add and mult change this vector
 * and return it; get returns a copy.
 */
public class FireworksVector {
    public float x;
    public float y;

    public FireworksVector(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Unit vector pointing in a random direction.
     */
    public static FireworksVector random2D() {
        double angle = Math.random() * Math.PI * 2;
        return new FireworksVector((float) Math.cos(angle), (float) Math.sin(angle));
    }

    public FireworksVector add(FireworksVector v) {
        x += v.x;
        y += v.y;
        return this;
    }

    public FireworksVector mult(float n) {
        x *= n;
        y *= n;
        return this;
    }

    public FireworksVector get() {
        return new FireworksVector(x, y);
    }
}
