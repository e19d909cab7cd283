/*
 * Robolectric tests for the store's queue, order-grabbing and my-orders screens. Fragments are
 * hosted alone in a plain Activity; rows are read from the list's laid-out children; and swipe
 * menus, long presses and pull-up paging are reached with synthetic MotionEvents. Tests seed queue
 * entries in the backend, make endpoints answer badly, and await toasts through toast(), which
 * clears the toast after a match so the same message can be awaited twice. Two tests hold the lock
 * on DESHelper.class so that a tab is switched while the other tab's request is still in flight.
 */
package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.DESHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class QueueOrdersTest extends ScreenTest {

	/** A plain Activity that holds the fragment alone, without the home screen around it. */
	private Activity host(Fragment fragment) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// commitNow adds the fragment synchronously, so its views can be found as soon as host
		// returns.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return activity;
	}

	private void toast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Clearing after the match keeps a repeated message, such as two updates in a row, from
		// being satisfied by the first toast.
		ShadowToast.reset();
	}

	/** The rows the list shows (header and footer left out), each as the texts of the given views. */
	private static List<String> rows(ListView list, int... ids) {
		// Lets pending layout and posted work run, so the children reflect the latest data.
		idleFor(Duration.ofMillis(100));
		List<String> rows = new ArrayList<String>();
		// Only laid-out children are read, so rows scrolled off screen are left out; this is why
		// the paging tests scroll to the end first.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Header and footer lack the first id and are skipped; every id must be a TextView
			// inside real rows, or the cast fails.
			if (row.findViewById(ids[0]) == null) {
				continue;
			}
			StringBuilder text = new StringBuilder();
			for (int id : ids) {
				text.append(text.length() == 0 ? "" : " | ").append(((TextView) row.findViewById(id)).getText());
			}
			rows.add(text.toString());
		}
		return rows;
	}

	/** Slides a row of the list to the left, as a finger does. */
	private static void slide(ListView list, View row) {
		// The gesture runs along the row's vertical centre, from 10px inside the right edge.
		float y = row.getTop() + row.getHeight() / 2f;
		float x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves of 60px each take the finger 300px to the left, and it is lifted at that
			// same point.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 300, y, 0));
		// Gives the row's scroll time to settle before the tests read its scrollX.
		idleFor(Duration.ofMillis(300));
	}

	/** Holds a finger on a row until the list takes it for a long press. */
	private static void longPress(ListView list, View row) {
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		// Waiting 300ms past the long-press timeout lets the list's long-press check fire while
		// the finger is still down.
		idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, y, 0));
	}

	/** Scrolls the list to its end and pulls up there, which loads the next page. */
	private static void pullUp(ListView list) {
		// The list must be at its end for the pull to count as loading more.
		list.setSelection(list.getCount() - 1);
		idleFor(Duration.ofMillis(100));
		// The gesture goes to the list's parent, the refresh layout, dragging up 100px from y 300
		// to 200.
		View refresh = (View) list.getParent();
		long t = SystemClock.uptimeMillis();
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
	}

	/** The view of a row that shows the text. */
	private static View withText(View row, String text) {
		ArrayList<View> found = new ArrayList<View>();
		row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Throws if no view in the row shows the text, which fails the test when a menu button is
		// missing.
		return found.get(0);
	}

	private int dp(int dp) {
		// The cast truncates, so the result matches a pixel width the layout converts from dp the
		// same way.
		return (int) (dp * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
	}

	private void lineUp(int id, String phone, String name, String carNumber, int status) throws Exception {
		// The id is added after "09:0" as the minute, so it must be a single digit: id 2 gives
		// 09:02.
		backend.list("lineUps").put(new JSONObject().put("id", id).put("storeId", "1").put("phone", phone)
				.put("name", name).put("carNumber", carNumber).put("status", status).put("time", "2026-08-01 09:0" + id + ":00"));
	}

	@Test
	public void addingACustomerPutsHimInTheQueue() throws Exception {
		logIn("1");
		Activity activity = host(new QueueFragment());
		// Store 1 starts with an empty queue.
		toast("暂无数据");
		activity.findViewById(R.id.queue_btn).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.queue_add_edit1)).setText("13912345678");
		((EditText) add.findViewById(R.id.queue_add_edit2)).setText("刘先生");
		add.findViewById(R.id.chepai).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The plate-prefix picker's content is a GridView of prefixes, searched by its items.
		GridView grid = (GridView) shadowOf(picker).getView();
		int hebei = -1;
		for (int i = 0; i < grid.getCount(); i++) {
			if ("冀".equals(grid.getItemAtPosition(i))) {
				hebei = i;
			}
		}
		grid.performItemClick(null, hebei, hebei);
		assertEquals("冀", ((TextView) add.findViewById(R.id.chepai_sz)).getText().toString());
		((EditText) add.findViewById(R.id.queue_add_edit3)).setText("a12345");
		// The lowercase plate is stored in upper case, after the prefix picked from the grid.
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("添加成功");
		JSONObject entry = backend.list("lineUps").getJSONObject(0);
		assertEquals("冀A12345", entry.getString("carNumber"));
		assertEquals("13912345678", entry.getString("phone"));
		assertEquals("刘先生", entry.getString("name"));
		assertEquals("1", entry.getString("storeId"));
		ListView list = (ListView) activity.findViewById(R.id.queue_listView);
		// A new entry shows as waiting, with the name and plate joined by a dash.
		assertEquals("[刘先生—冀A12345 | 等待中...]", rows(list, R.id.queue_nameAndNumber, R.id.queue_state).toString());
	}

	@Test
	public void slidingARowCancelsOrFinishesTheCustomer() throws Exception {
		logIn("1");
		lineUp(1, "13911112222", "--", "豫A11111", 4);
		lineUp(2, "--", "马先生", "豫A22222", 3);
		Activity activity = host(new QueueFragment());
		toast("数据刷新成功");
		ListView list = (ListView) activity.findViewById(R.id.queue_listView);
		// Status 4 shows as waiting and status 3 as washing; a name of "--" leaves only the plate.
		assertEquals("[豫A11111 | 等待中... | 08-01 09:01, 马先生—豫A22222 | 正在洗车... | 08-01 09:02]",
				rows(list, R.id.queue_nameAndNumber, R.id.queue_state, R.id.queue_time).toString());

		// Child 0 is the header, so child 1 is the first entry.
		View row = list.getChildAt(1);
		slide(list, row);
		// The slide opens the row by 160dp, the width of the buttons it reveals.
		assertEquals(dp(160), row.getScrollX());
		withText(row, "取消\n订单").performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("车牌号：豫A11111\n订单取消后将不能恢复,是否要取消此订单？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("修改成功");
		// Cancelling writes status 0 and drops the row from the list.
		assertEquals(0, backend.list("lineUps").getJSONObject(0).getInt("status"));
		assertEquals("[马先生—豫A22222]", rows(list, R.id.queue_nameAndNumber).toString());

		// The remaining entry has moved up to child 1, so the row is read again.
		row = list.getChildAt(1);
		slide(list, row);
		withText(row, "已完成").performClick();
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("车牌号：豫A22222\n是否确认此车已洗完？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("修改成功");
		// Finishing writes status 2 and also removes the row.
		assertEquals(2, backend.list("lineUps").getJSONObject(1).getInt("status"));
		assertEquals("[]", rows(list, R.id.queue_nameAndNumber).toString());
	}

	@Test
	public void addingRefusesShortPlatesAndSaysWhenTheServerFails() throws Exception {
		logIn("1");
		// With the first store gone from the backend, both the load and the save answer with
		// server errors.
		backend.list("stores").remove(0);
		Activity activity = host(new QueueFragment());
		toast("服务器异常，数据加载失败");
		activity.findViewById(R.id.queue_btn).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.queue_add_edit3)).setText("A1234");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("添加失败，请确认车牌");

		activity.findViewById(R.id.queue_btn).performClick();
		add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.queue_add_edit3)).setText("A12345");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("服务器异常，数据添加失败");
		// The failed save stored no entry.
		assertEquals(0, backend.list("lineUps").length());

		String server = ConectionURL.urlStr;
		// urlStr is a static shared by every test, so it is restored in finally; nothing answers
		// on this port, so the save fails to connect.
		ConectionURL.urlStr = "127.0.0.1:1/Forrest_H";
		try {
			activity.findViewById(R.id.queue_btn).performClick();
			add = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) add.findViewById(R.id.queue_add_edit3)).setText("A12345");
			add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			toast("连接异常，请检查您的网络");
		} finally {
			ConectionURL.urlStr = server;
		}
	}

	@Test
	public void longPressCallsTheCustomerUnlessHeLeftNoPhone() throws Exception {
		logIn("1");
		lineUp(1, "13911112222", "刘先生", "豫A11111", 4);
		lineUp(2, "--", "--", "豫A22222", 4);
		Activity activity = host(new QueueFragment());
		toast("数据刷新成功");
		ListView list = (ListView) activity.findViewById(R.id.queue_listView);
		// A long press on the header row must not open the call dialog.
		longPress(list, list.getChildAt(0)); // the header row calls no one
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		longPress(list, list.getChildAt(1));
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否呼叫用户 刘先生", shadowOf(call).getTitle().toString());
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// Confirming starts a call intent to the stored phone number.
		assertEquals("tel:13911112222", dial.getData().toString());

		longPress(list, list.getChildAt(2));
		// An entry whose phone is "--" gives a toast instead of a dialog.
		assertEquals("未添加客户手机号", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void todaysBookingsAreCancelledOrFinished() throws Exception {
		logIn("1");
		lineUp(1, "--", "马先生", "豫A22222", 3);
		Activity activity = host(new QueueFragment());
		toast("数据刷新成功");
		// The second tab lists the day's bookings, which come from orders rather than from queue
		// entries.
		activity.findViewById(R.id.queue_text2).performClick();
		assertEquals("当日预约", ((TextView) activity.findViewById(R.id.queue_state_text)).getText().toString());
		toast("数据刷新成功");
		ListView list = (ListView) activity.findViewById(R.id.queue_listView);
		assertEquals("[韩先生—豫A30001 | 等待中... | 08-01 09:30, 杨女士—豫A30002 | 等待中... | 08-01 13:30]",
				rows(list, R.id.queue_nameAndNumber, R.id.queue_state, R.id.queue_time).toString());

		View row = list.getChildAt(1);
		slide(list, row);
		withText(row, "取消\n订单").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("修改成功");
		// Cancelling a booking writes status 0 on its order.
		assertEquals(0, backend.find("orders", "orderNumber", "D2026080100021").getInt("status"));

		row = list.getChildAt(1);
		slide(list, row);
		withText(row, "已完成").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("修改成功");
		// Finishing writes status 2 on its order, and the tab ends empty.
		assertEquals(2, backend.find("orders", "orderNumber", "D2026080100022").getInt("status"));
		assertEquals("[]", rows(list, R.id.queue_nameAndNumber).toString());
	}

	@Test
	public void queueTabsKeepTheirOwnRowsAndSayWhenAReplyFails() throws Exception {
		logIn("1");
		for (int id = 1; id <= 6; id++) {
			lineUp(id, "--", "--", "豫A1111" + id, 4);
		}
		QueueFragment queue = new QueueFragment();
		Activity activity;
		// Both the fragment setup and the tab click must sit inside the block; when it exits, both
		// replies arrive, hence the wait for two toasts.
		synchronized (DESHelper.class) { // holds back the replies: the other tab is chosen while the queue's is on its way
			activity = host(queue);
			activity.findViewById(R.id.queue_text2).performClick();
		}
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		ShadowToast.reset();
		ListView list = (ListView) activity.findViewById(R.id.queue_listView);
		assertEquals("[韩先生—豫A30001, 杨女士—豫A30002]", rows(list, R.id.queue_nameAndNumber).toString());
		activity.findViewById(R.id.queue_text1).performClick();
		// Back on the queue tab, the adapter holds that tab's own first page of five, not the
		// bookings.
		assertEquals(5, list.getAdapter().getCount() - list.getHeaderViewsCount());

		backend.broken.put("/line/find.do", "not json");
		// A non-JSON page reply gives the no-more-data toast, while an empty reply gives the
		// connection-error toast.
		pullUp(list);
		toast("没有更多的数据加载");
		backend.broken.put("/line/find.do", "");
		pullUp(list);
		toast("连接异常，请检查您的网络");
		backend.broken.remove("/line/find.do");
		pullUp(list);
		toast("加载数据成功");
		// The sixth entry arrives on the retry, so the failed pulls did not advance the page.
		assertEquals(6, list.getCount() - list.getHeaderViewsCount());
		activity.findViewById(R.id.queue_text2).performClick();
		queue.onRefresh(); // the bookings are pulled down again
		toast("数据刷新成功");
		activity.findViewById(R.id.queue_text1).performClick();
		// After the bookings tab is refreshed, the queue tab keeps its page, so pulling up finds
		// nothing more and the count stays at 6.
		pullUp(list);
		toast("没有更多的数据加载");
		assertEquals(6, list.getCount() - list.getHeaderViewsCount());
		backend.broken.put("/line/find.do", "not json");
		// A refresh with a non-JSON reply reports a load failure.
		queue.onRefresh();
		toast("服务器异常，数据加载失败");
	}

	@Test
	public void tabsLeftBeforeTheirFirstReplyStillTellIt() throws Exception {
		logIn("1");
		Activity activity = host(new QueueFragment());
		// A real sleep, because the request runs on its own thread while the main looper is left
		// alone.
		Thread.sleep(300); // the request is on its way
		activity.getFragmentManager().beginTransaction().replace(android.R.id.content, new GrabFragment()).commitNow();
		Thread.sleep(300);
		activity.getFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).commitNow();
		// Both fragments were replaced before or around their replies, yet each still shows its
		// toast.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowToast.showedToast("暂无数据"));
		assertTrue(ShadowToast.showedToast("数据刷新成功"));
	}

	@Test
	public void grabTabCountsTheCustomersNearbyAndOpensTheirOrders() throws Exception {
		logIn("1");
		final Activity activity = host(new GrabFragment());
		final TextView count = (TextView) activity.findViewById(R.id.grab_text);
		// The count text is filled by a request separate from the list's.
		waitFor(() -> "附近有 3 个车主需要洗车".equals(count.getText().toString()));
		toast("数据刷新成功");
		ListView list = (ListView) activity.findViewById(R.id.grab_listview);
		// The first page of nearby orders holds five.
		assertEquals(5, list.getCount() - list.getHeaderViewsCount());
		assertEquals("吴先生 | 豫A20001 | 2026-07-20 10:00",
				rows(list, R.id.grab_item_name, R.id.grab_item_carNumber, R.id.grab_item_time).get(0));
		// On this endpoint an empty reply gives the network-error toast and a non-JSON reply the
		// no-more-data toast.
		backend.broken.put("/order/getOrder.do", "");
		pullUp(list);
		toast("网络异常");
		backend.broken.put("/order/getOrder.do", "not json");
		pullUp(list);
		toast("没有更多的数据加载");
		backend.broken.remove("/order/getOrder.do");
		pullUp(list);
		toast("加载数据成功");
		// The successful pull adds two orders, for seven.
		assertEquals(7, list.getCount() - list.getHeaderViewsCount());
		activity.findViewById(R.id.grab_btn).performClick();
		assertEquals(Grab_Information_Activity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void grabbingAnOrderTurnsItsButtonIntoGrabbed() throws Exception {
		logIn("1");
		Grab_Information_Activity activity = Robolectric.setupActivity(Grab_Information_Activity.class);
		toast("数据刷新成功");
		ListView list = (ListView) activity.findViewById(R.id.grab_info_listView);
		int[] ids = { R.id.grab_info_name, R.id.grab_info_carNumber, R.id.grab_info_distance, R.id.grab_info_btn };
		// The distances are shown in metres, and an order already grabbed by this store shows as
		// grabbed.
		assertEquals("[王先生 | 豫A12345 | 距离：466米 | 抢单, 李女士 | 豫A67890 | 距离：1373米 | 抢单,"
				+ " 张先生 | 豫B24680 | 距离：2993米 | 已抢]", rows(list, ids).toString());

		list.getChildAt(0).findViewById(R.id.grab_info_btn).performClick();
		toast("抢单成功，等待车主确认");
		assertEquals("王先生 | 豫A12345 | 距离：466米 | 已抢", rows(list, ids).get(0));
		JSONObject grab = backend.find("orders", "orderNumber", "D2026080100001").getJSONArray("grabs").getJSONObject(0);
		assertEquals("1", grab.getString("storeId"));
		// The grab record keeps the store id and the distance shown in the row.
		assertEquals(466, grab.getInt("distance"));

		// meanwhile the customer took another store
		backend.find("orders", "orderNumber", "D2026080100002").put("storeId", "2");
		list.getChildAt(1).findViewById(R.id.grab_info_btn).performClick();
		toast("抢单失败");
		// After the failed grab, the button text is unchanged.
		assertEquals("抢单", rows(list, ids).get(1).split(" \\| ")[3]);
	}

	@Test
	public void grabScreensSayWhenNoCustomerNearbyWaits() throws Exception {
		logIn("2");
		// Setting this order's status to 0 leaves store 2 with no waiting customer.
		backend.find("orders", "orderNumber", "D2026080100005").put("status", 0);
		Activity activity = host(new GrabFragment());
		// both the count and the list say so
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
		assertEquals("附近有 0 个车主需要洗车", ((TextView) activity.findViewById(R.id.grab_text)).getText().toString());
		ShadowToast.reset();
		Robolectric.setupActivity(Grab_Information_Activity.class);
		// The detail screen uses its own no-data message.
		toast("当前无数据");
		backend.broken.put("/order/findOrder.do", "not json");
		Robolectric.setupActivity(Grab_Information_Activity.class);
		toast("服务器异常，数据加载失败");
	}

	@Test
	public void myOrdersPageThroughBookingsAndServiceOrders() throws Exception {
		logIn("1");
		AppointmentActivity activity = Robolectric.setupActivity(AppointmentActivity.class);
		toast("数据刷新成功");
		ListView list = (ListView) activity.findViewById(R.id.appointment_listView);
		int[] ids = { R.id.appointment_orderNumber, R.id.appointment_item, R.id.appointment_name, R.id.appointment_state };
		// Bookings show the booker label, the name with points (here 0), and the state.
		assertEquals("D2026080100011 | 预约人： | 吴先生 (0积分) | 未完成", rows(list, ids).get(0));
		pullUp(list);
		toast("加载数据成功");
		// Only laid-out rows are read, so the list is scrolled to its end before its last row is
		// checked.
		list.setSelection(list.getCount() - 1);
		List<String> shown = rows(list, ids);
		assertEquals("D2026080100017 | 预约人： | 蒋先生 (0积分) | 未完成", shown.get(shown.size() - 1));
		pullUp(list);
		// A third pull finds nothing, which gives the no-data toast.
		toast("暂无数据");

		activity.findViewById(R.id.queue_text2).performClick();
		toast("数据刷新成功");
		// The service tab shows the service label, the service name with its points, and the
		// state.
		assertEquals("S202607300001 | 服务项目： | 精洗 (30积分) | 完成", rows(list, ids).get(0));
		pullUp(list);
		toast("加载数据成功");
		list.setSelection(list.getCount() - 1);
		shown = rows(list, ids);
		assertEquals("S202607300006 | 服务项目： | 轮胎养护 (60积分) | 正在洗车", shown.get(shown.size() - 1));
	}

	@Test
	public void myOrdersKeepEachTabsRowsAndSayWhenAReplyFails() throws Exception {
		logIn("1");
		AppointmentActivity activity;
		// As in the queue test, both calls must sit inside the block, so that both replies come
		// after the tab switch.
		synchronized (DESHelper.class) { // holds back the replies: the service orders are chosen while the bookings are on their way
			activity = Robolectric.setupActivity(AppointmentActivity.class);
			activity.findViewById(R.id.queue_text2).performClick();
		}
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		ShadowToast.reset();
		ListView list = (ListView) activity.findViewById(R.id.appointment_listView);
		int[] ids = { R.id.appointment_orderNumber, R.id.appointment_name };
		assertEquals("S202607300001 | 精洗 (30积分)", rows(list, ids).get(0));
		activity.findViewById(R.id.queue_text1).performClick();
		// The bookings tab kept its own first page of five while the service tab was shown.
		assertEquals(5, list.getAdapter().getCount() - list.getHeaderViewsCount());
		assertEquals("D2026080100011 | 吴先生 (0积分)", rows(list, ids).get(0));

		// The same endpoint as the grab tab, with the same mapping: a non-JSON reply gives
		// no-more-data and an empty reply gives network-error.
		backend.broken.put("/order/getOrder.do", "not json");
		pullUp(list);
		toast("没有更多的数据加载");
		backend.broken.put("/order/getOrder.do", "");
		pullUp(list);
		toast("网络异常");
		backend.broken.remove("/order/getOrder.do");
		pullUp(list);
		toast("加载数据成功");
		list.setSelection(list.getCount() - 1);
		List<String> shown = rows(list, ids);
		// The retry still brings the second page, ending on the last booking.
		assertEquals("D2026080100017 | 蒋先生 (0积分)", shown.get(shown.size() - 1));
		backend.broken.put("/order/getOrder.do", "not json");
		// A refresh with a non-JSON reply reports a load failure.
		activity.onRefresh();
		toast("服务器异常，数据加载失败");
	}
}
