package com.ixvelin.aghanimachhor1;

/**
 * Told of every status a cache store sets for a URL.
 */
public interface CacheListener {

    /**
     * @param url the audio URL whose status was set
     * @param status the new status
     */
    void onStatusChanged(String url, DownloadStatus status);
}
