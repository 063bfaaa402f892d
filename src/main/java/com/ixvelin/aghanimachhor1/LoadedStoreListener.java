/*
 * Adds no behaviour of its own: it only passes the receiver's service field to the StoreListener
 * constructor.
 */
package com.ixvelin.aghanimachhor1;

/**
 * The listener of a loaded store: broadcasts its status changes through the receiver's service.
 */
public class LoadedStoreListener extends StoreListener {

    /**
     * @param receiver the loader receiver whose service broadcasts the changes
     */
    public LoadedStoreListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
