package android.app.wallpaper;

/**
 * Stand-in for part of the host, not app code: Robolectric 4.18.1's ShadowWallpaperManager names
 * this SDK 36 class in its method signatures, so WallpaperManager fails to load on SDK 35 without it
 * (Robolectric issue 11520). It is on the tests' and the start's classpath only; nothing in the app
 * calls it.
 */
public final class WallpaperDescription {
}
