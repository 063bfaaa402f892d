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
 * Intent service to manage playlists:
 * expanding them from string-array resources, and loading or saving them to/from local files.
 */
public class Audio66954_PlaylistManager extends IntentService {


    //Status of this service; it is also written to its shared preferences file
    //so that other components can read it.

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Written on the worker thread and read on the main thread in onStartCommand() and
     * onDestroy(), hence volatile; it holds the last file task started, running or not.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;

    //static Playlist object that holds the current Playlist of Tracks
    private static volatile Playlist currentPlaylist = null;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread; nothing here resets
     * it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;


    public Audio66954_PlaylistManager(){super("Audio66954_PlaylistManager");}

    /**
     * Static, so the playlist outlives this service instance; it is null until a LOAD or EXPAND
     * succeeds or setCurrentPlaylist() is called.
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }


    /** Load a playlist from local storage.
     Should only be called by this service's worker thread!
     maxAgeMillis  maximum age (in milliseconds) acceptable for a playlist file before it is
     considered as having expired. if maxAgeMillis is less than or equal to 0 then
     the age difference between the file and the device's date and time will be ignored.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;
        playlistFile = new PlaylistFile();

        if (playlistFile != null) {
            try {
                // Captured before load() so time spent opening does not add to the file's age.
                long timeNow = System.currentTimeMillis();
                //attempt to open the local file and obtain its metadata (see PlaylistFile code)

                playlistFile.load(this, filename);

                // If load() fails without throwing, the status is ERROR_LOADING. If it ends
                // cancelled, no status is set here and the caller sees LOADING with a null
                // playlist.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    //if opening was neither cancelled nor failed, check the age of the file
                    long age = timeNow - playlistFile.timestamp;
                    // Example: with the default 86400000 ms (24 h), a file stamped 3600000 ms ago
                    // is FRESH, one stamped 90000000 ms ago is STALE, and one stamped in the
                    // future (negative age) is STALE too.
                    if (maxAgeMillis <= 0 || (age <= maxAgeMillis && age >= 0)) {
                        //if no age difference applies or if age difference is
                        //acceptable, read the contents of the file
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    //Return a PlaylistStatus object, read from this service's SharedPreferences file
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status =  PlaylistStatus.UNKNOWN;
        String statusValue;
        SharedPreferences sharedPref = context.getSharedPreferences("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager",
                                                                    Context.MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains("STATUS")) {
            statusValue = sharedPref.getString("STATUS",
                                               PlaylistStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException if the stored text is not a current
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(statusValue);
        }

        return status;
    }

    //make it possible for a method of another class to set the static Playlist object
    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }



    /*Save the playlist to local storage.
    Should only be called by this service's worker thread!*/
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || (filename == null || "".equals(filename))) {
            // The status must be set before broadcastError(), which copies the current status into
            // the STATUS extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING keeps onDestroy() from marking this file task cancelled while it writes.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistFile(p);
        if (playlistFile == null) return;

        try {
            playlistFile.save(this, filename);

            // Committed before the broadcast so a receiver calling readStatus() already sees
            // SAVED.
            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    //Set the status of this service and write it to its shared preferences file
    //so that components using this class will know about the status change
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the stored status is current before any
                // following broadcast goes out.
                editor.commit();
            }
        }
    }

    //if a playlist could not be saved to, loaded from
    //or expanded, broadcast an error message
    private void broadcastError(String filename, String playlistId){
        Intent i = new Intent();
        i.setAction("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(i);
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

    }


    /* onDestroy()
    Before terminating the service, cancel any pending or running file task (unless saving)
    and any pending or running expansion.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left running; any other pending or running file task is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning() ) {
                //if the expander is still pending or running, cancel it
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if ("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String file = intent.getStringExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME");
            // The default is 86400000 ms (24 h); a value of 0 or less disables the age check in
            // loadPlaylist().
            long maxAgeMillis = intent.getLongExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (file == null || "".equals(file)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(file, null);

            } else {
                Playlist p = loadPlaylist(file, maxAgeMillis);

                // Checked before the result, so cancellation wins even when a playlist was read;
                // an expander cancelled during an earlier EXPAND in this instance also counts.
                if (cancelled || playlistFile != null && playlistFile.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);

                } else if (p != null) {
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending so receivers calling getCurrentPlaylist() get
                        // the new playlist.
                        currentPlaylist = p;
                        i.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", file);
                        sendBroadcast(i);
                    }

                } else {
                    //Unable to load Playlist from the passed filename;
                    //broadcast a message so that 'caller' knows this
                    Intent i_not_loaded = new Intent();
                    i_not_loaded.setAction("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
                    i_not_loaded.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS", status.name());
                    i_not_loaded.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", file);
                    sendBroadcast(i_not_loaded);
                }
            }

            /*Expand the current playlist into a full playlist, using the string-array
            resources passed in the intent.*/
        } else if ("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local so a concurrent setCurrentPlaylist() cannot swap the shell
            // mid-build.
            Playlist shell = currentPlaylist;

            if (shell != null) {
                // Kept for the error broadcasts below, which name the shell's id when expansion
                // fails.
                String playlistId = shell.getId();

                Playlist p = null;

                // A missing extra gives id 0, for which getStringArray() throws
                // Resources.NotFoundException.
                int filesArrayResId =
                        intent.getIntExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILES_RES_ID", 0);

                int titlesArrayResId =
                        intent.getIntExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.TITLES_RES_ID", 0);

                int descriptionsArrayResId =
                        intent.getIntExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                int trackTypesArrayResId =
                        intent.getIntExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filepathTo = intent.getStringExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME");

                // A missing FILENAME extra (null) still passes this test; savePlaylist() then
                // reports ERROR_SAVING.
                boolean savingAfter = !"".equals(filepathTo) &&
                        intent.getBooleanExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                // A CANCEL that arrived before this intent was handled stops the expansion before
                // any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, shell.getId());
                    return;

                } else if (shell != null) {
                    Resources resources = getResources();
                    if (resources != null) {

                        // Stored in the field so onStartCommand() and onDestroy() can cancel it
                        // from the main thread during build().
                        expander = new PlaylistExpander(shell.getId(), shell.getName());

                        if (expander != null) {

                            String[] files =
                                    resources.getStringArray(filesArrayResId);

                            String[] titles =
                                    resources.getStringArray(titlesArrayResId);

                            String[] descriptions =
                                    resources.getStringArray(descriptionsArrayResId);

                            String[] trackTypesAsStrings =
                                    resources.getStringArray(trackTypesArrayResId);

                            p =
                                    expander.setTracks(shell.getTracks())
                                            .setDescription(shell.getDescription())
                                            .addTracks(files, titles, descriptions,
                                                    trackTypesAsStrings)
                                            .build();

                        }//if (expander != null)

                    }//if (resources != null)

                }//if (shell != null)


                // Checked before the result, so a cancellation during build() discards any
                // playlist it returned.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (p != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        i.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID", p.getId());

                        sendBroadcast(i);
                    }

                    // Runs after PLAYLIST_EXPANDED is sent, so the expanded playlist stays current
                    // even if saving fails.
                    if (savingAfter) {
                        savePlaylist(p, filepathTo);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager.action.SAVE".equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            String file = intent.getStringExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, file);

        } else if ("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager.action.CANCEL".equals(action)) {
            //cancellation is handled in the onStartCommand(Intent, int, int) method
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixvelin.aghanimachhor1.Audio66954.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread, so these flags reach a task the worker
                // thread is already running.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to super; onHandleIntent() takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }

}
