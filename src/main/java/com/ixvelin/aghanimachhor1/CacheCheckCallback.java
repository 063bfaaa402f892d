/*
 * Carries the URL and path of one delete through a CacheCheckTask and, on the main thread, applies
 * the result to the AudioCacheService it was made with.
 */
package com.ixvelin.aghanimachhor1;

/**
 * Applies the outcome of deleting one URL's cached file to the service.
 */
public class CacheCheckCallback {

    private final AudioCacheService service;
    private final String url;
    private final String path;

    /**
     * @param service the service whose store holds the URL
     * @param url the audio URL
     * @param path the local path of the URL's file
     */
    public CacheCheckCallback(AudioCacheService service, String url, String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    /**
     * The file is deleted: the URL is marked not downloaded and READY, and DELETED is broadcast.
     */
    public void onDeleted() {
        // The order is: clear downloaded, then set READY, and only then broadcast DELETED with the
        // URL and its path.
        service.setDownloaded(url, false);
        service.setStatus(url, DownloadStatus.READY);
        service.broadcastDeleted(url, path);
    }

    /**
     * The file could not be deleted: an ERROR with the message is broadcast.
     *
     * @param message what went wrong
     */
    public void onError(String message) {
        service.broadcastErrorMessage(url, message);
    }
}
