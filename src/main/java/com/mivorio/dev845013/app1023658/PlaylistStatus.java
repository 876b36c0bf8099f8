/*
 * Names the progress, outcome, error and cancel states of a playlist manager's load, expand and
 * save requests.
 */
package com.mivorio.dev845013.app1023658;

/**
 * Status of a playlist manager's last request. Stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
