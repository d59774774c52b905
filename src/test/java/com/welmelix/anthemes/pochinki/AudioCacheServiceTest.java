/*
 * Exercises AudioCacheService against a local HTTP server, running the intent services it starts
 * by hand. Each test builds the service and sends it intents through onStartCommand. It then picks
 * out the FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater intent the
 * service started and runs that service synchronously with handleIntent, idling the main looper so
 * results posted back are processed. A receiver on the local broadcast manager records the last
 * word of each cache broadcast action, which tests check alongside the service's state, local
 * paths and files on disk. The static cache registry is cleared for the file names used, and every
 * service built is destroyed in tearDown.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.welmelix.anthemes.pochinki.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.welmelix.anthemes.pochinki.";
    /**
     * Body returned for every found .mp3 request; downloaded files are compared with it as ASCII
     * text.
     */
    private static final byte[] TONE = "not really a tone".getBytes(StandardCharsets.US_ASCII);

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Action suffixes of received broadcasts in arrival order, such as DOWNLOADED.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Services built by newService, destroyed in tearDown; a test that destroys one itself removes
     * it from here first.
     */
    private final List<AudioCacheService> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so an action ending in
            // AudioCache.broadcast.ERROR is stored as ERROR.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static registry outlives a test: start without a map for the names used here.
        for (String name : new String[] {"audio_cache.dat", "other.dat", "Audio486582_cache.dat"}) {
            AudioCacheService.putCache(name, null);
        }
        // *.mp3 is served, as audio unless under /page; anything else is 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For example, /page.mp3 is found but labelled text/html, while /missing.ogg gets a
            // 404.
            boolean found = path.endsWith(".mp3");
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A response length of -1 tells HttpServer that no body follows, so 404 replies send
            // headers only.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TONE.length : -1);
            if (found) {
                exchange.getResponseBody().write(TONE);
            }
            // The response is complete only once the exchange is closed.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // An intent that carries categories matches only a filter listing all of them, so adding
        // DEFAULT lets cache broadcasts sent with that category reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The LocalBroadcastManager instance outlives the test: leave no receiver behind.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (AudioCacheService service : services) {
            // Destroying every service built keeps none of them alive into the next test.
            service.onDestroy();
        }
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Each call drains the started-service queue up to and including the match, so intents for
        // other services queued before it are dropped; a test that needs an earlier intent must
        // take it first.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // Throwing turns "not started" into a test failure, which aChangeMadeWhileSaving uses as
        // its final assertion.
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the file delete, which runs off the main thread, to broadcast DELETED. */
    private void awaitDeleted() throws InterruptedException {
        // Polls for up to 100 rounds of 20 ms, about two seconds, idling each round so a result
        // posted to the main looper gets delivered.
        for (int i = 0; (i < 100) && !broadcasts.contains("DELETED"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(broadcasts.contains("DELETED"));
    }

    private Intent downloadIntent(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    /** Sends DOWNLOAD to the service and runs the downloader request it starts. */
    private void download(AudioCacheService service, Intent intent) {
        // DOWNLOAD makes the service start FileDownloader; that downloader is then run on this
        // thread with the very intent the service started.
        service.onStartCommand(intent, 0, 1);
        Robolectric.buildIntentService(FileDownloader.class, nextStarted(FileDownloader.class)).create().handleIntent();
        // Idling lets whatever the downloader posted back to the main thread reach the cache
        // service before the test checks it.
        idle();
    }

    private AudioCacheService newService() {
        // create() runs onCreate only; the service is neither started nor bound here.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(service);
        return service;
    }

    @Test
    public void downloadStoresTheFileFiresAutoplayAndClearsTheNotification() throws Exception {
        AudioCacheService service = newService();
        String url = base + "tone.mp3";
        // The autoplay PendingIntent is a plain broadcast, so when it fires it shows up among the
        // application's broadcast intents.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        download(service, downloadIntent(url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.isCached(url));
        File file = new File(service.getLocalPath(url));
        // The stored file must sit directly in NetworkState.cacheDir(), under whatever name the
        // service chose.
        assertEquals(new File(NetworkState.cacheDir(), file.getName()), file);
        assertEquals(new String(TONE, StandardCharsets.US_ASCII), new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // No foreground notification is left once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the kept copy is reported and no download notification is left behind.
        service.onStartCommand(downloadIntent(url), 0, 2);
        // A url already on disk goes to READY rather than being downloaded again.
        assertEquals(CacheState.READY, service.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeAndMissingFileEndInError() {
        AudioCacheService service = newService();
        // page.mp3 has the right extension but a text/html type, and missing.ogg gets a 404; both
        // must end in ERROR with no file at the local path.
        for (String url : new String[] {base + "page.mp3", base + "missing.ogg"}) {
            download(service, downloadIntent(url));
            assertEquals(url, CacheState.ERROR, service.getItem(url).state);
            assertFalse(url, new File(service.getLocalPath(url)).exists());
        }
        // Two broadcasts in total means one per failed url and nothing else, such as DOWNLOADED.
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void cancelBeforeTheDownloadRunsEndsCancelled() {
        AudioCacheService service = newService();
        String url = base + "tone.mp3";
        service.onStartCommand(downloadIntent(url), 0, 1);
        // The download request is taken from the queue but not run yet, so the cancel reaches the
        // downloader first.
        Intent request = nextStarted(FileDownloader.class);
        service.cancelDownload(url);
        // The cancel is delivered only through a fresh downloader's onStartCommand; the held
        // request runs afterwards and must still end CANCELLED with no file written.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        idle();

        assertEquals(CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getLocalPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService service = newService();
        String url = base + "tone.mp3";
        download(service, downloadIntent(url));
        File file = new File(service.getLocalPath(url));
        assertTrue(file.exists());

        // startId 2 follows the download's 1.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
        awaitDeleted();
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        AudioCacheService service = newService();
        String url = base + "tone.mp3";
        download(service, downloadIntent(url));
        File file = new File(service.getLocalPath(url));
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
        // The service is destroyed right after asking for the delete, while the delete still runs
        // off the main thread; it is removed from services so tearDown does not destroy it a
        // second time.
        services.remove(service);
        service.onDestroy();
        awaitDeleted();
        assertFalse(file.exists());
    }

    @Test
    public void savedMapIsLoadedBackByANewService() {
        AudioCacheService first = newService();
        // restore ties the service to audio_cache.dat and starts an AudioCacheLoader; the
        // nextStarted call inside download drops that intent, so the loader never runs for first.
        first.restore("audio_cache.dat");
        String url = base + "tone.mp3";
        download(first, downloadIntent(url));
        // The finished download saves the map.
        Robolectric.buildIntentService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().handleIntent();
        idle();
        String path = first.getLocalPath(url);
        first.onDestroy();
        // Clearing the registry entry keeps second from reusing first's in-memory map, so
        // everything it learns must come from the saved file.
        AudioCacheService.putCache("audio_cache.dat", null);

        AudioCacheService second = newService();
        second.restore("audio_cache.dat");
        // Before its loader runs, second knows nothing of the url; after the loader runs, LOADED
        // is broadcast and the same local path comes back.
        assertFalse(second.isCached(url));
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().handleIntent();
        idle();
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(second.isCached(url));
        assertEquals(path, second.getLocalPath(url));
    }

    @Test
    public void aFirstRestoreKeepsTheEntriesAlreadyHeld() {
        AudioCacheService service = newService();
        String url = base + "tone.mp3";
        download(service, downloadIntent(url));
        // The download happened before any restore, and the first restore must not drop that
        // entry.
        service.restore("audio_cache.dat");
        assertTrue(service.isCached(url));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        AudioCacheService service = newService();
        service.restore("audio_cache.dat");
        String url = base + "tone.mp3";
        download(service, downloadIntent(url)); // the finished download starts a save
        // The save request is captured but not run, so the state change below falls between the
        // save being requested and the save running.
        Intent save = nextStarted(AudioCacheSaver.class);
        Thread.sleep(5);
        service.setState(url, CacheState.PLAYING);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        idle();
        // After the held save has run, a SAVE_CACHE limited to changed maps must still start a
        // saver, because the PLAYING change came after that save was requested; nextStarted fails
        // the test otherwise.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        nextStarted(AudioCacheSaver.class);
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherFile() throws Exception {
        AudioCacheService service = newService();
        service.restore("audio_cache.dat");
        nextStarted(AudioCacheLoader.class); // the load of audio_cache.dat, which does not exist
        AudioCacheMap screenMap = new AudioCacheMap(null);
        String url = base + "old.mp3";
        // A second map with one persisted entry is written under the other file name, ready to be
        // merged.
        screenMap.setPath(url, "/sdcard/old.mp3");
        screenMap.setPersisted(url, true);
        AudioCacheSaver.write(app, "Audio486582_cache.dat", screenMap);

        // mergeAndDelete starts a loader for the other file; once that loader has run, the file is
        // deleted off the main thread, so the loop waits up to about two seconds for it to
        // disappear.
        service.mergeAndDelete("Audio486582_cache.dat");
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().handleIntent();
        File merged = app.getFileStreamPath("Audio486582_cache.dat");
        for (int i = 0; (i < 100) && merged.exists(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(service.isCached(url));
        assertFalse(merged.exists());
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        AudioCacheService service = newService();
        service.restore("audio_cache.dat");
        String url = base + "tone.mp3";
        // The download is requested while audio_cache.dat is current, and the service switches to
        // other.dat before the downloader runs.
        service.onStartCommand(downloadIntent(url), 0, 1);
        Intent request = nextStarted(FileDownloader.class);
        service.restore("other.dat");
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        idle();
        // The finished download starts an AudioCacheUpdater, which is run here so the result
        // reaches audio_cache.dat on disk.
        Robolectric.buildIntentService(AudioCacheUpdater.class, nextStarted(AudioCacheUpdater.class)).create().handleIntent();
        idle();

        // The map now in use does not track the url, yet the file read back through
        // AudioCacheLoader.read marks it as cached; the broadcast and the notification cleanup
        // still happen.
        assertFalse(service.isTracked(url));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(url));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
