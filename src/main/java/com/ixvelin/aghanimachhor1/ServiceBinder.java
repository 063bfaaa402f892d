/*
 * Lets a client in the same process that casts the returned binder to this class call
 * AudioCacheService directly.
 */
package com.ixvelin.aghanimachhor1;

import android.os.Binder;

/**
 * Binder handed to clients of {@link AudioCacheService}.
 */
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    /**
     * @param service the bound service
     */
    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    /**
     * @return the bound service
     */
    public AudioCacheService getService() {
        return service;
    }
}
