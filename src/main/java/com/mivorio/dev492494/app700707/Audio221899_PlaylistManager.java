/*
 * A background service that loads, expands and saves one playlist on IntentService's worker
 * thread, one queued intent at a time. It reports each outcome with a broadcast and stores a
 * PlaylistStatus in SharedPreferences, so the static is* methods can query progress without a
 * service instance. The static playlist links the actions: a successful load stores it, expand
 * reads and replaces it, and save writes it out. So a playlist must be loaded, or passed to
 * setPlaylist, before expand or save can succeed. CANCEL is handled at once in onStartCommand on
 * the calling thread, which marks the running loader or expander as cancelled.
 */
package com.mivorio.dev492494.app700707;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio221899_PlaylistManager extends IntentService {
	public static final String ACTION_CANCEL = "com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR = "com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The four resource-id extras are read only by the expand branch and default to 0 when absent.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev492494.app700707.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev492494.app700707.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev492494.app700707.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev492494.app700707.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev492494.app700707.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev492494.app700707.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev492494.app700707.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev492494.app700707.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev492494.app700707.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The status is persisted under this file and key so getStatus can read it from any
	 * ContextWrapper.
	 */
	private static final String SP_NAME = "com.mivorio.dev492494.app700707.Audio221899.PlaylistManager";
	private static final String SP_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. The flag stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of
	 * getPlaylist and setPlaylist.
	 */
	private static Playlist playlist;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the last status passed to setStatus. Both broadcastError and the NOT_LOADED broadcast
     * copy it into EXTRA_STATUS, so setStatus must run before either one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio221899_PlaylistManager() {
		super("Audio221899_PlaylistManager");
	}

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Loads a playlist from the specified playlist file.
     * @param filename the name of the file to load the playlist from.
     * @param maxAgeMillis the maximum age in milliseconds of a playlist file after which it is
     *                   stale. Use a negative or zero value to disable this check and all saved
     *                   playlists will not be stale regardless of their age.
     * @return a playlist with the loaded data if the file exists and is not stale (see
     * maxAgeMillis for more information), or null if the file does not exist, is stale,
     * the loading was cancelled or there was an IO error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist retval = null;
        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If loading was cancelled, don't return a playlist (null is returned)
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = (now - loader.timestamp);
                    // Reject stale files, if maximum age has been specified
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retval = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        // Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException
        // if the stored string is not a constant name.
        if ((prefs != null) && (prefs.contains(SP_STATUS))) {
            retval = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

	static void setPlaylist(Playlist l) {
		playlist = l;
	}

	/**
	 * Saves the specified playlist
	 * @param p the playlist to save
	 * @param filename the file name to save the playlist to
	 */
	private void savePlaylist(Playlist p, String filename) {
        // The flag starts true, so a null playlist, a null or empty filename, or an IOException
        // all end in ERROR_SAVING plus an error broadcast.
        boolean error = true;
        if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field; onDestroy leaves it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistFile(p);
			if (loader == null) {
				error = false;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(Audio221899_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SP_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows. A receiver that calls getStatus then sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio221899_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name, for example ERROR_LOADING,
		// CANCELLED_EXPANDING or ERROR_SAVING.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expand.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms. A value of 0 or less disables the staleness check
                // in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);    // Default is 24 hours
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the null check because a cancelled load also
                    // returns null. Without this order it would be reported as NOT_LOADED instead
                    // of CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(Audio221899_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so a receiver calling
                            // getPlaylist gets the new one.
                            setPlaylist(p);
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(Audio221899_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed or stopped
                        // without an exception.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = getPlaylist();
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = p.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that arrived before the expander was created ends the action here
					// with CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in a field so a cancel can reach it during
							// expand. The source playlist's id, title, url, description, author
							// and image URL are carried over to the result.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.url = p.url;
								expander.description = p.description;
								expander.author = p.author;
								expander.imageUrl = p.imageUrl;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first because a cancelled expander may still have
					// produced a result, and that result must not replace the stored playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(Audio221899_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the stored one before the broadcast,
							// and before any save, so both use the expanded version.
							setPlaylist(expanded);
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(i);
						}
						if (save) {
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				Playlist p = getPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The currently stored playlist is saved; if none is stored, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so this takes effect while
				// onHandleIntent is still busy with an earlier intent.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the loader and expander
				// cancellation under its own conditions.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
