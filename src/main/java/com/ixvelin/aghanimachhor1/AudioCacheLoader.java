/*
 * Loads the cache map that AudioCacheSaver writes. onHandleIntent runs on the service's worker
 * thread and reads the file named by the FILENAME extra through read. read rebuilds the map from
 * its Parcel bytes, and onHandleIntent then broadcasts the outcome. The reply always carries
 * FILENAME back, so a receiver can tell which load it answers; AUDIO_CACHE is set only on success.
 */
package com.ixvelin.aghanimachhor1;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME back into an {@link AudioCacheMap} and broadcasts LOADED
 * with FILENAME and AUDIO_CACHE. A file that does not exist yet loads as an empty map; one that
 * cannot be read or parsed gives ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.ixvelin.aghanimachhor1.extra.FILENAME";

    /**
     * Creates the service.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Intent localIntent = new Intent();
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        try {
            // read runs before the action is chosen, so a failure leaves no AUDIO_CACHE extra and
            // the action becomes ERROR instead.
            localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.AUDIO_CACHE", read(filename));
            localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well: a stored status name that is not a
            // DownloadStatus makes valueOf throw IllegalArgumentException, which also ends as
            // ERROR.
            localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(localIntent);
    }

    private AudioCacheMap read(String filename) throws IOException {
        // A missing file is not an error: it yields an empty map and a LOADED broadcast.
        if (!getFileStreamPath(filename).exists())
            return new AudioCacheMap();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final FileInputStream in = openFileInput(filename);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        final Parcel parcel = Parcel.obtain();
        try {
            // unmarshall leaves the read position at the end of the data, so it is reset to 0
            // before the map is read from the start.
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // The Parcel goes back to the pool on both success and failure; the returned map holds
            // only values copied out of it.
            parcel.recycle();
        }
    }
}
