/*
 * Base class for the screen tests: before each test it attaches to the backend replacement, points
 * the app at it and restores the seeded data. Tests can seed the log-in state directly with logIn,
 * or drive screens and wait with waitFor, idle and idleFor. All three first call settle, which
 * waits until no background thread is running app code. The main looper then runs, so results that
 * worker threads post arrive in the order a device would see them.
 */
package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;

/** Screens run against the backend replacement, which each test starts from its seeded data. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		// The address is published through a system property before the seeded data is reset, and
		// the assertion then checks that the app's static URL already names this backend, so no
		// request can reach another server.
		backend = Backend.running();
		System.setProperty("forrest.server", backend.address());
		backend.reset();
		assertEquals(backend.address() + "/Forrest_H", ConectionURL.urlStr);
	}

	/** Stores what log-in stores for a seeded store. */
	protected void logIn(String storeId) throws Exception {
		org.json.JSONObject store = backend.storeById(storeId);
		android.content.Context context = RuntimeEnvironment.getApplication();
		// userName and storeID are stored DES-encrypted while accountType and passWord are stored
		// as given, the same form that eachAccountTypeLogsInToItsTabs finds after a real log-in.
		PreferenceUtils.setPrefString(context, "userName", DESHelper.getInstense().encrypt(store.getString("phone")));
		PreferenceUtils.setPrefString(context, "storeID", DESHelper.getInstense().encrypt(storeId));
		PreferenceUtils.setPrefInt(context, "accountType", store.getInt("accountType"));
		PreferenceUtils.setPrefString(context, "passWord", store.getString("password"));
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked only after settling and idling, so it sees results posted by
		// finished background work. An exception thrown by the condition ends the wait at once,
		// and after 10 s the test fails.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs what is due on the main looper, once no background thread of the app is at work. */
	protected static void idle() {
		settle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(Duration duration) {
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * Waits (10 s at most) while a background thread of the app runs: the screens fill the lists
	 * that their adapters hold there, before they post to the main thread, and a layout pass in
	 * between would see a list that changed without a notification.
	 */
	private static void settle() {
		// When the deadline passes, settle returns without failing and the looper runs anyway.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end && appThreadRunning()) {
				Thread.sleep(5);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// Socket reads report RUNNABLE, so a thread waiting for a backend reply counts as
			// running. Sleeping or blocked threads do not count, and neither does the caller.
			if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE) {
				for (StackTraceElement frame : thread.getValue()) {
					// A single frame in the app's package anywhere on the stack is enough, so
					// library code called from an app thread also counts.
					if (frame.getClassName().startsWith("com.norvilio.forrest_s.")) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
