/*
 * Checks three playlist rules on AudioplayerPlaylistManager through one shared PlaylistManagerTest
 * helper: a load judges a saved copy by its age against a max age, expanding or saving without the
 * needed input fails, and a cancel turns a later load into a cancelled one. Each test sends
 * intents and checks the STATUS extra of the resulting broadcast or the manager's stored status.
 */
package com.welriro.alaash;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The rules that the playlist jobs rest on, each once, on AudioplayerPlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	final PlaylistManagerTest manager = new PlaylistManagerTest(AudioplayerPlaylistManager.class, "Audioplayer_1591274261_c37bdd63c1");

	@Before
	public void listen() {
		// Runs before every test, so the helper is listening before any intent is sent.
		manager.listen();
	}

	String status(Intent broadcast) {
		return broadcast.getStringExtra(PlaylistManagerTest.EXTRA + "STATUS");
	}

	@Test
	public void savedCopyOlderThanMaxAgeIsStaleAndAnyAgeIsFreshWithMaxAgeZero() throws Exception {
		manager.setCurrent(new Playlist("pl", "Screen"));
		manager.send(manager.action("SAVE").putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "old.playlist"), "PLAYLIST_SAVED");
		// After this pause the copy is at least 20 ms old, past the 10 ms max age, so it is STALE,
		// while max age 0 still loads it.
		Thread.sleep(20);

		assertEquals("STALE", status(manager.send(manager.load("old.playlist", 10L), "PLAYLIST_NOT_LOADED")));
		manager.send(manager.load("old.playlist", 0L), "PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, manager.storedStatus());
	}

	@Test
	public void expandWithoutCurrentPlaylistAndSaveWithoutFilenameAreErrors() {
		assertEquals("ERROR_EXPANDING", status(manager.send(manager.expand(null), "ERROR")));

		manager.setCurrent(new Playlist("pl", "Screen"));
		assertEquals("ERROR_SAVING", status(manager.send(manager.action("SAVE"), "ERROR")));
	}

	@Test
	public void cancelTurnsLoadIntoCancelledLoading() {
		// CANCEL starts the service with start id 1, before the load with start id 2, and the test
		// expects that later load to end as CANCELLED_LOADING.
		ServiceController<?> service = Robolectric.buildService(AudioplayerPlaylistManager.class, manager.action("CANCEL")).create().startCommand(0, 1);
		service.withIntent(manager.load("any.playlist", 0L)).startCommand(0, 2);
		assertEquals("CANCELLED_LOADING", status(manager.await("ERROR")));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.storedStatus());
	}
}
