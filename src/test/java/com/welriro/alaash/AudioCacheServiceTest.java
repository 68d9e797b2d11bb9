package com.welriro.alaash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService run as Android runs it: intents to onStartCommand, calls through its CacheBinder,
 * the services it starts run with the intents they were started with, and local broadcasts delivered
 * on the main looper. Downloads come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Joined with names such as DOWNLOAD or FROM_URI to build the action and extra keys of the
	 * intents that command() and download() send.
	 */
	static final String EXTRA = "com.welriro.alaash.extra.";
	static final String ACTION = "com.welriro.alaash.AudioCache.action.";
	/**
	 * Shared by every handler and by the assertions that compare file contents; setUp refills it
	 * with the same values before each test.
	 */
	static final byte[] BODY = new byte[20000];

	final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Holds only the part after the last '.', so
	 * "com.welriro.alaash.AudioCache.broadcast.DOWNLOADED" is stored as "DOWNLOADED"; tests clear
	 * it when they only want to see later broadcasts.
	 */
	final List<String> received = new ArrayList<String>();
	/**
	 * Filled on the server's own thread, one Accept header per request, in the order the requests
	 * arrive.
	 */
	final List<String> accepted = new ArrayList<String>();
	/**
	 * Keeps one controller per service class, so a later intent for the same class, such as the
	 * one a cancel starts, reaches the instance that is already running.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Holds back the second half of /slow.mp3 until it is counted down; after that, every wait on
	 * it returns at once.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// With no '.' in the action, lastIndexOf gives -1 and the whole action is kept.
			received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
	};
	HttpServer server;
	String base;
	ServiceController<AudioCacheService> controller;
	AudioCacheApi api;
	/**
	 * Raised before every startCommand, whether it comes from command() or from runStarted(), so
	 * no two starts in a test share an id.
	 */
	int startId;

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		// The seven broadcasts the tests wait for, each under the AudioCache broadcast prefix.
		for (String b : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED" }) {
			filter.addAction("com.welriro.alaash.AudioCache.broadcast." + b);
		}
		// An intent matches only if the filter lists all of its categories, so a broadcast sent
		// with CATEGORY_DEFAULT still gets through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		// Each byte is its index cast to byte, so index 300 holds (byte) 300 = 44. A wrong offset
		// in a written file therefore fails assertArrayEquals.
		for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
		// Port 0 lets the system choose a free port, and the real port is read back when base is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /track.mp3 answers in full at once, /slow.mp3 waits on release before its second half,
		// and /page answers as HTML for the error case.
		serve("/track.mp3", "audio/mpeg", false);
		serve("/slow.mp3", "audio/mpeg", true);
		serve("/page", "text/html; charset=utf-8", false);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The service is built only after the server is listening, so a test can start a download
		// at once.
		startCacheService();
	}

	@After
	public void tearDown() {
		// Must come before server.stop(0), or a /slow.mp3 handler could keep waiting for up to ten
		// seconds.
		release.countDown();
		server.stop(0);
		controller.destroy();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/** Answers with BODY, in two halves; with wait, the second half only once release is counted down. */
	void serve(String path, String type, boolean wait) {
		// The handler runs on the server's thread, not the test thread, so it can block on release
		// while the test goes on.
		server.createContext(path, exchange -> {
			accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().set("Content-Type", type);
			// Content-Length is set to the full 20000 bytes even though the body goes out in two
			// writes of 10000.
			exchange.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BODY, 0, BODY.length / 2);
				// Flushing puts the first 10000 bytes on the wire before any wait, so the download
				// is under way while the second half is held back.
				out.flush();
				// The result of await is ignored, so after ten seconds the second half is sent
				// anyway.
				if (wait) release.await(10, TimeUnit.SECONDS);
				out.write(BODY, BODY.length / 2, BODY.length / 2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
	}

	void startCacheService() {
		// Destroys the previous instance so the new one starts with no in-memory state of its own.
		// Static cache maps survive, which is why a test that wants a cold start clears them
		// itself.
		if (controller != null) controller.destroy();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The api the tests call is reached by binding: onBind gives a CacheBinder, and its
		// getService() is cast to AudioCacheApi.
		api = (AudioCacheApi) ((CacheBinder<?>) controller.get().onBind(new Intent(context, AudioCacheService.class))).getService();
	}

	void command(String action, String extra, String value) {
		// Builds an explicit intent for AudioCacheService with action ACTION plus the given name
		// and one string extra, and delivers it with flags 0 and a new start id.
		controller.withIntent(new Intent(ACTION + action, null, context, AudioCacheService.class).putExtra(extra, value))
				.startCommand(0, ++startId);
	}

	/** Runs the services started so far, one instance a class as long as the test lasts. */
	void runStarted() {
		// getNextStartedService is read again on each pass, so services started while earlier ones
		// run are picked up in the same loop.
		for (Intent next; (next = shadowOf(context).getNextStartedService()) != null; ) {
			ServiceController<? extends Service> started = running.get(classOf(next));
			if (started == null) {
				// A class seen for the first time is built with its first intent, and that intent
				// is then also delivered through startCommand below.
				started = Robolectric.buildService(classOf(next), next).create();
				running.put(classOf(next), started);
			}
			started.withIntent(next).startCommand(0, ++startId);
		}
	}

	static Class<? extends Service> classOf(Intent intent) {
		try {
			// Resolves the component's class name; a name with no class fails the test, and a
			// class that is not a Service makes asSubclass throw.
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs started services and delivers broadcasts until the condition holds. */
	void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The message lists every broadcast received so far, to show how far the flow got.
			if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + "; got " + received);
			// Started services run before the looper is idled, so broadcasts they send are
			// delivered in the same pass.
			runStarted();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives the server thread and the service's worker threads time to
				// progress between checks.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void await(String broadcast) {
		// Any matching entry in received counts, including one from earlier in the test, unless
		// the test has cleared the list.
		until(broadcast, () -> received.contains(broadcast));
	}

	boolean notificationShown() {
		// The notification is looked up by the id R.id.audio_download_notification.
		return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification) != null;
	}

	String download(String path) {
		// Sends the download as a start intent rather than through the binder, then returns the
		// path the api gives for the same uri.
		command("DOWNLOAD", EXTRA + "FROM_URI", base + path);
		await("DOWNLOADED");
		return api.getFilePath(base + path);
	}

	@Test
	public void downloadEndsDownloadedThenTheSameUriIsAlreadyInCache() throws Exception {
		// The test expects this PendingIntent to be sent as a broadcast once the download is done,
		// which it checks through its action test.PLAY.
		PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		String uri = base + "/track.mp3";
		assertTrue(api.download(uri, false, true, play));
		// The notification must already be showing right after the call returns, and it must be
		// gone once DOWNLOADED arrives.
		assertTrue(notificationShown());
		await("DOWNLOADED");

		File file = new File(api.getFilePath(uri));
		// The stored file is expected in the "audio" folder under the app's cache directory,
		// holding exactly the served bytes.
		assertEquals(new File(context.getCacheDir(), "audio"), file.getParentFile());
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(uri).status);
		assertTrue(api.isCached(uri));
		assertEquals("audio/*", accepted.get(0));
		assertFalse(notificationShown());
		assertEquals("test.PLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());

		received.clear();
		// A second download of a cached uri must start no service, broadcast ALREADY_IN_CACHE and
		// leave the entry READY instead of DOWNLOADED.
		assertTrue(api.download(uri, false, false, null));
		assertNull(shadowOf(context).getNextStartedService());
		await("ALREADY_IN_CACHE");
		assertEquals(CacheItem.Status.READY, api.getCacheItem(uri).status);
		assertFalse(notificationShown());
	}

	@Test
	public void htmlAnswerEndsInErrorWithoutFile() {
		// /page answers text/html, so the download must end in ERROR with neither the final file
		// nor the temp file left behind.
		command("DOWNLOAD", EXTRA + "FROM_URI", base + "/page");
		await("ERROR");
		assertEquals(CacheItem.Status.ERROR, api.getCacheItem(base + "/page").status);
		assertFalse(api.isCached(base + "/page"));
		assertFalse(new File(api.getFilePath(base + "/page")).exists());
		assertFalse(new File(api.getTempPath(base + "/page")).exists());
		assertFalse(notificationShown());
	}

	@Test
	public void cancelStopsTheDownloadInProgress() {
		String uri = base + "/slow.mp3";
		command("DOWNLOAD", EXTRA + "FROM_URI", uri);
		// DOWNLOADING is awaited while the server still holds back the second half, so the cancel
		// lands mid-transfer.
		await("DOWNLOADING");
		api.cancelDownload(uri);
		// Runs whatever service the cancel started before the rest of the body is let through.
		runStarted();
		release.countDown();
		// The test waits on the entry's status rather than on a broadcast, then expects both the
		// final and the temp file to be gone.
		until("CANCELLED", () -> api.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
		assertFalse(new File(api.getFilePath(uri)).exists());
		assertFalse(new File(api.getTempPath(uri)).exists());
		assertFalse(notificationShown());
	}

	@Test
	public void deleteRemovesTheFile() {
		File file = new File(download("/track.mp3"));
		assertTrue(file.exists());
		command("DELETE", EXTRA + "FROM_URI", base + "/track.mp3");
		await("DELETED");
		assertFalse(file.exists());
		assertFalse(api.isCached(base + "/track.mp3"));
	}

	@Test
	public void saveCacheThenLoadCacheGivesTheEntriesBack() throws Exception {
		// Entries are added to the map of saved.cache and then written out by a SAVE_CACHE
		// command.
		api.setCurrentFile("saved.cache");
		api.setFlag("http://x/1.mp3", true);
		api.setStatus("http://x/1.mp3", CacheItem.Status.DOWNLOADED);
		api.setStatus("http://x/2.mp3", CacheItem.Status.ERROR);
		command("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "saved.cache");
		await("SAVED");

		// As in a new process: a new service, and no map in memory
		startCacheService();
		// Clearing the static map means only reading the file can bring the entries back, and
		// getCacheMap stays null until LOAD_CACHE has run.
		AudioCacheService.putCacheMap("saved.cache", null);
		command("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "saved.cache");
		until("loaded map", () -> AudioCacheService.getCacheMap("saved.cache") != null);
		// Selecting the file again makes the api calls below read the map that was just loaded.
		api.setCurrentFile("saved.cache");
		assertTrue(api.isCached("http://x/1.mp3"));
		assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem("http://x/1.mp3").status);
		assertEquals(CacheItem.Status.ERROR, api.getCacheItem("http://x/2.mp3").status);
		// The ERROR entry comes back with its status, but only the entry whose flag was set counts
		// as cached.
		assertFalse(api.isCached("http://x/2.mp3"));
	}

	@Test
	public void setCurrentFileKeepsOneMapPerFile() {
		api.setCurrentFile("first.cache");
		api.setFlag("http://x/1.mp3", true);
		// Switching files must show a separate map, and switching back must show the first map's
		// entries unchanged.
		api.setCurrentFile("second.cache");
		assertFalse(api.containsItem("http://x/1.mp3"));
		api.setFlag("http://x/2.mp3", true);
		api.setCurrentFile("first.cache");
		assertTrue(api.isCached("http://x/1.mp3"));
		assertFalse(api.containsItem("http://x/2.mp3"));
		assertTrue(AudioCacheService.getCacheMap("second.cache").isCached("http://x/2.mp3"));
	}

	@Test
	public void loadIfNotFoundMergesAndDeletesTheOtherFile() throws Exception {
		api.setCurrentFile("current.cache");
		// The first load of current.cache, started by setCurrentFile, is awaited before any entry
		// is added.
		until("first load", () -> received.contains("ERROR")); // current.cache is not saved yet
		api.setFlag("http://x/1.mp3", true);
		// Built with capacity 10 and no listener, then written straight to other.cache as if an
		// earlier run had saved it.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setFlag("http://x/2.mp3", true);
		other.writeFile(context, "other.cache");

		// The test expects the entries of other.cache to be merged into the current map, the map
		// for other.cache to be dropped and the file to be deleted.
		api.loadIfNotFound("other.cache");
		await("LOADED");
		assertTrue(api.isCached("http://x/1.mp3"));
		assertTrue(api.isCached("http://x/2.mp3"));
		assertTrue(AudioCacheService.getCacheMap("current.cache").isCached("http://x/2.mp3"));
		assertNull(AudioCacheService.getCacheMap("other.cache"));
		until("other.cache deleted", () -> !context.getFileStreamPath("other.cache").exists());

		// With other.cache deleted and its map gone, a second call must start no service.
		api.loadIfNotFound("other.cache");
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void downloadTaggedWithAnotherFileIsRecordedThereByTheUpdater() throws Exception {
		String uri = base + "/track.mp3";
		api.setCurrentFile("tagged.cache");
		// The download starts while tagged.cache is current, and the current file changes before
		// it ends.
		api.download(uri, false, false, null);
		api.setCurrentFile("elsewhere.cache");
		await("DOWNLOADED");

		assertFalse(api.containsItem(uri));
		assertTrue(AudioCacheService.getCacheMap("tagged.cache").isCached(uri));
		// Reading the file back checks that the entry reached disk as DOWNLOADED, not only the map
		// in memory.
		AudioCacheMap saved = AudioCacheMap.readFile(context, "tagged.cache");
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
		assertArrayEquals(BODY, Files.readAllBytes(new File(saved.getFilePath(uri)).toPath()));
		assertFalse(notificationShown());
	}

	@Test
	public void mapDropsItsOldestEntryAndFilePastItsCapacity() throws Exception {
		List<String> dropped = new ArrayList<String>();
		// Capacity 2; the listener records each dropped entry as "uri path deleted".
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> dropped.add(uri + " " + path + " " + deleted));
		new File(map.getDirectory()).mkdirs();
		// Adding u0, u1 and u2 puts the map one over its capacity of 2, so only u0, the oldest, is
		// dropped: the listener runs once with deleted true and f0 is removed from disk.
		for (int i = 0; i < 3; i++) {
			map.setFileName("u" + i, "f" + i);
			assertTrue(new File(map.getFilePath("u" + i)).createNewFile());
		}
		File oldest = new File(map.getDirectory(), "f0");
		assertEquals(List.of("u0 " + oldest.getPath() + " true"), dropped);
		assertFalse(oldest.exists());
		assertFalse(map.contains("u0"));
		assertTrue(map.contains("u1") && map.contains("u2"));
		assertTrue(new File(map.getFilePath("u1")).exists());
	}
}
