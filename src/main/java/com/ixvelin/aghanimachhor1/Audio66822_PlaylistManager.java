/*
 * Runs playlist jobs in the background. LOAD reads a stored playlist and checks its age, EXPAND
 * rebuilds the current playlist with tracks from four string-array resources, and SAVE writes the
 * current playlist to a file. Each job records its progress as a PlaylistStatus in shared
 * preferences and reports its outcome by broadcast; error broadcasts carry that status. The static
 * currentPlaylist links the jobs: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE
 * read it, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is handled in
 * onStartCommand, before it is queued, and marks the running file or expander task cancelled.
 */
package com.ixvelin.aghanimachhor1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it passes queued intents to onHandleIntent one at a time on a worker
 * thread, while onStartCommand runs on the main thread; the volatile fields carry state between
 * the two threads.
 */
public class Audio66822_PlaylistManager extends IntentService {

    /**
     * Status is kept in a preferences file named for this class, so readStatus from any component
     * sees the last step a job recorded, even when no instance is running.
     */
    private static final String PREFS_NAME = "com.ixvelin.aghanimachhor1.Audio66822.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.ixvelin.aghanimachhor1.Audio66822.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixvelin.aghanimachhor1.Audio66822.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixvelin.aghanimachhor1.Audio66822.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixvelin.aghanimachhor1.Audio66822.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixvelin.aghanimachhor1.Audio66822.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvelin.aghanimachhor1.Audio66822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvelin.aghanimachhor1.Audio66822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixvelin.aghanimachhor1.Audio66822.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixvelin.aghanimachhor1.Audio66822.PlaylistManager.broadcast.ERROR";

    /**
     * Unlike the action and broadcast names, extra keys carry no class segment.
     */
    private static final String EXTRA_FILENAME = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so every instance of the service shares it for the life of the process. A successful
     * LOAD or EXPAND and setCurrentPlaylist replace it; EXPAND and SAVE read it.
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status passed to updateStatus. broadcastError reports it, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class. Once it is set, every later LOAD on
     * this instance reports CANCELLED_LOADING, and every later EXPAND stops before building.
     */
    private volatile boolean cancelled;
    /**
     * Most recent PlaylistFile created by loadPlaylist or savePlaylist, kept so that
     * onStartCommand and onDestroy can mark it cancelled.
     */
    private volatile PlaylistFile playlistStore;
    /**
     * Most recent expander created by EXPAND. It stays set after that job ends, so its cancelled
     * state is also checked by later LOAD jobs.
     */
    private volatile PlaylistExpander playlistExpander;



    public Audio66822_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio66822_PlaylistManager.class.getSimpleName());
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker runs queued intents
            // one at a time, so a cancel queued behind a running job would only be seen after that
            // job finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Sets the store's state field directly; the job on the worker thread sees it
                // through isCancelled once load returns.
                if (playlistStore != null)
                    playlistStore.state = TaskState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Asks the system to stop the service, which leads to onDestroy. The intent is
                // still passed to super below, and the CANCEL branch of onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // A store that is still running or pending is cancelled, except while the status is
        // SAVING, so a write underway when the service is destroyed is not cancelled here.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.state = TaskState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // LOAD records LOADING first, so readStatus and isLoadingOrExpanding report it while
            // the file is read.
            if (ACTION_LOAD.equals(action)) {
                //Set status
                updateStatus(PlaylistStatus.LOADING);

                //Get params from intent extras
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day. A value of zero or less turns off the age check
                // in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and sets ERROR_LOADING; the error
                // broadcast includes the filename only when it is non-null.
                if (filename != null && !"".equals(filename)) {
                    //Load playlist by calling method
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    //Broadcast message depending on success or failure
                    //Do not broadcast anything if a cancellation request has been sent to this task
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        // loadedPlaylist is non-null only after loadPlaylist set FRESH, so this
                        // branch always follows that status.
                        if (loadedPlaylist != null) {

                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist already gets the loaded
                                // playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn why from the status: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This branch runs on any of three signals: the cancelled flag, a
                        // cancelled store, or a cancelled leftover expander. The result of
                        // loadPlaylist, even a loaded playlist, is dropped, and currentPlaylist
                        // keeps its old value.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                //Set status
                updateStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so this job works on one playlist even if
                // setCurrentPlaylist runs during the expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    //Get params from intent extras
                    String playlistID = playlistToExpand.getId();
                    // Each array id defaults to 0 when its extra is absent. Zero is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException; all
                    // four extras must therefore be supplied.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename turns the save off. A null filename still reads the flag,
                    // because "".equals(null) is false, and savePlaylist then reports ERROR_SAVING
                    // for it.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;

                    //Expand playlist by calling method
                    if (cancelled) {
                        // A cancel that arrived before expansion ends the job here. No expander is
                        // built, and the expander field keeps any earlier value.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                        expandedPlaylist = null;
                        return;
                    } else if (playlistToExpand != null) {
                        //Get resources
                        final Resources res = getResources();

                        if (res != null) {
                            //Expand resources
                            playlistExpander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());
                            if (playlistExpander != null) {
                                // All four arrays are fetched before addTracks. The builder starts
                                // from the current playlist's id, name and description and adds
                                // these tracks.
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                expandedPlaylist = playlistExpander.setDescription(playlistToExpand.getDescription())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    } else
                        expandedPlaylist = null;

                    //Broadcast message depending on success or failure
                    //Do not broadcast anything if a cancellation request has been sent to this task
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancellation of the expander takes precedence over a built result: a
                        // playlist returned by build is dropped, and currentPlaylist is left as it
                        // was.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast on this same worker thread,
                        // so the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist, neither an id nor a filename is known, so the
                    // error broadcast carries only ERROR_EXPANDING.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                //Set status
                updateStatus(PlaylistStatus.SAVING);

                //Get params from intent extras
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever currentPlaylist holds at this moment. When it is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;

                //Save playlist by calling method
                savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }


    //-------------------------< PRIVATE METHODS >----------------------------------

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Writes playlistToSave through a new PlaylistFile held in playlistStore. On success it
        // sets SAVED and broadcasts the filename. On an IOException, or on a null playlist or a
        // null or empty filename, it sets ERROR_SAVING and sends an error broadcast.
        Intent broadcastIntent;

        //Call PlaylistFile to save playlist
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            // Set again here because EXPAND calls this method directly while the status is
            // EXPANDED. The SAVING value also stops onDestroy from cancelling the write.
            updateStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistFile(playlistToSave);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    //Broadcast message
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                // Returns after both success and IOException, so the fallback error below covers
                // only rejected input.
                return;
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }



    /**
     * Loads a pre-existing playlist from file
     * @param filename - name of file and playlist
     * @param maxAge - maximum age of the file in milliseconds, no limit if not strictly positive
     * @return newly constructed playlist or null if failure, during playlist construction
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Returns null for every outcome except FRESH, and leaves the reason in status: STALE,
        // NOT_FOUND, ERROR_LOADING, or still LOADING when the store was cancelled without failing.
        Playlist newPlaylist = null;

        //Load playlist
        playlistStore = new PlaylistFile();
        if (playlistStore != null) {
            try {
                //Decode playlist from file
                //Check data age (if maxAge is strictly positive, otherwise use file with any age)
                long now = System.currentTimeMillis();
                // now is taken before load, so the time spent reading the file does not count
                // toward the age.
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, age is 90,000,000, which is over maxAge, so the result is STALE.
                    // A timestamp later than now gives a negative age, which is also STALE unless
                    // maxAge is zero or less.
                    final long age = now - playlistStore.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                        updateStatus(PlaylistStatus.STALE);
                    else {

                        //Build playlist
                        newPlaylist = playlistStore.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException. The reverse
                // order would not compile, and this order gives a missing file its own NOT_FOUND
                // status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        //Return playlist
        return newPlaylist;
    }


    /**
     * Sends the status field as it stands, so callers must record the failing status with
     * updateStatus first. The filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent;

        //Broadcast error
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Accesses shared preferences and updates status
     * @param newStatus - status to store
     */
    private void updateStatus(PlaylistStatus newStatus) {

        //Set the newStatus
        this.status = newStatus;

        //Access shared preferences
        SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);

        //Write status
        if (sharedPrefs != null) {
            // commit writes synchronously, so once updateStatus returns, readStatus in another
            // component sees the new value.
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Sets the static playlist field
     * @param p - the new current playlist
     */
    static void setCurrentPlaylist(Playlist p) {
        // Lets package code seed or replace the playlist that EXPAND and SAVE read, without
        // running LOAD.
        currentPlaylist = p;
    }


    //-------------------------< PACKAGE METHODS >----------------------------------

    /**
     * Reads current status from preferences
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        //Acces shared preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
        // constant.
        if (prefs != null) {
            //Return the appropriate status if it is found in preferences, or return UNKNOWN
            if (prefs.contains(PREF_STATUS))
                return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        // Also reached when nothing has been stored yet, for example before any job has run.
        return PlaylistStatus.UNKNOWN;
    }


    /**
     * Reads current status to determine if the app is currently expanding resources
     * to build a new playlist
     * @param context
     * @return true if status is EXPANDING, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Based on the persisted status, so it reflects the last step any instance recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * An EXPAND that also saves passes through both statuses, EXPANDING and then SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus ==PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
   }

    //Returns the playlist last loaded or expanded
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
}
