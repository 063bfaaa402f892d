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
 * This {@link IntentService} handles background operations (loading, expanding, saving)
 * related to the Playlist.
 */
public class Audio66931_PlaylistManager extends IntentService {
	// Class constants
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	// Class variables
	private static volatile Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus also persists each change for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile storage;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND on
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/** Constructor for the IntentService class. */
	public Audio66931_PlaylistManager() {
		// The name is given to the IntentService worker thread, which handles queued intents one
		// at a time.
		super("Audio66931_PlaylistManager");
	}

	/**
	 * Returns the current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static and held only in memory, so it is shared by every instance in the process and
		// lost when the process ends.
		return currentPlaylist;
	}

	/**
	 * Loads a {@link Playlist} from supplied file. If a Playlist is not found, returns null.
	 * @param filename name of file
	 * @param maxAgeMillisecs maxAge interval
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new PlaylistFile();
		if (storage != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled load returns null and leaves the status unchanged; a failed one ends
				// in ERROR_LOADING.
				if (!storage.isCancelled() && !storage.isFailed()) {
					// If maxAgeMillisecs <= 0, it is ignored, but if it's > 0 and
					// less than the age of the stored Playlist (or the stored time lies
					// in the future), the Playlist is 'stale' and is not returned.
					// NOTE: System.currentTimeMillis() may not always be right.
					long age = now - storage.timestamp;
					// With the default of 86,400,000 ms, a playlist saved 25 hours ago has age
					// 90,000,000 and is STALE; one saved 23 hours ago is FRESH.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, its superclass, or the code will not
				// compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieves the PlaylistManager status from the SharedPreferences file.
	 * @param context wrapped context of Service
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN only when nothing was ever stored. valueOf throws if the stored text is not a
		// PlaylistStatus name; setStatus only ever stores such names.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in setStatus.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current Playlist.
	 * @param current the Playlist
	 */
	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	/**
	 * Saves a Playlist to a file.
	 * @param playlist the Playlist to be saved in storage
	 * @param filename name of file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy does not cancel storage.
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistFile(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The extra keys carry no class number; only the action names are class-specific.
				intent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the status of the PlaylistManager in the Shared Preferences file.
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// Assigned first so that broadcastError, which reads this field, reports the new status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes before returning, so a getStatus call made right after sees this
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error status
	 * @param filename name of file
	 * @param playlistID identification of Playlist
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
	}

	/**
	 * Checks whether Playlist Expander is running.
	 * @return true if Expander is active
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether PlaylistManager is loading or expanding.
	 * @return true if any of the two actions are in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether PlaylistManager is saving or expanding.
	 * @return true if any of the two actions are in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context );
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to complete. Any other pending or running storage task is
		// marked cancelled.
		if (status == PlaylistStatus.SAVING) {
			/* Allow saving to finish. */
		} else {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();		// Get action
		// Actions are matched by exact string, so senders must use these names.
		if ("com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is missing. A value of 0 or less disables the age
			// check.
			long maxAge = intent.getLongExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns, so a CANCEL that arrives during
				// loading wins even if a playlist was read.
				if (cancelled || (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {	// If cannot load a Playlist, broadcast a 'not loaded' message
						Intent broadcast = new Intent();
						broadcast.setAction("com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
						broadcast.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion starts from the current playlist, so a LOAD or setCurrentPlaylist must
			// come first. Otherwise it reports ERROR_EXPANDING with no playlist ID.
			Playlist skeleton = currentPlaylist;
			if (skeleton != null) {
				String playlistID = skeleton.getId();
				// All four array resource IDs must be supplied. 0 is never a valid resource ID,
				// and getStringArray throws Resources.NotFoundException for it.
				final int filesID = intent.getIntExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesID = intent.getIntExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsID = intent
						.getIntExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesID = intent
						.getIntExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME");
				// savePlaylist also rejects a null filename and reports ERROR_SAVING.
				boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(
						"com.ixvelin.aghanimachhor1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, skeleton.getId());
					return;
				} else if (skeleton == null) {
					;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(skeleton.getId(), skeleton.getName());
						if (expander != null) {
							String[] files = resources.getStringArray(filesID);
							String[] titles = resources.getStringArray(titlesID);
							String[] descriptions = resources.getStringArray(descriptionsID);
							String[] trackTypes = resources.getStringArray(trackTypesID);
							playlist = expander.setDescription(skeleton.getDescription())
									.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation takes precedence over a playlist that was built anyway.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) { 
						Intent broadcast = new Intent();
						broadcast.setAction("com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast. The status then moves to SAVING and
						// ends as SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.ixvelin.aghanimachhor1.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager.action.CANCEL".equals(action)) {
			// onHandleIntent would see CANCEL only after all earlier queued work, so it has to act
			// in onStartCommand.
			;	// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// Runs on the main thread while the worker may be busy, so the worker is stopped through
		// flags and cancel calls.
		if (intent != null && "com.ixvelin.aghanimachhor1.Audio66931.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// super queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startID);
	}
}
