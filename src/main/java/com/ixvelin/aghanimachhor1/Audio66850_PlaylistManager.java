/*
 * Queues playlist load, save and expand requests onto a single IntentService worker and answers
 * each one with a broadcast carrying filename, status or playlist-id extras. Loading reads a
 * PlaylistFile and discards it when it is older than the allowed age; a fresh result becomes the
 * static current playlist. Saving and expanding both work on that static playlist, so it must
 * first be set by a load or by setCurrentPlaylist. Each stage writes a PlaylistStatus to a field
 * and to private SharedPreferences, where the static status queries read it. Cancellation is
 * handled in onStartCommand on the main thread through volatile flags that the worker checks
 * between stages.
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

/**
 * Requests run strictly one after another on the worker. The main-thread callbacks share the
 * volatile fields below with that worker.
 */
public class Audio66850_PlaylistManager extends IntentService {

	// Actions this IntentService can perform
	private static final String ACTION_LOAD =
			"com.ixvelin.aghanimachhor1.Audio66850.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.ixvelin.aghanimachhor1.Audio66850.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.ixvelin.aghanimachhor1.Audio66850.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
				"com.ixvelin.aghanimachhor1.Audio66850.PlaylistManager.action.EXPAND";	

	// Broadcasts Intents e.g. ACTION_PLAYLIST_LOADED
	public static final String ACTION_PLAYLIST_SAVED =
			"com.ixvelin.aghanimachhor1.Audio66850.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED =
			"com.ixvelin.aghanimachhor1.Audio66850.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.ixvelin.aghanimachhor1.Audio66850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR =
			"com.ixvelin.aghanimachhor1.Audio66850.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_EXPANDED =
				"com.ixvelin.aghanimachhor1.Audio66850.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	

	// Intent extras, e.g. the filename, sent with actions and broadcasts
	public static final String EXTRA_FILENAME =
			"com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
			"com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ixvelin.aghanimachhor1.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
				"com.ixvelin.aghanimachhor1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_FILES_RES_ID =
				"com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILES_RES_ID";	
	public static final String EXTRA_TITLES_RES_ID =
				"com.ixvelin.aghanimachhor1.PlaylistManager.extra.TITLES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
				"com.ixvelin.aghanimachhor1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
				"com.ixvelin.aghanimachhor1.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_PLAYLIST_ID =
				"com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The persisted status lives under KEY_STATUS in this private file, so it remains readable
	 * after the service stops.
	 */
	private static final String PREFS_FILENAME =
			"com.ixvelin.aghanimachhor1.Audio66850.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * The last status passed to setStatus. Broadcasts that report a status read this field, so the
	 * status must be set before they are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Becomes true on ACTION_CANCEL and is never cleared. Every later load then ends with
	 * CANCELLED_LOADING, and every later expand stops early, for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * The PlaylistFile in use by the latest load or save, visible to the main-thread callbacks so
	 * they can mark it CANCELLED.
	 */
	private volatile PlaylistFile store;
	/**
	 * The expander in use by the latest expand, visible to the main-thread callbacks so they can
	 * cancel it.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Shared by all instances in the process. LOAD and EXPAND write it; SAVE and EXPAND read it.
	 */
	private static volatile Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	  static boolean isExpanding(ContextWrapper context) {
		    return readStatus(context) == PlaylistStatus.EXPANDING;
		}
	
	  static boolean isLoadingOrExpanding(ContextWrapper context) {
		    PlaylistStatus status = readStatus(context);
		    return (status == PlaylistStatus.LOADING
		    		|| status == PlaylistStatus.EXPANDING);
		  }
	

	  static boolean isSavingOrExpanding(ContextWrapper context) {
		    PlaylistStatus status = readStatus(context);
		    return (status == PlaylistStatus.SAVING
		    		|| status == PlaylistStatus.EXPANDING);
		  }
	
	/**
	 * Yields UNKNOWN when nothing is stored. An unrecognised stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			statusName = prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}	

	 /**
	  * Sets the playlist that SAVE and EXPAND will operate on, without reading a file.
	  */
	 static void setCurrentPlaylist(Playlist playlist) {
		 Audio66850_PlaylistManager.currentPlaylist = playlist;
	  }
	 
	/**
	 * Produces a playlist only for a completed, unfailed, uncancelled and fresh load. Otherwise it
	 * returns null, leaving STALE, NOT_FOUND or ERROR_LOADING as the status, or LOADING when the
	 * store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		boolean isStale = false;
		Playlist playlist = null;
		store = new PlaylistFile();
		if (store != null) {
			try {
				// The clock is read before loading, so the load's own duration does not count
				// toward the file's age.
				long timeNow = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long loadedAgeInMillisecs = timeNow - store.timestamp;
					// For example, with maxAge 86,400,000, an age of 90,000,000 is STALE, an age
					// of 3,600,000 is fresh, and a negative age from a future timestamp is STALE.
					// A non-positive maxAge skips the check.
					if (maxAgeMilliSecs > 0) {
						if (loadedAgeInMillisecs < 0 || loadedAgeInMillisecs > maxAgeMilliSecs) {
							isStale = true;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (!isStale) {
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
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends immediately with ERROR_SAVING and an
	 * ERROR broadcast. Otherwise the playlist is written through a new PlaylistFile and
	 * PLAYLIST_SAVED is sent with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Repeated here because the expand path enters this method without going through the SAVE
		// branch. onDestroy reads SAVING to avoid cancelling an active save.
		setStatus(PlaylistStatus.SAVING);
		store = new PlaylistFile(playlist);
		try {
			if (store == null) return;
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first, then the preferences. commit() returns only after the write is
	 * stored.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(KEY_STATUS, status.name());
				e.commit();
			}
		}
	}

	/**
	 * The status extra is always present. The filename and playlist-id extras appear only when
	 * non-null arguments are given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The name is passed to IntentService, which uses it for the worker thread.
	 */
	public Audio66850_PlaylistManager() {
		super("Audio66850_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to 86,400,000 ms (24*60*60*1000), one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Tested after loading completes, so a cancel received during the read throws
					// away even a successful result.
					if ((cancelled)
						  || (store != null && store.isCancelled())
						  || (expander != null && expander.isCancelled())) {
						  setStatus(PlaylistStatus.CANCELLED_LOADING);
						  broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so a receiver that asks for the current
							// playlist gets the one just loaded.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist ends with ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//Do nothing to cancel intent
			} else if (ACTION_EXPAND.equals(action)) {
					
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local snapshot keeps the whole expand working on one playlist, even if another
				// thread calls setCurrentPlaylist.
				Playlist current = currentPlaylist;
				if (current == null) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String id = current.getId();					
					// A missing extra yields id 0. Callers must pass valid string-array ids for
					// all four, or getStringArray throws Resources.NotFoundException.
					int mediaFilesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean isSaveRequested = false;
					// A null filename is not excluded here; savePlaylist turns it into
					// ERROR_SAVING once expansion has finished.
					if (!"".equals(filename)) {
						isSaveRequested = 
							true == intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Stops before any resources are read or an expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.getId());
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {					
							expander = new PlaylistExpander(
										current.getId(),
										current.getName());
							if (expander == null) {
								playlist = null;
							} else {
								String[] mediaFiles = 
										resources.getStringArray(mediaFilesResId);
								String[] titles = 
										resources.getStringArray(titleResId);
								String[] descs = 
										resources.getStringArray(descResId);
								String[] trackTypeStrings =
										resources.getStringArray(trackTypeResId);
								// Builds a playlist with the current id, name, description and
								// tracks, to which addTracks contributes entries from the four
								// resource arrays.
								playlist = expander
										.setDescription(current.getDescription())
										.setTracks(current.getTracks())
										.addTracks(mediaFiles, titles, descs, trackTypeStrings)
										.build();						
							}
						}
					} else {
						playlist = null;
					}
					// Evaluated after build, so a cancel issued while the build was running
					// overrides a non-null result.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before the broadcast. An optional save
							// then follows and sets SAVING, then SAVED or ERROR_SAVING.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (isSaveRequested) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
		}		
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An active save is left to finish, because its status is SAVING. Otherwise a pending or
		// running load is marked CANCELLED, and a pending or running expander is cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (store != null)
				&& (store.isPending() || store.isRunning())) {
			store.state = TaskState.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled on the main thread as soon as the intent arrives, ahead of the worker's queue,
		// so it can stop a job already in progress. stopSelf() ends the service and so leads to
		// onDestroy. The intent still goes to super, and onHandleIntent later ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) store.state = TaskState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags,startId);
	}

}
