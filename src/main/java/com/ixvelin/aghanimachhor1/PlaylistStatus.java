/*
 * Loading, expanding and saving each have a running value followed by end values for success and
 * error; loading and expanding also have a cancelled one.
 */
package com.ixvelin.aghanimachhor1;

/**
 * The state of a playlist manager, stored by name in its preferences and sent with its
 * broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
