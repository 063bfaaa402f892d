/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome by broadcast. onStartCommand sees every intent before it is queued, so
 * a cancel intent can flag work that is already running. onHandleIntent then dispatches by action
 * to loadPlaylist, the expander chain, or savePlaylist. The loaded or expanded playlist lives in
 * one static field shared by every instance, and expand and save both work on whatever that field
 * holds, so a playlist must be loaded or set first. Progress goes through setStatus, which also
 * writes the status to private preferences so the static checks can read it from any context.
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

public class Audio66860_PlaylistManager extends IntentService {

    /**
     * Intents must carry these exact action strings; onHandleIntent compares them with equals and
     * ignores any other action.
     */
    public static final String ACTION_LOAD =
            "com.ixvelin.aghanimachhor1.Audio66860.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.ixvelin.aghanimachhor1.Audio66860.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.ixvelin.aghanimachhor1.Audio66860.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.ixvelin.aghanimachhor1.Audio66860.PlaylistManager.action.CANCEL";
    /**
     * Every broadcast sent here carries CATEGORY_DEFAULT; the ERROR and NOT_LOADED broadcasts also
     * carry EXTRA_STATUS holding a PlaylistStatus name.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixvelin.aghanimachhor1.Audio66860.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixvelin.aghanimachhor1.Audio66860.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixvelin.aghanimachhor1.Audio66860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixvelin.aghanimachhor1.Audio66860.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.ixvelin.aghanimachhor1.Audio66860.PlaylistManager.broadcast.ERROR";
    protected static final String EXTRA_FILENAME =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds. When it is missing the limit is one day (86,400,000 ms), and zero or
     * less turns the age check off.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-ID extras name string arrays that are read together during expand. They
     * are read with a default of 0, which is not a valid resource ID, so callers must set all
     * four.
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
     * Only honoured when the expand succeeds and is not cancelled; the filename comes from
     * EXTRA_FILENAME on the same intent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is shared by every instance in the
     * process. It is volatile so that writes made on the worker thread are seen on other threads.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Replaced by each load or save. It is kept as a field so that onStartCommand and onDestroy,
     * which run on the main thread, can mark the running task cancelled.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset in this class, so once set it stays set for the rest
     * of this instance's life.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status, read by onDestroy and by the broadcasts; setStatus keeps
     * it equal to the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio66860_PlaylistManager() {
        super("Audio66860_PlaylistManager");
    }

    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so any component with
     * a context can ask without holding the service. A status that was never written reads as
     * UNKNOWN and gives false.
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
     * valueOf needs the stored text to be a PlaylistStatus constant name, and setStatus only ever
     * stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.ixvelin.aghanimachhor1.Audio66860.PlaylistManager",
                MODE_PRIVATE
        );
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns a playlist only on FRESH; STALE, NOT_FOUND, ERROR_LOADING and a cancelled store all
     * return null. The caller tells these apart by the status and the cancel flags. Example with
     * the default one-day limit: a file stamped 90,000,000 ms before currentTime has an age of
     * 90,000,000, which is more than 86,400,000, so the result is STALE. A stamp later than now
     * gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // The time is taken before the load, so time spent reading does not count toward
                // the file's age.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                // A store error ends in ERROR_LOADING; on cancel no status is set here, so it
                // stays as the caller left it.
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
     * Lets other code in the package install a playlist for expand or save without going through a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the store and ends in ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set even when the save comes from expand, where the status was EXPANDED;
            // onDestroy relies on SAVING to leave this store uncancelled.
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
                    // On success the return skips the error path below. An IOException from save
                    // is printed and falls through to ERROR_SAVING, with the filename in the error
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
     * Updates the field first, then persists the status under the STATUS key with commit. commit
     * writes synchronously, so the value is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.ixvelin.aghanimachhor1.Audio66860.PlaylistManager",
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
     * Sends the current status field, so callers must call setStatus before this. A null filename
     * or ID is simply left out of the intent.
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
     * A save in progress is not cancelled, so the write can finish. A store that is pending or
     * running during a load or expand is marked CANCELLED, and an unfinished expander is cancelled
     * as well.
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
     * Runs on the worker thread, one intent at a time in arrival order, so a load, an expand and a
     * save queued together run in that order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even a request with no
                // filename passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS
                );
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a loaded result: a returned playlist is dropped and
                    // not installed. The expander test also covers an expander left over from an
                    // earlier expand request handled by this instance.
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
                            // The playlist is installed before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(newIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without cancellation, leaving
                        // STALE, NOT_FOUND or ERROR_LOADING as the status; EXTRA_STATUS lets
                        // receivers tell these apart.
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(newIntent);
                    }
                }
                else {
                    // A missing or empty filename never reaches the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand works on the static current playlist; from the intent it takes only the
                // resource IDs and the save options.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistID = null;
                if (playlist != null) {
                    // The ID is kept outside the branches so the error broadcasts below can still
                    // name the playlist after playlist is set to null.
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
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING,
                                            false
                                    )
                    );
                    // A cancel that arrived before this point ends the request here, without
                    // building an expander or saving.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander per request replaces any earlier one, so
                            // onStartCommand and onDestroy act on the current build.
                            expander = new PlaylistExpander(
                                    playlist.getId(), playlist.getName()
                            );
                            if (expander != null) {
                                // Each ID must name a string-array resource.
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
                                // Seeds the builder with the existing tracks and description,
                                // appends the tracks described by the four arrays, and takes the
                                // built playlist as the new result.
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
                    // Checked before the result, so an expander cancelled during the build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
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
                            // Replaces the stored playlist before the broadcast and before any
                            // save, so the save writes the expanded version.
                            Audio66860_PlaylistManager.setCurrentPlaylist(
                                    playlist
                            );
                            newIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.getId()
                            );
                            sendBroadcast(newIntent);
                        }
                        // Runs after PLAYLIST_EXPANDED is sent, so receivers get that first and
                        // then PLAYLIST_SAVED or ERROR.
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
                    // With no current playlist, playlistID is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The status is set here and again inside savePlaylist. A null current playlist or
                // a missing filename ends in ERROR_SAVING.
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
     * Runs on the main thread for every intent before it is queued, and it is the only place where
     * a cancel can reach work already running on the worker thread. After it flags the store and
     * expander, stopSelf asks the service to stop. The cancel intent is still passed to super and
     * queued, and onHandleIntent ignores it.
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
