package motivation.reflectly.real4dwallpaper.services.customwallpaper.effect.fireworks;

/**
 * Math helpers for the fireworks particles.
 */
public class MPMath {

    /**
     * Uniform random value in [min, max); min == max gives min.
     */
    public static float random(float min, float max) {
        return min + (float) Math.random() * (max - min);
    }
}
