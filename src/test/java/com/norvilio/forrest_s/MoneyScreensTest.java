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

	/** The texts of a list row's views (the list's header is row 0). */
	private static String row(ListView list, int position, int... ids) {
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder texts = new StringBuilder();
		for (int id : ids) {
			View view = row.findViewById(id);
			texts.append(texts.length() > 0 ? "|" : "")
					.append(view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() : "-");
		}
		return texts.toString();
	}

	private static final int[] RECORD = { R.id.consumption_record_item_month, R.id.consumption_record_item_type,
			R.id.consumption_record_item_time, R.id.consumption_record_item_orderid, R.id.consumption_record_item_money };

	@Test
	public void transactionRecordsArePagedAndOpenTheirDetail() throws Exception {
		logIn("1");
		final Consumption_Record_Activity activity = Robolectric.setupActivity(Consumption_Record_Activity.class);
		final ListView list = (ListView) activity.findViewById(R.id.consumption_record_listView);
		waitFor(() -> list.getCount() == 6);
		assertEquals("2015年\n06月|您有一笔交易收入...|06-05 16:30|订单编号：XF201506051630006|+15.00", row(list, 1, RECORD));
		assertEquals("-|您有一笔交易支出...|06-03 12:00|订单编号：HB201506031200005|-10.00", row(list, 2, RECORD));
		assertEquals("2015年\n05月|您有一笔交易支出...|05-30 18:00|订单编号：JS201505301800003|-40.00", row(list, 4, RECORD));
		activity.onLoad();
		waitFor(() -> list.getCount() == 7);
		assertEquals("-|您有一笔交易收入...|05-08 09:31|订单编号：XF201505080931001|+35.00", row(list, 6, RECORD));
		activity.onLoad();
		waitFor(() -> "没有更多的数据加载".equals(ShadowToast.getTextOfLatestToast()));

		list.performItemClick(null, 2, 0);
		ConsumptionInfomationActivity detail = Robolectric.buildActivity(ConsumptionInfomationActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("-10.00", text(detail, R.id.consumption_record_info_money));
		assertEquals("HB201506031200005", text(detail, R.id.consumption_record_info_orderID));
		assertEquals("2015-06-03 12:00:00", text(detail, R.id.consumption_record_info_time));
		assertEquals("在线支付", text(detail, R.id.consumption_record_info_method));
		assertEquals("红包广告", text(detail, R.id.consumption_record_info_layout1_text));
		assertEquals(View.GONE, detail.findViewById(R.id.consumption_record_info_layout2).getVisibility());

		list.performItemClick(null, 3, 0);
		detail = Robolectric.buildActivity(ConsumptionInfomationActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("+60.00", text(detail, R.id.consumption_record_info_money));
		assertEquals("用户 13900000101", text(detail, R.id.consumption_record_info_layout2_from));
		assertEquals(View.GONE, detail.findViewById(R.id.consumption_record_info_layout1).getVisibility());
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
