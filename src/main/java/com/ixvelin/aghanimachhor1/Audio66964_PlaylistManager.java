/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and records progress as a PlaylistStatus kept both in a
 * field and in private SharedPreferences. LOAD reads a PlaylistFile and rejects it as STALE when
 * it is older than a maximum age. EXPAND rebuilds the static current_playlist through
 * PlaylistExpander, using tracks from four resource string arrays, and can then chain into a save.
 * SAVE writes current_playlist through PlaylistFile. CANCEL is acted on in onStartCommand on the
 * main thread by flagging the running store or expander, so that state lives in volatile fields.
 */
package com.ixvelin.aghanimachhor1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66964_PlaylistManager extends IntentService {

    /**
     * Prefix for the action, broadcast and preferences names, which keeps them apart from
     * Audio66978_PlaylistManager's; the PARM_ extra keys below are plain literals and are
     * identical in both classes.
     */
    static public final String BASENAME = "com.ixvelin.aghanimachhor1.Audio66964";

    static public final String ACTION_LOAD =
            BASENAME + ".PlaylistManager" + ".action.LOAD";
    static public final String ACTION_EXPAND =
            BASENAME + ".PlaylistManager" + ".action.EXPAND";
    static public final String ACTION_SAVE =
            BASENAME + ".PlaylistManager" + ".action.SAVE";

    /**
     * Each of the four resource-id extras names a string array; EXPAND reads them as parallel
     * lists of files, titles, descriptions and track types.
     */
    static public final String PARM_FILES_RES_ID =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILES_RES_ID";
    static public final String PARM_TITLES_RES_ID =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.TITLES_RES_ID";
    static public final String PARM_DESCRIPTIONS_RES_ID =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String PARM_TRACK_TYPES_RES_ID =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when PARM_FILENAME is not the empty string; see the EXPAND branch.
     */
    static public final String PARM_SAVE_AFTER_EXPANDING =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static public final String PARM_FILENAME =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME";
    /**
     * Optional; LOAD uses one day when it is absent, and a value of zero or less turns the age
     * check off.
     */
    static public final String PARM_MAX_AGE_MILLISECS =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String PARM_STATUS =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS";
    static public final String PARM_PLAYLIST_ID =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Private SharedPreferences file holding the last status under PREFS_STATUS, so readStatus can
     * report progress to any ContextWrapper without a reference to the service.
     */
    static public final String PREFS_NAME =
            BASENAME + ".PlaylistManager";
    static public final String PREFS_STATUS = "STATUS";

    /**
     * Every broadcast carries CATEGORY_DEFAULT; LOADED and SAVED add PARM_FILENAME, EXPANDED adds
     * PARM_PLAYLIST_ID, NOT_LOADED adds PARM_STATUS and PARM_FILENAME, and ERROR adds PARM_STATUS
     * plus whichever of filename and playlist id it was given.
     */
    static public final String BROADCAST_PLAYLIST_LOADED =
            BASENAME + ".PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_EXPANDED =
            BASENAME + ".PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_PLAYLIST_SAVED =
            BASENAME + ".PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED =
            BASENAME + ".PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_ERROR =
            BASENAME + ".PlaylistManager" + ".broadcast.ERROR";

    /**
     * Acted on in onStartCommand rather than on the worker, because queued intents wait behind the
     * one being handled.
     */
    static public final String ACTION_CANCEL =
            BASENAME + ".PlaylistManager" + ".action.CANCEL";

    /**
     * These are volatile because onStartCommand and onDestroy read or flag them on the main thread
     * while onHandleIntent replaces them on the worker thread; store is the PlaylistFile of the
     * latest load or save.
     */
    private volatile PlaylistFile store;
    /**
     * Holds the expander from the latest EXPAND; nothing here resets it afterwards.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus keeps it equal to the persisted value, and
     * broadcastError reads it.
     */
    private volatile PlaylistStatus status;
    /**
     * Static so it outlives a service instance, which IntentService stops once its queue is empty;
     * LOAD and EXPAND replace it and SAVE writes it.
     */
    static private Playlist current_playlist;

    public Audio66964_PlaylistManager() {
        super("Audio66964_PlaylistManager");
        // Only the field starts as UNKNOWN; the persisted status keeps its old value until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return current_playlist;
    }

    /**
     * Returns a playlist only when the file loaded and is fresh; otherwise it returns null and
     * leaves the reason in status (STALE, ERROR_LOADING or NOT_FOUND), except that a cancelled,
     * non-failed load sets no status, leaving LOADING for the caller to turn into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;

        // Assigned to the field, not a local, so onStartCommand and onDestroy can cancel it
        // mid-load.
        store = new PlaylistFile();
        if (store != null) try {
            // Taken before loading, so the time spent reading is not counted as age.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            if (!store.isCancelled() && !store.isFailed()) {
                long age = now - store.timestamp;
                // Example: with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
                // ago is STALE, and a timestamp later than now gives a negative age that is also
                // STALE; neither is converted, so the caller broadcasts NOT_LOADED.
                if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (store.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS))
            s = PlaylistStatus.valueOf(
                    settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        return s;
    }

    /**
     * Lets a caller install a playlist for a later EXPAND or SAVE, both of which start from
     * current_playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        current_playlist = playlist;
    }

    /**
     * Needs a playlist and a non-empty filename; if either is missing, or store.save throws
     * IOException, it sets ERROR_SAVING and broadcasts ERROR with the filename; success sets SAVED
     * and broadcasts SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it; onDestroy does not cancel the store while
            // status is SAVING.
            store = new PlaylistFile(playlist);
            if (store == null) return;
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PARM_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returns early to skip the error reporting that follows the if block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences file together; commit writes synchronously, so a
     * readStatus call made right after returns the new value.
     */
    private void setStatus(PlaylistStatus s) {
        SharedPreferences settings;
        status = s;

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor;
            editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the failure status first; a null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PARM_STATUS, status.name());
        if (filename != null) broadcast.putExtra(PARM_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(PARM_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * Each of these three helpers reads the persisted status, so it works from any component but
     * reflects only the last status written; end states such as FRESH or EXPANDED count as not
     * busy.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is still pending or running is marked CANCELLED unless status is SAVING,
        // which leaves a save's PlaylistFile to run on.
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isPending() || store.isRunning()))
            store.state = TaskState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time; a null intent or an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            // LOAD sets LOADING, then ends in ERROR_LOADING for a missing filename or in exactly
            // one of CANCELLED_LOADING, NOT_LOADED or LOADED.
            if (ACTION_LOAD.equals(action)) {
                String filename;
                long max_age_millisecs;
                Playlist playlist;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(PARM_FILENAME);
                // 24 × 3600 × 1000 = 86,400,000 ms, which is one day.
                max_age_millisecs =
                        intent.getLongExtra(PARM_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation overrides any load result, replacing whatever status
                    // loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Status here is what loadPlaylist left, usually STALE, NOT_FOUND or
                        // ERROR_LOADING, and it is passed on in PARM_STATUS.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(PARM_STATUS, status.name());
                        broadcast.putExtra(PARM_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers of LOADED can fetch it through
                            // getCurrentPlaylist.
                            current_playlist = playlist;
                            broadcast.putExtra(PARM_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                int files_res_id, titles_res_id, descriptions_res_id, track_types_res_id;
                String filename;
                boolean save_after_expanding;
                Playlist playlist;

                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND extends current_playlist, so a LOAD or setCurrentPlaylist must come
                // first; without one it reports ERROR_EXPANDING with neither filename nor id.
                playlist = current_playlist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before expansion, so the cancel and error broadcasts below can
                    // still name the playlist after the playlist variable becomes null.
                    String playlist_id = playlist.getId();

                    // Absent extras default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException for it.
                    files_res_id = intent.getIntExtra(PARM_FILES_RES_ID, 0);
                    titles_res_id = intent.getIntExtra(PARM_TITLES_RES_ID, 0);
                    descriptions_res_id = intent.getIntExtra(PARM_DESCRIPTIONS_RES_ID, 0);
                    track_types_res_id = intent.getIntExtra(PARM_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(PARM_FILENAME);

                    // A null filename passes this test and savePlaylist then rejects it with
                    // ERROR_SAVING; only the empty string skips the save outright.
                    save_after_expanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(PARM_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL received before building starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources rsrc;
                        if ((rsrc = getResources()) != null) {
                            // The builder starts from the current playlist's id, name, description
                            // and tracks, appends tracks from the four resource arrays, and build
                            // returns the new playlist.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                String[] files = rsrc.getStringArray(files_res_id);
                                String[] titles = rsrc.getStringArray(titles_res_id);
                                String[] descriptions = rsrc.getStringArray(descriptions_res_id);
                                String[] track_types = rsrc.getStringArray(track_types_res_id);
                                playlist = expander.setDescription(playlist.getDescription())
                                        .setTracks(playlist.getTracks())
                                        .addTracks(files, titles, descriptions, track_types)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Checked before the result, so a cancel during building reports
                    // CANCELLED_EXPANDING even if build returned a playlist, and current_playlist
                    // keeps the old one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so receivers see
                            // the expanded version.
                            current_playlist = playlist;
                            broadcast.putExtra(PARM_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcast);
                        }
                        // The chained save moves status on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (save_after_expanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever current_playlist holds; a null playlist ends in ERROR_SAVING.
                savePlaylist(current_playlist, intent.getStringExtra(PARM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
     * intent is still being handled; super still queues the CANCEL intent, which onHandleIntent
     * ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) store.state = TaskState.CANCELLED;
            if (expander != null) expander.cancel();
            // Asks the system to stop the service, after which onDestroy runs its own checks on
            // the store and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
