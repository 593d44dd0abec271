/*
 * A Render subclass with no members; all of its behaviour comes from Render.
 */
package motivation.reflectly.real4dwallpaper.services.customwallpaper.render;

import motivation.reflectly.real4dwallpaper.services.customwallpaper.Render;

public class ImageRender extends Render {
}
