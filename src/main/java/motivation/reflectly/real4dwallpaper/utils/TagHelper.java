/*
 * Mutable holder for two public flags, cancel and value.
 */
package motivation.reflectly.real4dwallpaper.utils;

public class TagHelper {
    public boolean cancel;
    public boolean value;
}
