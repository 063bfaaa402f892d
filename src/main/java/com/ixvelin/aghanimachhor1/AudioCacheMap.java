/*
 * Keeps one CacheItem per audio URL in a HashMap and implements AudioCacheStore over it. Writers
 * go through item, which creates and stores an item for an unknown URL. Readers go through
 * getItem, which hands back a fresh empty item without storing it, so reads never grow the map.
 * writeToParcel and CREATOR must keep the same field order, because the bytes are read back
 * strictly in sequence. The listener is not parcelled, so a map rebuilt by CREATOR has none until
 * setListener is called.
 */
package com.ixvelin.aghanimachhor1;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache store kept in memory: audio URL to {@link CacheItem}. Setting a value for an unknown URL
 * adds an item for it; every status set is told to the listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A shared empty store
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads a store written by {@link #writeToParcel}.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            final int size = in.readInt();
            for (int i = 0; i < size; i++) {
                // Entries are read in the order writeToParcel writes them: key, path, status name,
                // progress, then downloaded as 0 or 1. item stores each key, and since no listener
                // is set yet, nothing is notified.
                final CacheItem item = map.item(in.readString());
                item.path = in.readString();
                // valueOf throws IllegalArgumentException for a name that is not a DownloadStatus,
                // which ends the whole read.
                item.status = DownloadStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    private CacheListener listener;

    /**
     * The URL's item, added when the URL is unknown
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public void setDownloaded(String url, boolean isDownloaded) {
        item(url).downloaded = isDownloaded;
    }

    /**
     * @return a path in {@link #getDirectory()}, new on every call, ending in the URL's file name
     */
    @Override
    public String createTempPath(String urlPath) {
        // For example, a urlPath whose last segment is b.mp3 gives the directory, a slash, a
        // random UUID, then -b.mp3; the UUID keeps two downloads with the same file name apart.
        return getDirectory() + "/" + UUID.randomUUID() + "-" + Uri.parse(urlPath).getLastPathSegment();
    }

    @Override
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.ixvelin.aghanimachhor1/cache";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String audioUrl, int progress) {
        item(audioUrl).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String url, int progress, DownloadStatus status) {
        // Progress is set first, so a listener told of the status already sees the new progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, DownloadStatus status) {
        // The listener is told on every call, even when the status is the same as before.
        item(url).status = status;
        if (listener != null)
            listener.onStatusChanged(url, status);
    }

    @Override
    public void setPath(String url, String localPath) {
        item(url).path = localPath;
    }

    @Override
    public boolean isKnown(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String url) {
        // An unknown URL reads as not downloaded and is not added to the map.
        return getItem(url).downloaded;
    }

    @Override
    public DownloadStatus getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public CacheItem getItem(String audioUrl) {
        final CacheItem item = items.get(audioUrl);
        // The empty item is not stored, so changes made to it are not kept.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getPath(String audioUrl) {
        return getItem(audioUrl).path;
    }

    @Override
    public String getFileName(String url) {
        // Only the last path element is returned, e.g. b.mp3 for a path ending in /cache/b.mp3.
        return new File(getPath(url)).getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the items; the listener is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is written first, so CREATOR knows how many entries follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
