/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time,
 * reporting each result by broadcast. It keeps the latest step as a PlaylistStatus in private
 * shared preferences. Loading accepts a PlaylistFile only when it is not older than the allowed
 * age. Expanding builds a new playlist from the current one plus tracks from four string-array
 * resources, and saving writes the current playlist out through a PlaylistFile. The result is held
 * in a static field read through getCurrentPlaylist, readStatus and its helpers expose progress to
 * callers, and CANCEL is handled on the main thread so it can reach a job the worker is already
 * running.
 */
package com.ixvelin.aghanimachhor1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio66963_PlaylistManager extends IntentService {

    /**
     * The preference file read by readStatus and written by setStatus; it holds only the status.
     */
    private static final String PREFERENCES_NAME = "com.ixvelin.aghanimachhor1.Audio66963.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.ixvelin.aghanimachhor1.Audio66963.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixvelin.aghanimachhor1.Audio66963.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixvelin.aghanimachhor1.Audio66963.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixvelin.aghanimachhor1.Audio66963.PlaylistManager.action.CANCEL";

    /**
     * All broadcasts use CATEGORY_DEFAULT; LOADED and SAVED add the filename, EXPANDED the
     * playlist id, and NOT_LOADED and ERROR also the status name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixvelin.aghanimachhor1.Audio66963.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvelin.aghanimachhor1.Audio66963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvelin.aghanimachhor1.Audio66963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixvelin.aghanimachhor1.Audio66963.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixvelin.aghanimachhor1.Audio66963.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys serve both incoming requests and outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared between the worker thread and the main-thread callbacks, hence volatile; every load
     * or save installs a new instance.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Never reset once a CANCEL sets it, so every later LOAD or EXPAND in this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the status last passed to setStatus; broadcasts take the name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static and process-wide, so callers can read it after the service stops; LOAD and EXPAND
     * replace it, EXPAND and SAVE consume it.
     */
    private static volatile Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Gives UNKNOWN until a status has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.
                    getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other helpers, this re-reads preferences on each call rather than caching.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // On teardown a pending or running file task is marked cancelled unless status is SAVING,
        // so an ongoing save can complete.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))) {
            playlistFile.state = TaskState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audio66963_PlaylistManager() {
        super("Audio66963_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent may be busy with an earlier
            // intent; the flag and task states are set at once so the running job can see them.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The following onDestroy cancels remaining work, except a save.
                stopSelf();

            }
        }
        // The intent is still queued, but onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding covers the whole request,
                // including one rejected for its filename.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is one day, 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load finishes; a cancel discards any playlist read, which
                    // then never reaches currentPlaylist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers can read it via
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Sent when no playlist came back and nothing was cancelled; the
                            // status extra explains why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // The order matters because broadcastError copies the status name that
                    // setStatus just stored.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Requires a playlist already in currentPlaylist from a LOAD or
                // setCurrentPlaylist; otherwise the request ends with ERROR_EXPANDING and an
                // id-less error broadcast.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an unknown id, which is not caught here.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final String playlistId = playlistToExpand.getId();

                    // Only an empty filename blocks the flag; a null filename still reads it, and
                    // savePlaylist later reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = false;
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;

                    // An earlier CANCEL stops the request before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                        return;
                    } else {
                        Resources resources = null;
                        if (playlistToExpand != null) {
                            resources = this.getResources();

                            if (resources != null) {
                                // Held in the field so a CANCEL or onDestroy can stop this
                                // expansion.
                                expander = new PlaylistExpander(playlistToExpand.getId(),
                                        playlistToExpand.getName());
                                if (expander != null) {
                                    String[] filenames =
                                            resources.getStringArray(filesResourceId);
                                    String[] titles =
                                            resources.getStringArray(titlesResourceId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResourceId);
                                    String[] types =
                                            resources.getStringArray(typesResourceId);

                                    // The built playlist keeps the source's id, name, description
                                    // and tracks, and adds tracks from the four arrays, which are
                                    // read in parallel.
                                    playlist = expander.
                                            setTracks(playlistToExpand.getTracks()).
                                            setDescription(playlistToExpand.getDescription()).
                                            addTracks(filenames, titles,
                                                    descriptions, types).
                                            build();
                                }
                            }

                        }
                    }

                    // A cancel seen by the expander overrides whatever build returned.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(expandedIntent);
                        }

                        // The save comes after the EXPANDED broadcast and reports its own SAVED or
                        // ERROR result.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sends the result; a missing playlist or filename yields
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    /**
     * Yields a playlist only for an uncancelled, unfailed and fresh file and null otherwise, with
     * the reason in status; a cancelled task sets nothing, leaving the caller to record
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();

        if (playlistFile != null) {
            try {
                final long currentTime = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A failed read that throws nothing ends in ERROR_LOADING and returns null.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // For maxAge 86,400,000 ms, a file 90,000,000 ms old is STALE and one
                    // 3,600,000 ms old is FRESH; a future timestamp gives a negative age and
                    // counts as STALE.
                    long age = currentTime - playlistFile.timestamp;

                    // A non-positive maxAge accepts files of any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, because FileNotFoundException extends
                // IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks its inputs before creating any file; a null playlist or a null or empty name ends in
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored so a CANCEL can mark it, while onDestroy skips it during SAVING.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit is synchronous, so readStatus in another component sees the update immediately.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras appear only when non-null, so receivers must treat both
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
