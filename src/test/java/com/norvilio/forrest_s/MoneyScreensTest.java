package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoneyScreensTest extends ScreenTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Picks an item of the list dialog that a click opened. */
	private static void pick(String item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (item.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no " + item);
	}

	@Test
	public void violationQueryListsTheCarsViolationsInTheCity() throws Exception {
		System.setProperty("violation.server", backend.address());
		try {
			violationQuery();
		} finally {
			System.clearProperty("violation.server");
		}
	}

	private void violationQuery() throws Exception {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.btn_cpsz).performClick();
		pick("豫");
		type(activity, R.id.chepai_number, "a12345");
		type(activity, R.id.engine_number, "E52801");
		type(activity, R.id.chejia_number, "LSVAB12");
		activity.findViewById(R.id.btn_query).performClick();
		waitFor(() -> activity.findViewById(R.id.result_list) != null);
		assertEquals("豫A12345  郑州  共2条违章", text(activity, R.id.result_title));
		ListView list = (ListView) activity.findViewById(R.id.result_list);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2015-06-02 08:31:00", ((TextView) row.findViewById(R.id.wz_time)).getText().toString());
		assertEquals("金水路与花园路交叉口", ((TextView) row.findViewById(R.id.wz_addr)).getText().toString());
		assertEquals("驾驶机动车违反道路交通信号灯通行", ((TextView) row.findViewById(R.id.wz_info)).getText().toString());
		assertEquals("罚款200元  扣6分", ((TextView) row.findViewById(R.id.wz_money)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.result_null).getVisibility());
	}

	@Test
	public void violationQueryRefusesAnEmptyPlateAWrongCarAndShowsNone() throws Exception {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.btn_query).performClick();
		assertEquals("请输入车牌号码", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.chepai_number, "A12345");
		type(activity, R.id.engine_number, "E00000");
		type(activity, R.id.chejia_number, "LSVAB12");
		activity.findViewById(R.id.btn_query).performClick();
		waitFor(() -> "车辆信息不符，请核对车牌、发动机号和车架号".equals(ShadowToast.getTextOfLatestToast()));

		activity.findViewById(R.id.cx_city).performClick();
		pick("开封");
		type(activity, R.id.engine_number, "E52801");
		activity.findViewById(R.id.btn_query).performClick();
		waitFor(() -> activity.findViewById(R.id.result_null) != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.result_null).getVisibility());
		assertEquals("豫A12345  开封  共0条违章", text(activity, R.id.result_title));
	}
}
