/*
 * Starts each of the fourteen PlaylistManager services with intents, waits for its local
 * broadcasts and reads its state through reflection. callStatic() finds the manager's static
 * method by return and parameter type, which gives a setter and a getter for the current Playlist
 * and a reader for the status stored in preferences. listen() registers a receiver for the five
 * broadcasts under the screen's prefix and clears the current playlist before each test. send()
 * clears received, starts a new service instance and polls until the named broadcast arrives.
 */
package com.welriro.alaash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each screen's PlaylistManager, run as Android runs it: intents to onStartCommand, the work on the
 * IntentService's thread, results as local broadcasts and the status in its preferences.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The name pattern "{1}" labels each run with its screen name, which is also used to build the
	 * action prefix.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{ AudioplayerPlaylistManager.class, "Audioplayer_1591274261_c37bdd63c1" },
				{ Audioplayer_1591274057_28b0aee1e4_PlaylistManager.class, "Audioplayer_1591274057_28b0aee1e4" },
				{ Audioplayer_1591274529_d26169ac96_PlaylistManager.class, "Audioplayer_1591274529_d26169ac96" },
				{ Audioplayer_1591274724_fbac206d40_PlaylistManager.class, "Audioplayer_1591274724_fbac206d40" },
				{ Audioplayer_1591274792_005e82518b_PlaylistManager.class, "Audioplayer_1591274792_005e82518b" },
				{ Audioplayer_1591274986_ea326c5897_PlaylistManager.class, "Audioplayer_1591274986_ea326c5897" },
				{ Audioplayer_1591275036_104fc309ba_PlaylistManager.class, "Audioplayer_1591275036_104fc309ba" },
				{ Audioplayer_1591275211_e55ba2038f_PlaylistManager.class, "Audioplayer_1591275211_e55ba2038f" },
				{ Audioplayer_1591275279_fcb12d3b4b_PlaylistManager.class, "Audioplayer_1591275279_fcb12d3b4b" },
				{ Audioplayer_1591275346_3a47536373_PlaylistManager.class, "Audioplayer_1591275346_3a47536373" },
				{ Audioplayer_1591275402_5a40e09f82_PlaylistManager.class, "Audioplayer_1591275402_5a40e09f82" },
				{ Audioplayer_1591275478_6581c8e867_PlaylistManager.class, "Audioplayer_1591275478_6581c8e867" },
				{ Audioplayer_1591275537_68d1ec91d1_PlaylistManager.class, "Audioplayer_1591275537_68d1ec91d1" },
				{ Audioplayer_1591275738_9b4efeb75a_PlaylistManager.class, "Audioplayer_1591275738_9b4efeb75a" },
		});
	}

	/**
	 * Extras share one prefix across all managers, while actions and broadcasts use the per-screen
	 * prefix.
	 */
	static final String EXTRA = "com.welriro.alaash.PlaylistManager.extra.";

	final Class<? extends Service> manager;
	final String prefix;
	final Application context = RuntimeEnvironment.getApplication();
	final List<Intent> received = new ArrayList<Intent>();

	public PlaylistManagerTest(Class<? extends Service> manager, String screen) {
		this.manager = manager;
		// For the screen "Audioplayer_1591274724_fbac206d40" the prefix is
		// "com.welriro.alaash.Audioplayer_1591274724_fbac206d40.PlaylistManager.".
		this.prefix = "com.welriro.alaash." + screen + ".PlaylistManager.";
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Clearing the current playlist means no playlist from an earlier test is still in place.
		setCurrent(null);
	}

	/** Runs the manager's one static method of the given parameter and return types. */
	Object callStatic(Class<?> returns, Class<?> parameter, Object argument) {
		// Returns the first method that matches; getDeclaredMethods gives no fixed order, so the
		// test relies on only one static method matching each signature.
		for (Method m : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && (m.getReturnType() == returns)
					&& Arrays.equals(m.getParameterTypes(), (parameter == null) ? new Class<?>[0] : new Class<?>[] { parameter })) {
				try {
					m.setAccessible(true);
					return (parameter == null) ? m.invoke(null) : m.invoke(null, argument);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		// A manager with no such method fails the test, naming the missing signature.
		throw new AssertionError(manager.getSimpleName() + " has no static " + returns.getSimpleName() + " (" + parameter + ")");
	}

	void setCurrent(Playlist playlist) {
		callStatic(void.class, Playlist.class, playlist);
	}

	Playlist current() {
		return (Playlist) callStatic(Playlist.class, null, null);
	}

	PlaylistStatus storedStatus() {
		// The status reader takes a ContextWrapper, and the Application passed in is one.
		return (PlaylistStatus) callStatic(PlaylistStatus.class, ContextWrapper.class, context);
	}

	Intent action(String name) {
		// An explicit intent for the manager class, with the action under the screen's prefix.
		return new Intent(prefix + "action." + name, null, context, manager);
	}

	Intent load(String filename, long maxAge) {
		// MAX_AGE_MILLISECS is in milliseconds; the tests pass 0 for a missing file and 60000 for
		// one saved moments earlier.
		return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	Intent expand(String saveAs) {
		Intent intent = action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
		// FILENAME and SAVE_AFTER_EXPANDING are added only when saveAs is given, so expand(null)
		// asks for no save.
		if (saveAs != null) intent.putExtra(EXTRA + "FILENAME", saveAs).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/** Starts the manager with the intent and waits for the broadcast that ends with the given name. */
	Intent send(Intent intent, String broadcast) {
		// Clearing first means no broadcast from an earlier call can satisfy the wait.
		received.clear();
		Robolectric.buildService(manager, intent).create().startCommand(0, 1);
		return await(broadcast);
	}

	Intent await(String broadcast) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i : received) {
				// Matching on "." plus the name means "LOADED" does not match an action ending in
				// "PLAYLIST_LOADED", because there it follows "_" and not ".".
				if (i.getAction().endsWith("." + broadcast)) return i;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no " + broadcast + " broadcast; got " + received);
	}

	@Test
	public void loadOfMissingFileIsNotLoadedWithNotFound() {
		// A missing file must give PLAYLIST_NOT_LOADED with status NOT_FOUND, both in the
		// broadcast and in preferences.
		Intent notLoaded = send(load("missing.playlist", 0L), "PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, storedStatus());
	}

	@Test
	public void expandSavesTracksThatLoadReadsBackFresh() {
		Playlist start = new Playlist("pl", "Screen");
		start.author = "author";
		setCurrent(start);
		// The expanded broadcast must carry the playlist's id, with SAVED stored after the save
		// and the same two-track playlist set on AudioService.
		Intent expanded = send(expand("saved.playlist"), "PLAYLIST_EXPANDED");
		assertEquals("pl", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		await("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, storedStatus());
		assertEquals(2, current().tracks.size());
		assertSame(current(), AudioService.playlist);

		setCurrent(null);
		// The file was saved moments earlier, well inside 60000 ms, so the stored status is
		// expected to be FRESH.
		send(load("saved.playlist", 60000L), "PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, storedStatus());
		Playlist loaded = current();
		assertEquals("author", loaded.author);
		// Titles and urls come from the track arrays expanded earlier, and author from the
		// playlist that was saved.
		assertEquals(Arrays.asList("First track", "Second track"), Arrays.asList(loaded.tracks.get(0).title, loaded.tracks.get(1).title));
		assertEquals("tracks/second.mp3", loaded.tracks.get(1).url);
		assertNotNull(loaded.tracks.get(0).description);
	}

	@Test
	public void expandAfterCancelIsReportedCancelledOnce() throws Exception {
		setCurrent(new Playlist("pl", "Screen"));
		// The CANCEL intent runs first, and its service instance is kept for the expand below.
		Service service = Robolectric.buildService(manager, action("CANCEL")).create().startCommand(0, 1).get();
		received.clear();
		Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// onHandleIntent runs directly on the test thread and on the same instance that took the
		// CANCEL.
		onHandleIntent.invoke(service, expand(null));
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast is expected, carrying CANCELLED_EXPANDING, with the same status
		// stored in preferences.
		assertEquals(1, received.size());
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
	}
}
