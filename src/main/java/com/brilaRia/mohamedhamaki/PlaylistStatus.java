package com.brilaRia.mohamedhamaki;

/** What a PlaylistManager is doing or last did; stored by name in its shared preferences. */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses a stored status.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
