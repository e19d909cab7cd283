/*
 * Robolectric tests for the store's money screens: balance, settlement, point gifts, transaction
 * records and the car violation query. Each test logs in as a fixture store, drives an Activity
 * that Robolectric builds, and then checks both the widgets and the backend's stored figures.
 * Replies arrive off the main thread, so checks poll with waitFor until a toast, dialog or list
 * count appears. ShadowToast and ShadowDialog expose only the newest toast or dialog, which is why
 * some steps call ShadowToast.reset first, so that an older toast cannot satisfy the next check.
 */
package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.view.PayDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

public class MoneyScreensTest extends ScreenTest {

	/**
	 * The view is cast to TextView, so the id must name a TextView or a subclass such as EditText,
	 * or the test fails with a ClassCastException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * setText fires any TextWatcher the screen has attached, which is how the over-balance toast
	 * in the refusal test appears without any click.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Picks an item of the list dialog that a click opened. */
	private static void pick(String item) {
		// Reads only the most recent AlertDialog, so this must run straight after the click that
		// opened the list dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (item.equals(list.getItemAtPosition(i))) {
				// The shadow's item click runs the dialog's own click listener, just as a tap on
				// that row would.
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		// Reached only when no row equals the item, so a list without that entry fails the test
		// and names the entry.
		throw new AssertionError("no " + item);
	}

	/** The texts of a list row's views (the list's header is row 0). */
	private static String row(ListView list, int position, int... ids) {
		// Builds a fresh row through the adapter with no convertView, so the text comes from the
		// adapter's data at that position, not from what is on screen; with a header view,
		// ListView.getAdapter returns the wrapping adapter, so position 0 is the header.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder texts = new StringBuilder();
		for (int id : ids) {
			View view = row.findViewById(id);
			// Hidden views are written as "-", so a record in the same month as the one above,
			// whose month label is not visible, reads "-|+60.00".
			texts.append(texts.length() > 0 ? "|" : "")
					.append(view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() : "-");
		}
		return texts.toString();
	}

	/**
	 * Ids in the order row() joins them: month, type, time, order id and money.
	 */
	private static final int[] RECORD = { R.id.consumption_record_item_month, R.id.consumption_record_item_type,
			R.id.consumption_record_item_time, R.id.consumption_record_item_orderid, R.id.consumption_record_item_money };

	/** Clicks the button, waits for the pay dialog, checks its amount and types the pay password. */
	private void pay(Activity activity, int button, String money, String password) throws Exception {
		// The click may first validate the form, so the dialog is awaited rather than read at
		// once.
		activity.findViewById(button).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
		PayDialog dialog = (PayDialog) ShadowDialog.getLatestDialog();
		assertEquals(money, ((TextView) dialog.findViewById(R.id.pay_money)).getText().toString());
		// No confirm button is pressed afterwards: the tests wait only for a toast or a backend
		// change, so entering the password is what submits the payment.
		dialog.editText.setText(password);
	}

	private void waitForToast(final String toast) throws Exception {
		// Compares only the newest toast, so a toast that is quickly followed by another one can
		// be missed.
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void waitForAlert(final String message) throws Exception {
		// getLatestAlertDialog is null until an alert has been shown, and String.valueOf turns the
		// CharSequence message into a String for equals.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void balanceShowsTheStoreItsIconAndRecordsByMonthAndOpensSettlement() throws Exception {
		logIn("1");
		// The store name on the balance screen is read from preferences rather than from the
		// intent.
		PreferenceUtils.setPrefString(org.robolectric.RuntimeEnvironment.getApplication(), "storeName", "清泉洗车店");
		backend.album.put("store/1/store_icon_1.png", Files.readAllBytes(Paths.get("src/main/res/drawable/startlogo.png")));
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), My_Points_Activity.class)
				.putExtra("money", "502.00");
		// The balance text comes from the "money" extra as given, with no reformatting, as the
		// next assertion shows.
		final My_Points_Activity activity = Robolectric.buildActivity(My_Points_Activity.class, intent).setup().get();
		assertEquals("502.00", text(activity, R.id.my_point_userpoint));
		assertEquals("清泉洗车店", text(activity, R.id.my_point_username));
		final ImageView icon = (ImageView) activity.findViewById(R.id.my_point_usericon);
		final ListView list = (ListView) activity.findViewById(R.id.my_point_listview);
		// Six rows means the header plus a first page of five records.
		waitFor(() -> list.getCount() == 6);
		// The icon starts as the placeholder drawable; a different source resource means the store
		// picture stored under the album path has replaced it.
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.my_bg_user_y);
		// Only the first record of a month shows the month label, so row 3 here reads "-" while
		// row 4 opens the next month.
		assertEquals("2015年\n06月|+15.00", row(list, 1, R.id.consumption_record_item_month, R.id.consumption_record_item_money));
		assertEquals("-|+60.00", row(list, 3, R.id.consumption_record_item_month, R.id.consumption_record_item_money));
		assertEquals("2015年\n05月|-40.00", row(list, 4, R.id.consumption_record_item_month, R.id.consumption_record_item_money));

		activity.findViewById(R.id.titlebar_image_right).performClick();
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// checked only once.
		assertEquals(SettlemenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settlementTakesTheAmountOffTheBalanceAndIsListed() throws Exception {
		logIn("1");
		final SettlemenActivity activity = Robolectric.setupActivity(SettlemenActivity.class);
		// The shown balance is 502.00, while the store's stored money is 500; the gap is the
		// points explained in the refusal test.
		waitFor(() -> "502.00".equals(text(activity, R.id.settlement_recharge_balance)));
		assertEquals("13800000001", text(activity, R.id.settlement_recharge_account));
		activity.findViewById(R.id.settlement_recharge_layout3).performClick();
		type(activity, R.id.settlement_recharge_amount, "120");
		pay(activity, R.id.settlement_recharge_btn, "￥120.00", "654321");
		waitForToast("数据提交成功，等待后台处理");
		// The screen closes after a delay that follows the success toast, so the clock is moved on
		// two seconds before checking that it is finishing.
		idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());

		// 500 minus the settled 120 leaves 380 in the store's "monery" field.
		assertEquals(380.0, backend.storeById("1").getDouble("monery"), 0.001);
		JSONObject settlement = backend.list("settlements").getJSONObject(0);
		assertEquals("2|13800000001|120.0", settlement.getString("type") + "|" + settlement.getString("account")
				+ "|" + settlement.getDouble("money"));
		final Consumption_Record_Activity records = Robolectric.setupActivity(Consumption_Record_Activity.class);
		final ListView list = (ListView) records.findViewById(R.id.consumption_record_listView);
		// The list still holds six rows: the new expense comes first and the page size stays five,
		// so it pushes the oldest record off the first page.
		waitFor(() -> list.getCount() == 6);
		assertEquals("您有一笔交易支出...|-120.00", row(list, 1, R.id.consumption_record_item_type, R.id.consumption_record_item_money));
	}

	@Test
	public void settlementRefusesTooMuchOrTooLittleAndAShortBalance() throws Exception {
		logIn("1");
		final SettlemenActivity activity = Robolectric.setupActivity(SettlemenActivity.class);
		waitFor(() -> "502.00".equals(text(activity, R.id.settlement_recharge_balance)));
		// An empty amount is refused before any dialog appears, and an amount of 0 gets the same
		// toast.
		activity.findViewById(R.id.settlement_recharge_btn).performClick();
		assertEquals("请先完善您的信息", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.settlement_recharge_amount, "0");
		activity.findViewById(R.id.settlement_recharge_btn).performClick();
		assertEquals("请先完善您的信息", ShadowToast.getTextOfLatestToast());
		// Cleared so that the next assertion can only pass on a toast raised by typing 600.
		ShadowToast.reset();
		type(activity, R.id.settlement_recharge_amount, "600");
		assertEquals("您输入的金额太多了，账户没这么多钱了呢", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// The button repeats the over-balance check, and no pay dialog is opened, as the null
		// dialog below confirms.
		activity.findViewById(R.id.settlement_recharge_btn).performClick();
		assertEquals("您输入的金额太多了，账户没这么多钱了呢", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());

		// the points count in the balance shown (502.00), but only money can be settled (500)
		type(activity, R.id.settlement_recharge_amount, "501");
		// 501 passes the screen's own check against 502.00, so only the backend can refuse it; it
		// does, leaving 500 and saving no settlement.
		pay(activity, R.id.settlement_recharge_btn, "￥501.00", "654321");
		waitForToast("余额不足");
		assertEquals(500.0, backend.storeById("1").getDouble("monery"), 0.001);
		assertEquals(0, backend.list("settlements").length());
	}

	@Test
	public void settlementTakesADecimalAmountAndEndsItsWaitOnABadReply() throws Exception {
		logIn("1");
		final SettlemenActivity activity = Robolectric.setupActivity(SettlemenActivity.class);
		waitFor(() -> "502.00".equals(text(activity, R.id.settlement_recharge_balance)));
		// A lone decimal point counts as no amount, like an empty field.
		type(activity, R.id.settlement_recharge_amount, ".");
		activity.findViewById(R.id.settlement_recharge_btn).performClick();
		assertEquals("请先完善您的信息", ShadowToast.getTextOfLatestToast());

		// The save endpoint now answers with a body that is not JSON.
		backend.broken.put("/balance/save.do", "not json");
		type(activity, R.id.settlement_recharge_amount, "12.5");
		pay(activity, R.id.settlement_recharge_btn, "￥12.50", "654321");
		waitForToast("服务器异常");
		// After a bad reply the pay dialog must be dismissed, not left waiting.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		backend.broken.remove("/balance/save.do");
		// The amount field still holds 12.5, so the same payment is simply retried.
		pay(activity, R.id.settlement_recharge_btn, "￥12.50", "654321");
		waitForToast("数据提交成功，等待后台处理");
		// 500 minus 12.5 gives 487.5, which shows that the decimal amount reached the backend
		// intact.
		assertEquals(487.5, backend.storeById("1").getDouble("monery"), 0.001);
	}

	@Test
	public void giftOfPointsAndItsHistoryEndTheirWaitOnAFailedOrBadReply() throws Exception {
		logIn("1");
		// Five more gifts for store 1, on consecutive days of one month, on top of the one fixture
		// gift.
		for (int day = 1; day <= 5; day++) {
			backend.list("gifts").put(new JSONObject().put("id", backend.nextId("gifts")).put("storeId", "1")
					.put("phone", "13900000103").put("pont", 10).put("times", "2015-05-0" + day + " 09:00:00"));
		}
		final PresentExpActivity activity = Robolectric.setupActivity(PresentExpActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.presentExp_listView);
		// Header plus a first page of five, out of the six gifts now stored.
		waitFor(() -> list.getCount() == 6);
		backend.broken.put("/give/find.do", "not json");
		activity.onRefresh();
		waitForToast("服务器异常，数据加载失败");
		// An empty reply gives the no-data toast, while a non-JSON reply gave the load-failure
		// toast.
		backend.broken.put("/give/find.do", "");
		activity.onLoad();
		waitForToast("暂无数据");
		backend.broken.remove("/give/find.do");
		activity.onLoad();
		// The load after the failed ones still adds the single remaining gift, so a failed load
		// does not move the page on.
		waitFor(() -> list.getCount() == 7);
		// The last row is the earliest seeded gift; it shares the month of the row above, so its
		// month label is hidden.
		assertEquals("-|13900000103|05-01 09:00|10", row(list, 6, R.id.presentExp_item_month,
				R.id.presentExp_item_userNumber, R.id.presentExp_item_time, R.id.presentExp_item_point));

		type(activity, R.id.presentExp_account, "13900000103");
		type(activity, R.id.presentExp_point, "30");
		// Both a non-JSON and an empty save reply must end in the server-error toast with the
		// dialog closed.
		for (String reply : new String[] { "not json", "" }) {
			ShadowToast.reset();
			backend.broken.put("/give/save.do", reply);
			// 30 points cost ￥3.00, so the price shown is the points divided by ten.
			pay(activity, R.id.presentExp_btn, "￥3.00", "654321");
			waitForToast("服务器异常");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// Neither failed gift took any money from the store.
		assertEquals(500.0, backend.storeById("1").getDouble("monery"), 0.001);
	}

	@Test
	public void giftOfPointsIsPaidAndShowsInTheHistory() throws Exception {
		logIn("1");
		final PresentExpActivity activity = Robolectric.setupActivity(PresentExpActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.presentExp_listView);
		final int[] gift = { R.id.presentExp_item_month, R.id.presentExp_item_userNumber, R.id.presentExp_item_time,
				R.id.presentExp_item_point };
		// The header plus store 1's single fixture gift.
		waitFor(() -> list.getCount() == 2);
		assertEquals("2015年\n06月|13900000102|06-01 09:00|50", row(list, 1, gift));

		type(activity, R.id.presentExp_account, "13900000103");
		type(activity, R.id.presentExp_point, "30");
		pay(activity, R.id.presentExp_btn, "￥3.00", "654321");
		assertEquals("赠送积分", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pay_type)).getText().toString());
		// showedToast searches every toast since the last reset, not only the newest one.
		waitFor(() -> ShadowToast.showedToast("发送成功")); // the history's reload may toast next
		// The member ends on 65 after receiving 30, so the fixture gave them 35.
		assertEquals(65, backend.find("members", "phone", "13900000103").getInt("points"));
		// 500 minus the ￥3.00 paid.
		assertEquals(497.0, backend.storeById("1").getDouble("monery"), 0.001);

		waitFor(() -> list.getCount() == 3);
		// After the reload the new gift is the newest and so comes first, in row 1.
		assertEquals("13900000103|30", row(list, 1, R.id.presentExp_item_userNumber, R.id.presentExp_item_point));
	}

	@Test
	public void giftOfPointsRefusesABadFormAnUnknownAccountAndAShortBalance() throws Exception {
		logIn("3");
		final PresentExpActivity activity = Robolectric.setupActivity(PresentExpActivity.class);
		// Store 3 has no gifts, so the first load ends in the no-data toast.
		waitForToast("暂无数据");
		// A seven-digit account is refused before the points are looked at.
		type(activity, R.id.presentExp_account, "1390000");
		activity.findViewById(R.id.presentExp_btn).performClick();
		assertEquals("请确认您要赠送的账户", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.presentExp_account, "13900000199");
		type(activity, R.id.presentExp_point, "0");
		activity.findViewById(R.id.presentExp_btn).performClick();
		assertEquals("赠送积分不能为0", ShadowToast.getTextOfLatestToast());

		// 100 points cost ￥10.00; the form is valid, so only the backend can reject the unknown
		// account.
		type(activity, R.id.presentExp_point, "100");
		pay(activity, R.id.presentExp_btn, "￥10.00", "654321");
		waitForToast("您赠送账户异常，积分赠送失败");

		type(activity, R.id.presentExp_account, "13900000101");
		type(activity, R.id.presentExp_point, "600");
		// 600 points cost ￥60.00, more than store 3's 50, so the backend refuses and the screen
		// offers a recharge.
		pay(activity, R.id.presentExp_btn, "￥60.00", "654321");
		waitForAlert("您的账户余额不足，马上充值？");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(GoRechargeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Nothing moved: the member keeps 120 points and the store keeps 50.
		assertEquals(120, backend.find("members", "phone", "13900000101").getInt("points"));
		assertEquals(50.0, backend.storeById("3").getDouble("monery"), 0.001);

		// a store without a pay password is sent to set one
		backend.storeById("3").put("payPassword", "");
		// The typed password differs from the one used elsewhere; with no pay password stored, the
		// screen asks for one to be set instead.
		pay(activity, R.id.presentExp_btn, "￥60.00", "123456");
		waitForAlert("您还没有设置支付密码，请先设置支付密码。");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(PassWord_Pay_Reset_Activity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void transactionRecordsArePagedAndOpenTheirDetail() throws Exception {
		logIn("1");
		final Consumption_Record_Activity activity = Robolectric.setupActivity(Consumption_Record_Activity.class);
		final ListView list = (ListView) activity.findViewById(R.id.consumption_record_listView);
		waitFor(() -> list.getCount() == 6);
		// Each record row shows the month label on the first record of a month, a shortened type,
		// the time, the prefixed order id and a signed amount.
		assertEquals("2015年\n06月|您有一笔交易收入...|06-05 16:30|订单编号：XF201506051630006|+15.00", row(list, 1, RECORD));
		assertEquals("-|您有一笔交易支出...|06-03 12:00|订单编号：HB201506031200005|-10.00", row(list, 2, RECORD));
		assertEquals("2015年\n05月|您有一笔交易支出...|05-30 18:00|订单编号：JS201505301800003|-40.00", row(list, 4, RECORD));
		activity.onLoad();
		// The second page holds one record, giving 7 rows.
		waitFor(() -> list.getCount() == 7);
		assertEquals("-|您有一笔交易收入...|05-08 09:31|订单编号：XF201505080931001|+35.00", row(list, 6, RECORD));
		activity.onLoad();
		// A further load finds nothing and says so in a toast instead of adding rows.
		waitFor(() -> "没有更多的数据加载".equals(ShadowToast.getTextOfLatestToast()));

		// The item position counts the header, like row(), so position 2 opens the record read at
		// row 2 above.
		list.performItemClick(null, 2, 0);
		ConsumptionInfomationActivity detail = Robolectric.buildActivity(ConsumptionInfomationActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("-10.00", text(detail, R.id.consumption_record_info_money));
		assertEquals("HB201506031200005", text(detail, R.id.consumption_record_info_orderID));
		assertEquals("2015-06-03 12:00:00", text(detail, R.id.consumption_record_info_time));
		assertEquals("在线支付", text(detail, R.id.consumption_record_info_method));
		// An advertising expense shows the first detail block and hides the second.
		assertEquals("红包广告", text(detail, R.id.consumption_record_info_layout1_text));
		assertEquals(View.GONE, detail.findViewById(R.id.consumption_record_info_layout2).getVisibility());

		list.performItemClick(null, 3, 0);
		detail = Robolectric.buildActivity(ConsumptionInfomationActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("+60.00", text(detail, R.id.consumption_record_info_money));
		// Income from a user shows the second block, naming the user's phone, and hides the first.
		assertEquals("用户 13900000101", text(detail, R.id.consumption_record_info_layout2_from));
		assertEquals(View.GONE, detail.findViewById(R.id.consumption_record_info_layout1).getVisibility());
	}

	@Test
	public void recordsKeepTheirPageAndEndTheirWaitOnAFailedOrBadReply() throws Exception {
		logIn("1");
		final Consumption_Record_Activity activity = Robolectric.setupActivity(Consumption_Record_Activity.class);
		final ListView list = (ListView) activity.findViewById(R.id.consumption_record_listView);
		waitFor(() -> list.getCount() == 6);
		// An empty reply from the records endpoint gives the network-error toast.
		backend.broken.put("/spl/find.do", "");
		activity.onLoad();
		waitForToast("网络异常");
		backend.broken.remove("/spl/find.do");
		activity.onLoad();
		// The retry still loads the second page, so the failed load did not skip it.
		waitFor(() -> list.getCount() == 7);

		backend.broken.put("/spl/find.do", "not json");
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), My_Points_Activity.class)
				.putExtra("money", "502.00");
		Robolectric.buildActivity(My_Points_Activity.class, intent).setup().get();
		// The balance screen loads its records from the same endpoint, so the broken reply makes
		// it show the load-failure toast.
		waitForToast("服务器异常，数据加载失败");
	}

	@Test
	public void violationQueryListsTheCarsViolationsInTheCity() throws Exception {
		// The violation lookup is pointed at the test backend through a system property.
		System.setProperty("violation.server", backend.address());
		try {
			violationQuery();
		} finally {
			// Cleared in finally, so a failed assertion does not leave the property set for later
			// tests.
			System.clearProperty("violation.server");
		}
	}

	private void violationQuery() throws Exception {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.btn_cpsz).performClick();
		// The prefix picker is a list dialog opened by the click just above.
		pick("豫");
		type(activity, R.id.chepai_number, "a12345");
		type(activity, R.id.engine_number, "E52801");
		type(activity, R.id.chejia_number, "LSVAB12");
		activity.findViewById(R.id.btn_query).performClick();
		// The result views exist only after the reply arrives, so the test waits for the list to
		// be found.
		waitFor(() -> activity.findViewById(R.id.result_list) != null);
		// The lowercase plate typed above is shown in upper case, after the chosen prefix and
		// followed by the city and the count.
		assertEquals("豫A12345  郑州  共2条违章", text(activity, R.id.result_title));
		ListView list = (ListView) activity.findViewById(R.id.result_list);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2015-06-02 08:31:00", ((TextView) row.findViewById(R.id.wz_time)).getText().toString());
		assertEquals("金水路与花园路交叉口", ((TextView) row.findViewById(R.id.wz_addr)).getText().toString());
		assertEquals("驾驶机动车违反道路交通信号灯通行", ((TextView) row.findViewById(R.id.wz_info)).getText().toString());
		assertEquals("罚款200元  扣6分", ((TextView) row.findViewById(R.id.wz_money)).getText().toString());
		// The no-result view is hidden when there are violations.
		assertEquals(View.GONE, activity.findViewById(R.id.result_null).getVisibility());
	}

	@Test
	public void violationQueryRefusesAnEmptyPlateAWrongCarAndShowsNone() throws Exception {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.btn_query).performClick();
		// An empty plate is refused at once, before any request.
		assertEquals("请输入车牌号码", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.chepai_number, "A12345");
		type(activity, R.id.engine_number, "E00000");
		type(activity, R.id.chejia_number, "LSVAB12");
		activity.findViewById(R.id.btn_query).performClick();
		// The wrong engine number makes the lookup report that the car details do not match.
		waitFor(() -> "车辆信息不符，请核对车牌、发动机号和车架号".equals(ShadowToast.getTextOfLatestToast()));

		activity.findViewById(R.id.cx_city).performClick();
		pick("开封");
		type(activity, R.id.engine_number, "E52801");
		activity.findViewById(R.id.btn_query).performClick();
		// After switching city the correct engine number is accepted, and a city with no
		// violations shows the empty view with a count of zero.
		waitFor(() -> activity.findViewById(R.id.result_null) != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.result_null).getVisibility());
		assertEquals("豫A12345  开封  共0条违章", text(activity, R.id.result_title));
	}
}
