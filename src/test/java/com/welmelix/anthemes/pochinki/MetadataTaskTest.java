/*
 * Checks that the metadata tasks hand their results to callbacks on the main looper, in order.
 * setUp makes AsyncTask run doInBackground inside execute() and starts a local HTTP server whose
 * only context, /7.html, returns whatever page holds. fetchStats sets page, runs
 * ShoutcastMetadataTask with the server's /stream url and idles the main looper so the posted
 * callback runs. Because only /7.html answers, the stats request goes to that path on the stream's
 * host. Every callback appends to results, and onError also to codes, so the assertions read them
 * by position.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

	private HttpServer server;
	/**
	 * Written by the test thread and read on the server's dispatcher thread when a request
	 * arrives, so volatile makes the newest page visible there.
	 */
	private volatile String page;
	private final List<Object> results = new ArrayList<>();
	private final List<Integer> codes = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// doInBackground runs at execute(); onPostExecute waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, which is read back through getAddress();
		// backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The exact body length is sent as the content length; it counts UTF-8 bytes, not
			// characters.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void fetchStats(String html) {
		page = html;
		new ShoutcastMetadataTask(new ShoutcastMetadataTask.PlayerListener() {
			@Override
			public void onMetadata(StreamMetadata metadata) {
				results.add(metadata);
			}

			@Override
			public void onError(String url, int code) {
				codes.add(code);
				results.add(url);
			}
		}).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
		// onPostExecute is queued on the paused main looper; idling runs it, so results is filled
		// when fetchStats returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TrackInfoCallback collectTags() {
		return info -> results.add(info);
	}

	@Test
	public void statsPageIsParsedIntoMetadata() {
		// The first six comma-separated fields fill the counters: 12 current, 1 online, 40 peak,
		// 100 max, 9 unique, 128 bitrate; everything after the sixth comma, its own comma
		// included, becomes the title.
		fetchStats("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
		assertEquals(1, results.size());
		StreamMetadata m = (StreamMetadata) results.get(0);
		assertEquals(12, m.currentListeners);
		assertEquals(1, m.online);
		assertEquals(40, m.peakListeners);
		assertEquals(100, m.maxListeners);
		assertEquals(9, m.uniqueListeners);
		assertEquals(128, m.bitrate);
		assertEquals("Artist - Song, live", m.getStreamTitle());
	}

	@Test
	public void pagesThatAreNotStatsReachOnErrorThenEmptyMetadata() {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		fetchStats("<html><body>Server is down</body></html>");
		fetchStats("ICY 200 OK");
		// Each page that is not a stats page gives onError followed by onMetadata with the empty
		// value, so results holds url, empty, url, empty, and codes holds -3 for the HTML page and
		// -1 for the ICY reply.
		assertEquals(List.of(-3, -1), codes);
		// the stream url is handed over, as the screens compare it with the item's url
		assertEquals(url, results.get(0));
		// assertSame shows that empty() returns one shared instance, which can be compared by
		// reference.
		assertSame(StreamMetadata.empty(), results.get(1));
		assertSame(StreamMetadata.empty(), results.get(3));
	}

	@Test
	public void assetTagsAreDelivered() throws Exception {
		File file = File.createTempFile("tone", ".mp3");
		// 64 zero bytes are enough, because the shadow retriever answers from the metadata
		// registered below, not from the file's content.
		Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		// The shadow retriever looks metadata up by DataSource, so this key, built from the same
		// descriptor with offset 0 and length 64, has to equal what AssetMetadataTask sets.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		new AssetMetadataTask(collectTags()).execute(afd);
		// Nothing has arrived yet: the result is posted to the main looper, not delivered inside
		// execute().
		assertEquals(0, results.size());
		shadowOf(Looper.getMainLooper()).idle();
		StreamMetadata tags = (StreamMetadata) results.get(0);
		assertEquals("Tone Maker", tags.artist);
		assertEquals("Tones", tags.album);
		assertEquals("2024", tags.year);
	}

	@Test
	public void unreadableRemoteFileReachesTheErrorPath() {
		String url = "http://127.0.0.1:1/missing.mp3";
		// The shadow throws this when that url is set as data source, so nothing connects to port
		// 1.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
				new IllegalArgumentException("no such file"));
		List<String> errors = new ArrayList<>();
		new RemoteTrackInfoTask(new TrackInfoCallback() {
			@Override
			public void onTrackInfo(StreamMetadata info) {
				results.add(info);
			}

			@Override
			public void onError(String message) {
				errors.add(message);
			}
		}).execute(url);
		new RemoteTrackInfoTask(collectTags()).execute(url);
		shadowOf(Looper.getMainLooper()).idle();
		// The full callback gets the exception's message through onError and no onTrackInfo call,
		// so the single result comes from the second task.
		assertEquals(List.of("no such file"), errors);
		// a callback with only onTrackInfo gets null, and the screen shows the item's own fields
		assertEquals(1, results.size());
		assertNull(results.get(0));
	}
}
