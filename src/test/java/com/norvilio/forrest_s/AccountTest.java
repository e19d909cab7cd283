package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Issue 3: register, forgotten password, pay password, pay dialog and recharge. */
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
		activity.findViewById(R.id.resetpwd_reset_btn).performClick();
		waitFor(activity::isFinishing);
		waitForToast("修改成功");
		assertEquals("112233", backend.storeById("1").getString("payPassword"));
	}
}
