package net.mivorio.dev260045.app790958;

/**
 * What a playlist manager is doing or last did with its playlist. The managers keep it in their
 * preferences by name and send it as the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
