/*
 * Starts each of the fourteen audio player screens with Robolectric and runs the PlaylistManager
 * intents each screen sends, checking the order of their actions and that two tracks are listed.
 * start() builds the screen, runs the next started service once for each expected action name,
 * then waits until the track list holds two items. choose() clicks a listed track and waits for
 * either a dialog other than the progress dialog or a toast, and dialogText() reads the message of
 * the latest dialog. await() polls with a ten-second limit, idling the main looper between checks,
 * and destroyScreens() destroys every screen still listed in started.
 */
package com.welriro.alaash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each audio player screen as Robolectric starts it, with its PlaylistManager run on the intents the
 * screen sends, as Android would run them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerScreenTest {

	/**
	 * The name pattern "{0}" labels each run with its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audioplayer_1591274261_c37bdd63c1.class },
				{ Audioplayer_1591274057_28b0aee1e4.class },
				{ Audioplayer_1591274529_d26169ac96.class },
				{ Audioplayer_1591274724_fbac206d40.class },
				{ Audioplayer_1591274792_005e82518b.class },
				{ Audioplayer_1591274986_ea326c5897.class },
				{ Audioplayer_1591275036_104fc309ba.class },
				{ Audioplayer_1591275211_e55ba2038f.class },
				{ Audioplayer_1591275279_fcb12d3b4b.class },
				{ Audioplayer_1591275346_3a47536373.class },
				{ Audioplayer_1591275402_5a40e09f82.class },
				{ Audioplayer_1591275478_6581c8e867.class },
				{ Audioplayer_1591275537_68d1ec91d1.class },
				{ Audioplayer_1591275738_9b4efeb75a.class },
		});
	}

	final Class<? extends AudioplayerActivity> screen;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each controller that start() builds is added here, so destroyScreens() can destroy it after
	 * the test.
	 */
	final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	public AudioplayerScreenTest(Class<? extends AudioplayerActivity> screen) {
		this.screen = screen;
	}

	@After
	public void destroyScreens() {
		// Their receivers would otherwise outlive the test in the LocalBroadcastManager.
		for (ActivityController<?> controller : started) controller.destroy();
	}

	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// The loop fails with "timed out" once ten seconds have passed without the condition
			// holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// The sleep comes before the idle, giving background work time to post its results to
			// the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the next service the screen started, as Android would, and returns its action. */
	String runNextService() throws Exception {
		// Takes the queued intent off the queue; start() waits on peekNextStartedService first so
		// that one is there.
		Intent intent = shadowOf(app).getNextStartedService();
		Class<?> service = Class.forName(intent.getComponent().getClassName());
		// Every intent gets a new service instance, started with start id 1.
		Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
		// Returns only the last part of the action, so an action ending in ".action.LOAD" gives
		// "LOAD".
		return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
	}

	RecyclerView.Adapter<?> tracks(AudioplayerActivity activity) {
		return ((RecyclerView) activity.findViewById(R.id.track_list)).getAdapter();
	}

	/** Starts the screen and runs its manager until the screen lists its tracks. */
	AudioplayerActivity start(String... actions) throws Exception {
		// setup() takes the screen through create, start and resume, so it sends its first intents
		// here.
		ActivityController<? extends AudioplayerActivity> controller = Robolectric.buildActivity(screen).setup();
		started.add(controller);
		AudioplayerActivity activity = controller.get();
		// The expected actions must come in the given order, each matching the next service the
		// screen starts.
		for (String action : actions) {
			await(() -> shadowOf(app).peekNextStartedService() != null);
			assertEquals(action, runNextService());
		}
		// Waiting for two items means the screen has received the playlist the manager built.
		await(() -> tracks(activity).getItemCount() == 2);
		return activity;
	}

	@Test
	public void listsTracksExpandedAndSavedOnFirstStartAndLoadedOnTheNext() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Each screen must be reachable as a launcher activity of the package.
		assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream()
				.anyMatch(found -> found.activityInfo.name.equals(screen.getName())));
		start("LOAD", "EXPAND");
		File saved = app.getFileStreamPath(screen.getSimpleName() + ".playlist");
		// The first start must leave a file named after the screen class with a .playlist suffix
		// once EXPAND has run.
		await(saved::exists);
		// Removed from started before it is destroyed, so destroyScreens() does not destroy it a
		// second time.
		started.remove(0).destroy();

		AudioplayerActivity next = start("LOAD");
		// On the second start only LOAD runs, and no other service may be queued after it.
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals(2, tracks(next).getItemCount());
	}

	/** Chooses the track at the position in the screen's list and waits until the fetch ends. */
	void choose(AudioplayerActivity activity, int position) {
		RecyclerView list = activity.findViewById(R.id.track_list);
		// The click must show a ProgressDialog at once, before the fetch ends.
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The wait ends on either result: a toast, or a showing dialog that is not the
		// ProgressDialog.
		await(() -> ShadowToast.getLatestToast() != null
				|| (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()));
	}

	String dialogText() {
		// Reads the text of the latest dialog's message view, android.R.id.message.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void trackInfoShowsTagsFallbackOrToast() throws Exception {
		AudioplayerActivity activity = start("LOAD", "EXPAND");
		// The metadata is keyed by the path of first.mp3 in the cache directory, which is where
		// the test expects the fetched first track.
		String tagged = new File(app.getCacheDir(), "first.mp3").getPath();
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
		choose(activity, 0);
		assertTrue(dialogText(), dialogText().contains("Artist: Tag artist"));
		assertTrue(dialogText(), dialogText().contains("Album: Tag album"));
		ShadowDialog.getLatestDialog().dismiss();

		// The second track has no metadata, so the test expects the dialog without any Artist
		// line.
		choose(activity, 1);
		// The fallback shows the item's own fields: its title, or its location where a screen shows no title.
		assertTrue(dialogText(), dialogText().contains("Second track") || dialogText().contains("tracks/second.mp3"));
		assertFalse(dialogText(), dialogText().contains("Artist"));
		ShadowDialog.getLatestDialog().dismiss();

		// A directory where the fetched file would go makes the fetch fail.
		assertTrue(new File(app.getCacheDir(), "second.mp3").delete() && new File(app.getCacheDir(), "second.mp3").mkdir());
		choose(activity, 1);
		// The failed fetch must end in the unable_to_get_track_info toast rather than a dialog.
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
