/*
 * Host stand-in, test scope only: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in a method
 * signature, and SDK 35's android-all lacks it, so WallpaperManager (the manga page sets its header as wallpaper)
 * could not even load under the test host. Nothing uses its members.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
