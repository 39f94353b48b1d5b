package net.mivorio.dev260045.app790958;

/**
 * Implemented by AudioCacheService. Its cache maps report item status changes through Listener.
 */
public interface CacheHelper {
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
