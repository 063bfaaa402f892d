package com.ixvelin.aghanimachhor1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
     * Receives the results of file downloads started by the service
     */
    public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
        {
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Each reply is applied only for a non-empty URL the current store knows. After a
            // reload replaces the store, replies for URLs not in it are ignored.
            if ("com.ixvelin.aghanimachhor1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI");
                if (file != null && file.length() > 0 && service.cache.isKnown(file)) {
                    String localFile = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.TO_PATH");
                    service.cache.setStatus(file, DownloadStatus.DOWNLOADING);
                    service.broadcastDownloading(file, localFile);
                }
            }
            if ("com.ixvelin.aghanimachhor1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String file = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI");
                if (file != null && file.length() > 0 && service.cache.isKnown(file)) {
                    String localFile = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.TO_PATH");
                    // Both the downloaded flag and the DOWNLOADED status are set. AUTOPLAY from
                    // the original request is passed on.
                    service.cache.setDownloaded(file, true);
                    service.cache.setStatus(file, DownloadStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.ixvelin.aghanimachhor1.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(file, localFile, autoplay);
                }
            }
            else if ("com.ixvelin.aghanimachhor1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI");
                if (file != null && file.length() > 0 && service.cache.isKnown(file)) {
                    // A cancel only updates the status; this receiver broadcasts nothing for it.
                    service.cache.setStatus(file, DownloadStatus.CANCELLED);
                }
            } else if ("com.ixvelin.aghanimachhor1.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI");
                if (file != null && file.length() > 0 && service.cache.isKnown(file)) {
                    // The status becomes ERROR. A non-empty ERROR_MESSAGE goes out with the URL
                    // through broadcastErrorMessage; otherwise a plain error is broadcast.
                    service.cache.setStatus(file, DownloadStatus.ERROR);
                    String error = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        service.broadcastErrorMessage(file, error);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
