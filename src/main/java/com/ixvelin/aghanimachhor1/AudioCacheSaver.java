/*
 * Runs on the service's worker thread. It takes the map from the AUDIO_CACHE extra, flattens it
 * with writeToParcel and writes the marshalled bytes to the private file FILENAME, replacing any
 * earlier content; AudioCacheLoader reads the same bytes back. A broadcast whose action ends in
 * SAVED or ERROR then reports the outcome, together with FILENAME.
 */
package com.ixvelin.aghanimachhor1;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map's Parcel bytes to the app-private file FILENAME, then broadcasts
 * SAVED, or ERROR when the write fails, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.ixvelin.aghanimachhor1.extra.FILENAME";

    /**
     * Creates the service.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra("com.ixvelin.aghanimachhor1.extra.AUDIO_CACHE");
        final Parcel parcel = Parcel.obtain();
        // The result stays SAVED unless an IOException is caught, and it becomes the last part of
        // the broadcast action.
        String result = "SAVED";
        try {
            cache.writeToParcel(parcel, 0);
            final FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        final Intent localIntent = new Intent("com.ixvelin.aghanimachhor1.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(localIntent);
    }
}
