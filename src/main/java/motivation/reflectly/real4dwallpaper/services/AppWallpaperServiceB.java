/*
 * Declares an empty subclass of AppWallpaperService that inherits all of its behavior unchanged.
 */
package motivation.reflectly.real4dwallpaper.services;

public class AppWallpaperServiceB extends AppWallpaperService {
}
