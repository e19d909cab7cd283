package com.norvilio.forrest_s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvilio.forrest_s.entity.SpinerInfo;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.SaveBitmap;
import com.norvilio.forrest_s.view.PayDialog;
import com.norvilio.forrest_s.view.SelectPicPopuWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pay.PaymentClient;

/** Register, forgotten password, pay password, pay dialog and recharge. */
public class AccountTest extends ScreenTest {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Asks for a code with the button, waits until the screen keeps the DES of the code in its pref
	 * and returns the code that the backend texted to the phone.
	 */
	private String askCode(Activity activity, int button, String phone, String pref) throws Exception {
		final int sent = backend.log.size();
		activity.findViewById(button).performClick();
		waitFor(() -> backend.log.size() > sent);
		Matcher sms = Pattern.compile("^SMS to " + phone + ": 验证码 (\\d{6})$").matcher(backend.log.get(sent));
		assertTrue(backend.log.get(sent), sms.matches());
		final String kept = DESHelper.getInstense().encrypt(sms.group(1));
		waitFor(() -> kept.equals(PreferenceUtils.getPrefString(activity, pref, "")));
		return sms.group(1);
	}

	private void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void waitForError(Activity activity, int id, final String error) throws Exception {
		final EditText edit = (EditText) activity.findViewById(id);
		waitFor(() -> error.equals(String.valueOf(edit.getError())));
	}

	/** Waits for the latest dialog that is not a progress dialog to have the title. */
	private AlertDialog waitForDialog(final String title) throws Exception {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()
					&& title.equals(String.valueOf(shadowOf(dialog).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Takes a photo for an image of the register screen: the picker screen (its button chosen),
	 * then the camera or the album, then the crop, each answered as the device would.
	 */
	private void photo(RegisterActivity activity, int image, boolean camera) {
		activity.findViewById(image).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectPicPopuWindow.class.getName(), picker.getComponent().getClassName());
		SelectPicPopuWindow popup = Robolectric.buildActivity(SelectPicPopuWindow.class, picker).setup().get();
		popup.findViewById(camera ? R.id.btn_take_photo : R.id.btn_pick_photo).performClick();
		assertTrue(popup.isFinishing());
		shadowOf(activity).receiveResult(picker, shadowOf(popup).getResultCode(), null);

		Intent source = shadowOf(activity).getNextStartedActivity();
		Intent picked = null;
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, source.getAction());
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT, source.getAction());
			picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		}
		shadowOf(activity).receiveResult(source, Activity.RESULT_OK, picked);
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(camera ? "file" : "content", crop.getData().getScheme());
		Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(((ImageView) activity.findViewById(image)).getDrawable() instanceof BitmapDrawable);
	}

	/** The device's media provider, as far as starting the camera needs it: it scans the output file. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/"
					+ Math.abs(arg.hashCode())));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private RegisterActivity startRegister() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		final RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
		// the default province (index 17), its first city and that city's districts
		waitFor(() -> ((Spinner) activity.findViewById(R.id.spinner3)).getCount() > 0);
		return activity;
	}

	@Test
	public void registerSendsTheFormWithFourPhotosAndTheStoreAwaitsReview() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(28.1941);
		fix.setLongitude(112.9823);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		RegisterActivity activity = startRegister();
		assertEquals("湖南省", ((SpinerInfo) ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItem()).getName());
		assertEquals("长沙市", ((SpinerInfo) ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItem()).getName());
		assertEquals("芙蓉区", ((SpinerInfo) ((Spinner) activity.findViewById(R.id.spinner3)).getSelectedItem()).getName());
		// a city without districts: the address has none
		((Spinner) activity.findViewById(R.id.spinner2)).setSelection(2);
		waitFor(() -> ((Spinner) activity.findViewById(R.id.spinner3)).getCount() == 0);

		type(activity, R.id.register_edit_phonenumber, "13900000001");
		type(activity, R.id.register_edit_checkword, askCode(activity, R.id.register_text_checkword, "13900000001", "registercheckword"));
		type(activity, R.id.register_edit_storeName, "星光洗车");
		type(activity, R.id.register_edit_storeAddress, "五一大道9号");
		type(activity, R.id.register_edit_name, "王五");
		type(activity, R.id.register_edit_IDNumber, "430102199001011234");
		photo(activity, R.id.register_img_storePhoto, true);
		photo(activity, R.id.register_img_storeCharter, false);
		photo(activity, R.id.register_img_IDCarFront, true);
		photo(activity, R.id.register_img_IDCarBack, false);
		activity.findViewById(R.id.register_checkBox1).performClick();
		((CheckBox) activity.findViewById(R.id.register_checkBox)).setChecked(true);
		activity.findViewById(R.id.register_btn).performClick();

		AlertDialog done = waitForDialog("注册成功");
		JSONObject store = backend.storeByPhone("13900000001");
		assertEquals("0", store.getString("state"));
		assertEquals("星光洗车", store.getString("storeName"));
		assertEquals("湖南省湘潭市", store.getString("address"));
		assertEquals("五一大道9号", store.getString("storeAddress"));
		assertEquals("1", store.getString("industry"));
		assertEquals(28.1941, store.getDouble("latitude"), 1e-9);
		assertEquals(112.9823, store.getDouble("longitude"), 1e-9);
		byte[] saved = Files.readAllBytes(new File(SaveBitmap.ALBUM_PATH + "idcardBack.jpg").toPath());
		assertTrue(saved.length > 0);
		assertArrayEquals(saved, backend.album.get(store.getString("photo2")));
		assertNotNull(backend.album.get(store.getString("charter")));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
	}

	@Test
	public void registerChecksTheFormInOrderAndTheServerChecksPhoneAndCode() throws Exception {
		RegisterActivity activity = startRegister();
		type(activity, R.id.register_edit_phonenumber, "1390000000");
		activity.findViewById(R.id.register_text_checkword).performClick();
		assertEquals("请确认您的手机号码", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.register_btn).performClick();
		waitForError(activity, R.id.register_edit_phonenumber, "请确认您的手机号码");
		type(activity, R.id.register_edit_phonenumber, "13800000001");
		activity.findViewById(R.id.register_text_checkword).performClick();
		waitForToast("该手机号已注册！！！");

		type(activity, R.id.register_edit_phonenumber, "13900000001");
		String code = askCode(activity, R.id.register_text_checkword, "13900000001", "registercheckword");
		activity.findViewById(R.id.register_btn).performClick();
		waitForError(activity, R.id.register_edit_checkword, "请确认您的验证码");
		type(activity, R.id.register_edit_checkword, code);
		activity.findViewById(R.id.register_btn).performClick();
		waitForError(activity, R.id.register_edit_storeName, "店铺名称不能为空");
		type(activity, R.id.register_edit_storeName, "星光洗车");
		activity.findViewById(R.id.register_btn).performClick();
		waitForError(activity, R.id.register_edit_storeAddress, "店铺地址不能为空");
		type(activity, R.id.register_edit_storeAddress, "五一大道9号");
		activity.findViewById(R.id.register_btn).performClick();
		waitForError(activity, R.id.register_edit_name, "负责人姓名不能为空");
		type(activity, R.id.register_edit_name, "王五");
		activity.findViewById(R.id.register_btn).performClick();
		waitForError(activity, R.id.register_edit_IDNumber, "负责人证件号码不能为空");
		type(activity, R.id.register_edit_IDNumber, "430102199001011234");
		activity.findViewById(R.id.register_btn).performClick();
		waitForToast("请接受用户使用协议");
		((CheckBox) activity.findViewById(R.id.register_checkBox)).setChecked(true);
		photo(activity, R.id.register_img_storePhoto, true);
		activity.findViewById(R.id.register_btn).performClick();
		waitForToast("当前照片1张，请完善照片信息!!!");
		photo(activity, R.id.register_img_storeCharter, true);
		photo(activity, R.id.register_img_IDCarFront, true);
		photo(activity, R.id.register_img_IDCarBack, true);
		activity.findViewById(R.id.register_btn).performClick();
		waitForToast("请选择店铺行业");
		activity.findViewById(R.id.register_checkBox2).performClick();

		// the phone changed after the code was sent: registered already, then without a code
		type(activity, R.id.register_edit_phonenumber, "13800000002");
		activity.findViewById(R.id.register_btn).performClick();
		AlertDialog failed = waitForDialog("注册失败");
		assertEquals("手机号码有误，请核对您的手机号。", String.valueOf(shadowOf(failed).getMessage()));
		failed.dismiss();
		type(activity, R.id.register_edit_phonenumber, "13900000002");
		activity.findViewById(R.id.register_btn).performClick();
		failed = waitForDialog("注册失败");
		assertEquals("验证码错误或已失效，请重新获取验证码。", String.valueOf(shadowOf(failed).getMessage()));
		assertNull(backend.storeByPhone("13900000002"));
		assertEquals(3, backend.list("stores").length());

		// no reply, then a malformed one: the progress dialog gives way to the failure
		for (String reply : new String[] {"", "not json"}) {
			failed.dismiss();
			backend.broken.put("/storelogin/regist.do", reply);
			activity.findViewById(R.id.register_btn).performClick();
			failed = waitForDialog("注册失败");
			assertEquals("请您检查您的网络或重新注册，如果多次尝试仍不能注册，请联系客服。", String.valueOf(shadowOf(failed).getMessage()));
		}
		backend.broken.put("/storelogin/sendSMS.do", "");
		activity.findViewById(R.id.register_text_checkword).performClick();
		waitForToast("验证码发送失败...");
	}

	@Test
	public void forgottenPasswordIsResetWithTheTextedCode() throws Exception {
		ForgetPasswordActivity activity = Robolectric.setupActivity(ForgetPasswordActivity.class);
		type(activity, R.id.forget_edit_phonenumber, "13800000002");
		String code = askCode(activity, R.id.forget_pass_checkword, "13800000002", "forgetcheckword");
		type(activity, R.id.forget_edit_checkword, code);
		type(activity, R.id.forget_edit_password, "neu789");
		activity.findViewById(R.id.forget_btn).performClick();
		waitFor(activity::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("neu789", backend.storeById("2").getString("password"));
	}

	@Test
	public void forgottenPasswordChecksPhoneCodeAndLength() throws Exception {
		ForgetPasswordActivity activity = Robolectric.setupActivity(ForgetPasswordActivity.class);
		type(activity, R.id.forget_edit_phonenumber, "1380000000");
		activity.findViewById(R.id.forget_pass_checkword).performClick();
		assertEquals("请确认您的手机号码", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.forget_btn).performClick();
		waitForToast("手机号码有误，请重新输入");

		type(activity, R.id.forget_edit_phonenumber, "13900000009");
		activity.findViewById(R.id.forget_pass_checkword).performClick();
		waitForToast("该手机号未注册！！！");

		type(activity, R.id.forget_edit_phonenumber, "13800000001");
		String code = askCode(activity, R.id.forget_pass_checkword, "13800000001", "forgetcheckword");
		type(activity, R.id.forget_edit_checkword, code.equals("000000") ? "000001" : "000000");
		type(activity, R.id.forget_edit_password, "neu789");
		activity.findViewById(R.id.forget_btn).performClick();
		waitForToast("验证码错误，请重新输入");
		type(activity, R.id.forget_edit_checkword, code);
		type(activity, R.id.forget_edit_password, "neu78");
		activity.findViewById(R.id.forget_btn).performClick();
		waitForToast("密码长度不能低于六位，请重新输入");
		assertEquals("123456", backend.storeById("1").getString("password"));
	}

	@Test
	public void payPasswordIsSetWithTheTextedCode() throws Exception {
		logIn("2");
		PassWord_Pay_Reset_Activity activity = Robolectric.setupActivity(PassWord_Pay_Reset_Activity.class);
		String code = askCode(activity, R.id.resetpwd_text_checkword, "13800000002", "checkword");
		type(activity, R.id.resetpwd_edit_checkword, code);
		type(activity, R.id.resetpwd_edit_password, "112233");
		type(activity, R.id.resetpwd_edit_password2, "112233");
		activity.findViewById(R.id.resetpwd_reset_btn).performClick();
		waitFor(activity::isFinishing);
		waitForToast("保存成功");
		assertEquals("112233", backend.storeById("2").getString("payPassword"));
	}

	@Test
	public void payPasswordChecksCodeAndRepeatAndSaysWhenChanged() throws Exception {
		logIn("1");
		PassWord_Pay_Reset_Activity activity = Robolectric.setupActivity(PassWord_Pay_Reset_Activity.class);
		String code = askCode(activity, R.id.resetpwd_text_checkword, "13800000001", "checkword");
		type(activity, R.id.resetpwd_edit_checkword, code.equals("000000") ? "000001" : "000000");
		type(activity, R.id.resetpwd_edit_password, "112233");
		type(activity, R.id.resetpwd_edit_password2, "112233");
		activity.findViewById(R.id.resetpwd_reset_btn).performClick();
		waitForToast("验证码错误，请重新输入");
		type(activity, R.id.resetpwd_edit_checkword, code);
		type(activity, R.id.resetpwd_edit_password2, "112234");
		activity.findViewById(R.id.resetpwd_reset_btn).performClick();
		waitForToast("两次输入的密码不一致，请重新输入");
		type(activity, R.id.resetpwd_edit_password2, "112233");
		backend.broken.put("/pay/save.do", "not json");
		activity.findViewById(R.id.resetpwd_reset_btn).performClick();
		waitForToast("服务器异常");
		backend.broken.remove("/pay/save.do");
		activity.findViewById(R.id.resetpwd_reset_btn).performClick();
		waitFor(activity::isFinishing);
		waitForToast("修改成功");
		assertEquals("112233", backend.storeById("1").getString("payPassword"));
		backend.broken.put("/pay/sendSMS.do", "");
		activity.findViewById(R.id.resetpwd_text_checkword).performClick();
		waitForToast("网络异常");
	}

	/** Shows a pay dialog whose listener checks each password typed into it; returns the answers. */
	private List<Integer> payDialogAnswers(Activity activity, String... passwords) {
		final List<Integer> answers = new ArrayList<Integer>();
		final PayDialog[] dialog = new PayDialog[1];
		dialog[0] = new PayDialog(activity, R.style.ThemeTransparent, "结算金额", "￥10.00",
				password -> answers.add(dialog[0].checkPayPassword(password)));
		dialog[0].show();
		assertEquals("￥10.00", ((TextView) dialog[0].findViewById(R.id.pay_money)).getText().toString());
		for (String password : passwords) {
			dialog[0].editText.setText("");
			dialog[0].editText.setText(password);
		}
		return answers;
	}

	@Test
	public void payDialogChecksThePayPasswordEveryTime() throws Exception {
		logIn("1");
		Activity activity = Robolectric.setupActivity(Activity.class);
		// wrong, then right in the same dialog: the second check asks the server again
		assertEquals(Arrays.asList(2, 1), payDialogAnswers(activity, "111111", "654321"));
		assertEquals(500.0, backend.storeById("1").getDouble("monery"), 0);
		logIn("2");
		assertEquals(Arrays.asList(-1), payDialogAnswers(activity, "123456"));
	}

	@Test
	public void rechargeNeedsAnAmountAndChangesNothingUntilThePaymentIsPaid() throws Exception {
		logIn("1");
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "balance", "500.00");
		GoRechargeActivity activity = Robolectric.setupActivity(GoRechargeActivity.class);
		assertEquals("13800000001", ((TextView) activity.findViewById(R.id.go_recharge_account)).getText().toString());
		assertEquals("500.00", ((TextView) activity.findViewById(R.id.go_recharge_balance)).getText().toString());
		activity.findViewById(R.id.go_recharge_btn).performClick();
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.go_recharge_amount, "100");
		activity.findViewById(R.id.go_recharge_layout3).performClick();
		activity.findViewById(R.id.go_recharge_btn).performClick();
		AlertDialog result = waitForDialog("提示");
		assertEquals("支付结果：支付未完成，余额未变", String.valueOf(shadowOf(result).getMessage()));
		result.dismiss();
		assertEquals(500.0, backend.storeById("1").getDouble("monery"), 0);

		PaymentClient.answerNextPaymentPaidForTest();
		activity.findViewById(R.id.go_recharge_btn).performClick();
		result = waitForDialog("提示");
		assertEquals("支付结果：充值成功，已充值100元", String.valueOf(shadowOf(result).getMessage()));
	}
}
