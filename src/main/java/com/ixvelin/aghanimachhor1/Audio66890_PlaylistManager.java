/*
 * Handles playlist load, expand and save intents one by one on an IntentService worker thread and
 * announces every result as a broadcast. Each intent first passes through onStartCommand, which is
 * where a cancel request flags the running store or expander. onHandleIntent then routes the
 * action to loadPlaylist, the expander chain, or savePlaylist. All instances share one static
 * current playlist, which expand and save read and which load and expand replace, so one must be
 * present before expand or save. setStatus records each stage both in a field and in private
 * preferences, where the static status checks read it.
 */
package com.ixvelin.aghanimachhor1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66890_PlaylistManager extends IntentService {

    /**
     * onHandleIntent matches these exact action strings with equals; an intent with any other
     * action does nothing.
     */
    public static final String ACTION_LOAD =
            "com.ixvelin.aghanimachhor1.Audio66890.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.ixvelin.aghanimachhor1.Audio66890.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.ixvelin.aghanimachhor1.Audio66890.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.ixvelin.aghanimachhor1.Audio66890.PlaylistManager.action.CANCEL";
    /**
     * Each broadcast from this class carries CATEGORY_DEFAULT. ERROR and NOT_LOADED also carry
     * EXTRA_STATUS, set to a PlaylistStatus name.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixvelin.aghanimachhor1.Audio66890.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixvelin.aghanimachhor1.Audio66890.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixvelin.aghanimachhor1.Audio66890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixvelin.aghanimachhor1.Audio66890.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.ixvelin.aghanimachhor1.Audio66890.PlaylistManager.broadcast.ERROR";
    protected static final String EXTRA_FILENAME =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME";
    /**
     * A long of milliseconds that defaults to one day (86,400,000 ms) when absent; a value of zero
     * or below disables the age check.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras name string arrays that expand reads as a set. Each is read with a default
     * of 0, which is not a valid resource ID, so a caller must supply all four.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS";
    /**
     * Takes effect only when expand succeeds without cancellation, and it saves under the
     * EXTRA_FILENAME of the same intent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so one playlist is shared across instances and survives a service instance. Volatile
     * publishes worker-thread writes to readers on other threads.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Each load or save creates a new store here. The field lets onStartCommand and onDestroy,
     * both on the main thread, mark the task in progress cancelled.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    /**
     * Once a cancel intent sets this, nothing in this class clears it for the life of the
     * instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the latest status for onDestroy and for the broadcast extras; setStatus writes it and
     * the stored copy together.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Audio66890_PlaylistManager() {
        super("Audio66890_PlaylistManager");
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist installs one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks consult the persisted status, not the field, so a caller needs only a context
     * and no service reference. Before any status is written the result is UNKNOWN, and each check
     * returns false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
                status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
                status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * The stored text must match a PlaylistStatus constant name for valueOf to succeed; setStatus
     * only ever writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.ixvelin.aghanimachhor1.Audio66890.PlaylistManager",
                MODE_PRIVATE
        );
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Only FRESH yields a playlist; STALE, NOT_FOUND, ERROR_LOADING and a cancelled store leave it
     * null, and the caller separates these cases using the status and the cancel flags. Example
     * with the one-day default: a timestamp 100,000,000 ms old exceeds 86,400,000 and is STALE.
     * With maxAgeMillis 0, any successfully read file is FRESH whatever its age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // Time is read before loading, so the age is measured against the moment the
                // request started reading.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                // A failed store ends in ERROR_LOADING; a cancelled one sets no status here.
                if (!store.isCancelled() && !store.isFailed()) {
                    long ageMillis = (currentTime - store.timestamp);
                    if (
                            maxAgeMillis > 0 &&
                                    (ageMillis < 0 || ageMillis > maxAgeMillis)
                            ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives package code a way to set the playlist used by expand and save without loading it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * With no playlist or no non-empty filename, nothing is written; the outcome is ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Written even when expand triggered the save and the status was EXPANDED. onDestroy
            // checks for SAVING to avoid cancelling this store.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(
                            BROADCAST_PLAYLIST_SAVED
                    );
                    intent.addCategory(
                            Intent.CATEGORY_DEFAULT
                    );
                    intent.putExtra(
                            EXTRA_FILENAME, filename
                    );
                    // Success returns here and skips the error path. An IOException from save is
                    // printed, then falls through to ERROR_SAVING with the filename in the error
                    // broadcast.
                    sendBroadcast(intent);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the same name is stored under STATUS. commit is
     * synchronous, so the stored value is in place before the broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.ixvelin.aghanimachhor1.Audio66890.PlaylistManager",
                MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field as it stands, so setStatus must come first. Null arguments just
     * leave out their extra.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Unless a save is running, a store still pending or running is flagged CANCELLED; a pending
     * or running expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time in the order
     * received, so queued requests run strictly in sequence.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename check, so an invalid request also shows LOADING
                // briefly before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS
                );
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel signal discards a loaded playlist instead of installing it. The
                    // expander check also sees an expander kept from a previous expand on this
                    // instance.
                    if (cancelRequested || (store != null && store.isCancelled()) ||
                                (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Installing before sending means a receiver that reacts by calling
                            // getCurrentPlaylist gets this playlist.
                            setCurrentPlaylist(playlist);
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(newIntent);
                        }
                    }
                    else {
                        // Covers a null result with no cancellation, where status is STALE,
                        // NOT_FOUND or ERROR_LOADING; receivers read EXTRA_STATUS to know which.
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(newIntent);
                    }
                }
                else {
                    // Null or empty filenames stop here without creating a store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand modifies the static current playlist; the intent supplies only the
                // resource IDs and the save options.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistID = null;
                if (playlist != null) {
                    // Captured up front so the error broadcasts can include the ID even after
                    // playlist becomes null.
                    playlistID = playlist.getId();
                    int filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0
                    );
                    int titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0
                    );
                    int descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0
                    );
                    int trackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0
                    );
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME
                    );
                    // A null filename passes this check and later yields ERROR_SAVING from
                    // savePlaylist.
                    final boolean saveAfterExpanding = (
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING,
                                            false
                                    )
                    );
                    // A cancel received before expansion starts returns here; no expander is built
                    // and nothing is saved.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Each expand makes its own expander and overwrites the field, so
                            // cancellation targets the build now in progress.
                            expander = new PlaylistExpander(
                                    playlist.getId(), playlist.getName()
                            );
                            if (expander != null) {
                                // Every ID has to refer to a string-array resource.
                                String[] filenames = resources.getStringArray(
                                        filesResID
                                );
                                String[] titles = resources.getStringArray(
                                        titlesResID
                                );
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResID
                                );
                                String[] trackTypes = resources.getStringArray(
                                        trackTypesResID
                                );
                                // Starts from the current tracks and description, adds the tracks
                                // described by the four arrays, and the built playlist becomes the
                                // result.
                                playlist = expander.setTracks(playlist.getTracks())
                                        .setDescription(playlist.getDescription())
                                        .addTracks(
                                                filenames, titles,
                                                descriptions, trackTypes
                                        )
                                        .build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    // Cancellation is tested first, so a build cancelled midway ends in
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Installed before broadcasting and before saving, so the saved file
                            // holds the expanded playlist.
                            Audio66890_PlaylistManager.setCurrentPlaylist(
                                    playlist
                            );
                            newIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.getId()
                            );
                            sendBroadcast(newIntent);
                        }
                        // The save follows the PLAYLIST_EXPANDED broadcast, so receivers see that
                        // before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // Reached when there is no current playlist; playlistID is null, so only the
                    // status goes out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and ends in ERROR_SAVING if the current playlist
                // is null or the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME
                );
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread for each intent before queuing, which is how a cancel reaches a
     * task running on the worker. After the store and expander are flagged, stopSelf requests
     * shutdown. The cancel intent still goes to super and is queued, where onHandleIntent does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
