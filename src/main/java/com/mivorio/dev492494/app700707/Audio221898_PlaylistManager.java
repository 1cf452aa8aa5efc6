/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. The loaded or expanded
 * playlist is kept in a static field, exposed through getPlaylist and setPlaylist, so EXPAND and
 * SAVE act on whatever the last LOAD or EXPAND left there. Every state change goes through
 * setStatus, which keeps it in a field and also in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context without the service. A
 * CANCEL intent is acted on in onStartCommand, flagging the running file loader or expander while
 * onHandleIntent is still busy.
 */
package com.mivorio.dev492494.app700707;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio221898_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; LOAD and EXPAND check it after their work returns.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance; EXPAND and SAVE read it and report an error
	 * when it is null.
	 */
	private static Playlist currentPlaylist;

	public Audio221898_PlaylistManager() {
		super("Audio221898_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return(currentPlaylist);
	}
	
	private Playlist loadPlaylist(String filename, long validDuration) {
		Playlist playlist = null;
		long now;
		long age;
		
		fileLoader = new Playlist.PlaylistFile();
		if (null != fileLoader) {
			try {
				// Taken before the load, so the age is measured from the start of this request.
				now = System.currentTimeMillis();

				fileLoader.load(this, filename);
				
				// Returns without setting a status of its own, so the status stays at LOADING; the
				// caller separates cancellation from failure by asking the loader.
				if ((fileLoader.isCancelled()) || (fileLoader.isFailed())) {
					return null;  // cancelled or failed
				} else { 
					age = now - fileLoader.timestamp;
					// A validDuration of zero or less turns the age check off, and a negative age
					// (file timestamp ahead of the clock) counts as stale. Example: now 10000,
					// timestamp 4000 and validDuration 5000 give age 6000, so the status is STALE
					// and null is returned.
					if ((validDuration <= 0) || ((age >= 0) && (age <= validDuration))) {
						playlist = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
				// must come before the IOException one because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}
		return(playlist);
	}
	
	/**
	 * Reads the status last written by setStatus from the same preferences file, so callers
	 * outside the service can see it; gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result;
		SharedPreferences preferences;	
		
		result = PlaylistStatus.UNKNOWN;
		
		preferences = context.getSharedPreferences("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager", MODE_PRIVATE);
		if ((null != preferences) && preferences.contains("STATUS")) {
			// valueOf needs the stored string to be an exact constant name, which is what
			// setStatus writes.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return(result);
		
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * On success sends PLAYLIST_SAVED with the filename; any failure ends in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails before any file work; this covers EXPAND's save path when no
		// FILENAME extra was sent.
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistFile(playlist);
		if (null != fileLoader) {
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILENAME", filename);
		
				sendBroadcast(broadcast);
				// Returning here skips the shared failure tail below, which an IOException falls
				// through to.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Must be called before broadcastError, which copies the status field into the error intent.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		
		this.status = status;                // keep it in the field, then persist it
											
		preferences = getSharedPreferences("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager", MODE_PRIVATE);
		if (null != preferences) {
			editor = preferences.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast sent right after it.
				editor.commit();
			}
		}
	}
	
	/**
	 * The receiver learns which step failed from the status name; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			broadcast.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILENAME", filename);	
		}
		if (null != playlistId) {
			broadcast.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return(PlaylistStatus.EXPANDING == readStatus(context));
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; a pending or running load is marked CANCELLED
		// directly through its state field.
		if ((status != PlaylistStatus.SAVING) && (null != fileLoader) && (fileLoader.isRunning() || fileLoader.isPending())) {
			fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;        // cancel the pending file operation
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time, so a LOAD, EXPAND and SAVE sent
	 * together run in that order and each sees the static playlist left by the one before.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		Playlist previous;
		String filename;
		long validDuration;
		Resources res;
		String action;
		boolean saveAfterExpanding;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String[] resAudioFiles;
		String[] resAudioTitles;
		String[] resAudioDescriptions;
		String[] resAudioTrackTypes;
		String currentPlaylistId;

		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILENAME");
				validDuration = intent.getLongExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);  // default 1 day
				
				if ((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, validDuration);
				
				// Cancellation is checked before the result because a cancelled load also returns
				// null; a stale, missing or failed load ends in the PLAYLIST_NOT_LOADED branch
				// with its status attached.
				if (cancelled || (null != fileLoader) && fileLoader.isCancelled() ||
						((null != expander) && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {  // null playlist is an error, not cancellation
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers calling getPlaylist get the
						// new playlist.
						currentPlaylist = playlist;

						broadcast.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILENAME", filename);
				
						sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILENAME", filename);	
					
					sendBroadcast(broadcast);
				}
			} else if ("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a playlist from an earlier LOAD or EXPAND; without one it reports
				// ERROR_EXPANDING with no id.
				previous = currentPlaylist; // previously loaded
				if (null != previous) {			
					currentPlaylistId = previous.id;
					filesResId = intent.getIntExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILENAME");
					// An empty FILENAME turns the save off; a missing one leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previous.id);
						playlist = null;
						return;
					} else {
						playlist = null;
						res = getResources();
						if (null != res) {
							// The expander starts from the previous id and title, and the lines
							// below copy the rest of the metadata, so the expanded playlist keeps
							// it while tracks come from the four parallel resource string arrays.
							expander = new Playlist.PlaylistExpander(previous.id, previous.title);
							if (null != expander) {
								resAudioFiles = res.getStringArray(filesResId);
								resAudioTitles = res.getStringArray(titlesResId);
								resAudioDescriptions = res.getStringArray(descriptionsResId);
								resAudioTrackTypes = res.getStringArray(trackTypesResId);
								expander.url = previous.url;
								expander.author = previous.author;
								expander.description = previous.description;
								expander.imageUrl = previous.imageUrl;
								playlist = expander.expand(resAudioFiles, resAudioTitles, resAudioDescriptions, resAudioTrackTypes)
								                   .build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {  // null playlist is an error, not cancellation
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, published before the broadcast goes out.
							currentPlaylist = playlist;

							broadcast.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
							sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager.action.SAVE".equals(action)) {
				playlist = currentPlaylist;
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILENAME");
				
				if (null != playlist) {
					savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
		
		return;
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL can flag work already running in
	 * onHandleIntent; the intent is still passed to super, which queues it, and onHandleIntent
	 * does nothing with CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev492494.app700707.Audio221898.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			    stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}

}
