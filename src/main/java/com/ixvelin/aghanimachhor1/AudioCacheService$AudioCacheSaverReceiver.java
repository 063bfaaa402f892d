package com.ixvelin.aghanimachhor1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
     * Receives the results of cache store saves started by the service
     */
    public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
        {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixvelin.aghanimachhor1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
                // Replies naming any file other than the pending save are ignored.
                if (filename != null && filename.equals (service.pendingSaveFile)) {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.pendingSaveFile = "";
                    // The queued load starts once the pending save ends, whether it was saved,
                    // cancelled or failed, so a failed save does not block the switch to another
                    // file.
                    if (service.queuedLoadFile != null && service.queuedLoadFile.length() > 0)
                    {
                        service.loadCache(service.queuedLoadFile);
                        // loadCache already clears the queued name when it starts. This reset also
                        // drops a queued name that loadCache refused because that load was already
                        // pending.
                        service.queuedLoadFile = "";
                    }
                }
            }
            else if ("com.ixvelin.aghanimachhor1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
                if (filename != null && filename.equals (service.pendingSaveFile)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.pendingSaveFile = "";
                    if (service.queuedLoadFile != null && service.queuedLoadFile.length() > 0)
                    {
                        service.loadCache(service.queuedLoadFile);
                        service.queuedLoadFile = "";
                    }
                }
            } else if ("com.ixvelin.aghanimachhor1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
                if (filename != null && filename.equals (service.pendingSaveFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.pendingSaveFile = "";
                    if (service.queuedLoadFile != null && service.queuedLoadFile.length() > 0)
                    {
                        service.loadCache(service.queuedLoadFile);
                        service.queuedLoadFile = "";
                    }
                }
            }
        }
    }
