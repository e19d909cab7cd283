/*
 * Tests the home screen's tabs and the push-message overlays end to end in Robolectric against
 * ScreenTest's backend. Each test starts from home(storeId). It logs in, waits for the start-up
 * dialogs and the stored store name, dismisses the dialogs and clears started intents, so
 * started() sees only the test's own navigation. tab() clicks a grid item by its label and returns
 * the fragment now in containerBody. From there the tests click views, dispatch raw touch events
 * or feed activity results, then assert on started intents, toasts, dialogs and backend records.
 * Pushes go out as the push SDK's broadcast, and the overlays they open are found among the shadow
 * WindowManager's views by their floatdialog_title view.
 */
package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.media.AudioManager;
import android.net.Uri;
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

import androidx.test.platform.app.InstrumentationRegistry;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import cn.jpush.android.api.JPushInterface;

/** The jobs of the home screen's tabs, reached from the home screen, and the push messages. */
public class HomeTabsTest extends ScreenTest {

	/**
	 * The application context, used for preferences, system services and broadcasts.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Advances the looper clock by the given milliseconds through ScreenTest's idleFor.
	 */
	private static void idle(long millis) {
		idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Resetting after a match means the next toast() call waits for a new toast, even one with the
	 * same text, instead of matching the old one.
	 */
	private void toast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** The home screen of a logged-in store, once its start (store query, dialogs) is over. */
	private HomeActivity home(String storeId) throws Exception {
		logIn(storeId);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// Store 1 gets two dialogs at start and every other store gets one. The HashSet counts
		// each dialog once even if it was shown more than once. A non-empty storeName preference
		// shows that the store query's reply has been handled.
		final boolean won = "1".equals(storeId); // store 1 is asked for the artwork of a won slot
		waitFor(() -> new HashSet<Dialog>(ShadowDialog.getShownDialogs()).size() == (won ? 2 : 1)
				&& !"".equals(PreferenceUtils.getPrefString(app(), "storeName", "")));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		// Start-up may already have queued started activities; clearing them keeps started() from
		// taking one of those.
		shadowOf(home).clearNextStartedActivities();
		return home;
	}

	/** Clicks a tab and returns the fragment it shows. */
	private static Fragment tab(HomeActivity home, String name) {
		idle(); // the shown tab's replies come first, as they do before a person's click
		GridView grid = (GridView) home.findViewById(R.id.home_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Every item with that label is clicked. If no label matches, nothing is clicked and
			// the fragment already shown is returned.
			if (((HomeGridInfo) grid.getAdapter().getItem(i)).getText().equals(name)) {
				grid.performItemClick(null, i, i);
			}
		}
		idle();
		// Returns whatever fragment containerBody holds after the click and the idle.
		return home.getFragmentManager().findFragmentById(R.id.containerBody);
	}

	/** Waits until the activity starts a screen, checks which, and returns its intent. */
	private Intent started(final Activity activity, Class<?> screen) throws Exception {
		// getNextStartedActivity removes the intent from the queue, so each started() call checks
		// a new start. The check compares full class names.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The showing dialog that holds a view, or null. */
	private static Dialog dialogWith(int id) {
		// Dismissed dialogs stay in getShownDialogs, so isShowing filters them out. The first
		// showing dialog with the view wins.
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
		// The 100 ms idle lets the list lay out new data. Only children currently laid out are
		// read, and the header is skipped because it lacks queue_nameAndNumber.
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
		// Child 0 is the header, so child 1 is the first row. This holds only while the list is
		// scrolled to the top.
		View row = list.getChildAt(1);
		float y = row.getTop() + row.getHeight() / 2f;
		// The finger goes down 10 px from the right edge and moves 60 px left in each of five
		// moves, then lifts 300 px left of the start. On a 480 px list that is from 470 to 170.
		float x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 300, y, 0));
		// Gives the slide time to settle, so the buttons it reveals are laid out before they are
		// searched for.
		idle(300);
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case. If
		// nothing matches, get(0) throws. The click opens a confirmation dialog, which is
		// accepted, and the "修改成功" toast must follow.
		row.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("修改成功");
	}

	@Test
	public void queueTabTakesACustomerCallsHimAndClosesQueueEntriesAndBookings() throws Exception {
		// A seeded queue entry for store 1. The wait below expects exactly this one row before
		// anything is added.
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
		// The new entry is appended after the seeded one, hence index 1. The backend stores the
		// plate as "湘A22222" although the field got "A22222".
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("添加成功");
		assertEquals("湘A22222", backend.list("lineUps").getJSONObject(1).getString("carNumber"));
		waitFor(() -> rows(list).equals(Arrays.asList("刘先生—豫A11111", "马先生—湘A22222")));

		// a long press calls the customer
		View row = list.getChildAt(1);
		// The finger goes down at x=20 on the first row and is held for the long-press timeout
		// plus 300 ms of looper time. The call that follows is to that row's customer.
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

		// The first slide cancels the seeded entry and sets its status to 0. The second completes
		// the added entry, which is now first, with status 2, which leaves the list empty.
		slideAndClick(list, "取消\n订单");
		assertEquals(0, backend.list("lineUps").getJSONObject(0).getInt("status"));
		slideAndClick(list, "已完成");
		assertEquals(2, backend.list("lineUps").getJSONObject(1).getInt("status"));
		assertEquals("[]", rows(list).toString());

		// Switching to the day's bookings fills the same list from the backend's seeded orders;
		// the same slides then change those orders' status.
		home.findViewById(R.id.queue_text2).performClick();
		assertEquals("当日预约", text(home.findViewById(R.id.containerBody), R.id.queue_state_text));
		waitFor(() -> rows(list).equals(Arrays.asList("韩先生—豫A30001", "杨女士—豫A30002")));
		slideAndClick(list, "取消\n订单");
		assertEquals(0, backend.find("orders", "orderNumber", "D2026080100021").getInt("status"));
		slideAndClick(list, "已完成");
		assertEquals(2, backend.find("orders", "orderNumber", "D2026080100022").getInt("status"));
	}

	@Test
	public void grabTabCountsTheCustomersNearbyAndLeadsToTheirOrders() throws Exception {
		HomeActivity home = home("1");
		// The header text counts 3 nearby customers while the list must hold 5 rows besides its
		// headers.
		View grab = tab(home, "抢单").getView();
		waitFor(() -> "附近有 3 个车主需要洗车".equals(text(grab, R.id.grab_text)));
		final ListView list = (ListView) grab.findViewById(R.id.grab_listview);
		waitFor(() -> list.getCount() - list.getHeaderViewsCount() == 5);
		// The adapter builds the first row after the headers directly, so its name can be read
		// without the list laying it out.
		assertEquals("吴先生", text(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), R.id.grab_item_name));
		grab.findViewById(R.id.grab_btn).performClick();
		started(home, Grab_Information_Activity.class);
	}

	/** Where the location stand-in finds the device: a fix, and its names from the geocoder. */
	private static void locateAt(double latitude, double longitude) {
		// Sets the shadow LocationManager's last known GPS fix, stamped now. The Geocoder that
		// LocationClient.getGeocoder returns for the app answers every lookup with the one address
		// built below.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setAdminArea("河南省");
		address.setLocality("郑州市");
		address.setSubLocality("金水区");
		shadowOf(LocationClient.getGeocoder(app())).setFromLocation(Arrays.asList(address));
	}

	/** Bidding: the won slot's dialog passed by, then the dialog that tells where the store is. */
	private AlertDialog biddingWhereTheStoreIs(AdapterView<?> tiles) throws Exception {
		// Tile 2 is bidding. Store 1 first gets the won slot's dialog, and its cancel button leads
		// on to locating. The "正在定位..." toast appears at once, while the location dialog comes
		// later. Its message joins the locality and sub-locality set by locateAt: "郑州市金水区".
		tiles.performItemClick(null, 2, 2);
		waitFor(() -> dialogWith(R.id.dialog_isbiddingsuccess_cancle) != null);
		dialogWith(R.id.dialog_isbiddingsuccess_cancle).findViewById(R.id.dialog_isbiddingsuccess_cancle).performClick();
		assertEquals("正在定位...", ShadowToast.getTextOfLatestToast());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("您当前的位置是"));
		AlertDialog where = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您当前的位置是：\n郑州市金水区\n进入竞价广告？", shadowOf(where).getMessage().toString());
		return where;
	}

	@Test
	public void adTabTilesOpenTheirScreensAndBiddingLocatesTheStore() throws Exception {
		HomeActivity home = home("1");
		AdapterView<?> tiles = (AdapterView<?>) tab(home, "广告").getView().findViewById(R.id.autoGridView1);
		// Tile 0 passes redMoney "1000", tile 1 passes viewType 1, and tiles 3 to 5 open the
		// screens listed below in order. Tile 2 is handled by biddingWhereTheStoreIs.
		tiles.performItemClick(null, 0, 0);
		assertEquals("1000", started(home, Send_Packet_Activity.class).getStringExtra("redMoney"));
		tiles.performItemClick(null, 1, 1);
		assertEquals(1, started(home, Free_AD_Activity.class).getIntExtra("viewType", 0));
		Class<?>[] screens = { AnswerQuestion_AD_Activity.class, CashCouponActivity.class, ADRecordActivity.class };
		for (int i = 0; i < screens.length; i++) {
			tiles.performItemClick(null, i + 3, i + 3);
			started(home, screens[i]);
		}

		locateAt(34.7862, 113.6772);
		// The positive button leads to choosing a province. The neutral button goes to bidding
		// with areas set to province, city and district, and stores a BiddingIssue preference with
		// state "1".
		biddingWhereTheStoreIs(tiles).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(home, GetProvice_Activity.class);
		biddingWhereTheStoreIs(tiles).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("河南省郑州市金水区", started(home, BiddingADActivity.class).getStringExtra("areas"));
		assertTrue(PreferenceUtils.getPrefString(app(), "BiddingIssue", "").contains("\"state\":\"1\""));

		// an area without ad slots
		for (int i = 0; i < backend.list("bidSlots").length(); i++) {
			backend.list("bidSlots").getJSONObject(i).put("area", "河南省郑州市二七区");
		}
		biddingWhereTheStoreIs(tiles).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> "你当前的地区可能还没有合作店家".equals(String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void myTabShowsTheStoreTakesANewIconMovesTheStoreAndOpensEachEntry() throws Exception {
		HomeActivity home = home("1");
		// Set before the tab opens, so the tab's fetch sees it. Both the tab and the extra passed
		// to My_Points_Activity must then show 522.00.
		backend.storeById("1").put("monery", 520.0);
		View my = tab(home, "我的").getView();
		assertEquals("清泉洗车店", text(my, R.id.my_username));
		waitFor(() -> "522.00".equals(text(my, R.id.my_num)));
		my.findViewById(R.id.my_balance).performClick();
		assertEquals("522.00", started(home, My_Points_Activity.class).getStringExtra("money"));
		my.findViewById(R.id.my_gorecharge).performClick();
		started(home, GoRechargeActivity.class);

		// a new icon: "相册", a picture from the gallery, then the cropped picture is sent
		my.findViewById(R.id.my_user_icon).performClick();
		// The icon flow is a chain of results. The popup returns PICK_PHOTO with no data, which
		// starts a gallery pick. The picked image URI starts a crop. The cropped 40×20 bitmap in
		// the "data" extra is uploaded.
		Intent popup = started(home, SelectPicPopuWindow.class);
		shadowOf(home).receiveResult(popup, SelectPicPopuWindow.PICK_PHOTO, null);
		Intent gallery = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(home).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(home).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(home).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
		toast("头像上传成功");
		// The backend keeps the upload under store/1/. It is fetched back over HTTP and decoded,
		// so its size proves the bitmap's pixels were sent unchanged.
		String photo = backend.storeById("1").getString("photo");
		assertTrue(photo, photo.startsWith("store/1/"));
		Bitmap served = BitmapFactory.decodeStream(new URL(ConectionURL.HTTP + ConectionURL.imageLoadUrlStr
				+ "/" + photo).openStream());
		assertEquals("40x20", served.getWidth() + "x" + served.getHeight());
		assertEquals(40, ((BitmapDrawable) ((ImageView) my.findViewById(R.id.my_user_icon)).getDrawable()).getBitmap().getWidth());

		// the store's position, where the device is
		locateAt(34.8001, 113.7002);
		ListView list1 = (ListView) my.findViewById(R.id.my_listView1);
		ListView list2 = (ListView) my.findViewById(R.id.my_listView2);
		entry(list1, "店铺定位修改");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("位置更新成功");
		assertEquals(113.7002, backend.storeById("1").getDouble("longitude"), 1e-9);
		assertEquals(34.8001, backend.storeById("1").getDouble("latitude"), 1e-9);

		String[] entries = { "店内服务/商品", "交易记录", "我的广告收益", "我的订单", "店铺管理", "赠送积分", "密码修改", "违章查询",
				"投诉与建议", "版本更新", "帮助" };
		Class<?>[] screens = { StoreServiceActivity.class, Consumption_Record_Activity.class, ADRevenueActivity.class,
				AppointmentActivity.class, Store_Management_Activity.class, PresentExpActivity.class,
				Password_Reset_Activity.class, MainActivity.class, Complaint_Advice_Activity.class,
				VersionCheckActivity.class, HelpActivity.class };
		// Each entry is looked for in list1 and, failing that, in list2. started() must then see
		// the screen at the same index, so the two arrays have to stay in step.
		for (int i = 0; i < entries.length; i++) {
			assertTrue(entries[i], entry(list1, entries[i]) || entry(list2, entries[i]));
			started(home, screens[i]);
		}
	}

	/** Clicks the list's entry of that name; false when the list has none. */
	private static boolean entry(ListView list, String name) {
		// Clicks only the first item with that label.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MyListInfo) list.getAdapter().getItem(i)).getText().equals(name)) {
				list.performItemClick(null, i, i);
				return true;
			}
		}
		return false;
	}

	/** Sends a push as the push SDK's broadcast to the app, and returns the overlay it opens, or null. */
	private static View push(String... fields) throws Exception {
		// Fields are key/value pairs, all strings; an odd count throws
		// ArrayIndexOutOfBoundsException. For example, push("state","5") sends the extra
		// {"msg":"{\"state\":\"5\"}"}. The message text is empty, and the category is the app's
		// package.
		JSONObject msg = new JSONObject();
		for (int i = 0; i < fields.length; i += 2) {
			msg.put(fields[i], fields[i + 1]);
		}
		app().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app().getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, "")
				.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("msg", msg.toString()).toString()));
		// Idling lets the receiver run and add its overlay before the window views are searched.
		idle();
		return overlay();
	}

	/**
	 * Returns the first window view that holds floatdialog_title, or null when no overlay is
	 * attached.
	 */
	private static View overlay() {
		WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			if (view.findViewById(R.id.floatdialog_title) != null) {
				return view;
			}
		}
		return null;
	}

	/** Clicks a button of the overlay, then waits for the toast and for the overlay to close. */
	private void answer(View overlay, int button, String toast) throws Exception {
		overlay.findViewById(button).performClick();
		toast(toast);
		// The answer is posted to the backend before the overlay closes, so the toast is awaited
		// first and the overlay's removal after it.
		waitFor(() -> overlay() == null);
	}

	/** The media players made while the test runs (the ringtones of the pushes play through them). */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** Checks that the last sound played is that raw resource. */
	private void played(int sound) {
		// Looks at the newest player only; with no player made, this throws
		// IndexOutOfBoundsException.
		ShadowMediaPlayer player = players.get(players.size() - 1);
		// The expected source is the raw resource as an android.resource URI: package name, then
		// the resource id number.
		assertEquals(DataSource.toDataSource(app(), Uri.parse("android.resource://" + app().getPackageName() + "/" + sound)),
				player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void pushesPlayTheirSoundAndTheOverlayTakesTheStoresAnswer() throws Exception {
		// Every data source is given media info, 500 ms long, which ShadowMediaPlayer needs before
		// it can prepare and start that source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// Sets every stream from STREAM_VOICE_CALL up to STREAM_NOTIFICATION to volume 5.
		for (int stream = AudioManager.STREAM_VOICE_CALL; stream <= AudioManager.STREAM_NOTIFICATION; stream++) {
			audio.setStreamVolume(stream, 5, 0); // a silent stream leaves the ringtone unplayed
		}
		home("1");
		// The amount is encrypted with DESHelper, as the app reads it. The title masks the middle
		// of the phone number, and confirming raises the store's monery by the 30 paid, to 530.0.
		View overlay = push("state", "5", "message", "1", "customerId", "41", "phone", "13900000041",
				"carNumber", "豫A50001", "money", DESHelper.getInstense().encrypt("30"), "type", "1");
		assertEquals("1390****041正在向您支付30元", text(overlay, R.id.floatdialog_title));
		answer(overlay, R.id.floatdialog_confirm, "信息已提交");
		assertEquals(2, backend.find("payments", "customerId", "41").getInt("status"));
		assertEquals(530.0, backend.storeById("1").getDouble("monery"), 0.001);

		overlay = push("state", "5", "message", "1", "customerId", "42", "phone", "13900000042",
				"carNumber", "豫A50002", "money", DESHelper.getInstense().encrypt("15"), "type", "1");
		// Declining leaves the payment at status 0 and the balance at 530.0.
		answer(overlay, R.id.floatdialog_cancle, "信息已提交");
		assertEquals(0, backend.find("payments", "customerId", "42").getInt("status"));
		assertEquals(530.0, backend.storeById("1").getDouble("monery"), 0.001);

		// A message "9" push carries no amount; its title masks the number differently from the
		// payment title.
		overlay = push("state", "5", "message", "9", "customerId", "43", "phone", "13900000043", "carNumber", "豫A50003");
		assertEquals("1390****0043正在使用首单免费优惠", text(overlay, R.id.floatdialog_title));
		answer(overlay, R.id.floatdialog_confirm, "信息已提交");
		assertEquals(2, backend.find("payments", "customerId", "43").getInt("status"));

		// A state "10" push plays the carwash sound. Confirming sets the matching seeded order's
		// status to 1. Declining sets it to 0 and leaves, as the backend log's last entry, a
		// message to that customer's phone.
		overlay = push("state", "10", "message", "1", "customerId", "35", "carNumber", "豫A30005",
				"orderTime", "2026-08-01 17:00");
		played(R.raw.carwash);
		assertEquals("有车主预约前来您的店铺洗车", text(overlay, R.id.floatdialog_title));
		answer(overlay, R.id.floatdialog_confirm, "已通知车主");
		assertEquals(1, backend.find("orders", "orderNumber", "D2026080100025").getInt("status"));
		overlay = push("state", "10", "message", "1", "customerId", "36", "carNumber", "豫A30006",
				"orderTime", "2026-08-01 18:00");
		answer(overlay, R.id.floatdialog_cancle, "已通知车主");
		assertEquals(0, backend.find("orders", "orderNumber", "D2026080100026").getInt("status"));
		assertTrue(backend.log.toString(), backend.log.get(backend.log.size() - 1).startsWith("to 13900000036: "));

		// A state "1" push with message "3" opens no overlay but still plays grab_confirm.
		assertEquals(null, push("state", "1", "message", "3"));
		played(R.raw.grab_confirm);
	}

	@Test
	public void eachPaymentOverlayAnswersForItsOwnPaymentAndAllCloseWithTheHomeScreen() throws Exception {
		HomeActivity home = home("1");
		View first = push("state", "5", "message", "1", "customerId", "41", "phone", "13900000041",
				"carNumber", "豫A50001", "money", DESHelper.getInstense().encrypt("30"), "type", "1");
		push("state", "5", "message", "1", "customerId", "42", "phone", "13900000042",
				"carNumber", "豫A50002", "money", DESHelper.getInstense().encrypt("15"), "type", "1");
		push("state", "5", "message", "9", "customerId", "43", "phone", "13900000043", "carNumber", "豫A50003");
		// Three overlays are open at once. Confirming the first must settle only its own payment
		// of 30, giving 530.0 rather than a total with the 15, and must close only that overlay.
		first.findViewById(R.id.floatdialog_confirm).performClick();
		toast("信息已提交");
		assertEquals(530.0, backend.storeById("1").getDouble("monery"), 0.001);
		assertFalse(overlays().contains(first));
		assertEquals(2, overlays().size());
		// callActivityOnDestroy runs onDestroy directly, and every remaining overlay must be
		// removed with it.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
		assertEquals(0, overlays().size());
	}

	/**
	 * Unlike overlay(), this collects every attached overlay, so the test can count them and check
	 * which one closed.
	 */
	private static List<View> overlays() {
		WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		List<View> overlays = new ArrayList<View>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			if (view.findViewById(R.id.floatdialog_title) != null) {
				overlays.add(view);
			}
		}
		return overlays;
	}

	@Test
	public void backTwiceWithinTwoSecondsClosesTheApp() throws Exception {
		// Store 2 has a single start-up dialog.
		HomeActivity home = home("2");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.dispatchKeyEvent(back);
		toast("再按一次返回键退出");
		// The first press shows the toast. After 2.1 s of real time, the next press counts as a
		// first press again and shows the toast again, while the press right after it, within two
		// seconds, finishes the screen.
		Thread.sleep(2100); // the screen reads the wall clock
		home.dispatchKeyEvent(back);
		toast("再按一次返回键退出");
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(back);
		assertTrue(home.isFinishing());
	}
}
