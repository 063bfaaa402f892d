package com.ixvelin.aghanimachhor1;

/**
 * Broadcasts each status change of the service's store as a STATUS_CHANGE.
 */
public class StoreListener implements CacheListener {

    private final AudioCacheService service;

    /**
     * @param service the service that broadcasts the changes
     */
    public StoreListener(AudioCacheService service) {
        this.service = service;
    }

    /**
     * Broadcasts the change through the service.
     */
    @Override
    public void onStatusChanged(String url, DownloadStatus status) {
        service.broadcastStatusChange(url, status);
    }
}
