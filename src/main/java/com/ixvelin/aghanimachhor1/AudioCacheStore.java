package com.ixvelin.aghanimachhor1;

/**
 * A store of cached audio files, keyed by the audio URL.
 */
public interface AudioCacheStore {

    /**
     * @param url the audio URL
     * @param isDownloaded true when the URL's file is fully downloaded
     */
    void setDownloaded(String url, boolean isDownloaded);

    /**
     * @param urlPath relative or absolute path/URL
     * @return a new path for the URL's file in the cache directory
     */
    String createTempPath(String urlPath);

    /**
     * @return the directory where cache files are stored
     */
    String getDirectory();

    /**
     * @param listener the listener told of status changes, or null
     */
    void setListener(CacheListener listener);

    /**
     * @param audioUrl the audio URL
     * @param progress the download progress in percent, 0..100
     */
    void setProgress(String audioUrl, int progress);

    /**
     * @param url the audio URL
     * @param progress the download progress in percent, 0..100
     * @param status the new status
     */
    void setProgressAndStatus(String url, int progress, DownloadStatus status);

    /**
     * @param url the audio URL
     * @param status the new status
     */
    void setStatus(String url, DownloadStatus status);

    /**
     * @param url the audio URL
     * @param localPath the local path of the URL's file
     */
    void setPath(String url, String localPath);

    /**
     * @param url the audio URL
     * @return true when the store has an item for the URL
     */
    boolean isKnown(String url);

    /**
     * @param url the audio URL
     * @return true when the URL's file is downloaded
     */
    boolean isCached(String url);

    /**
     * @param url the audio URL
     * @return the URL's status, NONE when unknown
     */
    DownloadStatus getStatus(String url);

    /**
     * @param audioUrl the audio URL
     * @return the URL's item, an empty one when unknown
     */
    CacheItem getItem(String audioUrl);

    /**
     * @param audioUrl the audio URL
     * @return the local path of the URL's file, "" when unknown
     */
    String getPath(String audioUrl);

    /**
     * @param url the audio URL
     * @return the name of the URL's file, "" when unknown
     */
    String getFileName(String url);
}
