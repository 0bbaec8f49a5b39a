/*
 * Test helpers that run the app as Android would under Robolectric. server starts one AppServer
 * for the JVM and points app.server and push.server at it. start launches ScreenSplash and follows
 * the intent it fires, open builds whatever activity an intent names, and await runs the main
 * looper so that results from background tasks reach the screens. Tests call server or start
 * before anything that makes requests.
 */
package uk.co.renbevo.android.app231;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

/**
 * Does the host's part for the tests and the start example: the app server's stand-in, the launcher, and the
 * main looper that the app's background tasks post their results to
 */
class Host {

	// the stand-in for the app and push servers, started once
	private static AppServer SERVER;

	static AppServer server() throws Exception {

		if (SERVER == null) {

			// Port 0 picks any free port, and the one server serves every test in the JVM.
			SERVER = new AppServer(0);
			System.setProperty("app.server", SERVER.address());
			System.setProperty("push.server", SERVER.address());
		}

		return SERVER;
	}

	/**
	 * Starts the app as the launcher does (with a message, as a notification does) and returns the screen it opens
	 */
	static ScreenListView start(final String message) throws Exception {

		server();
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), ScreenSplash.class);
		intent.putExtra("Message", message);
		// setup runs onCreate through onResume. ScreenSplash finishes itself, and open then builds
		// the home list from the intent it started.
		Robolectric.buildActivity(ScreenSplash.class, intent).setup();
		return (ScreenListView)open(next());
	}

	/**
	 * The activity that the app asked to start last
	 */
	static Intent next() {

		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Opens the activity of the intent and, for a list, waits for its items
	 */
	static Activity open(final Intent intent) throws Exception {

		// An unchecked cast: the intent's class name must name an Activity.
		final Activity activity = Robolectric.buildActivity((Class<? extends Activity>)Class.forName(intent.getComponent().getClassName()), intent).setup().get();

		if (activity instanceof ScreenListView) {

			// Items load in the background, so the list gets an adapter only after loadItems runs
			// on the main looper, and an empty result gets one too.
			await(() -> list(activity).getAdapter() != null);
		}

		return activity;
	}

	static ListView list(final Activity screen) {

		return (ListView)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Runs the main looper until the condition holds
	 */
	static void await(final BooleanSupplier condition) throws InterruptedException {

		// Gives up after fifteen seconds. It sleeps 20 ms between looper runs so that background
		// threads, such as HTTP requests, can finish.
		final long end = System.currentTimeMillis() + 15000;

		while (true) {

			shadowOf(Looper.getMainLooper()).idle();

			if (condition.getAsBoolean()) {

				return;
			}

			if (System.currentTimeMillis() > end) {

				throw new AssertionError("timed out");
			}

			Thread.sleep(20);
		}
	}
}
