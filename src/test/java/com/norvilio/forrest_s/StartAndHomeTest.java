/*
 * End-to-end tests of the app's first screens against the seeded backend: the guide pages, the
 * start screen, log-in for each account type, the home screen's tabs, the payment QR code and the
 * password and log-out entries of the 我的 tab. Each test drives real activities under Robolectric.
 * A click that should open a screen is followed by started, which waits for the intent and checks
 * its target. The test then builds the next activity from that intent, so the chain runs the way a
 * user would walk through it. Stored preferences carry state from one screen to the next, such as
 * the cleared password after a password change. Backend lists show what the app sent, for example
 * the order numbers issued for each code.
 */
package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norvilio.forrest_s.entity.HomeGridInfo;
import com.norvilio.forrest_s.entity.MyListInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start screens, log-in, the home screen and the account jobs of its 我的 tab. */
public class StartAndHomeTest extends ScreenTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String pref(String key) {
		return PreferenceUtils.getPrefString(app(), key, "");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits until the activity starts a screen, checks which, and returns its intent. */
	private Intent started(final Activity activity, Class<?> screen) throws Exception {
		// Peeking first leaves the intent in the queue until it exists; getNextStartedActivity
		// then removes it, so a later call sees only newer starts.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Logs in through the log-in screen and opens the home screen it starts. */
	private HomeActivity logInToHome(String phone, String password) throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_username, phone);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_login).performClick();
		// The home screen is built from the intent that log-in produced, so any extras log-in
		// passes along reach it.
		return Robolectric.buildActivity(HomeActivity.class, started(login, HomeActivity.class)).setup().get();
	}

	private static String tabs(HomeActivity home) {
		GridView grid = (GridView) home.findViewById(R.id.home_gridview);
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Builds the tab labels joined by "/", for example "排队/抢单/我的" for three tabs, so one
			// assertion checks both the order and the set of tabs.
			tabs.append(i == 0 ? "" : "/").append(((HomeGridInfo) grid.getAdapter().getItem(i)).getText());
		}
		return tabs.toString();
	}

	/** Clicks a tab and returns the fragment it shows. */
	private static Fragment tab(HomeActivity home, String name) {
		idle(); // the shown tab's replies come first, as they do before a person's click
		GridView grid = (GridView) home.findViewById(R.id.home_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((HomeGridInfo) grid.getAdapter().getItem(i)).getText().equals(name)) {
				// The click passes no view and uses the position as the id. If several labels
				// match, each of them is clicked.
				grid.performItemClick(null, i, i);
			}
		}
		return content(home);
	}

	private static Fragment content(HomeActivity home) {
		idle();
		// Idles first so that the fragment transaction started by a click has run before the
		// container is looked up.
		return home.getFragmentManager().findFragmentById(R.id.containerBody);
	}

	/** Clicks an entry of the 我的 tab's second list. */
	private static void myEntry(HomeActivity home, String name) {
		ListView list = (ListView) tab(home, "我的").getView().findViewById(R.id.my_listView2);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MyListInfo) list.getAdapter().getItem(i)).getText().equals(name)) {
				list.performItemClick(null, i, i);
			}
		}
	}

	/** The text of the QR code an ImageView shows. */
	private static String qrText(ImageView image) throws Exception {
		// The drawable must be a BitmapDrawable, or the cast fails. The pixels are read row by row
		// as ARGB ints, the format RGBLuminanceSource expects.
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// the image is the code alone: read it as such (the detector misses some codes with a thin margin)
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
				java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	@Test
	public void firstStartShowsTheGuidePagesThenCountsDownToLogIn() throws Exception {
		// left by Home on the last page: the screen closes and its countdown with it
		ActivityController<LeadingActivity> left = Robolectric.buildActivity(LeadingActivity.class).setup();
		((ViewPager) left.get().findViewById(R.id.viewpager)).setCurrentItem(3);
		// The activity is destroyed while the guide is on its last page. The real sleep then
		// outlasts the countdown, and the idle runs anything still posted, so a countdown that
		// survived would show up as a started activity.
		left.pause().stop().destroy();
		Thread.sleep(4500);
		idle();
		assertNull(shadowOf(left.get()).getNextStartedActivity());

		final LeadingActivity leading = Robolectric.setupActivity(LeadingActivity.class);
		ViewPager pager = (ViewPager) leading.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.GONE, leading.findViewById(R.id.skip).getVisibility());
		pager.setCurrentItem(3);
		assertEquals(View.VISIBLE, leading.findViewById(R.id.skip).getVisibility());
		// The skip label only becomes visible on the last page. The wait ends once the label shows
		// this countdown text, and only then is log-in expected to start.
		waitFor(() -> "2秒后进入应用 >".equals(text(leading, R.id.skip)));
		started(leading, LoginActivity.class);

		// later starts go through the start screen
		started(Robolectric.setupActivity(LeadingActivity.class), StartActivity.class);
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		// Advances the main looper's clock by two seconds, so delayed work posted by the start
		// screen runs without a real wait.
		idleFor(Duration.ofSeconds(2));
		started(start, LoginActivity.class);
		assertTrue(start.isFinishing());
	}

	@Test
	public void eachAccountTypeLogsInToItsTabs() throws Exception {
		// Store 1 has account type 1: it gets four tabs, opens on the queue tab and starts the
		// queue explanation screen, which closes by itself.
		HomeActivity home = logInToHome("13800000001", "123456");
		assertEquals(DESHelper.getInstense().encrypt("13800000001"), pref("userName"));
		assertEquals(DESHelper.getInstense().encrypt("1"), pref("storeID"));
		assertEquals(1, PreferenceUtils.getPrefInt(app(), "accountType", 0));
		assertEquals("123456", pref("passWord"));
		assertEquals("排队/抢单/广告/我的", tabs(home));
		assertEquals(QueueFragment.class, content(home).getClass());
		final QueuExplainActivity explain = Robolectric.buildActivity(QueuExplainActivity.class,
				started(home, QueuExplainActivity.class)).setup().get();
		waitFor(() -> explain.isFinishing());
		assertEquals(MyFragment.class, tab(home, "我的").getClass());
		assertEquals("我的", text(home, R.id.title_name));

		// The stored password is cleared before each new log-in because, as the check below shows,
		// the log-in screen moves on to home when a password is stored.
		PreferenceUtils.setPrefString(app(), "passWord", "");
		home = logInToHome("13800000002", "123456");
		assertEquals(2, PreferenceUtils.getPrefInt(app(), "accountType", 0));
		assertEquals("排队/抢单/我的", tabs(home));
		// Unlike type 1, account type 2 starts no explanation screen when home opens.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(GrabFragment.class, tab(home, "抢单").getClass());
		assertEquals("抢单", text(home, R.id.title_name));

		// with the password stored the log-in screen goes straight on
		home = Robolectric.buildActivity(HomeActivity.class,
				started(Robolectric.setupActivity(LoginActivity.class), HomeActivity.class)).setup().get();
		assertEquals("排队/抢单/我的", tabs(home));

		PreferenceUtils.setPrefString(app(), "passWord", "");
		home = logInToHome("13800000003", "123456");
		// Account type 3 opens on the QR code tab, and on the advert tab the right title-bar image
		// opens the advert explanation.
		assertEquals("二维码/广告/我的", tabs(home));
		assertEquals(QRCodeFragment.class, content(home).getClass());
		assertEquals(ADFragment.class, tab(home, "广告").getClass());
		home.findViewById(R.id.titlebar_image_right).performClick();
		started(home, AD_Explain_Activity.class);
	}

	/** The shown dialog that holds a view, or null. */
	private static Dialog dialogWith(int id) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing count, so a dialog that was dismissed after a click
			// yields null.
			if (dialog.isShowing() && dialog.findViewById(id) != null) {
				return dialog;
			}
		}
		return null;
	}

	@Test
	public void homeCachesTheStoreChecksTheVersionAndOffersTheWonSlot() throws Exception {
		logIn("1");
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// Home fills the store preferences from the backend in the background. The wait keys on
		// the store name, and the other fields are then read without waiting.
		waitFor(() -> "清泉洗车店".equals(pref("storeName")));
		assertEquals("0371-66660001", pref("storeTel"));
		assertEquals("郑州市金水区花园路1号", pref("storeAddress"));
		assertEquals("专业洗车，精细美容", pref("storeProfile"));
		assertEquals("502.00", pref("balance"));
		assertEquals(12, PreferenceUtils.getPrefInt(app(), "storeCollect", 0));
		// the version prompt (other dialogs, such as the won slot's, may come first)
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
				&& dialog.findViewById(android.R.id.message) != null && "应用程序有新版本，是否更新？".equals(
						((TextView) dialog.findViewById(android.R.id.message)).getText().toString())));

		// store 1 holds the top bid of slot 3, which is closing: it is asked for its artwork
		waitFor(() -> dialogWith(R.id.dialog_isbiddingsuccess_sure) != null);
		// bidId is stored as a JSON text that holds the won slot's id.
		assertEquals(3, new JSONObject(pref("bidId")).getInt("bidId"));
		dialogWith(R.id.dialog_isbiddingsuccess_sure).findViewById(R.id.dialog_isbiddingsuccess_sure).performClick();
		started(home, BiddingADEditActivity.class);
		// Confirming the dialog both opens the artwork editor and closes the dialog.
		assertNull(dialogWith(R.id.dialog_isbiddingsuccess_sure));

		// a store without a telephone of its own is called on its log-in phone
		logIn("2");
		Robolectric.setupActivity(HomeActivity.class);
		waitFor(() -> "顺风汽车美容".equals(pref("storeName")));
		assertEquals("13800000002", pref("storeTel"));
	}

	@Test
	public void paymentCodeOnItsTabAndOnItsOwnScreen() throws Exception {
		logIn("3");
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		final ImageView code = (ImageView) home.findViewById(R.id.qrcode);
		waitFor(() -> code.getDrawable() != null);
		assertEquals("蓝天洗车", text(home, R.id.qrname));
		// The first order number the backend recorded belongs to store 3 and is the one encoded on
		// the tab's code.
		JSONObject order = backend.list("orderNumbers").getJSONObject(0);
		assertEquals("3", order.getString("storeId"));
		assertEquals(order.getString("orderNumber"), qrText(code));

		home.findViewById(R.id.titlebar_image_right).performClick();
		ScanCodeActivity scan = Robolectric.buildActivity(ScanCodeActivity.class,
				started(home, ScanCodeActivity.class)).setup().get();
		final ImageView again = (ImageView) scan.findViewById(R.id.qrcode);
		waitFor(() -> again.getDrawable() != null);
		// The separate scan screen encodes a second, newly issued order number, the second entry
		// in the backend list, not the one the tab shows.
		assertEquals(backend.list("orderNumbers").getJSONObject(1).getString("orderNumber"), qrText(again));
		scan.findViewById(R.id.titilebar_back).performClick();
		assertTrue(scan.isFinishing());
	}

	@Test
	public void changedPasswordSendsBackToLogInWhereOnlyTheNewOneWorks() throws Exception {
		logIn("1");
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// Clears the starts home made on opening, such as the explanation screen an account of
		// type 1 gets, so started finds the password screen.
		shadowOf(home).clearNextStartedActivities();
		myEntry(home, "密码修改");
		Password_Reset_Activity reset = Robolectric.buildActivity(Password_Reset_Activity.class,
				started(home, Password_Reset_Activity.class)).setup().get();
		reset.findViewById(R.id.password_login).performClick();
		Password_Reset_Info_Activity info = Robolectric.buildActivity(Password_Reset_Info_Activity.class,
				started(reset, Password_Reset_Info_Activity.class)).setup().get();
		assertEquals("请输入旧登录密码", text(info, R.id.password_reset_text1));
		type(info, R.id.password_reset_edit1, "123456");
		type(info, R.id.password_reset_edit2, "abcdef");
		type(info, R.id.password_reset_edit3, "abcdef");
		info.findViewById(R.id.password_reset_btn).performClick();
		Intent done = started(info, Password_Reset_Msg_Activity.class);
		// The backend already holds the new password when the confirmation screen starts.
		assertEquals("abcdef", backend.storeById("1").getString("password"));

		Password_Reset_Msg_Activity msg = Robolectric.buildActivity(Password_Reset_Msg_Activity.class, done).setup().get();
		assertEquals("您的登录密码已成功更改", text(msg, R.id.password_reset_msg_text));
		// The confirmation screen starts log-in by itself and clears the stored password, so
		// log-in shows an empty password field and waits for input. The phone number is still
		// shown, so only the password is typed.
		started(msg, LoginActivity.class);
		assertEquals("", pref("passWord"));
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("", text(login, R.id.login_password));
		type(login, R.id.login_password, "abcdef");
		login.findViewById(R.id.login_login).performClick();
		started(login, HomeActivity.class);
	}

	@Test
	public void passwordChangeRefusesUnequalNewPasswordsAndAWrongOldOne() throws Exception {
		logIn("1");
		Intent intent = new Intent(app(), Password_Reset_Info_Activity.class).putExtra("passInfo", 1);
		Password_Reset_Info_Activity info = Robolectric.buildActivity(Password_Reset_Info_Activity.class, intent).setup().get();
		type(info, R.id.password_reset_edit1, "000000");
		type(info, R.id.password_reset_edit2, "abcdef");
		// The two new passwords differ by one letter. The error appears inline at once, so no wait
		// is needed.
		type(info, R.id.password_reset_edit3, "abcdeg");
		info.findViewById(R.id.password_reset_btn).performClick();
		assertEquals("两次输入的密码不一致，请重新输入", text(info, R.id.password_reset_wrong));
		assertEquals(View.VISIBLE, info.findViewById(R.id.password_reset_wrong).getVisibility());

		type(info, R.id.password_reset_edit3, "abcdef");
		info.findViewById(R.id.password_reset_btn).performClick();
		Intent done = started(info, Password_Reset_Msg_Activity.class);
		// With matching new passwords the request is sent, but the old password is wrong: the
		// stored password stays as seeded, the confirmation screen shows the failure and then
		// finishes by itself.
		assertEquals("123456", backend.storeById("1").getString("password"));
		final Password_Reset_Msg_Activity msg = Robolectric.buildActivity(Password_Reset_Msg_Activity.class, done).setup().get();
		assertEquals("旧登录密码错误，请您稍后再试", text(msg, R.id.password_reset_msg_text));
		waitFor(() -> msg.isFinishing());
	}

	@Test
	public void logOutAsksForThePasswordAgain() throws Exception {
		logIn("1");
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		shadowOf(home).clearNextStartedActivities();
		myEntry(home, "退出");
		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
		started(home, LoginActivity.class);
		assertTrue(home.isFinishing());
		assertEquals("", pref("passWord"));

		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("13800000001", text(login, R.id.login_username));
		assertEquals("", text(login, R.id.login_password));
		// After a short real wait with the looper idled, log-in has started nothing, so without a
		// stored password it does not move on to home.
		Thread.sleep(300);
		idle();
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void logInLeadsToRegisteringAndRefusesEmptyFieldsWrongPasswordsStoresInReviewAndNoServer() throws Exception {
		// Adds an account that has not been reviewed yet, so a log-in with it gets the review
		// message instead of home.
		backend.list("stores").put(new JSONObject().put("id", "9").put("phone", "13800000009")
				.put("password", "").put("state", "0").put("accountType", 1));
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.login_user).performClick();
		started(login, RegisterActivity.class);
		login.findViewById(R.id.login_forget).performClick();
		started(login, ForgetPasswordActivity.class);
		login.findViewById(R.id.login_login).performClick();
		// The empty-field messages appear synchronously, without a wait, because they are checked
		// before any request is sent.
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_username, "13800000001");
		login.findViewById(R.id.login_login).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_password, "654321");
		login.findViewById(R.id.login_login).performClick();
		waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.login_username, "13800000009");
		type(login, R.id.login_password, "123456");
		login.findViewById(R.id.login_login).performClick();
		waitFor(() -> "店铺正在审核中，审核通过后即可登录".equals(ShadowToast.getTextOfLatestToast()));

		String server = ConectionURL.urlStr;
		// Points the static URL at port 1 on the local host, so the request fails. The finally
		// block restores the URL, since the static field would otherwise keep the broken address.
		ConectionURL.urlStr = "127.0.0.1:1/Forrest_H";
		try {
			login.findViewById(R.id.login_login).performClick();
			waitFor(() -> "网络异常，请检查您的网络".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(login).getNextStartedActivity());
			// The failed log-in stored no store id.
			assertEquals("", pref("storeID"));
			logIn("3");
			Robolectric.setupActivity(ScanCodeActivity.class);
			// The scan screen reports the same failure with its own, shorter message.
			waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			ConectionURL.urlStr = server;
		}
	}
}
