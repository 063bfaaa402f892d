/*
 * Runs an Android service that owns one audio cache store, answers store queries by forwarding to
 * it, and drives three helper services by intent: a file downloader, a store saver and a store
 * loader. Requests arrive through onStartCommand or from bound clients, and each helper reports
 * back by broadcast to a receiver registered in onCreate. That receiver updates item status or
 * swaps in a loaded store, then rebroadcasts a service-level event. Saves and loads are tracked by
 * pending file names so that only the matching result is acted on. A load of a different file
 * waits until the current store has been saved, and onDestroy unregisters the receivers, saves the
 * store under the file it came from and then drops it.
 */
package com.ixvelin.aghanimachhor1;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method here forwards to the cache field and returns a neutral value when
 * that field is null ("" for strings, false for checks, DownloadStatus.NONE, CacheItem.empty()),
 * which is its state after onDestroy; download, deleteCache, cancelDownload and queueLoad add
 * service-level operations on top.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * The cache store
     */
    AudioCacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * Name of the file the current cache store was loaded from
     */
    String defaultFileName = "";

    /**
     * Names a file to load once the current store has been saved; empty means nothing is queued.
     * queueLoad sets it, and the saver receiver consumes it on any save outcome.
     */
    String queuedLoadFile = "";
    /**
     * Names the load in flight: loader results for any other name are ignored, and loadCache
     * refuses to start a second load of the same name. It is null until onCreate sets it to ""
     * when registering the loader receiver; the loading flag is set and cleared together with it.
     */
    String pendingLoadFile;
    boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Same role for saves: saver results must carry this name to be handled, and saveCache will
     * not start a second save of the same name while it is set.
     */
    String pendingSaveFile;
    boolean saving;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Only stored by setListener; it is not given to the inner store, whose listener is attached
     * in onCreate and again when a loaded store is swapped in.
     */
    CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Broadcast a saved cache store file
     *
     * @param filename Name of the saved file
     */
    final void broadcastSaved(String filename) {
        // Sent by AudioCacheSaverReceiver only after a SAVED result whose name matches
        // pendingSaveFile, carrying that name under FILENAME.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.FILENAME", filename);
        sendBroadcast(localIntent);
    }

    /**
     * Broadcast a loaded cache store
     *
     * @param filename Name of the loaded file
     */
    final void broadcastLoaded(String filename) {
        // Sent by AudioCacheLoaderReceiver after the loaded store has been swapped in and
        // defaultFileName updated, so listeners already see the new store.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.FILENAME", filename);
        sendBroadcast(localIntent);
    }

    /**
     * Broadcast a cancelled cache store operation
     *
     * @param filename Name of the cache store file
     */
    final void broadcastCancelled(String filename) {
        // Both the saver and loader receivers use this one action, so the FILENAME extra is all
        // that tells listeners which file's operation stopped.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.FILENAME", filename);
        sendBroadcast(localIntent);
    }

    /**
     * Broadcast an error naming a file
     * @param filename Value sent as the file extra
     */
    final void broadcastErrorFile(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.FILE", filename);
        sendBroadcast(localIntent);
    }

    /**
     * Broadcast an error without a file name
     */
    final void broadcastError() {
        // Uses the same ERROR action as the file-specific variants but puts an empty string under
        // FILE instead of leaving it out, so getStringExtra on FILE returns "" rather than null
        // here.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.FILE", "");
        sendBroadcast(localIntent);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU) on, the flagged overload with RECEIVER_NOT_EXPORTED keeps these
        // receivers private to the app; earlier devices use the plain two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Records the name in pendingSaveFile and sets saving before starting AudioCacheSaver, so that
     * AudioCacheSaverReceiver can match the reply to this request.
     */
    private void saveCache(String filename)
    {
        // Example: two SAVE_CACHE commands for "a.dat" before SAVED arrives start only one saver.
        // A save of "b.dat" in between replaces pendingSaveFile, so the later "a.dat" reply no
        // longer matches and is ignored.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(pendingSaveFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The whole store travels as a parcelable extra, which is why cache must hold an
        // AudioCacheMap here.
        intent.putExtra("com.ixvelin.aghanimachhor1.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.ixvelin.aghanimachhor1.extra.FILENAME", filename);
        saving = true;
        pendingSaveFile = filename;
        startService(intent);
    }

    /**
     * Broadcast an error for a specific audio file
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.ERROR_MESSAGE", error);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.FILE", file);
        sendBroadcast(localIntent);
    }

    /**
     * Delete a file from the cache
     * @param url The URL of the audio file
     * @return true if the URL is in the cache, false otherwise
     */
    public final boolean deleteCache(String url) {
        // Null or empty URLs, a null store, or NetworkUtil.isAvailable() returning false make this
        // return false without touching the store.
        if (cache == null || url == null || url.length() <= 0 || !NetworkUtil.isAvailable()) {
            return false;
        }

        // The result only tells whether the URL was cached: it is true even when the stored path
        // is empty and nothing further is done.
        if (cache.isCached(url)) {
            final String path = cache.getPath(url);

            if (path != null && path.length() > 0) {

                File file = new File(path);
                if (file.exists()) {
                    // An existing file is handed to CacheCheckTask on its path, with a callback
                    // that holds this service, the URL and the path, so the follow-up work runs
                    // outside this call.
                    CacheCheckCallback cb = new CacheCheckCallback(this, url, path);
                    CacheCheckTask task = new CacheCheckTask(cb);
                    task.execute(new String[]{path});
                } else {
                    // The record points at a file that no longer exists, so it is reset on the
                    // spot to not downloaded and READY.
                    cache.setDownloaded(url, false);
                    cache.setStatus(url, DownloadStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Cancels the download of a file from the web
     * @param url The URL of the audio cache item to cancel
     */
    public final void cancelDownload(String url) {
        if (cache == null || url == null || url.length() <= 0) {
            return;
        }
        DownloadStatus status = cache.getStatus(url);
        // Only a DOWNLOADING item produces a CANCEL intent to FileDownloader; queued, ready or
        // unknown URLs are left alone. When FileDownloader later reports CANCELLED,
        // FileDownloaderReceiver sets the item's status.
        if (status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING) {
            Intent intent = new Intent("com.ixvelin.aghanimachhor1.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI", url);
            startService(intent);
        }
    }

    /**
     * Re-create the cache store maintained by this service
     */
    public final void queueLoad(String filename) {
        if (filename == null || filename.length() <= 0) return;
        // Example: with defaultFileName "a.dat", queueLoad("b.dat") queues "b.dat" and saves
        // "a.dat"; any saver reply for "a.dat" (saved, cancelled or error) then starts the load of
        // "b.dat". queueLoad("a.dat") only clears the queue, with no reload, and with nothing
        // loaded yet the load starts at once.
        if (defaultFileName != null && defaultFileName.length() != 0) {
            // Important: Save the cache store before actually loading from a new file
            if (!filename.equals(defaultFileName))
            {
                queuedLoadFile = filename;
                // If a save of defaultFileName is already pending, saveCache returns early, but
                // the queued file is still loaded when that earlier save reports back.
                saveCache(defaultFileName);
            }
            else
                queuedLoadFile = "";
        } else {
            loadCache(filename);
        }
    }

    /**
     * Download a file from the internet into the cache
     * @param url The URL of the audio file
     * @param overwriteIfExists If true, it will download it even if it is already in cache
     * @param autoplay If true, it will autoplay once downloaded
     * @return true If the file is already cached or being queued for download, false otherwise
     */
    public final boolean download(String url, boolean overwriteIfExists, boolean autoplay) {
        if (cache == null || url == null || url.length() <= 0)
            return false;

        // Skipped when overwriteIfExists is true. If the store says cached but the file is
        // missing, it falls through and downloads again.
        if (!overwriteIfExists && cache.isCached(url)) {

            final String path = cache.getPath(url);
            File file = new File(path);
            if (file.exists()) {
                // A cached file with an existing file is reported as READY and answered with
                // ALREADY_IN_CACHE, echoing the autoplay flag, instead of starting a download.
                cache.setStatus(url, DownloadStatus.READY);
                Intent localIntent = new Intent();
                localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCache.broadcast.ALREADY_IN_CACHE");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI", url);
                localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.TO_PATH", path);
                localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.AUTOPLAY", autoplay);
                sendBroadcast(localIntent);
                return true;
            }
        }

        // Without a network the store is left unchanged and false is returned.
        if (NetworkUtil.isAvailable()) {
            cache.setStatus(url, DownloadStatus.QUEUED);
            File folder = new File(cache.getDirectory());
            // Makes the cache directory before the temp path is chosen, so the downloader has
            // somewhere to write; mkdirs does nothing if it already exists.
            folder.mkdirs();
            final String path = cache.createTempPath(url);
            // The path is stored before FileDownloader starts, so the record points at the target
            // file while the download is queued, and the intent reads the path back from the
            // store.
            cache.setPath(url, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI", url);
            intent.putExtra("com.ixvelin.aghanimachhor1.extra.TO_PATH", cache.getPath(url));
            intent.putExtra("com.ixvelin.aghanimachhor1.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.ixvelin.aghanimachhor1.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.ixvelin.aghanimachhor1.extra.OVERWRITE", false);
            ArrayList<String> illegal = new ArrayList<String>();
            illegal.add("text/html");
            intent.putStringArrayListExtra("com.ixvelin.aghanimachhor1.extra.UNACCEPTABLE_MIME_TYPES", illegal);
            startService(intent);
            return true;
        }
        return false;
    }

    @Override
    public final void setDownloaded(String url, boolean isDownloaded)
    {
        if (cache != null)
            cache.setDownloaded(url, isDownloaded);
    }

    /**
     * Broadcast this intent when a status in the audio cache changes
     */
    final void broadcastStatusChange(String audioUrl, DownloadStatus status) {
        // The status travels as its enum name() string; DownloadStatus.valueOf turns it back into
        // the constant.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.STATUS", status.name());
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.FILE", audioUrl);
        sendBroadcast(localIntent);
    }

    final void broadcastDownloading(String audioUrl, String localFile) {
        // Called by FileDownloaderReceiver on a DOWNLOADING report for a known URL, relaying the
        // URL and the local path the downloader sent.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI", audioUrl);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.TO_PATH", localFile);
        sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(String audioUrl, String localFile, boolean autoplay) {
        // The autoplay value originates in download(), goes to FileDownloader in its intent, and
        // comes back in the DOWNLOADED report that FileDownloaderReceiver relays here.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI", audioUrl);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.TO_PATH", localFile);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.AUTOPLAY", autoplay);
        sendBroadcast(localIntent);
    }

    /**
     * Broadcast this intent when an audio cache file has been deleted
     * @param audioUrl URL of the audio file to which this call refers to
     * @param localFile Local path of the removed file
     */
    final void broadcastDeleted(String audioUrl, String localFile)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixvelin.aghanimachhor1.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI", audioUrl);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.TO_PATH", localFile);
        sendBroadcast(localIntent);
    }

    /**
     * Create the concrete cache file name for a URL or relative path
     *
     * @param urlPath Relative or absolute path/URL
     * @return concrete path for the cache file
     */
    @Override
    public final String createTempPath(String urlPath) {
        return cache != null ? cache.createTempPath(urlPath) : "";
    }

    /**
     * Get the directory where files are to be cached.
     * @return The directory where cache files are stored
     */
    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Set a listener to the cache.
     *
     * @param listener The listener to notify
     */
    @Override
    public final void setListener(CacheListener listener) {
        // Replaces any earlier listener; null clears it. The inner store's own listener is not
        // changed.
        this.listener = listener;
    }

    /**
     * Set the download progress of an audio url
     * @param audioUrl the URL identifying which audio
     * @param progress The progress in percentage 0..100
     */
    @Override
    public final void setProgress(String audioUrl, int progress) {
        if (cache != null)
            cache.setProgress(audioUrl, progress);
    }

    @Override
    public final void setProgressAndStatus(String url, int progress, DownloadStatus status) {
        if (cache != null)
            cache.setProgressAndStatus(url, progress, status);
    }

    @Override
    public final void setStatus(String url, DownloadStatus status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    @Override
    public final void setPath(String url, String localPath) {
        if (cache != null)
            cache.setPath(url, localPath);
    }

    @Override
    public final boolean isKnown(String url)
    {
        return (cache != null) ? cache.isKnown(url) : false;
    }

    @Override
    public final boolean isCached(String url)
    {
        return (cache != null) ? cache.isCached(url) : false;
    }

    @Override
    public final DownloadStatus getStatus(String url)
    {
        return (cache != null) ? cache.getStatus(url) : DownloadStatus.NONE;
    }

    @Override
    public final CacheItem getItem(String audioUrl) {
        return cache != null ? cache.getItem(audioUrl) : CacheItem.empty();
    }

    /**
     * Gets the path to the downloaded file
     *
     * @param audioUrl the URL of the audio
     * @return the path to the file in the device
     */
    @Override
    public final String getPath(String audioUrl) {
        return (cache != null) ? cache.getPath(audioUrl) : "";
    }

    @Override
    public final String getFileName(String url) {
        return (cache != null) ? cache.getFileName(url) : "";
    }

    /**
     * Load the cache store
     * @param filename The file name to load the audio cache from
     */
    final void loadCache(String filename) {
        // Sets pendingLoadFile before starting AudioCacheLoader so the loader receiver can match
        // the reply. It does not save first: ordering against the current store is queueLoad's
        // job, and LOAD_CACHE commands call this directly.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(pendingLoadFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixvelin.aghanimachhor1.extra.FILENAME", filename);
        loading = true;
        pendingLoadFile = filename;
        startService(intent);
        // Clearing a matching queued file stops the saver receiver from starting the same load
        // again when the pending save finishes.
        if (filename.equals(queuedLoadFile))
            queuedLoadFile = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients call
        // the service's methods directly.
        return new ServiceBinder(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onCreate()
    {
        // A store that is missing or is the shared AudioCacheMap.EMPTY is replaced, so the
        // forwarding methods act on a real map from the start.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // A StoreListener on the store routes store changes back to this service.
        cache.setListener(new StoreListener(this));

        // Each receiver is created and registered only if not already present; onDestroy
        // unregisters them and sets them to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixvelin.aghanimachhor1.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixvelin.aghanimachhor1.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixvelin.aghanimachhor1.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixvelin.aghanimachhor1.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixvelin.aghanimachhor1.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixvelin.aghanimachhor1.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixvelin.aghanimachhor1.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // Registering the saver receiver also resets the save state to idle, so no pending
                // name blocks saveCache; the loader block below does the same for loads.
                saving = false;
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixvelin.aghanimachhor1.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixvelin.aghanimachhor1.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixvelin.aghanimachhor1.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                pendingLoadFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // START does nothing more than bring the service up, so onCreate registers the receivers.
        if (action.equals("com.ixvelin.aghanimachhor1.AudioCache.action.START")) {
            // Do nothing
        }
        else if (action.equals("com.ixvelin.aghanimachhor1.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
            // A missing or empty FILENAME falls back to the built-in default cache file name;
            // LOAD_CACHE below does the same.
            if (filename == null || filename.length() == 0)
                filename = "com.ixvelin.aghanimachhor1_cache.dat";
            saveCache(filename);
        }
        else if (action.equals("com.ixvelin.aghanimachhor1.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.ixvelin.aghanimachhor1_cache.dat";
            // Loads directly, without first saving the current store as queueLoad would.
            loadCache(filename);
        }
        else if (action.equals("com.ixvelin.aghanimachhor1.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.ixvelin.aghanimachhor1.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.ixvelin.aghanimachhor1.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixvelin.aghanimachhor1.extra.AUTOPLAY", false);
            String from = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI");
            download(from, overwrite, autoplay);
        }
        else if (action.equals("com.ixvelin.aghanimachhor1.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI");
            deleteCache(from);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the store is nulled, because they dereference
        // service.cache without a null check.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // The pending save name is cleared before the final save, so the duplicate check in
            // saveCache cannot block it; since the saver receiver is already gone, this save's
            // result is not handled here.
            pendingSaveFile = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFile = "";
        }

        // Important: First store the cache to file
        saveCache(defaultFileName);

        // Detach the listener before dropping the cache
        if (cache != null)
            cache.setListener(null);
        // After this, every forwarding method returns its neutral value.
        cache = null;
    }

    /**
     * Receives the results of file downloads started by the service
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service)
        {
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixvelin.aghanimachhor1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI");
                if (file != null && file.length() > 0 && service.cache.isKnown(file)) {
                    String localFile = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.TO_PATH");
                    // The status is set before the broadcast, so listeners reading the status from
                    // the service see DOWNLOADING.
                    service.cache.setStatus(file, DownloadStatus.DOWNLOADING);
                    service.broadcastDownloading(file, localFile);
                }
            }
            if ("com.ixvelin.aghanimachhor1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String file = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI");
                if (file != null && file.length() > 0 && service.cache.isKnown(file)) {
                    String localFile = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.TO_PATH");
                    // A DOWNLOADED report marks the file downloaded and sets its status to
                    // DOWNLOADED, then relays the URL, path and autoplay flag.
                    service.cache.setDownloaded(file, true);
                    service.cache.setStatus(file, DownloadStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.ixvelin.aghanimachhor1.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(file, localFile, autoplay);
                }
            }
            else if ("com.ixvelin.aghanimachhor1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FROM_URI");
                if (file != null && file.length() > 0 && service.cache.isKnown(file)) {
                    // A cancel only changes the item's status; this service sends no broadcast of
                    // its own for it.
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

    /**
     * Receives the results of cache store saves started by the service
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service)
        {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixvelin.aghanimachhor1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
                if (filename != null && filename.equals (service.pendingSaveFile)) {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.pendingSaveFile = "";
                    if (service.queuedLoadFile != null && service.queuedLoadFile.length() > 0)
                    {
                        service.loadCache(service.queuedLoadFile);
                        // loadCache clears the queue itself when it starts; this clear also covers
                        // loadCache returning early, such as when the same load is already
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

    /**
     * Receives the results of cache store loads started by the service
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service)
        {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixvelin.aghanimachhor1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
                if (filename != null && filename.equals (service.pendingLoadFile)) {
                    // Recording the loaded file makes it the target of later saves. Example: after
                    // loading "b.dat", onDestroy saves to "b.dat", and queueLoad("b.dat") becomes
                    // a no-op.
                    service.defaultFileName = filename;
                    AudioCacheMap cache = intent.getParcelableExtra("com.ixvelin.aghanimachhor1.extra.AUDIO_CACHE");
                    // The previous store is dropped without being saved here; queueLoad saved it
                    // before this load began.
                    service.cache = cache;
                    if (filename.equals(service.queuedLoadFile))
                        service.queuedLoadFile = "";

                    // The listener set in onCreate was on the replaced store, so the new store
                    // gets a LoadedStoreListener built from this receiver.
                    service.cache.setListener(new LoadedStoreListener(this));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.pendingLoadFile = "";
                }
            }
            else if ("com.ixvelin.aghanimachhor1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
                if (filename != null && filename.equals (service.pendingLoadFile)) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.pendingLoadFile = "";
                }
            } else if ("com.ixvelin.aghanimachhor1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.FILENAME");
                // On error, loading ends without changing the current store; the generic
                // broadcastError carries no file name.
                if (filename != null && filename.equals (service.pendingLoadFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.pendingLoadFile = "";
                }
            }
        }
    }
}
