package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.norvilio.forrest_s.entity.HomeGridInfo;
import com.norvilio.forrest_s.entity.MyListInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.view.SelectPicPopuWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

/** The jobs of the home screen's tabs, reached from the home screen, and the push messages (issue 9). */
public class HomeTabsTest extends ScreenTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void toast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** The home screen of a logged-in store, once its start (store query, dialogs) is over. */
	private HomeActivity home(String storeId) throws Exception {
		logIn(storeId);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		final boolean won = "1".equals(storeId); // store 1 is asked for the artwork of a won slot
		waitFor(() -> new HashSet<Dialog>(ShadowDialog.getShownDialogs()).size() == (won ? 2 : 1)
				&& !"".equals(PreferenceUtils.getPrefString(app(), "storeName", "")));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		shadowOf(home).clearNextStartedActivities();
		return home;
	}

	/** Clicks a tab and returns the fragment it shows. */
	private static Fragment tab(HomeActivity home, String name) {
		GridView grid = (GridView) home.findViewById(R.id.home_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((HomeGridInfo) grid.getAdapter().getItem(i)).getText().equals(name)) {
				grid.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return home.getFragmentManager().findFragmentById(R.id.containerBody);
	}

	/** Waits until the activity starts a screen, checks which, and returns its intent. */
	private Intent started(final Activity activity, Class<?> screen) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The showing dialog that holds a view, or null. */
	private static Dialog dialogWith(int id) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(id) != null) {
				return dialog;
			}
		}
		return null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The queue list's rows (header left out): their names and plates. */
	private static List<String> rows(ListView list) {
		idle(100);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.queue_nameAndNumber) != null) {
				rows.add(text(list.getChildAt(i), R.id.queue_nameAndNumber));
			}
		}
		return rows;
	}

	/** Slides the list's first row to the left, as a finger does, and clicks the button it shows. */
	private void slideAndClick(ListView list, String button) throws Exception {
		View row = list.getChildAt(1);
		float y = row.getTop() + row.getHeight() / 2f;
		float x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 300, y, 0));
		idle(300);
		ArrayList<View> found = new ArrayList<View>();
		row.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("修改成功");
	}

	@Test
	public void queueTabTakesACustomerCallsHimAndClosesQueueEntriesAndBookings() throws Exception {
		backend.list("lineUps").put(new JSONObject().put("id", 1).put("storeId", "1").put("phone", "13911112222")
				.put("name", "刘先生").put("carNumber", "豫A11111").put("status", 4).put("time", "2026-08-01 09:01:00"));
		HomeActivity home = home("1");
		final ListView list = (ListView) home.findViewById(R.id.queue_listView);
		waitFor(() -> rows(list).size() == 1);

		home.findViewById(R.id.queue_btn).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.queue_add_edit1)).setText("13912345678");
		((EditText) add.findViewById(R.id.queue_add_edit2)).setText("马先生");
		((EditText) add.findViewById(R.id.queue_add_edit3)).setText("A22222");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("添加成功");
		assertEquals("湘A22222", backend.list("lineUps").getJSONObject(1).getString("carNumber"));
		waitFor(() -> rows(list).equals(Arrays.asList("刘先生—豫A11111", "马先生—湘A22222")));

		// a long press calls the customer
		View row = list.getChildAt(1);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		idle(ViewConfiguration.getLongPressTimeout() + 300);
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, y, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13911112222", call.getData().toString());

		slideAndClick(list, "取消\n订单");
		assertEquals(0, backend.list("lineUps").getJSONObject(0).getInt("status"));
		slideAndClick(list, "已完成");
		assertEquals(2, backend.list("lineUps").getJSONObject(1).getInt("status"));
		assertEquals("[]", rows(list).toString());

		home.findViewById(R.id.queue_text2).performClick();
		assertEquals("当日预约", text(home.findViewById(R.id.containerBody), R.id.queue_state_text));
		waitFor(() -> rows(list).equals(Arrays.asList("韩先生—豫A30001", "杨女士—豫A30002")));
		slideAndClick(list, "取消\n订单");
		assertEquals(0, backend.find("orders", "orderNumber", "D2026080100021").getInt("status"));
		slideAndClick(list, "已完成");
		assertEquals(2, backend.find("orders", "orderNumber", "D2026080100022").getInt("status"));
	}
}
