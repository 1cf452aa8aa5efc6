package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current track and the shuffle and repeat rules the player
 * follows to move through it. Built by a PlaylistExpander from the track arrays in resources, and
 * saved to / loaded from a JSON file in the app's private files by a PlaylistFile.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** ONE_TRACK plays the current track again when it ends; ALL_TRACKS starts over after the last. */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the list changes only on the user's refresh; AUTOMATIC: also when its saved file is stale or missing. */
	public enum UpdateMode { MANUAL, AUTOMATIC }

	/** Why the player moves on: the user's "next" (MANUAL), the track ended (COMPLETED) or could not be played (ERROR). */
	public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

	/** Track type words of the track_types arrays. */
	static final String TYPE_ASSET = "asset";
	static final String TYPE_REMOTE = "remote";
	static final String TYPE_LIVE = "live";
	static final String TYPE_PLAYLIST = "playlist";

	/** One generator for every shuffle; reset() replaces it. */
	private static Random random = new Random();

	public String id;
	public String title;
	public String url;
	public String author;
	public String description;
	public String imageUrl;
	/** Asset folder of the asset items: the part of id before the first '/'. */
	public String folder;
	public String ownerName;
	public UpdateMode updateMode = UpdateMode.MANUAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/** Play order in shuffle mode (order[k] = index of the k-th item to play); null until shuffled. */
	private int[] order;
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		// For example, the id "rock/live" gives the folder "rock"; an id without '/' or a null id
		// gives "".
		this.folder = ((id != null) && (id.indexOf('/') >= 0)) ? id.substring(0, id.indexOf('/')) : "";
		// Copied, so later changes to the caller's list leave this playlist alone. The list never
		// changes afterwards, so order always matches its size.
		this.items = new ArrayList<AudioItem>(items);
	}

	/**
	 * Called before a newly loaded list takes over from the one the player holds: the new list's
	 * shuffles start from a fresh random sequence rather than continuing the old list's.
	 */
	static void reset() {
		random = new Random();
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	/** A valid index whose item has a URL to play. */
	public boolean isPlayable(int index) {
		if (!isValidIndex(index)) {
			return false;
		}
		String itemUrl = items.get(index).url;
		return (itemUrl != null) && (itemUrl.length() > 0);
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The current item, or null when there is none. */
	public AudioItem getItem() {
		return getItem(currentIndex);
	}

	public String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	/** -1 when there is no current item. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An invalid index leaves the list with no current item. */
	public void setCurrentIndex(int index) {
		// -1 (or any index outside 0..size()-1) means there is no current item.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** Index of the first item with the same url and title, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSameItem(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String itemUrl) {
		for (int i = 0; i < items.size(); i++) {
			if (equal(items.get(i).url, itemUrl)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next item in play order (the shuffled order in SHUFFLE mode). A track that ended
	 * is played again with ONE_TRACK; past the last item the list starts over with ALL_TRACKS, and
	 * otherwise a manual move stays on the last item while an ended or failed track leaves no
	 * current item.
	 * @return true when there is a track to play next.
	 */
	public boolean advance(AdvanceReason reason) {
		// An empty list can never have a current item.
		if (items.isEmpty()) {
			currentIndex = -1;
			return false;
		}
		// ONE_TRACK repeats only a track that ended; a manual next or a failed track still moves
		// on.
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return true;
		}
		// A SHUFFLE list without an order gets one lazily, starting from the current item.
		if ((shuffleMode == ShuffleMode.SHUFFLE) && (order == null)) {
			shuffle();
		}
		// With no current item, positionOf gives -1 and play starts at the first position in play
		// order.
		int next = positionOf(currentIndex) + 1;
		if (next >= items.size()) {
			if (repeatMode == RepeatMode.ALL_TRACKS) {
				next = 0;
			} else {
				// A manual next at the end stays on the last item; an ended or failed track leaves
				// none.
				if (reason != AdvanceReason.MANUAL) {
					currentIndex = -1;
				}
				return false;
			}
		}
		// Positions are places in play order; indexAt turns them back into item indexes.
		currentIndex = indexAt(next);
		return true;
	}

	/**
	 * Moves to the previous item in play order; before the first it goes to the last with
	 * ALL_TRACKS and otherwise stays on the first.
	 * @return true when the current item changed.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if ((shuffleMode == ShuffleMode.SHUFFLE) && (order == null)) {
			shuffle();
		}
		// With no current item this is -2, so it goes to the last item with ALL_TRACKS and
		// otherwise to the first.
		int prev = positionOf(currentIndex) - 1;
		if (prev < 0) {
			prev = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
		}
		int index = indexAt(prev);
		// False when it stays on the same item, e.g. on the first item without ALL_TRACKS or in a
		// one-item list.
		boolean changed = (index != currentIndex);
		currentIndex = index;
		return changed;
	}

	/** Makes a new random play order that starts with the current item. */
	public void shuffle() {
		// Builds an order even in SEQUENTIAL mode, but positionOf and indexAt use it only in
		// SHUFFLE mode.
		int[] newOrder = new int[items.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = i;
		}
		// Fisher–Yates: each i swaps with a random j in 0..i, so every order of the items is
		// equally likely.
		for (int i = newOrder.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = swap;
		}
		// The current item is swapped to the front: [2,0,1] with current item 1 becomes [1,0,2].
		// With no current item (-1), nothing moves.
		for (int i = 0; i < newOrder.length; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
			}
		}
		order = newOrder;
	}

	public boolean hasSameOrder(Playlist other) {
		// Two lists that were never shuffled (both orders null) compare as the same order.
		return (other != null) && Arrays.equals(order, other.order);
	}

	/** The same list: same id and the same item URLs in the same places. */
	public boolean matches(Playlist other) {
		if (other == this) {
			return true;
		}
		// Titles, descriptions and modes are not compared here; sameAs adds titles and
		// descriptions.
		if ((other == null) || !equal(id, other.id) || (items.size() != other.items.size())) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!equal(items.get(i).url, other.items.get(i).url)) {
				return false;
			}
		}
		return true;
	}

	/** The same instance, or a list with equal title and items. */
	public boolean sameAs(Playlist other) {
		if (other == this) {
			return true;
		}
		if (!matches(other) || !equal(title, other.title)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			AudioItem item = items.get(i);
			if (!item.isSameAs(other.items.get(i)) || !equal(item.description, other.items.get(i).description)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the track list has entries that expand into items fetched from a server: such a
	 * list is loaded from (and refreshed into) its saved file instead of being built from resources.
	 */
	static boolean hasSavedFiles(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Only the entries both arrays have are checked when their lengths differ.
		for (int i = 0; (i < types.length) && (i < files.length); i++) {
			if (TYPE_PLAYLIST.equals(types[i].trim()) && (files[i].trim().length() > 0)) {
				return true;
			}
		}
		return false;
	}

	private int positionOf(int index) {
		if (!isValidIndex(index)) {
			return -1;
		}
		if ((shuffleMode == ShuffleMode.SHUFFLE) && (order != null)) {
			// Linear search, run once for every advance or previous in shuffle mode.
			for (int k = 0; k < order.length; k++) {
				if (order[k] == index) {
					return k;
				}
			}
		}
		return index;
	}

	private int indexAt(int position) {
		// position must be in 0..size()-1; callers wrap or clamp it before calling.
		return ((shuffleMode == ShuffleMode.SHUFFLE) && (order != null)) ? order[position] : position;
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * A playlist's JSON file in the app's private files. load and save run on the manager's worker
	 * thread; the manager cancels from the main thread by setting state to CANCELLED.
	 */
	public static class PlaylistFile {

		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile because the manager writes CANCELLED from the main thread while load or save
		 * runs on the worker.
		 */
		public volatile State state = State.PENDING;
		/** Time of the save (System.currentTimeMillis()), as stored in the file. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject data;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return (state == State.CANCELLED);
		}

		public boolean isFailed() {
			return (state == State.FAILED);
		}

		public boolean isRunning() {
			return (state == State.RUNNING);
		}

		public boolean isPending() {
			return (state == State.PENDING);
		}

		/** A cancel that came in meanwhile is kept. */
		private void finish(State end) {
			if (state != State.CANCELLED) {
				state = end;
			}
		}

		/**
		 * Reads the file; when cancelled meanwhile it stops and keeps nothing.
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when it cannot be read or is not a playlist file.
		 */
		public void load(Context context, String filename) throws IOException {
			// A load cancelled before it starts returns without an exception and keeps nothing, so
			// toPlaylist gives null.
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			Reader in = null;
			try {
				in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled()) {
						// Stops between chunks; the finally below still closes the reader, and
						// data is left unchanged.
						return;
					}
					text.append(buffer, 0, count);
				}
				JSONObject json = new JSONObject(text.toString());
				json.getJSONArray("items");    // throws for a file that holds no playlist
				// A file without a timestamp also throws JSONException and is rejected as "Not a
				// playlist file".
				timestamp = json.getLong("timestamp");
				// data is set only after both checks pass, so a rejected file never replaces what
				// was loaded before.
				data = json;
				finish(State.DONE);
			} catch (JSONException e) {
				finish(State.FAILED);
				throw new IOException("Not a playlist file: " + filename, e);
			} catch (IOException e) {
				finish(State.FAILED);
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			if (playlist == null) {
				throw new IOException("No playlist to save");
			}
			if (isCancelled()) {
				// InterruptedIOException lets callers tell a cancelled save from a failed one.
				throw new InterruptedIOException("Save cancelled");
			}
			state = State.RUNNING;
			long now = System.currentTimeMillis();
			OutputStream out = null;
			try {
				// Serialised before the file is opened: openFileOutput with MODE_PRIVATE truncates
				// an existing file, so a JSONException here leaves the old file intact.
				byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
				out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				out.write(bytes);
				timestamp = now;
				finish(State.DONE);
			} catch (JSONException e) {
				finish(State.FAILED);
				throw new IOException("Cannot write playlist " + playlist.id, e);
			} catch (IOException e) {
				finish(State.FAILED);
				throw e;
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}

		/** The loaded playlist, or null when nothing was loaded. */
		public Playlist toPlaylist(Context context) {
			// A cancel that came after a successful load still makes this null.
			if ((data == null) || isCancelled()) {
				return null;
			}
			JSONArray array = data.optJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; (array != null) && (i < array.length()); i++) {
				JSONObject o = array.optJSONObject(i);
				if (o != null) {
					// A missing url, title or description becomes "". A missing or unknown source
					// becomes ASSET.
					AudioItem item = new AudioItem(o.optString("url", ""), o.optString("title", ""), o.optString("description", ""),
							enumValue(AudioItem.Source.class, o.optString("source", null), AudioItem.Source.ASSET));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
			}
			Playlist p = new Playlist(data.optString("id", null), items);
			p.title = data.optString("title", null);
			p.url = data.optString("url", null);
			p.author = data.optString("author", null);
			p.description = data.optString("description", null);
			p.imageUrl = data.optString("imageUrl", null);
			p.ownerName = data.optString("ownerName", null);
			p.updateMode = enumValue(UpdateMode.class, data.optString("updateMode", null), UpdateMode.MANUAL);
			p.shuffleMode = enumValue(ShuffleMode.class, data.optString("shuffleMode", null), ShuffleMode.SEQUENTIAL);
			p.repeatMode = enumValue(RepeatMode.class, data.optString("repeatMode", null), RepeatMode.OFF);
			// A saved index outside the list leaves no current item.
			p.setCurrentIndex(data.optInt("currentIndex", -1));
			JSONArray savedOrder = data.optJSONArray("order");
			// A saved order whose length differs from the item count is ignored. A SHUFFLE list
			// without an order then shuffles again on its next advance or previous.
			if ((savedOrder != null) && (savedOrder.length() == items.size())) {
				int[] order = new int[savedOrder.length()];
				boolean[] seen = new boolean[order.length];
				for (int k = 0; k < order.length; k++) {
					order[k] = savedOrder.optInt(k, -1);
					if (!p.isValidIndex(order[k]) || seen[order[k]]) {
						return p;    // not a permutation: the list stays unshuffled
					}
					seen[order[k]] = true;
				}
				// Set only once every entry is checked to be distinct and in range.
				p.order = order;
			}
			return p;
		}

		private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", p.id);
			// put with a null value leaves the key out, so null fields come back as the fallbacks
			// given in toPlaylist.
			json.put("title", p.title);
			json.put("url", p.url);
			json.put("author", p.author);
			json.put("description", p.description);
			json.put("imageUrl", p.imageUrl);
			json.put("ownerName", p.ownerName);
			json.put("updateMode", p.updateMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("repeatMode", p.repeatMode.name());
			json.put("currentIndex", p.currentIndex);
			if (p.order != null) {
				JSONArray order = new JSONArray();
				for (int index : p.order) {
					order.put(index);
				}
				json.put("order", order);
			}
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject o = new JSONObject();
				o.put("url", item.url);
				o.put("title", item.title);
				o.put("description", item.description);
				o.put("source", item.source.name());
				o.put("artist", item.artist);
				o.put("album", item.album);
				o.put("year", item.year);
				items.put(o);
			}
			json.put("items", items);
			return json;
		}

		private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
			try {
				// valueOf is case-sensitive. A name that is not a constant falls back instead of
				// failing the load.
				return (name != null) ? Enum.valueOf(type, name) : fallback;
			} catch (IllegalArgumentException e) {
				return fallback;
			}
		}
	}

	/**
	 * Builds a Playlist from the track arrays (files, titles, descriptions, types): "asset",
	 * "remote" and "live" entries become one item each, and a "playlist" entry is the URL of an
	 * m3u or pls list that is fetched and expanded into its entries. expand runs on the manager's
	 * worker thread; cancel() may come from another thread and stops a fetch in progress.
	 */
	public static class PlaylistExpander {

		public String key;
		public String url;
		public String author;
		public String description;
		public String imageUrl;
		public String ownerName;
		public UpdateMode updateMode = UpdateMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
		/**
		 * Volatile so cancel() on another thread sees the connection that fetch has open.
		 */
		private volatile HttpURLConnection connection;

		/** A list titled with the app's name. */
		public PlaylistExpander(Context context) {
			// A list built this way has a null key.
			this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		}

		public PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
		}

		public boolean isCancelled() {
			return (state == PlaylistFile.State.CANCELLED);
		}

		public boolean isRunning() {
			return (state == PlaylistFile.State.RUNNING);
		}

		public boolean isPending() {
			return (state == PlaylistFile.State.PENDING);
		}

		public void cancel() {
			state = PlaylistFile.State.CANCELLED;
			// Copied to a local because fetch clears the field in its finally, possibly between
			// the check and the disconnect.
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return expand(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types));
		}

		/** Adds the items of the entries; a list that cannot be fetched or an unknown type fails the expansion. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Expansion cancelled before it starts adds nothing, and build gives null.
			if (isCancelled()) {
				return this;
			}
			state = PlaylistFile.State.RUNNING;
			try {
				// A cancel takes effect between entries, besides interrupting a fetch.
				for (int i = 0; (i < files.length) && !isCancelled(); i++) {
					String file = files[i].trim();
					String itemTitle = entry(titles, i);
					String itemDescription = entry(descriptions, i);
					String type = entry(types, i).trim();
					if (TYPE_PLAYLIST.equals(type)) {
						items.addAll(fetch(file, itemTitle, itemDescription));
					} else if (TYPE_ASSET.equals(type) || "".equals(type)) {
						// An empty type counts as an asset, so entries past the end of a shorter
						// types array become assets.
						items.add(new AudioItem(file, itemTitle, itemDescription, AudioItem.Source.ASSET));
					} else if (TYPE_REMOTE.equals(type)) {
						items.add(new AudioItem(file, itemTitle, itemDescription, AudioItem.Source.REMOTE));
					} else if (TYPE_LIVE.equals(type)) {
						items.add(new AudioItem(file, itemTitle, itemDescription, AudioItem.Source.LIVE));
					} else {
						throw new IOException("Unknown track type \"" + type + "\" for " + file);
					}
				}
				// DONE only from RUNNING, so a cancel that came during the loop stays CANCELLED.
				if (state == PlaylistFile.State.RUNNING) {
					state = PlaylistFile.State.DONE;
				}
			} catch (IOException e) {
				// A cancelled fetch ends with InterruptedIOException; it is neither logged nor
				// marked FAILED, and build still gives null.
				if (!isCancelled()) {
					e.printStackTrace();
					state = PlaylistFile.State.FAILED;
				}
			}
			return this;
		}

		/** The playlist of the items expanded so far; null when the expansion failed or was cancelled. */
		public Playlist build() {
			// All or nothing: items added before a failure are never handed out.
			if ((state == PlaylistFile.State.FAILED) || isCancelled()) {
				return null;
			}
			Playlist p = new Playlist(key, items);
			p.title = title;
			p.url = url;
			p.author = author;
			p.description = description;
			p.imageUrl = imageUrl;
			p.ownerName = ownerName;
			p.updateMode = updateMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			// Built lists have no current item yet, so the shuffled order starts at a random item.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}

		private static String entry(String[] array, int i) {
			return ((array != null) && (i < array.length) && (array[i] != null)) ? array[i] : "";
		}

		private List<AudioItem> fetch(String listUrl, String listTitle, String listDescription) throws IOException {
			URL base = new URL(listUrl);
			HttpURLConnection c = (HttpURLConnection)base.openConnection();
			// Published before the cancel check below, so a cancel() from here on disconnects this
			// connection.
			connection = c;
			List<String> lines = new ArrayList<String>();
			try {
				// Covers a cancel that came before the connection was published.
				if (isCancelled()) {
					return new ArrayList<AudioItem>();
				}
				// Both timeouts are 15 s, so a silent server fails the expansion instead of
				// blocking it.
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				int code = c.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + listUrl);
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				try {
					String line;
					while (!isCancelled() && ((line = in.readLine()) != null)) {
						lines.add(line.replace("\uFEFF", "").trim());
					}
				} finally {
					in.close();
				}
			} catch (RuntimeException e) {
				// cancel() disconnects from another thread, which some HttpURLConnection
				// implementations answer with a runtime exception in the blocked call.
				if (!isCancelled()) {
					throw e;
				}
				throw new InterruptedIOException("Cancelled");
			} finally {
				connection = null;
				c.disconnect();
			}
			// Only the first line decides the format, case-insensitively. Everything else,
			// including a plain list of URLs, is read as m3u.
			boolean pls = !lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0));
			return pls ? parsePls(base, lines, listTitle, listDescription) : parseM3u(base, lines, listTitle, listDescription);
		}

		/** #EXTINF:length,title before an entry names it; a length of -1 marks a live stream. */
		private static List<AudioItem> parseM3u(URL base, List<String> lines, String listTitle, String listDescription) throws IOException {
			List<AudioItem> result = new ArrayList<AudioItem>();
			String entryTitle = null;
			boolean live = false;
			for (String line : lines) {
				if (line.startsWith("#EXTINF:")) {
					String info = line.substring("#EXTINF:".length());
					int comma = info.indexOf(',');
					// The length is the first word before the comma: "#EXTINF:-1 tvg-id=x,Station"
					// gives "-1" (live) and the title "Station".
					String length = ((comma >= 0) ? info.substring(0, comma) : info).trim().split("\\s+")[0];
					live = parseLength(length) < 0;
					// An #EXTINF without a comma gives no title, so the entry takes the list's
					// title.
					entryTitle = (comma >= 0) ? info.substring(comma + 1).trim() : null;
				} else if ((line.length() > 0) && !line.startsWith("#")) {
					result.add(listItem(base, line, entryTitle, live, listTitle, listDescription));
					// An #EXTINF line applies only to the entry right after it.
					entryTitle = null;
					live = false;
				}
			}
			return result;
		}

		/** FileN, TitleN and LengthN keys; a length of -1 marks a live stream. */
		private static List<AudioItem> parsePls(URL base, List<String> lines, String listTitle, String listDescription) throws IOException {
			// Sorted by entry number, not line order: File10 comes after File2 even if written
			// first.
			TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
			for (String line : lines) {
				int eq = line.indexOf('=');
				if (eq <= 0) {
					continue;
				}
				String name = line.substring(0, eq).trim().toLowerCase();
				String value = line.substring(eq + 1).trim();
				// A key that starts with none of the three prefixes is skipped, e.g. "Version".
				int field = name.startsWith("file") ? 0 : name.startsWith("title") ? 1 : name.startsWith("length") ? 2 : -1;
				if (field >= 0) {
					try {
						// Skips the prefix ("file" 4, "title" 5, "length" 6 characters): "File2"
						// gives entry 2.
						int number = Integer.parseInt(name.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
						if (!entries.containsKey(number)) {
							entries.put(number, new String[3]);
						}
						// A repeated key keeps its last value.
						entries.get(number)[field] = value;
					} catch (NumberFormatException e) {
						// not an entry key (e.g. NumberOfEntries)
					}
				}
			}
			List<AudioItem> result = new ArrayList<AudioItem>();
			for (String[] entry : entries.values()) {
				// An entry with only a title or length, and no FileN, is dropped.
				if ((entry[0] != null) && (entry[0].length() > 0)) {
					boolean live = (entry[2] != null) && (parseLength(entry[2]) < 0);
					result.add(listItem(base, entry[0], entry[1], live, listTitle, listDescription));
				}
			}
			return result;
		}

		private static AudioItem listItem(URL base, String location, String entryTitle, boolean live, String listTitle, String listDescription) throws IOException {
			// An empty entry title falls back to the list's title.
			String itemTitle = ((entryTitle != null) && (entryTitle.length() > 0)) ? entryTitle : listTitle;
			return new AudioItem(new URL(base, location).toString(), itemTitle, listDescription,
					live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE);
		}

		private static int parseLength(String length) {
			try {
				return Integer.parseInt(length);
			} catch (NumberFormatException e) {
				// A length that is not a number counts as 0, i.e. not live.
				return 0;
			}
		}
	}
}
