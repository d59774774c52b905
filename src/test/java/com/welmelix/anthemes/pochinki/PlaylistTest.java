/*
 * Exercises Playlist, its Expander and its PlaylistLoader directly, with no service involved.
 * Expansion takes parallel arrays of files, titles, descriptions and types and may read playlist
 * files, which serve publishes from a local HTTP server. The server's handlers run on a cached
 * pool so a stalled answer does not hold up the server's dispatcher, and stopServer interrupts
 * them with shutdownNow before stopping the server. playlistOf builds n tracks named t0.wav
 * onward, with null types, for the navigation and save tests.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * shutdownNow interrupts a handler asleep for a negative status, which then returns without
	 * answering.
	 */
	private final ExecutorService handlers = Executors.newCachedThreadPool();

	@After
	public void stopServer() {
		handlers.shutdownNow();
		if (server != null) server.stop(0);
	}

	/** Serves body at path with the given status; a negative status never answers. */
	private String serve(String path, int status, String body) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			if (status < 0) {
				// A negative status stalls the answer for 20 s, long enough for a client to be
				// cancelled while it waits.
				try { Thread.sleep(20000); } catch (InterruptedException e) { return; }
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
		});
		server.setExecutor(handlers);
		server.start();
		// Port 0 picks a free port, so the returned url carries the real one.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Playlist playlistOf(int n) {
		String[] files = new String[n];
		for (int i = 0; i < n; i++) files[i] = "t" + i + ".wav";
		Playlist.Expander expander = new Playlist.Expander("p", "P");
		return expander.expand(files, files, files, new String[n]).build();
	}

	@Test
	public void buildsItemsOfEachTypeFromTheArrays() {
		Playlist playlist = new Playlist.Expander("p", "P").expand(
				new String[] {"a.wav", "http://127.0.0.1/x.mp3", "http://127.0.0.1/live"},
				new String[] {"A", "X", "Live"}, new String[] {"da", "dx", "dl"},
				new String[] {"asset", "file", "stream"}).build();
		assertEquals(3, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(1).isDownloadable());
		// Of the three, only the stream item fails isDownloadable; the remote url typed file
		// passes it.
		assertTrue(playlist.getItem(2).type.isStream());
		assertFalse(playlist.getItem(2).isDownloadable());
		assertEquals(1, playlist.indexOf("http://127.0.0.1/x.mp3"));
		assertEquals("http://127.0.0.1/live", playlist.getUrl(2));
		// Out-of-range lookups give null or false rather than throwing.
		assertNull(playlist.getItem(3));
		assertFalse(playlist.isValidIndex(-1));

		Playlist screen = new Playlist.Expander(context).loadResources(context, R.array.Audio486587_track_files,
				R.array.Audio486587_track_titles, R.array.Audio486587_track_descriptions, R.array.Audio486587_track_types).build();
		assertEquals("Tone A", screen.getItem(0).title);
		assertEquals(AudioItem.TrackType.PLAYLIST, screen.getItem(1).type);
		// With the types and files arrays the screen is expandable; passing the titles array for
		// both gives false.
		assertTrue(Playlist.isExpandable(context, R.array.Audio486587_track_types, R.array.Audio486587_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio486587_track_titles, R.array.Audio486587_track_titles));
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist playlist = playlistOf(3);
		// With the repeat mode a new playlist starts with, a MANUAL advance past the last track
		// leaves no current track (-1), and previous on the first track stays there.
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous from 0 goes to 2, and a COMPLETED advance from 2
		// goes back to 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK repeats only on COMPLETED; a MANUAL advance still moves on, from 0 to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceInItsPlayOrder() {
		Playlist playlist = playlistOf(6);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> visited = new ArrayList<Integer>();
		// The loop stops when advance gives -1, so it collects one full pass; that pass equals
		// playOrder and holds six distinct indices.
		for (playlist.advance(Playlist.AdvanceReason.MANUAL); playlist.getCurrentIndex() != -1;
				playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(playlist.playOrder, visited);
		assertEquals(6, new HashSet<Integer>(visited).size());
	}

	@Test
	public void expandReplacesAnAssetM3uByItsTracks() {
		new Playlist.Expander(context);
		// The Audio486559 arrays hold an asset m3u entry, which is replaced by the three tone
		// tracks it lists, each still an asset.
		Playlist playlist = new Playlist.Expander("p", "P").expand(context.getResources().getStringArray(R.array.Audio486559_track_files),
				context.getResources().getStringArray(R.array.Audio486559_track_titles),
				context.getResources().getStringArray(R.array.Audio486559_track_descriptions),
				context.getResources().getStringArray(R.array.Audio486559_track_types)).build();
		assertEquals(3, playlist.size());
		assertEquals("tone_b.wav", playlist.getUrl(1));
		assertEquals("Tone C", playlist.getItem(2).title);
		assertTrue(playlist.getItem(2).isAsset());
	}

	@Test
	public void expandReadsARemotePlsAndResolvesItsEntries() throws IOException {
		// File1 is relative, so it resolves against the .pls url: /radio/list.pls becomes
		// /radio/song.mp3. File2 has no Title2.
		String url = serve("/radio/list.pls", 200,
				"[playlist]\nFile1=song.mp3\nTitle1=Song\nFile2=http://127.0.0.1:9/live\nNumberOfEntries=2\n");
		Playlist playlist = new Playlist.Expander("p", "P").expand(new String[] {url}, new String[] {"x"},
				new String[] {"d"}, new String[] {"playlist"}).build();
		assertEquals(2, playlist.size());
		assertEquals(url.replace("list.pls", "song.mp3"), playlist.getUrl(0));
		assertEquals("Song", playlist.getItem(0).title);
		assertTrue(playlist.getItem(0).isDownloadable());
		assertTrue(playlist.getItem(1).type.isStream());
	}

	@Test
	public void anUnreadablePlaylistFileFailsTheExpansion() throws IOException {
		String url = serve("/missing.m3u", 404, "gone");
		Playlist.Expander expander = new Playlist.Expander("p", "P");
		// A 404 on the only entry makes build() return null rather than an empty playlist; null
		// titles, descriptions and types raise no exception here.
		assertNull(expander.expand(new String[] {url}, null, null, null).build());
	}

	@Test
	public void cancelStopsAnExpansionWaitingOnTheServer() throws Exception {
		String url = serve("/slow.m3u", -1, "");
		Playlist.Expander expander = new Playlist.Expander("p", "P");
		new Thread(() -> {
			try { Thread.sleep(500); } catch (InterruptedException e) { }
			// Cancels from another thread while expand blocks on a server that stalls for 20 s.
			expander.cancel();
		}).start();
		long start = System.currentTimeMillis();
		expander.expand(new String[] {url}, null, null, null);
		// expand returns within 10 s, well before the stalled answer, and unlike the 404 case a
		// cancelled expansion still builds a non-null playlist.
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertTrue(expander.isCancelled());
		assertNotNull(expander.build());
	}

	@Test
	public void saveAndLoadKeepTheTracksAndTheSaveTime() throws IOException {
		Playlist playlist = playlistOf(2);
		playlist.getItem(1).artist = "Artist";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "saved.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "saved.json");
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.matches((Object) playlist));
		assertEquals("Artist", loaded.getItem(1).artist);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The save time is stamped when saving and read back from the file into savedAtMillis.
		assertTrue(loader.savedAtMillis >= before && loader.savedAtMillis <= System.currentTimeMillis());
	}

	@Test
	public void loadTellsAMissingFileFromABrokenOne() throws IOException {
		try {
			new Playlist.PlaylistLoader().load(context, "none.json");
			fail();
		}
		catch (FileNotFoundException expected) {
		}
		try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "bad.json"))) {
			out.write("{\"items\": [");
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			// FileNotFoundException extends IOException, so it has to be caught first; a truncated
			// JSON file throws only the broader IOException and marks the loader as failed.
			loader.load(context, "bad.json");
			fail();
		}
		catch (FileNotFoundException unexpected) {
			fail();
		}
		catch (IOException expected) {
			assertTrue(loader.hasFailed());
		}
	}
}
