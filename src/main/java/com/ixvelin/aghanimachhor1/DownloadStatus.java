/*
 * AudioCacheMap parcels these values by their name.
 */
package com.ixvelin.aghanimachhor1;

/**
 * Download state of one audio URL in the cache store.
 */
public enum DownloadStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
