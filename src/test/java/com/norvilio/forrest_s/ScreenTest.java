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

import java.util.concurrent.Callable;

import backend.Backend;

/** Screens run against the backend replacement, which each test starts from its seeded data. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.running();
		System.setProperty("forrest.server", backend.address());
		backend.reset();
		assertEquals(backend.address() + "/Forrest_H", ConectionURL.urlStr);
	}

	/** Stores what log-in stores for a seeded store. */
	protected void logIn(String storeId) throws Exception {
		org.json.JSONObject store = backend.storeById(storeId);
		android.content.Context context = RuntimeEnvironment.getApplication();
		PreferenceUtils.setPrefString(context, "userName", DESHelper.getInstense().encrypt(store.getString("phone")));
		PreferenceUtils.setPrefString(context, "storeID", DESHelper.getInstense().encrypt(storeId));
		PreferenceUtils.setPrefInt(context, "accountType", store.getInt("accountType"));
		PreferenceUtils.setPrefString(context, "passWord", store.getString("password"));
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
