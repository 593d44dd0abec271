/*
 * Carries no data; its type alone serves as the event signal.
 */
package motivation.reflectly.real4dwallpaper.event;

public class WallpaperUpdateEvent {
}
