package android.app.wallpaper;

/**
 * Host fix, tests only: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 type in
 * its members, and the SDK 35 jar lacks it, so android.app.WallpaperManager (and with it the
 * system's attach of a wallpaper engine) fails to load. An empty type lets the shadow resolve.
 */
public final class WallpaperDescription {
}
