package net.mivorio.dev260045.app790958;

/**
 * Hears the result of a tag lookup (AssetInfoTask, StreamInfoTask) on the UI thread.
 */
interface LoadCallback {
    /** The tags found; null when the file could not be read or has none. */
    void onLoaded(TrackInfo info);
}
