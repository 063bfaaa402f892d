/*
 * Holds the per-URL fields that AudioCacheMap reads, writes and parcels; the fields are public and
 * set directly.
 */
package com.ixvelin.aghanimachhor1;

/**
 * What the cache store holds for one audio URL.
 */
public class CacheItem {

    /**
     * Local path of the cached file, or ""
     */
    public String path = "";

    /**
     * Download status
     */
    public DownloadStatus status = DownloadStatus.NONE;

    /**
     * Download progress in percent, 0..100
     */
    public int progress;

    /**
     * True once the file at path is fully downloaded
     */
    public boolean downloaded;

    /**
     * @return a new item as an unknown URL has it: no path, status NONE, not downloaded
     */
    public static CacheItem empty() {
        // Each call makes a new item, so no two callers share one.
        return new CacheItem();
    }
}
