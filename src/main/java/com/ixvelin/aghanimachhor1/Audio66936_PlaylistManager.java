/*
 * Handles load, expand and save requests for one playlist model, sequentially on the IntentService
 * worker thread. Every step records a PlaylistStatus both in a field and in committed private
 * SharedPreferences, then announces its outcome by broadcast. The static currentPlaylist holds the
 * model: LOAD and EXPAND replace it when they succeed, while EXPAND and SAVE read it. Other
 * components read progress through the static status helpers, without a service reference. CANCEL
 * is caught in onStartCommand on the main thread, which sets a flag and cancels the running file
 * or expander task, and the worker checks these after its work.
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

public class Audio66936_PlaylistManager extends IntentService {
    /**
     * Static and volatile so all instances and threads share one current model through the static
     * accessors.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Copied into the STATUS extra of error and not-loaded broadcasts, so each caller sets it
     * before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and read on the worker; never cleared, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Each load and save installs a new file task here, letting CANCEL and onDestroy reach the one
     * in progress.
     */
    private volatile PlaylistFile store;
    /**
     * Kept after EXPAND completes, which is why a later LOAD also tests it for cancellation.
     */
    private volatile PlaylistExpander expander;

    public Audio66936_PlaylistManager() {
        super("Audio66936_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only on the FRESH path; NOT_FOUND, STALE, ERROR_LOADING and a cancelled
     * read all return null. Example: a default limit of 86,400,000 ms and a timestamp 90,000,000
     * ms old yields STALE; a ten-minute-old timestamp yields FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist loaded = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // If the read failed, the status is ERROR_LOADING. If it was cancelled, no status
                // is set here and the status stays at LOADING.
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;
                    // A non-positive maximum age means the stored file never expires
                    if (maxAgeMillisec <= 0 ||(age >= 0 && age <= maxAgeMillisec)) {
                        loaded = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException so a missing file is told apart from a failed read.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /** Access the current status of the PlaylistManager
     * @param   context The Context or other wrapper of the ContextWrapper for the caller
     * @return  The current {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status was ever committed. valueOf throws
        // IllegalArgumentException if the stored name is not a constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /** This sets the datamodel of the currently active playlist.
     * @param playlist      The {@link Playlist} object to pass to the {@link Audio66936_PlaylistManager}
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The value is read only when an EXPAND or SAVE intent is handled.
        currentPlaylist = playlist;
    }


    /** Save a given {@link Playlist} object to a file
     * @param playlist      The {@link Playlist} object to save
     * @param filename      The name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename falls through to ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before replacing store, because onDestroy does not cancel the store while the
            // status reads SAVING.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(playlist);
            if (store == null) {
                return;
            } else {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    // Only printed; execution continues to the ERROR_SAVING path below.
                    e.printStackTrace();
                }
            }
        }
        // Reached for rejected input as well as a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }


    /**
     * commit is synchronous, so any readStatus call made once this returns sees the new status,
     * even from another component.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Error broadcasts for loads and saves carry the filename; those for expands carry the
     * playlist id. Null values are left out.
     */
    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(errorIntent);
    }



    /**
     * Based on the committed preference value, so callers need only a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus current = readStatus(caller);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus current = readStatus(caller);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An in-progress write survives destruction because of the SAVING exception; the expander
        // is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
            store.state = TaskState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // One intent at a time, so the three working actions never overlap in an instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager.action.LOAD".equals(action)) {
                // Committed before the read so isLoadingOrExpanding is true throughout it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME");
                // Defaults to one day when absent; a non-positive value lets a file of any age
                // load.
                long maxAge = intent.getLongExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);


                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the read, so a cancel overrides even a successful load and
                    // reports CANCELLED_LOADING.
                    if (!cancelled && (store == null || !store.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting so receivers see the new model
                                // through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The STATUS extra is NOT_FOUND, STALE or ERROR_LOADING.
                            Intent notFoundIntent = new Intent();
                            notFoundIntent.setAction("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notFoundIntent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS", status.name());
                            notFoundIntent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notFoundIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if ("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A single read of the static field keeps the expanded playlist fixed even if
                // setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;
                String playlistID = null;
                Playlist expanded = null;
                if (current!= null) {
                    playlistID = current.getId();
                    // A missing extra leaves a resource id of 0, passed to getStringArray as is.
                    int filesResID = intent.getIntExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra(
                            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra(
                            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME");
                    // For a null filename the empty-string test is true, so a requested save
                    // proceeds and ends in ERROR_SAVING; an empty name turns saving off.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before this point returns at once with CANCELLED_EXPANDING
                    // and the id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, current.getId());
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Existing tracks and description are carried over before the tracks
                            // from the four resource arrays are added.
                            expander = new PlaylistExpander(current.getId(),
                                    current.getName());
                            if (expander != null) {
                                String[] sources = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expanded = expander.setTracks(current.getTracks()).
                                        setDescription(current.getDescription()).
                                        addTracks(sources, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // A cancel that lands during the build takes precedence over the result, and
                    // the model stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so its outcome broadcast
                        // always follows it.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    }
                } else {
                    // playlistID is still null here, so the error broadcast has no id or filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistID);
                }
            } else if ("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the model current when this intent runs; none set means ERROR_SAVING.
                Playlist current = currentPlaylist;
                final String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME");
                savePlaylist(current, filename);
            } else if ("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Executes on the main thread on arrival, letting CANCEL reach work already running on the
        // worker.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixvelin.aghanimachhor1.Audio66936.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) store.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();
                // After stopSelf, onDestroy performs its own cancellation checks.
                stopSelf();
            }
        }


        // CANCEL is still queued through the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
