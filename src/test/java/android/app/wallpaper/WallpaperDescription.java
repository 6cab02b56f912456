package android.app.wallpaper;

/**
 * Test-side host fix, not app code: Robolectric 4.18.1 on SDK 35 refers to this class, which
 * SDK 35 lacks, when it loads its WallpaperManager shadow (NoClassDefFoundError otherwise). The
 * empty class lets the shadow load; nothing uses it.
 */
public class WallpaperDescription {
}
