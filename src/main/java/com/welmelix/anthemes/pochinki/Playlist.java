/*
 * Holds an ordered list of AudioItems, a current index, and repeat and shuffle modes. advance and
 * previous move through the list, following playOrder when shuffling and index order otherwise.
 * Expander turns a screen's parallel string arrays into items, classifying each with typeOf; in
 * expand it also reads .m3u or .pls files from assets or http into further items, and build copies
 * everything into a new Playlist. PlaylistLoader writes a Playlist and its current index to a JSON
 * file and reads it back. keep saves a static application context from any method given a Context,
 * so an Expander made without one can still open assets.
 */
package com.welmelix.anthemes.pochinki;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, built from its four string-arrays (files, titles, descriptions, types)
 * by an Expander, and saved to / loaded from a JSON file by a PlaylistLoader.
 * A type is "asset", "file" (a remote file), "stream" (a live stream) or "playlist" (an .m3u or
 * .pls file, as an asset or over http, which Expander.expand replaces by the tracks it lists).
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: the user moves; COMPLETED: the track ended, so ONE_TRACK repeats it. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum PlaylistSource { MANUAL, AUTOMATIC }

	/** The application context, kept for the expanders that the managers build without one. */
	private static Context appContext;

	/**
	 * isSameAs compares only this field, so two playlists with the same id count as one.
	 */
	public String id;
	public String name;
	/** Asset sub-folder; assets open as folder + "/" + url. Null for the assets root. */
	public String folder;
	/** The class name of the activity that shows this playlist. */
	public String className;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public PlaylistSource source;
	public String description;
	public String version;
	public String category;
	/**
	 * Item indexes in shuffled play order. order() rebuilds it whenever its size no longer matches
	 * items, and it is never written to JSON.
	 */
	public List<Integer> playOrder;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * An index into items, or -1 when no track is current; setCurrentIndex turns any out-of-range
	 * value into -1.
	 */
	private int currentIndex = -1;

	/**
	 * Keeps only the application context and ignores null, so an earlier context stays.
	 */
	private static void keep(Context context) {
		if (context != null) appContext = context.getApplicationContext();
	}

	/** Called before the service and activity playlists are compared; nothing is cached between. */
	public static void prepareNavigation() {
	}

	/** True when one of the entries is a playlist file, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		keep(context);
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		// Stops at the first playlist entry. When the types array is shorter than files, the
		// remaining entries are judged by their file names alone.
		for (int i = 0; i < files.length; i++) {
			if (typeOf(at(types, i), files[i]) == AudioItem.TrackType.PLAYLIST) return true;
		}
		return false;
	}

	static AudioItem.TrackType typeOf(String type, String file) {
		String t = type == null ? "" : type.trim().toLowerCase();
		String f = file == null ? "" : file.toLowerCase();
		int query = f.indexOf('?');
		if (query >= 0) f = f.substring(0, query);
		if (t.equals("stream")) return AudioItem.TrackType.STREAM;
		if (t.equals("playlist") || f.endsWith(".m3u") || f.endsWith(".pls")) return AudioItem.TrackType.PLAYLIST;
		if (f.startsWith("http://") || f.startsWith("https://")) return AudioItem.TrackType.FILE;
		return AudioItem.TrackType.ASSET;
	}

	/**
	 * Reads a parallel array that may be null or shorter than the files array, giving null past
	 * its end.
	 */
	private static String at(String[] values, int i) {
		return values != null && i < values.length ? values[i] : null;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) return i;
		}
		return -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).url)) return i;
		}
		return -1;
	}

	/** The same playlist (same id), whatever its tracks. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean matches(Object other) {
		// Unlike isSameAs, the track lists must also agree item by item, so a copy with one extra
		// or reordered track no longer matches.
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) return false;
		List<AudioItem> others = ((Playlist) other).items;
		if (others.size() != items.size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(others.get(i))) return false;
		}
		return true;
	}

	/** A new random play order of all the item indexes. */
	public void shuffle() {
		playOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) playOrder.add(i);
		Collections.shuffle(playOrder);
	}

	/**
	 * Under SHUFFLE this returns the stored playOrder, reshuffled first when items have been added
	 * or removed; otherwise it builds a fresh 0..size-1 list on each call. previous and advance
	 * only read the list.
	 */
	private List<Integer> order() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (playOrder == null || playOrder.size() != items.size()) shuffle();
			return playOrder;
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) order.add(i);
		return order;
	}

	/** Steps back in play order; ALL_TRACKS wraps from the first to the last, else it stays first. */
	public void previous() {
		List<Integer> order = order();
		if (order.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// With no current track, indexOf gives -1 and position -2, so the same wrap-or-stay-first
		// rule applies. Example: with order [2, 0, 1] and current 0, the position becomes 0, so
		// the new current track is 2.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
		currentIndex = order.get(position);
	}

	/**
	 * Steps on in play order. A completed track stays current under ONE_TRACK. Past the last track
	 * ALL_TRACKS wraps to the first; otherwise no track is current (-1).
	 */
	public void advance(AdvanceReason reason) {
		List<Integer> order = order();
		if (order.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// Only a completed track repeats under ONE_TRACK. A MANUAL step moves on as usual, and a
		// missing current track falls through to the start of the order.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return;
		// With no current track, indexOf gives -1 and position 0, so advancing starts at the first
		// track in play order. Example: with order [2, 0, 1] and current 1, the step passes the
		// end, so ALL_TRACKS gives 2 and OFF gives -1.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				currentIndex = -1;
				return;
			}
			position = 0;
		}
		currentIndex = order.get(position);
	}

	/**
	 * Builds a Playlist from a screen's arrays; expand() also replaces each playlist-file entry by
	 * the tracks it lists. It runs on a worker thread and cancel() may come from another one.
	 */
	public static class Expander
	{
		/**
		 * state goes IDLE, then STARTED while plain entries are copied, then RUNNING once a
		 * playlist file is being read, then FINISHED. So isStarted is true only before the first
		 * playlist file.
		 */
		private static final int IDLE = 0, STARTED = 1, RUNNING = 2, FINISHED = 3;

		public String playlistId;
		public String name;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		public String description;
		public String version;
		public String category;
		/**
		 * loadResources and expand both append here, in the order they are called.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile int state = IDLE;
		private volatile boolean cancelled;
		private volatile boolean failed;
		/**
		 * The connection currently being read, shared with cancel() on another thread; it is
		 * volatile so that cancel sees it and can disconnect it.
		 */
		private volatile HttpURLConnection connection;

		public Expander(Context context) {
			keep(context);
		}

		/**
		 * This constructor keeps no context, so asset playlist files open only if some context was
		 * kept earlier; otherwise reading one throws and the expansion fails.
		 */
		public Expander(String id, String name) {
			this.playlistId = id;
			this.name = name;
		}

		/** Reads the four string-arrays; playlist-file entries stay as they are. */
		public Expander loadResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			keep(context);
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeOf(at(types, i), files[i])));
			}
			return this;
		}

		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = STARTED;
			// The cancel check runs between entries, and entries already added stay in the list.
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.TrackType type = typeOf(at(types, i), files[i]);
				if (type != AudioItem.TrackType.PLAYLIST) {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					continue;
				}
				state = RUNNING;
				try {
					readPlaylistFile(files[i], at(descriptions, i));
				}
				catch (IOException e) {
					// An error caused by cancel() disconnecting the stream is not counted as a
					// failure. Any other error marks the whole expansion failed, so build returns
					// null, yet the loop still goes on to the remaining entries.
					if (!cancelled) {
						e.printStackTrace();
						failed = true;
					}
				}
				finally {
					// Cleared after each file, so a later cancel() does not disconnect a
					// connection whose file is already done.
					connection = null;
				}
			}
			state = FINISHED;
			return this;
		}

		/**
		 * Opens one playlist file, reads its lines, parses them as PLS or M3U, and resolves each
		 * entry against the file's own location. It then appends one AudioItem per entry, each
		 * carrying the playlist entry's description.
		 */
		private void readPlaylistFile(String file, String description) throws IOException {
			boolean remote = file.startsWith("http://") || file.startsWith("https://");
			InputStream in;
			if (remote) {
				HttpURLConnection c = (HttpURLConnection) new URL(file).openConnection();
				connection = c;
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				// getResponseCode sends the request, so the timeouts apply from here. Any status
				// other than 200 throws, which marks the expansion failed.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode() + " for " + file);
				in = c.getInputStream();
			}
			else {
				if (appContext == null) throw new IOException("No context to open asset " + file);
				in = appContext.getAssets().open(file);
			}
			List<String> lines = new ArrayList<String>();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				// Lines are trimmed as they are read, and reading stops early once cancelled,
				// leaving a partial list.
				for (String line; (line = reader.readLine()) != null && !cancelled; ) lines.add(line.trim());
			}
			finally {
				in.close();
			}
			String lower = file.toLowerCase();
			// PLS is chosen when the name contains ".pls" anywhere or the first line is
			// [playlist]; anything else is parsed as M3U.
			boolean pls = lower.contains(".pls") || (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"));
			List<String> urls = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			if (pls) {
				for (String line : lines) {
					int eq = line.indexOf('=');
					if (line.regionMatches(true, 0, "File", 0, 4) && eq > 4) {
						urls.add(line.substring(eq + 1).trim());
						names.add(plsValue(lines, "Title" + line.substring(4, eq)));
					}
				}
			}
			else {
				String pending = null;
				for (String line : lines) {
					// #EXTINF supplies the title after its first comma (e.g. "#EXTINF:120,Song"
					// gives "Song") for the next non-comment line. Blank lines and other # lines
					// are skipped.
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						pending = comma >= 0 ? line.substring(comma + 1).trim() : null;
					}
					else if (line.length() > 0 && !line.startsWith("#")) {
						urls.add(line);
						names.add(pending);
						pending = null;
					}
				}
			}
			// The directory part of the asset path, slash included: "lists/a.m3u" gives "lists/",
			// and a name with no slash gives "" because lastIndexOf returns -1.
			String assetDir = file.substring(0, file.lastIndexOf('/') + 1);
			for (int i = 0; i < urls.size(); i++) {
				String entry = urls.get(i);
				String url;
				if (entry.startsWith("http://") || entry.startsWith("https://")) url = entry;
				else if (remote) url = new URL(new URL(file), entry).toString();
				else url = assetDir + entry;
				// Without a title, the last path segment is used: "lists/b.mp3" gets the title
				// "b.mp3".
				String title = names.get(i) != null && names.get(i).length() > 0 ? names.get(i) : url.substring(url.lastIndexOf('/') + 1);
				items.add(new AudioItem(url, title, description, entryType(url)));
			}
		}

		/**
		 * Returns the value of the first line that starts with key= in any case, so key "Title3"
		 * on "title3=Song" gives "Song"; returns null when no line has it.
		 */
		private static String plsValue(List<String> lines, String key) {
			for (String line : lines) {
				if (line.regionMatches(true, 0, key + "=", 0, key.length() + 1)) return line.substring(key.length() + 1).trim();
			}
			return null;
		}

		/** A listed web address is a file when its path ends in an audio extension, else a stream. */
		private static AudioItem.TrackType entryType(String url) {
			if (!url.startsWith("http://") && !url.startsWith("https://")) return AudioItem.TrackType.ASSET;
			String path = url.toLowerCase().replaceAll("[?#].*$", "");
			return path.matches(".*/[^/]+\\.(mp3|ogg|oga|wav|m4a|aac|flac|opus|mid)$") ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM;
		}

		/** The playlist, or null when a playlist file could not be read. */
		public Playlist build() {
			// One failed file voids the whole result, not just its own entries. A cancelled run is
			// not marked failed and still builds from what was read.
			if (failed) return null;
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.name = name;
			playlist.className = className;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.version = version;
			playlist.category = category;
			playlist.items.addAll(items);
			// A shuffled playlist gets its play order at once, so navigation has one from the
			// start.
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}

		public boolean isStarted() {
			return state == STARTED;
		}

		public boolean isRunning() {
			return state == RUNNING;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) c.disconnect();
		}
	}

	/** Saves a playlist as JSON in the app's files dir and loads it back with its save time. */
	public static class PlaylistLoader
	{
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Public and volatile, so another thread can set CANCELLED; nothing in this class sets it.
		 * Once it holds, begin refuses to start and end leaves it unchanged.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded file was saved, in epoch ms. */
		public long savedAtMillis;
		/**
		 * The playlist to save, or the one last loaded; load replaces it only after the whole file
		 * has parsed.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when the file is missing, IOException when it is unreadable. */
		public void load(Context context, String file) throws IOException {
			keep(context);
			// A cancelled loader reads nothing and returns normally.
			if (!begin(LoaderState.LOADING)) return;
			try {
				InputStream in = new FileInputStream(new File(context.getFilesDir(), file));
				String text;
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					// The copy stops early on cancel, and the partial text is then dropped without
					// parsing.
					for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) out.write(buffer, 0, n);
					text = out.toString("UTF-8");
				}
				finally {
					in.close();
				}
				if (state == LoaderState.CANCELLED) return;
				JSONObject json = new JSONObject(text);
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				p.className = json.optString("className", null);
				p.description = json.optString("description", null);
				p.version = json.optString("version", null);
				p.category = json.optString("category", null);
				// Missing modes default to OFF and SEQUENTIAL. A name that is not a constant
				// throws IllegalArgumentException, which is reported below as a bad file.
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				// source stays null when the key is absent, which is how save writes a null
				// source.
				if (json.has("source")) p.source = PlaylistSource.valueOf(json.getString("source"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// url and type are required, so an item without either makes the whole file
					// bad.
					AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null), o.optString("description", null),
							AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					p.items.add(item);
				}
				// The play order is not saved, so a shuffled playlist gets a new one on every
				// load.
				if (p.shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				// savedAtMillis is required; if it is missing, JSONException fails the load.
				savedAtMillis = json.getLong("savedAtMillis");
				playlist = p;
				end(LoaderState.LOADED);
			}
			catch (JSONException | IllegalArgumentException e) {
				// JSON and enum errors are rethrown as IOException, so callers deal with one
				// exception type. state becomes FAILED unless a cancel came in meanwhile.
				end(LoaderState.FAILED);
				throw new IOException("Bad playlist file " + file, e);
			}
			catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String file) throws IOException {
			keep(context);
			if (!begin(LoaderState.SAVING)) return;
			try {
				JSONObject json = new JSONObject();
				json.put("savedAtMillis", System.currentTimeMillis());
				// putOpt leaves out null values, and load reads an absent key back as null.
				json.putOpt("id", playlist.id);
				json.putOpt("name", playlist.name);
				json.putOpt("folder", playlist.folder);
				json.putOpt("className", playlist.className);
				json.putOpt("description", playlist.description);
				json.putOpt("version", playlist.version);
				json.putOpt("category", playlist.category);
				json.putOpt("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				json.putOpt("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
				json.putOpt("source", playlist.source != null ? playlist.source.name() : null);
				json.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("url", item.url);
					o.put("type", item.type.name());
					o.putOpt("title", item.title);
					o.putOpt("description", item.description);
					o.putOpt("artist", item.artist);
					o.putOpt("album", item.album);
					o.putOpt("year", item.year);
					array.put(o);
				}
				json.put("items", array);
				File target = new File(context.getFilesDir(), file);
				// The text is written to a .tmp file and renamed over the target, so the target
				// changes only once the whole text is written; a failed rename throws.
				File temp = new File(context.getFilesDir(), file + ".tmp");
				OutputStream out = new FileOutputStream(temp);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally {
					out.close();
				}
				if (!temp.renameTo(target)) throw new IOException("Cannot write " + target);
				end(LoaderState.SAVED);
			}
			catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException("Cannot save playlist " + file, e);
			}
			catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * Synchronized with end, so this check-and-set cannot interleave with another thread's,
		 * and CANCELLED is never replaced here.
		 */
		private synchronized boolean begin(LoaderState next) {
			if (state == LoaderState.CANCELLED) return false;
			state = next;
			return true;
		}

		private synchronized void end(LoaderState next) {
			if (state != LoaderState.CANCELLED) state = next;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}
}
