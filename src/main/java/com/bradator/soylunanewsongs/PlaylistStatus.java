// Status of a playlist manager job, kept in the manager's shared preferences by name().
package com.bradator.soylunanewsongs;

/**
 * Statuses are stored by name(), so renaming a constant makes saved statuses unreadable.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
