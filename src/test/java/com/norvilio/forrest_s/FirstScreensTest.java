/*
 * Drives single screens in Robolectric against ScreenTest's backend: the version check, the
 * complaint form with its hotline, and three static text pages. Each test sets up an activity and
 * clicks views by id. It then waits with waitFor for the reply, which may be a dialog, toast,
 * started activity or finish, and only then asserts on the screen and on the records the backend
 * kept. One test points the static ConectionURL.urlStr at a port with no listener and restores it
 * in finally, because later tests share that field.
 */
package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.forrest_s.net.ConectionURL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class FirstScreensTest extends ScreenTest {

	/**
	 * String.valueOf turns a missing message into "null", so assertEquals fails with a readable
	 * value instead of a NullPointerException.
	 */
	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void versionCheckDownloadsTheNewerVersionAndOpensTheInstaller() throws Exception {
		final VersionCheckActivity activity = Robolectric.setupActivity(VersionCheckActivity.class);
		assertEquals("当前版本：V1.0", ((TextView) activity.findViewById(R.id.current_version)).getText().toString());
		// The check replies asynchronously, so the test waits for the dialog rather than reading
		// it right after the click.
		activity.findViewById(R.id.refresh_check).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用程序有新版本，是否更新？", message(prompt));
		// Confirming the prompt starts the download; the installer intent appears only once the
		// file is written, hence the wait.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer's data is a file path. The file's bytes must equal the text the backend
		// serves as the newer package, which proves the download was saved whole.
		File apk = new File(installer.getData().getPath());
		assertEquals("forrest_s 1.1", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void versionCheckSaysWhenTheVersionIsCurrentOrTheServerIsAway() throws Exception {
		// With the versions entry at index 1 removed, the check must report that the installed
		// version is current.
		backend.list("versions").remove(1);
		VersionCheckActivity activity = Robolectric.setupActivity(VersionCheckActivity.class);
		activity.findViewById(R.id.refresh_check).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("当前已是最新版本", message(ShadowAlertDialog.getLatestAlertDialog()));

		String server = ConectionURL.urlStr;
		// Port 1 on loopback has no listener, so the request fails, and the screen must show the
		// "连接超时" toast.
		ConectionURL.urlStr = "127.0.0.1:1/Forrest_H";
		try {
			activity.findViewById(R.id.refresh_check).performClick();
			waitFor(() -> "连接超时".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored even when the wait fails, so later tests still reach the backend.
			ConectionURL.urlStr = server;
		}
	}

	@Test
	public void complaintIsCheckedThenSentAndTheHotlineIsCalled() throws Exception {
		// Logs in as store 1. That id comes back as the storeId of the saved idea.
		logIn("1");
		final Complaint_Advice_Activity activity = Robolectric.setupActivity(Complaint_Advice_Activity.class);
		// With every field empty, the right-hand title-bar image only shows a toast and sends
		// nothing.
		activity.findViewById(R.id.titlebar_image_right).performClick();
		assertEquals("请先完善信息", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.complaint_edit1)).setText("排队太慢");
		((EditText) activity.findViewById(R.id.complaint_edit2)).setText("13900000000");
		((EditText) activity.findViewById(R.id.complaint_edit3)).setText("希望增加叫号提醒");
		// The counter follows the third field's length: "希望增加叫号提醒" is 8 characters out of 140.
		assertEquals("8/140", ((TextView) activity.findViewById(R.id.complaint_count)).getText().toString());
		// This choice is what makes the saved idea's type "2".
		activity.findViewById(R.id.complaint_text2).performClick();
		activity.findViewById(R.id.titlebar_image_right).performClick();
		// The screen finishes only after the backend has accepted the idea. The toast and the
		// record are checked after that.
		waitFor(() -> activity.isFinishing());
		assertEquals("信息已提交", ShadowToast.getTextOfLatestToast());
		JSONObject idea = backend.list("ideas").getJSONObject(0);
		assertEquals("1", idea.getString("storeId"));
		assertEquals("2", idea.getString("type"));
		assertEquals("13900000000", idea.getString("phone"));
		assertEquals("希望增加叫号提醒", idea.getString("idea"));

		// A fresh instance is needed because the first one has finished.
		final Complaint_Advice_Activity again = Robolectric.setupActivity(Complaint_Advice_Activity.class);
		again.findViewById(R.id.complaint_text3).performClick();
		// Confirming the hotline dialog starts an ACTION_CALL intent; only the intent is checked,
		// and no call is placed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		Intent call = shadowOf(again).getNextStartedActivity();
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:0000-12345678", call.getDataString());
	}

	@Test
	public void staticPagesShowTheirTextAndClose() throws Exception {
		// Each static page is checked by the start of its text, then its back button or
		// explain_btn must finish it.
		HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
		assertTrue(((TextView) help.findViewById(R.id.help)).getText().toString().startsWith("1、你可以使用App做什么？"));
		help.findViewById(R.id.titilebar_back).performClick();
		assertTrue(help.isFinishing());

		AD_Explain_Activity ads = Robolectric.setupActivity(AD_Explain_Activity.class);
		assertTrue(((TextView) ads.findViewById(R.id.ad_text3)).getText().toString().startsWith("竞价广告："));
		ads.findViewById(R.id.explain_btn).performClick();
		assertTrue(ads.isFinishing());

		ExplainActivity packets = Robolectric.setupActivity(ExplainActivity.class);
		assertTrue(((TextView) packets.findViewById(R.id.explain_text6)).getText().toString().startsWith("6、"));
		packets.findViewById(R.id.explain_btn).performClick();
		assertTrue(packets.isFinishing());
	}
}
