package com.ixvelin.aghanimachhor1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
     * Receives the results of cache store loads started by the service
     */
    public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
        {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only the reply for the pending load is applied; stale replies are ignored.
            if ("com.ixvelin.aghanimachhor1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
                if (filename != null && filename.equals (service.pendingLoadFile)) {
                    // The loaded file becomes defaultFileName, which is the file the next save
                    // writes to.
                    service.defaultFileName = filename;
                    AudioCacheMap cache = intent.getParcelableExtra("com.ixvelin.aghanimachhor1.extra.AUDIO_CACHE");
                    // The loaded map replaces the whole store; nothing from the old store is kept.
                    service.cache = cache;
                    if (filename.equals(service.queuedLoadFile))
                        service.queuedLoadFile = "";

                    // The new map gets a LoadedStoreListener built from this receiver.
                    service.cache.setListener(new LoadedStoreListener(this));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.pendingLoadFile = "";
                }
            }
            else if ("com.ixvelin.aghanimachhor1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
                // Cancel and error replies only clear the pending load. The current store and
                // defaultFileName stay as they were.
                if (filename != null && filename.equals (service.pendingLoadFile)) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.pendingLoadFile = "";
                }
            } else if ("com.ixvelin.aghanimachhor1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
                if (filename != null && filename.equals (service.pendingLoadFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.pendingLoadFile = "";
                }
            }
        }
    }
