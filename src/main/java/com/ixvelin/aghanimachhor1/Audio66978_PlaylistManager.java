/*
 * Handles playlist load, expand and save requests in order on the IntentService worker thread,
 * answers each with a broadcast, and tracks progress as a PlaylistStatus held in a field and in
 * private SharedPreferences. LOAD reads a PlaylistFile and refuses it as STALE once it passes a
 * maximum age. EXPAND builds a new static current_playlist through PlaylistExpander from four
 * resource string arrays and can chain into a save. SAVE writes current_playlist with
 * PlaylistFile. CANCEL is handled in onStartCommand on the main thread by flagging the running
 * store or expander, so the shared state sits in volatile fields.
 */
package com.ixvelin.aghanimachhor1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66978_PlaylistManager extends IntentService {

    /**
     * Prefix for the actions, broadcasts and preferences file, which sets them apart from
     * Audio66964_PlaylistManager's; the PARM_ keys are literal strings that match that class
     * exactly.
     */
    static public final String BASENAME = "com.ixvelin.aghanimachhor1.Audio66978";

    static public final String ACTION_LOAD =
            BASENAME + ".PlaylistManager" + ".action.LOAD";
    static public final String ACTION_EXPAND =
            BASENAME + ".PlaylistManager" + ".action.EXPAND";
    static public final String ACTION_SAVE =
            BASENAME + ".PlaylistManager" + ".action.SAVE";

    /**
     * The four resource-id extras each name a string array, read by EXPAND as parallel lists of
     * files, titles, descriptions and track types.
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
     * Has effect only when PARM_FILENAME is not the empty string, as the EXPAND branch tests.
     */
    static public final String PARM_SAVE_AFTER_EXPANDING =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static public final String PARM_FILENAME =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME";
    /**
     * Optional; LOAD falls back to one day, and zero or a negative value disables the age check.
     */
    static public final String PARM_MAX_AGE_MILLISECS =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String PARM_STATUS =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS";
    static public final String PARM_PLAYLIST_ID =
            "com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file where setStatus stores the last status under PREFS_STATUS, so the static
     * readStatus works from any ContextWrapper.
     */
    static public final String PREFS_NAME =
            BASENAME + ".PlaylistManager";
    static public final String PREFS_STATUS = "STATUS";

    /**
     * All broadcasts add CATEGORY_DEFAULT; LOADED and SAVED carry PARM_FILENAME, EXPANDED carries
     * PARM_PLAYLIST_ID, NOT_LOADED carries PARM_STATUS and PARM_FILENAME, and ERROR carries
     * PARM_STATUS plus any filename or playlist id it was passed.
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
     * Acted on in onStartCommand, because on the worker it would wait behind the intent being
     * handled.
     */
    static public final String ACTION_CANCEL =
            BASENAME + ".PlaylistManager" + ".action.CANCEL";

    /**
     * Volatile because onHandleIntent replaces these on the worker thread while onStartCommand and
     * onDestroy read or flag them on the main thread; store is the PlaylistFile of the most recent
     * load or save.
     */
    private volatile PlaylistFile store;
    /**
     * Holds the expander of the most recent EXPAND; it is not reset afterwards.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset, so it remains true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory mirror of the persisted status, kept in step by setStatus and read by
     * broadcastError.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it survives the service instance being stopped when its queue drains; LOAD and
     * EXPAND replace it and SAVE persists it.
     */
    static private Playlist current_playlist;

    public Audio66978_PlaylistManager() {
        super("Audio66978_PlaylistManager");
        // Only the field starts at UNKNOWN; the stored status is left as it was until setStatus
        // runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return current_playlist;
    }

    /**
     * Returns a playlist only for a successful load within the age limit; every other outcome
     * returns null with the reason in status (STALE, ERROR_LOADING or NOT_FOUND), except a
     * cancelled, non-failed load, which leaves LOADING for the caller to change into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;

        // Stored in the field so a cancel from onStartCommand or onDestroy can reach it during the
        // load.
        store = new PlaylistFile();
        if (store != null) try {
            // Read before loading, so reading time does not add to the age.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            if (!store.isCancelled() && !store.isFailed()) {
                long age = now - store.timestamp;
                // Example: with max_age_millisecs at 86,400,000 and a file written 100,000,000 ms
                // ago the playlist is STALE; a future timestamp gives a negative age and is STALE
                // too; neither is converted, and the caller sends NOT_LOADED.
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
     * Gives UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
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
     * Installs the playlist that a later EXPAND or SAVE starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        current_playlist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; a missing argument or an IOException
     * from store.save ends in ERROR_SAVING with an ERROR broadcast, and success ends in SAVED with
     * a SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field for onDestroy, which does not cancel it while status is SAVING.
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
                // The early return skips the error path below the if block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field and the preferences together; commit is synchronous, so readStatus sees the
     * value as soon as this returns.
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
     * Reports the status field as it stands, so the caller sets the failing status first; a null
     * filename or playlist id is omitted.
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
     * Each of these three helpers checks the persisted status, so it answers from any component
     * but only reflects the last value written; final states like FRESH or EXPANDED read as idle.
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
        // A pending or running store is flagged CANCELLED unless status is SAVING, so a save
        // already under way is not interrupted.
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isPending() || store.isRunning()))
            store.state = TaskState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread; a null intent or an unrecognised
     * action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            // LOAD goes to LOADING, then to ERROR_LOADING for a missing filename or otherwise to
            // exactly one of CANCELLED_LOADING, NOT_LOADED or LOADED.
            if (ACTION_LOAD.equals(action)) {
                String filename;
                long max_age_millisecs;
                Playlist playlist;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(PARM_FILENAME);
                // The default is 24 × 3600 × 1000 = 86,400,000 ms, one day.
                max_age_millisecs =
                        intent.getLongExtra(PARM_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, max_age_millisecs);
                    // Any cancel flag takes precedence over the load result, overwriting the
                    // status loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // PARM_STATUS carries the status loadPlaylist left, usually STALE,
                        // NOT_FOUND or ERROR_LOADING.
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
                            // Stored before the broadcast, so LOADED receivers can read it through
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
                // EXPAND works on current_playlist, so a LOAD or setCurrentPlaylist has to come
                // first; with none it reports ERROR_EXPANDING without a filename or id.
                playlist = current_playlist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept from the original playlist, so the cancel and error broadcasts can name
                    // it even after the playlist variable becomes null.
                    String playlist_id = playlist.getId();

                    // Missing extras become 0, not a valid resource id, so getStringArray would
                    // throw Resources.NotFoundException for them.
                    files_res_id = intent.getIntExtra(PARM_FILES_RES_ID, 0);
                    titles_res_id = intent.getIntExtra(PARM_TITLES_RES_ID, 0);
                    descriptions_res_id = intent.getIntExtra(PARM_DESCRIPTIONS_RES_ID, 0);
                    track_types_res_id = intent.getIntExtra(PARM_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(PARM_FILENAME);

                    // Only an empty string rules out the save here; a null filename still passes
                    // and savePlaylist then fails with ERROR_SAVING.
                    save_after_expanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(PARM_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building ends the request with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources rsrc;
                        if ((rsrc = getResources()) != null) {
                            // Seeds the builder with the current playlist's id, name, description
                            // and tracks, adds tracks from the four resource arrays, and build
                            // yields the expanded playlist.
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

                    // Tested before the result, so a cancel during building yields
                    // CANCELLED_EXPANDING even when build returned a playlist, and
                    // current_playlist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swapped in before the broadcast, so receivers get the expanded
                            // playlist.
                            current_playlist = playlist;
                            broadcast.putExtra(PARM_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcast);
                        }
                        // The chained save takes status from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING.
                        if (save_after_expanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves current_playlist as it stands; if it is null the result is ERROR_SAVING.
                savePlaylist(current_playlist, intent.getStringExtra(PARM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each arriving intent, so a CANCEL acts while an earlier intent
     * is still on the worker; super still queues the CANCEL intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) store.state = TaskState.CANCELLED;
            if (expander != null) expander.cancel();
            // Requests that the service stop, which leads to onDestroy and its own cancellation
            // checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
