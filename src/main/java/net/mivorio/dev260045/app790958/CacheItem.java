package net.mivorio.dev260045.app790958;

/**
 * The audio cache's entry for one track: its state, the path of its cached file, and whether the
 * file is kept in the cache.
 */
public class CacheItem {
    public CacheState state = CacheState.NONE;
    public String fileName;
    public boolean cached;

    /**
     * A new item in state NONE, with no file, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
    }
}
