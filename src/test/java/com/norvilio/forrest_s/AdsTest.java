/*
 * Robolectric tests that drive the store's advertising screens against the `backend` fixture, then
 * check both what each screen shows and what the backend recorded. The screens covered are red
 * packet, quiz ad, region check, bidding, free ad, won-slot editor, ad records and ad revenue. The
 * private helpers stand in for the user: choosing a picture through popup, gallery and crop;
 * typing the pay password; making a bid; accepting the recharge prompt. A test usually calls
 * `logIn`, builds an activity, acts, then polls with `waitFor` until a toast or text appears
 * before asserting. It ends by reading backend lists and the store's `monery` balance. `post` and
 * `bidding` write the prefs that the screen before would leave, so they must run before the
 * activity that reads them is created.
 */
package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.entity.SpinerInfo;
import com.norvilio.forrest_s.view.HorizontalListView;
import com.norvilio.forrest_s.view.PayDialog;
import com.norvilio.forrest_s.view.SelectPicPopuWindow;
import com.norvilio.forrest_s.view.ZoomImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * `logIn`, `backend`, `waitFor`, `idle` and `idleFor` are not declared here, so they come from
 * `ScreenTest`; every test relies on that shared fixture and its seeded stores, slots and records.
 */
public class AdsTest extends ScreenTest {

	/**
	 * Reads the shown text of a view in the activity; a missing id or a view that is not a
	 * `TextView` fails the test with an exception rather than an assertion.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Same as the activity variant, but searches inside a single row view taken from an adapter.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * A blank in-memory bitmap; it serves as the crop result and, compressed to PNG, as album
	 * bytes for the record list.
	 */
	private static Bitmap picture() {
		return Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Passes no child view and reuses the position as the item id, so only the position reaches
	 * the screen's item listener.
	 */
	private static void tap(AdapterView<?> view, int position) {
		view.performItemClick(null, position, position);
	}

	/** The picker the screen opens: "相册", a picture from the gallery, then the cropped picture. */
	private static void pickPicture(Activity activity) {
		// Each `getNextStartedActivity` consumes one started intent, so the three checks must run
		// in exactly this order: popup, gallery, crop.
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectPicPopuWindow.class.getName(), popup.getComponent().getClassName());
		// The popup is answered with `PICK_PHOTO` as its result code rather than `RESULT_OK`; that
		// code is what makes the screen open the gallery next.
		shadowOf(activity).receiveResult(popup, SelectPicPopuWindow.PICK_PHOTO, null);
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cropped picture comes back as the `data` extra, the form the crop action returns.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
	}

	/** What the screen before stores in the prefs: the server's answer to a call of the store. */
	private String post(String path, String prefKey) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Sends the logged-in store's id as `storeIds`, reading it from the `storeID` pref; it
		// falls back to an empty string if that pref is missing.
		params.put("storeIds", PreferenceUtils.getPrefString(RuntimeEnvironment.getApplication(), "storeID", ""));
		String reply = UploadUtil.post(ConectionURL.HTTP + ConectionURL.urlStr + path, params, null);
		// The raw reply is stored unparsed under `prefKey`; `BiddingADEditActivity` is created
		// only after this, so it finds the stored reply.
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), prefKey, reply);
		return reply;
	}

	/** The pay dialog the screen opens: its amount, then the pay password typed in. */
	private static String pay(String password) {
		// Runs pending work first so that the pay dialog has actually been shown before it is
		// fetched as the latest dialog.
		idle();
		PayDialog dialog = (PayDialog) ShadowDialog.getLatestDialog();
		// The amount is read before the password is typed, so callers see what the dialog asked
		// for even if typing closes it.
		String amount = ((TextView) dialog.findViewById(R.id.pay_money)).getText().toString();
		// No confirm button is pressed; callers go straight to waiting for the result of the
		// payment.
		dialog.editText.setText(password);
		return amount;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The bid dialog: the offer typed in and sent. */
	private static void offer(Activity activity, String money) {
		// Opens the bid dialog; range and current-offer checks answer with a toast right after the
		// sure click, which is why callers assert those toasts without waiting.
		activity.findViewById(R.id.bidding_bidsNow).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_biddin_money)).setText(money);
		dialog.findViewById(R.id.dialog_biddin_sure).performClick();
	}

	/** BiddingADActivity on the area's slots, as the region check leaves them. */
	private BiddingADActivity bidding() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// The area is encrypted with `DESHelper` before posting, the same way the region check
		// sends it.
		params.put("area", DESHelper.getInstense().encrypt("河南省郑州市金水区"));
		// Stores the biddability reply under `BiddingIssue` as the region screen does;
		// `regionCheckOpensTheBiddingOfTheChosenArea` shows that pref holding state 1 for this
		// area.
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "BiddingIssue", UploadUtil.post(
				ConectionURL.HTTP + ConectionURL.urlStr + ConectionURL.biddingIsBiddablePath, params, null));
		final BiddingADActivity activity = Robolectric.buildActivity(BiddingADActivity.class,
				new Intent().putExtra("areas", "河南省郑州市金水区")).setup().get();
		// The first page's data arrives asynchronously; its seeded single bid makes "1人出价" the
		// sign that the screen has loaded.
		waitFor(() -> "1人出价".equals(text(activity, R.id.bidding_bidsNumber_text)));
		return activity;
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null while no alert dialog exists, so it can be polled inside `waitFor` before
		// any dialog appears.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The recharge dialog that a short balance brings, and its way to the recharge screen. */
	private void recharge(Activity activity) throws Exception {
		// Waits for the short-balance prompt, accepts it and checks that the recharge screen is
		// started instead of any payment.
		waitFor(() -> "您的账户余额不足，马上充值？".equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(GoRechargeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void redPacketIsPaidFromTheBalanceAndSent() throws Exception {
		logIn("1");
		Send_Packet_Activity activity = Robolectric.buildActivity(Send_Packet_Activity.class,
				new Intent().putExtra("redMoney", "1000")).setup().get();
		// The `redMoney` extra is shown as is; `pay` later reads "￥10.00" for it, so 1000 here
		// corresponds to 10.00 of balance.
		assertEquals("1000", text(activity, R.id.send_package_pay_money));
		activity.findViewById(R.id.titlebar_image_right).performClick();
		// The right title-bar image opens the explanation screen; that intent is consumed here so
		// it does not get in the way of later checks.
		assertEquals(ExplainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		type(activity, R.id.send_package_explain, "新店开业，洗车送积分");
		// The counter shows the typed length over a limit of 40: "新店开业，洗车送积分" is 10 characters.
		assertEquals("10/40", text(activity, R.id.send_package_text_count));
		activity.findViewById(R.id.send_package_btn_send).performClick();
		assertEquals("￥10.00", pay("654321"));
		waitFor(() -> "发送成功".equals(toast()));
		// The seeded balance of 500.0 minus the 10.00 paid gives 490.0.
		assertEquals(490.0, backend.storeById("1").getDouble("monery"), 0.001);
		JSONArray packets = backend.list("redPackets");
		JSONObject packet = packets.getJSONObject(packets.length() - 1);
		assertEquals("新店开业，洗车送积分", packet.getString("content"));
		// The packet keeps the full 1000 as `sum_money`, split into 10 portions.
		assertEquals(1000, packet.getInt("sum_money"));
		assertEquals(10, packet.getInt("num"));
		// The screen closes itself about a second after success, so the clock is advanced before
		// checking `isFinishing`.
		idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quizAdIsCheckedInOrderThenPaidAndPublished() throws Exception {
		logIn("1");
		AnswerQuestion_AD_Activity activity = Robolectric.setupActivity(AnswerQuestion_AD_Activity.class);
		// Each row is {field id, text to type, toast expected after pressing publish}. Rows are
		// cumulative, so together they trace the order of the validation checks. A null text only
		// presses publish. A field may appear twice so that a rejected value such as "0" is
		// replaced by a valid one.
		Object[][] steps = {
				{ 0, null, "请输入标题" },
				{ R.id.answer_q_edit_title, "你知道吗", "请输入问题" },
				{ R.id.answer_q_edit_question, "本店洗一次车要多久？", "请完善选项" },
				{ R.id.answer_q_edit_answer1, "5分钟", "请完善选项" },
				{ R.id.answer_q_edit_answer2, "15分钟", "请完善选项" },
				{ R.id.answer_q_edit_answer3, "30分钟", "请完善选项" },
				{ R.id.answer_q_edit_answer4, "1小时", "请设置正确答案" },
				{ R.id.answer_q_edit_correct, "b", "积分不能为空" },
				{ R.id.answer_q_edit_point, "0", "积分不能为0" },
				{ R.id.answer_q_edit_point, "50", "请设置人数上限" },
				{ R.id.answer_q_edit_people, "0", "人数上限不能为0" },
				{ R.id.answer_q_edit_people, "10", "请确保总次数大于每日答题人数上限" },
				{ R.id.answer_q_edit_count, "5", "请确保总次数大于每日答题人数上限" } };
		for (Object[] step : steps) {
			if (step[1] != null) {
				type(activity, (Integer) step[0], (String) step[1]);
			}
			activity.findViewById(R.id.answer_q_btn_publish).performClick();
			assertEquals(step[2], toast());
		}
		type(activity, R.id.answer_q_edit_context, "答对送积分");
		// The content counter reads 5 of 200 for "答对送积分".
		assertEquals("5/200", text(activity, R.id.store_info_count));
		// Grid position 0 starts the picture picker while no picture has been added yet.
		tap((AdapterView<?>) activity.findViewById(R.id.answer_q_gridview), 0);
		pickPicture(activity);
		type(activity, R.id.answer_q_edit_count, "20");
		// The points to pay are points times total count: 50 × 20 = 1000, which the pay dialog
		// shows as ￥10.00.
		assertEquals("1000", text(activity, R.id.answer_q_pay_money));
		activity.findViewById(R.id.answer_q_btn_publish).performClick();
		assertEquals("￥10.00", pay("654321"));
		waitFor(() -> "发送成功".equals(toast()));
		assertEquals(490.0, backend.storeById("1").getDouble("monery"), 0.001);
		JSONObject quiz = backend.list("questions").getJSONObject(0);
		assertEquals("1", quiz.getString("storeId"));
		// The correct answer was typed as lowercase "b" and is stored uppercased.
		assertEquals("B", quiz.getString("answer"));
		assertEquals(50, quiz.getInt("integral"));
		// `dayCount` carries the per-day people limit of 10, while `count` holds the total of 20.
		assertEquals(10, quiz.getInt("dayCount"));
		assertEquals(20, quiz.getInt("count"));
		assertEquals(1, quiz.getJSONArray("photos").length());
		// The uploaded picture is filed under "question/<storeId>/<photo>".
		assertNotNull(backend.album.get("question/1/" + quiz.getString("photo")));
	}

	@Test
	public void regionCheckOpensTheBiddingOfTheChosenArea() throws Exception {
		logIn("1");
		final GetProvice_Activity activity = Robolectric.setupActivity(GetProvice_Activity.class);
		final Spinner province = (Spinner) activity.findViewById(R.id.spinner1);
		final Spinner city = (Spinner) activity.findViewById(R.id.spinner2);
		final Spinner area = (Spinner) activity.findViewById(R.id.spinner3);
		// The area spinner fills only after province and city finish loading; "长沙市" as the
		// selected city marks the end of the default load.
		waitFor(() -> area.getAdapter().getCount() > 0
				&& "长沙市".equals(((SpinerInfo) city.getSelectedItem()).getName()));
		// Index 15 in the province list leads, in the fixture, to "郑州市" with four areas; area
		// index 3 then gives the "金水区" that the bidding intent carries.
		province.setSelection(15);
		waitFor(() -> "郑州市".equals(((SpinerInfo) city.getSelectedItem()).getName())
				&& area.getAdapter().getCount() == 4);
		area.setSelection(3);
		idle();
		activity.findViewById(R.id.dialog_getprovince_confirm).performClick();
		// Confirming posts the region check; the next screen starts only after the reply, so the
		// test waits for a started intent before asserting anything.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(activity.isFinishing());
		Intent bidding = shadowOf(activity).getNextStartedActivity();
		assertEquals(BiddingADActivity.class.getName(), bidding.getComponent().getClassName());
		assertEquals("河南省郑州市金水区", bidding.getStringExtra("areas"));
		assertTrue(PreferenceUtils.getPrefString(activity, "BiddingIssue", "").contains("\"state\":\"1\""));
	}

	@Test
	public void biddingOnAnOpenPageHoldsTheOfferAndShowsIt() throws Exception {
		logIn("1");
		BiddingADActivity activity = bidding();
		HorizontalListView tabs = (HorizontalListView) activity.findViewById(R.id.biddingAD_listView);
		// Eight slot tabs, from "首页第一页" to "惊喜第四页"; each adapter item is a String array whose
		// element 0 is the tab name.
		assertEquals(8, tabs.getAdapter().getCount());
		assertEquals("首页第一页", ((String[]) tabs.getAdapter().getItem(0))[0]);
		assertEquals("惊喜第四页", ((String[]) tabs.getAdapter().getItem(7))[0]);
		assertEquals("￥150", text(activity, R.id.bidding_currentlyOffer_text));
		assertEquals("100~500", text(activity, R.id.bidding_priceRange_text));

		// 600 is above the "100~500" range, and 150 only equals the current offer, so both are
		// rejected locally before any payment.
		offer(activity, "600");
		assertEquals("请按价格区间出价", toast());
		offer(activity, "150");
		assertEquals("你的出价必须高于当前出价", toast());
		offer(activity, "200");
		// A valid offer of 200 opens the pay dialog for "￥200.00".
		assertEquals("￥200.00", pay("654321"));
		waitFor(() -> "2人出价".equals(text(activity, R.id.bidding_bidsNumber_text)));
		assertEquals("发送成功", toast());
		assertEquals("￥200", text(activity, R.id.bidding_currentlyOffer_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bidding_state).getVisibility());
		HorizontalListView bids = (HorizontalListView) activity.findViewById(R.id.biddingAD_listView_list);
		assertEquals("清泉洗车店", text(bids.getAdapter().getView(0, null, bids), R.id.bidding_list_userName));
		assertEquals("暂时领先", text(bids.getAdapter().getView(0, null, bids), R.id.bidding_list_state));
		// Balance 500 − 200 = 300. The stored bid money is 20000, the offer times 100.
		assertEquals(300.0, backend.storeById("1").getDouble("monery"), 0.001);
		JSONArray all = backend.list("bids");
		JSONObject mine = all.getJSONObject(all.length() - 1);
		assertEquals("1", mine.getString("storeId"));
		assertEquals(1, mine.getInt("slotId"));
		assertEquals(20000, mine.getInt("money"));
	}

	private static void fillQuiz(Activity activity) {
		// `ids` and `values` pair up by index. The values pass every quiz check and cost 50 × 20 =
		// 1000 points, which is 10.00 of balance.
		int[] ids = { R.id.answer_q_edit_title, R.id.answer_q_edit_question, R.id.answer_q_edit_answer1,
				R.id.answer_q_edit_answer2, R.id.answer_q_edit_answer3, R.id.answer_q_edit_answer4,
				R.id.answer_q_edit_correct, R.id.answer_q_edit_point, R.id.answer_q_edit_people,
				R.id.answer_q_edit_count };
		String[] values = { "问答", "问题", "甲", "乙", "丙", "丁", "A", "50", "10", "20" };
		for (int i = 0; i < ids.length; i++) {
			type(activity, ids[i], values[i]);
		}
	}

	@Test
	public void aShortBalanceOffersARechargeAndAMissingPayPasswordItsSetting() throws Exception {
		logIn("1");
		// A balance of 5.0 is below both the 10.00 packet and quiz price and the 200 bid, so each
		// screen must answer with the recharge prompt.
		backend.storeById("1").put("monery", 5.0);
		Send_Packet_Activity packet = Robolectric.buildActivity(Send_Packet_Activity.class,
				new Intent().putExtra("redMoney", "1000")).setup().get();
		packet.findViewById(R.id.send_package_btn_send).performClick();
		pay("654321");
		recharge(packet);

		AnswerQuestion_AD_Activity quiz = Robolectric.setupActivity(AnswerQuestion_AD_Activity.class);
		fillQuiz(quiz);
		quiz.findViewById(R.id.answer_q_btn_publish).performClick();
		pay("654321");
		recharge(quiz);

		BiddingADActivity bidding = bidding();
		offer(bidding, "200");
		pay("654321");
		recharge(bidding);
		// None of the three attempts was charged, and no quiz was saved.
		assertEquals(5.0, backend.storeById("1").getDouble("monery"), 0.001);
		assertEquals(0, backend.list("questions").length());

		// Store "2" has no pay password, so typing any password leads to the prompt to set one and
		// then to the reset screen.
		logIn("2");
		Send_Packet_Activity noPassword = Robolectric.buildActivity(Send_Packet_Activity.class,
				new Intent().putExtra("redMoney", "500")).setup().get();
		noPassword.findViewById(R.id.send_package_btn_send).performClick();
		pay("123456");
		assertEquals("您还没有设置支付密码，请先设置支付密码。", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(PassWord_Pay_Reset_Activity.class.getName(),
				shadowOf(noPassword).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void biddingIsRefusedOutsideTheOpenPagesWhenOutbidOrWhenBiddingElsewhere() throws Exception {
		logIn("1");
		// Confirming the default region without changing it is refused by the server; the screen
		// shows a message and stays open.
		GetProvice_Activity region = Robolectric.setupActivity(GetProvice_Activity.class);
		final Spinner area = (Spinner) region.findViewById(R.id.spinner3);
		waitFor(() -> area.getSelectedItem() != null);
		region.findViewById(R.id.dialog_getprovince_confirm).performClick();
		waitFor(() -> "你当前的地区暂不支持此功能".equals(message()));
		assertFalse(region.isFinishing());

		final BiddingADActivity activity = bidding();
		// A rival bid of 25000 (250.00) on slot 1 goes straight into the backend. The screen still
		// shows 150, so an offer of 200 passes the local checks, and the server then rejects it
		// with "出价异常，竞价失败".
		backend.list("bids").put(new JSONObject().put("id", 9).put("slotId", 1).put("storeId", "3").put("money", 25000));
		offer(activity, "200");
		pay("654321");
		waitFor(() -> "出价异常，竞价失败".equals(toast()));
		// 260 beats the rival's 250, so the bid is accepted and the count becomes three bidders.
		offer(activity, "260");
		pay("654321");
		waitFor(() -> "3人出价".equals(text(activity, R.id.bidding_bidsNumber_text)));

		HorizontalListView tabs = (HorizontalListView) activity.findViewById(R.id.biddingAD_listView);
		final TextView current = (TextView) activity.findViewById(R.id.bidding_currentlyOffer_text);
		// Clearing the offer text before switching tabs lets `waitFor` notice the new page's value
		// instead of the old one.
		current.setText("");
		tap(tabs, 1);
		waitFor(() -> "￥0".equals(current.getText().toString()));
		// The second page shows ￥0, yet the offer is refused because this store already holds a
		// bid on "首页第一页".
		offer(activity, "150");
		pay("654321");
		waitFor(() -> "您已在首页第一页参与竞拍，请勿重复竞拍".equals(toast()));

		// Pages 3 and 7 (tab indexes 2 and 6) accept no bids; pressing bid on them answers at once
		// with a toast.
		for (int page : new int[] { 3, 7 }) {
			current.setText("");
			tap(tabs, page - 1);
			waitFor(() -> current.getText().length() > 0);
			activity.findViewById(R.id.bidding_bidsNow).performClick();
			assertEquals("当前广告位不能竞价", toast());
		}
		// The last tab loaded is page 7, whose current offer is 500 and whose stamp is shown.
		assertEquals("￥500", current.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bidding_state).getVisibility());
		// Only the accepted 260 was charged: 500 − 260 = 240. The refused 200 and 150 cost
		// nothing.
		assertEquals(240.0, backend.storeById("1").getDouble("monery"), 0.001);
	}

	@Test
	public void freeAdIsSentWithItsPicturesOncePerWaitingTime() throws Exception {
		logIn("1");
		Free_AD_Activity activity = Robolectric.buildActivity(Free_AD_Activity.class,
				new Intent().putExtra("viewType", 1)).setup().get();
		assertEquals("免费发布", text(activity, R.id.free_ad_publish));
		activity.findViewById(R.id.free_ad_publish).performClick();
		assertEquals("请输入广告标题！", toast());

		((EditText) activity.findViewById(R.id.free_ad_edit1)).setText("洗车打八折");
		((EditText) activity.findViewById(R.id.free_ad_edit2)).setText("本周内有效");
		// The counter follows the content field only: "本周内有效" is 5 characters of 140.
		assertEquals("5/140", text(activity, R.id.free_ad_count));
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.free_ad_gridView);
		// The last grid cell is the add cell, so each round taps the last position and picks one
		// picture.
		for (int i = 0; i < 9; i++) {
			tap(grid, grid.getAdapter().getCount() - 1);
			pickPicture(activity);
		}
		// Nine pictures plus the add cell make 10 cells; tapping position 9 then reports that the
		// limit of nine is reached.
		assertEquals(10, grid.getAdapter().getCount());
		tap(grid, 9);
		assertEquals("图片数9张已满", toast());

		activity.findViewById(R.id.free_ad_publish).performClick();
		waitFor(() -> "发送成功".equals(toast()));
		JSONArray ads = backend.list("freeAds");
		JSONObject ad = ads.getJSONObject(ads.length() - 1);
		assertEquals("1", ad.getString("storeId"));
		assertEquals("洗车打八折", ad.getString("title"));
		assertEquals("本周内有效", ad.getString("content"));
		assertEquals(9, ad.getJSONArray("photos").length());
		// Free ad pictures are filed under "advertising/<storeId>/<photo>".
		assertNotNull(backend.album.get("advertising/1/" + ad.getString("photo")));
		idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());

		Free_AD_Activity again = Robolectric.buildActivity(Free_AD_Activity.class,
				new Intent().putExtra("viewType", 1)).setup().get();
		((EditText) again.findViewById(R.id.free_ad_edit1)).setText("再来一条");
		again.findViewById(R.id.free_ad_publish).performClick();
		// A second free ad from the same store is refused with the seconds since the last one; the
		// exact number varies, so only the start and end of the toast are checked.
		waitFor(() -> toast().startsWith("您已在"));
		assertTrue(toast(), toast().endsWith("秒前发布过免费广告，请稍后再发布！！"));
		assertEquals(ads.length(), backend.list("freeAds").length());
	}

	@Test
	public void wonSlotGetsItsArtworkThenTheEditorCloses() throws Exception {
		logIn("1");
		// The reply to the won-bid query is stored as `bidId`; the editor reads it to show the won
		// slot, "首页第三页" in "河南省郑州市金水区".
		post(ConectionURL.biddingIsSuccessPath, "bidId");
		BiddingADEditActivity activity = Robolectric.setupActivity(BiddingADEditActivity.class);
		assertEquals("您当前正在编辑的页面是\n河南省郑州市金水区\n首页第三页", text(activity, R.id.bidding_ad_area));
		activity.findViewById(R.id.bidding_ad_publish).performClick();
		assertEquals("请先添加图片", toast());

		activity.findViewById(R.id.bidding_view).performClick();
		pickPicture(activity);
		activity.findViewById(R.id.bidding_ad_publish).performClick();
		waitFor(() -> "暂无其他广告页面需要编辑，页面将在两秒后关闭".equals(toast()));
		// The artwork is saved to slot 3 as "3_biddingAD.jpg" and filed under "bidAd/1/".
		assertEquals("3_biddingAD.jpg", backend.find("bidSlots", "id", "3").getString("photo"));
		assertNotNull(backend.album.get("bidAd/1/3_biddingAD.jpg"));
		assertEquals(2, backend.list("bidAds").length());
		// With no other won page left to edit, the screen closes about two seconds after the
		// toast.
		idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adRecordsCountAndListEachKindPageByPageWithTheirPictures() throws Exception {
		logIn("1");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture().compress(Bitmap.CompressFormat.PNG, 100, png);
		// Seeds the album with a real PNG for the free ad picture, so the later click on that
		// record has an image to zoom.
		backend.album.put("advertising/1/1_freeADCut.jpg", png.toByteArray());
		ADRecordActivity activity = Robolectric.setupActivity(ADRecordActivity.class);
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.ad_record_gird);
		final ListView list = (ListView) activity.findViewById(R.id.ad_record_list);
		// Row 0 of the list is a header, so six rows on the first load hold the five newest of the
		// six red packets; the seventh row appears only after `onLoad`.
		waitFor(() -> "6".equals(text(grid.getAdapter().getView(0, null, grid), R.id.ad_record_grid_currentNum))
				&& list.getAdapter().getCount() == 6);
		// Record counts per kind, in grid order; the fourth kind has none.
		String[] counts = { "6", "1", "1", "0" };
		for (int i = 0; i < 4; i++) {
			assertEquals(counts[i], text(grid.getAdapter().getView(i, null, grid), R.id.ad_record_grid_currentNum));
		}
		assertEquals("红包广告", text(activity, R.id.ad_record_title));
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals("送出红包至【郑州市金水区】", text(newest, R.id.timeline_outline));
		// The detail line combines the portion count (10), the total points (1000) and how many
		// portions were claimed (1).
		assertEquals("共发放10份\n共1000积分\n已领取1份", text(newest, R.id.timeline_detail_text));
		assertEquals("18日", text(newest, R.id.timeline_day));

		activity.onLoad();
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertEquals("加载数据成功", toast());
		assertEquals("2025年\n11月", text(list.getAdapter().getView(6, null, list), R.id.timeline_month));
		activity.onLoad();
		// A second `onLoad` finds no more records and says so.
		waitFor(() -> "没有更多的数据加载".equals(toast()));

		tap(grid, 2);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("参与竞价并获得广告位【首页第二页河南省郑州市金水区】",
				text(list.getAdapter().getView(1, null, list), R.id.timeline_outline));

		tap(grid, 1);
		waitFor(() -> list.getAdapter().getCount() == 2
				&& "发布免费广告【夏季洗车八折】".equals(text(list.getAdapter().getView(1, null, list), R.id.timeline_outline)));
		assertEquals("免费广告", text(activity, R.id.ad_record_title));
		list.performItemClick(null, 1, 1);
		// The picture may still be loading when the first click lands, so the click is repeated
		// until the zoom dialog appears.
		waitFor(() -> {
			if (ShadowAlertDialog.getLatestAlertDialog() == null) {
				list.performItemClick(null, 1, 1);
			}
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		ZoomImageView zoom = (ZoomImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertNotNull(zoom.getDrawable());
	}

	@Test
	public void adRevenueShowsTheTotalAndThePayersPageByPage() throws Exception {
		logIn("1");
		ADRevenueActivity activity = Robolectric.setupActivity(ADRevenueActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.adrevenue_listView);
		// Waits for both the revenue total and the first page of payers; the list holds a header
		// row plus five payers.
		waitFor(() -> "21.55".equals(text(activity, R.id.adrevenue_money)) && list.getAdapter().getCount() == 6);
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals("用户:134****4444", text(newest, R.id.adrevenue_phone_l));
		assertEquals("3.00", text(newest, R.id.adrevenue_money_l));

		activity.onLoad();
		waitFor(() -> list.getAdapter().getCount() == 7);
		View oldest = list.getAdapter().getView(6, null, list);
		assertEquals("用户:139****5678", text(oldest, R.id.adrevenue_phone_l));
		assertEquals("5.05", text(oldest, R.id.adrevenue_money_l));
		// The fixture's payer at position 4 is shown with an all-zero masked number.
		assertEquals("用户:000****0000", text(list.getAdapter().getView(4, null, list), R.id.adrevenue_phone_l));
	}

	@Test
	public void adRecordsSayWhenThereAreNoneOrTheServerIsAway() throws Exception {
		logIn("1");
		ADRecordActivity activity = Robolectric.setupActivity(ADRecordActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.ad_record_list);
		waitFor(() -> list.getAdapter().getCount() == 6);
		// Grid position 3 is the kind with no records; the list drops back to its header row alone
		// and says there is no data.
		tap((AdapterView<?>) activity.findViewById(R.id.ad_record_gird), 3);
		waitFor(() -> "暂无数据".equals(toast()));
		assertEquals(1, list.getAdapter().getCount());

		String server = ConectionURL.urlStr;
		// `urlStr` is a static shared by all tests; pointing it at port 1 on localhost makes the
		// connection fail. The `finally` block restores it even if the wait times out.
		ConectionURL.urlStr = "127.0.0.1:1/Forrest_H";
		try {
			activity.onRefresh();
			waitFor(() -> "连接异常".equals(toast()));
		} finally {
			ConectionURL.urlStr = server;
		}
	}

	/** The failure toast comes and the progress dialog of the request is gone. */
	private static void failed(String message) throws Exception {
		// The toast is reset after each check so that a repeat of the same message can be told
		// apart from the previous one.
		waitFor(() -> message.equals(toast()));
		// The latest dialog is the request's progress dialog, which must be dismissed when a
		// request fails.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
	}

	@Test
	public void aBrokenReplyClosesTheProgressDialogWithTheFailureToast() throws Exception {
		logIn("1");
		Send_Packet_Activity packet = Robolectric.buildActivity(Send_Packet_Activity.class,
				new Intent().putExtra("redMoney", "1000")).setup().get();
		// `backend.broken` makes a path answer with the given raw body. Both unparsable text and
		// an empty body must end in "服务器异常" with the progress dialog closed.
		for (String reply : new String[] { "not json", "" }) {
			backend.broken.put(ConectionURL.redSavePath, reply);
			packet.findViewById(R.id.send_package_btn_send).performClick();
			pay("654321");
			failed("服务器异常");
		}

		post(ConectionURL.biddingIsSuccessPath, "bidId");
		BiddingADEditActivity edit = Robolectric.setupActivity(BiddingADEditActivity.class);
		edit.findViewById(R.id.bidding_view).performClick();
		pickPicture(edit);
		backend.broken.put(ConectionURL.biddingADSavePath, "not json");
		edit.findViewById(R.id.bidding_ad_publish).performClick();
		failed("服务器异常");

		BiddingADActivity bidding = bidding();
		backend.broken.put(ConectionURL.biddingPath, "not json");
		offer(bidding, "200");
		pay("654321");
		failed("服务器异常");
		// None of the failed requests touched the seeded 500.0 balance.
		assertEquals(500.0, backend.storeById("1").getDouble("monery"), 0.001);
	}

	@Test
	public void quizTextWithQuotesBackslashesAndLineBreaksIsSentAsTyped() throws Exception {
		logIn("1");
		AnswerQuestion_AD_Activity activity = Robolectric.setupActivity(AnswerQuestion_AD_Activity.class);
		fillQuiz(activity);
		// Quotes, backslashes and line breaks overwrite the filled quiz fields and must reach the
		// backend unchanged.
		type(activity, R.id.answer_q_edit_title, "他说\"好\"");
		type(activity, R.id.answer_q_edit_context, "第一行\n C:\\洗车");
		type(activity, R.id.answer_q_edit_answer1, "\\");
		activity.findViewById(R.id.answer_q_btn_publish).performClick();
		pay("654321");
		waitFor(() -> "发送成功".equals(toast()));
		JSONObject quiz = backend.list("questions").getJSONObject(0);
		assertEquals("他说\"好\"", quiz.getString("title"));
		assertEquals("第一行\n C:\\洗车", quiz.getString("content"));
		assertEquals("\\", quiz.getString("item1"));
	}

	@Test
	public void aPageShowsItsOwnBidsAndTheEndedStampOverTheStoresLowerBid() throws Exception {
		logIn("1");
		// A 200.00 bid by this store on slot 7 is seeded before the screen opens, so that page
		// shows this bid under the higher 500 and carries the ended stamp.
		backend.list("bids").put(new JSONObject().put("id", 9).put("slotId", 7).put("storeId", "1").put("money", 20000));
		BiddingADActivity activity = bidding();
		HorizontalListView tabs = (HorizontalListView) activity.findViewById(R.id.biddingAD_listView);
		HorizontalListView bids = (HorizontalListView) activity.findViewById(R.id.biddingAD_listView_list);
		ImageView stamp = (ImageView) activity.findViewById(R.id.bidding_state);
		tap(tabs, 6);
		waitFor(() -> "2人出价".equals(text(activity, R.id.bidding_bidsNumber_text)));
		assertEquals("￥500", text(activity, R.id.bidding_currentlyOffer_text));
		// Robolectric reports which drawable resource the stamp was created from.
		assertEquals(R.drawable.biddingad_yinzhang_end, shadowOf(stamp.getDrawable()).getCreatedFromResId());

		// Tab index 2 has no bids, so its bid list is empty rather than keeping the previous
		// page's rows.
		tap(tabs, 2);
		waitFor(() -> "0人出价".equals(text(activity, R.id.bidding_bidsNumber_text)));
		assertEquals(0, bids.getAdapter().getCount());
	}

	@Test
	public void adRecordsIgnoreTheHeaderAndAskAgainForAPageThatFailed() throws Exception {
		logIn("1");
		ADRecordActivity activity = Robolectric.setupActivity(ADRecordActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.ad_record_list);
		waitFor(() -> list.getAdapter().getCount() == 6);
		// Clicking the header row must leave the screen working; the refresh and loads that follow
		// still succeed.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		backend.broken.put(ConectionURL.redQueryPath, "not json");
		activity.onRefresh();
		waitFor(() -> "服务器异常，数据加载失败".equals(toast()));
		// After a broken refresh and an empty-bodied load, restoring the path makes `onLoad` ask
		// again for the page that failed, giving seven rows.
		backend.broken.put(ConectionURL.redQueryPath, "");
		activity.onLoad();
		waitFor(() -> "连接异常".equals(toast()));
		backend.broken.remove(ConectionURL.redQueryPath);
		activity.onLoad();
		waitFor(() -> list.getAdapter().getCount() == 7);
	}

	@Test
	public void adRevenueStopsItsSpinnerOnABrokenReplyAndAsksAgainForAPageThatFailed() throws Exception {
		logIn("1");
		ADRevenueActivity activity = Robolectric.setupActivity(ADRevenueActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.adrevenue_listView);
		waitFor(() -> list.getAdapter().getCount() == 6);
		backend.broken.put(ConectionURL.revenue2Path, "not json");
		activity.onRefresh();
		waitFor(() -> "服务器异常，数据加载失败".equals(toast()));
		// Right after a failed refresh, `onLoad` reports no more data; an empty body then reports
		// a network error, and only a working reply brings the next page.
		activity.onLoad();
		waitFor(() -> "没有更多的数据加载".equals(toast()));
		backend.broken.put(ConectionURL.revenue2Path, "");
		activity.onLoad();
		waitFor(() -> "网络异常".equals(toast()));
		backend.broken.remove(ConectionURL.revenue2Path);
		activity.onLoad();
		waitFor(() -> list.getAdapter().getCount() == 7);
		// After the final load the pull-to-refresh spinner must be stopped.
		assertFalse(((android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(R.id.adrevenue_refresh)).isRefreshing());
	}
}
