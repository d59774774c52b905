/*
 * Runs the app's services inside Robolectric the way the device would, so screens and services
 * under test talk to each other for real. boot registers one kept instance of each service and its
 * real binder for every bind intent the screens use. settle then repeatedly drains the main looper
 * and hands each recorded start to its service until none is left. Every test must call boot
 * before launching a screen and shutdown in teardown, because the service map is static and would
 * otherwise leak between tests. The remaining helpers drive and check a screen's row menu, a
 * download round trip, rotation-driven recreation and a local HTTP server.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test host: plays the part of Android's service manager, which Robolectric leaves out (it records
 * started and bound services but runs none). Services are created once and kept, bound ones hand out
 * their real binder, and every recorded start is delivered to its service (an IntentService's work runs
 * at once, on the calling thread). AsyncTasks run inline, their results on the next main-looper idle.
 */
final class AppHost {
	/**
	 * Keyed by class name in creation order, which shutdown reverses.
	 */
	private static final Map<String, Service> services = new LinkedHashMap<>();
	/** Robolectric records a bind among the starts too; these are skipped. */
	private static final List<Intent.FilterComparison> binds = new ArrayList<>();
	/**
	 * Static and never reset, so start ids keep rising across every test in the run.
	 */
	private static int startId;

	private AppHost() {
	}

	/** Starts the app's host: call first in each test (before building an activity). */
	static void boot() {
		// Clearing first drops instances left by an earlier test in the same process.
		services.clear();
		binds.clear();
		// the registry outlives a test: the screens' cache map is read from this test's own file
		AudioCacheService.putCache("audio_cache.dat", null);
		// Background work now runs synchronously inside execute, but onPostExecute still waits for
		// the main looper, so tests must settle before checking a task's result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the cache first: the players bind it when they are created
		for (Class<? extends Service> cls : new Class[] {AudioCacheService.class, AudioService.class,
				SoundboardService.class}) {
			// Creating the service here runs its onCreate before any screen exists.
			Service service = service(cls);
			// the screens bind with these actions, or none
			for (String action : new String[] {null, "com.welmelix.anthemes.pochinki.audio.action.START",
					"com.welmelix.anthemes.pochinki.soundboard.action.START"}) {
				Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), cls);
				// FilterComparison compares action, data, type, component and categories but not
				// extras, so settle can recognise these records among the starts.
				binds.add(new Intent.FilterComparison(intent));
				// onBind is called once per action at boot, and the binder it returns is what any
				// matching bindService receives.
				shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
						intent, intent.getComponent(), service.onBind(intent));
			}
		}
	}

	/** Destroys every service the host runs, last created first: call in each test's teardown. */
	static void shutdown() {
		// Reverse creation order destroys the players before the cache service they bound.
		List<Service> running = new ArrayList<>(services.values());
		for (int i = running.size() - 1; i >= 0; i--) {
			running.get(i).onDestroy();
		}
		services.clear();
	}

	/** The one running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> cls) {
		// A subclass is its own entry, so SoundboardService and AudioService are separate
		// instances.
		Service service = services.get(cls.getName());
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls.getName(), service);
		}
		return (T) service;
	}

	/** Launches a screen as the launcher would, then lets started services and the main looper settle. */
	static <T extends Activity> ActivityController<T> launch(Class<T> cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), cls.getName());
		// setup drives the activity through create, start, postCreate and resume; settle then
		// delivers the starts those steps recorded.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().visible();
		settle();
		return controller;
	}

	/** A screen's row context menu, built as a long press does. */
	private static ContextMenu contextMenu(Activity activity, int position) {
		// The activity must implement AudioListAdapter.ItemLongClickListener, or the cast throws
		// ClassCastException.
		ContextMenu menu = new ContextMenuBuilder(activity);
		((AudioListAdapter.ItemLongClickListener) activity).onCreateItemContextMenu(menu, position);
		return menu;
	}

	/** The group ids of the entries in a screen's row context menu. */
	static List<Integer> contextGroups(Activity activity, int position) {
		ContextMenu menu = contextMenu(activity, position);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Builds a screen's row context menu as a long press does, and picks the entry with this title. */
	static void pickContextEntry(Activity activity, int position, String title) {
		ContextMenu menu = contextMenu(activity, position);
		for (int i = 0; i < menu.size(); i++) {
			// The first entry whose title matches exactly is picked; titles are compared after
			// toString.
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		// A missing entry fails the test rather than passing silently.
		throw new AssertionError("no context entry " + title);
	}

	/**
	 * After a screen's "Download" pick for row 0: the file downloads, a row tap runs the screen's cache
	 * sync, and "Delete download" removes the copy.
	 */
	static void downloadIsCachedAndDeleted(Activity activity, String url) {
		AudioCacheService cache = service(AudioCacheService.class);
		// Pending right after the pick, because the download start is only recorded until settle
		// delivers it.
		assertTrue(cache.isPending(url));
		// Delivering the start runs the download inline, so the copy exists when settle returns.
		settle();
		File copy = new File(cache.getLocalPath(url));
		assertTrue(copy.exists());
		((AudioListAdapter.ItemClickListener) activity).onItemClick(0); // a player change runs the screen's cache sync
		settle();
		pickContextEntry(activity, 0, "Delete download");
		settle();
		assertFalse(copy.exists());
	}

	/** Taps row 1 (Tone B), scrolls the list to this position and turns the device half round, ready to recreate. */
	static void playScrollAndTurn(Activity activity, int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// getChildAt(1) is the second attached child, which is row 1 only while the list is
		// scrolled to the top.
		list.getChildAt(1).performClick();
		list.scrollToPosition(position);
		settle();
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Adding 2 modulo 4 turns 0 into 2 and 1 into 3, a half turn that keeps the orientation
		// class, so landscape stays landscape.
		shadowOf(display).setRotation((display.getRotation() + 2) % 4);
	}

	/** The recreated screen shows Tone B, is back at this list position and shows "Song" in its track-info dialog. */
	static void titleListAndTrackInfoKept(Activity activity, int position) {
		assertEquals("Tone B", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(position, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(position, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		// Android's managed-dialog restore shows dialog 2 again; Robolectric's showDialog keeps none.
		activity.showDialog(2);
		assertEquals("Song", ((TextView) shadowOf(activity).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
	}

	/** A remote file server on 127.0.0.1: every path is answered with the same short audio body. */
	static HttpServer serveSong() throws IOException {
		// 4096 zero bytes, sent for every request.
		byte[] body = new byte[4096];
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// Sending the exact length lets the client know where the body ends.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String songUrl(HttpServer server) {
		// The chosen port is read back from the running server.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
	}

	/** Delivers every recorded service start and runs the main looper until nothing is left. */
	static void settle() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Each round delivers at most one start, and an empty queue ends the loop; after 100
		// rounds it returns even if starts remain.
		for (int round = 0; round < 100; round++) {
			// Idling first records any start posted by main-looper work before the queue is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = app.getNextStartedService();
			if (intent == null) {
				return;
			}
			ComponentName component = intent.getComponent();
			// Intents without a component and the bind records from boot are skipped.
			if (component == null || binds.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			try {
				// The component's class must be a Service; an unknown class turns into an
				// AssertionError.
				Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
				if (service instanceof IntentService) {
					// onHandleIntent is protected, so it is reached by reflection; invoking it
					// runs the subclass's work synchronously, without IntentService's worker
					// thread.
					Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					work.setAccessible(true);
					work.invoke(service, intent);
				} else {
					// Plain services get onStartCommand with no flags and a fresh start id.
					service.onStartCommand(intent, 0, ++startId);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}
}
