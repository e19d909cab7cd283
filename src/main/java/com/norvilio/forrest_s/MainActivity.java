/*
 * Looks up traffic violations. The user picks a city and a plate prefix from string-array dialogs,
 * then types the plate, engine and frame numbers. query posts these from a worker thread and posts
 * either RESULT with the result object or FAILED with a text to handler. send handles those same
 * keys: on success it swaps the whole content view for the result layout and fills a SimpleAdapter
 * list, and on failure it shows the text as a toast.
 */
package com.norvilio.forrest_s;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 违章查询：查询地址、车牌（省份简称+号码）、发动机号、车架号，查询后列出违章记录（时间、地点、行为、罚款）
 */
public class MainActivity extends BaseActivity {
	/**
	 * Message keys used when posting to handler and matched again in send; they must stay
	 * distinct.
	 */
	private static final int RESULT = 1;
	private static final int FAILED = 2;

	private TextView city, shortName;
	private EditText plate, engine, frame;

	/** 违章查询服务的地址：系统属性violation.server（主机:端口），默认与后台相同 */
	static String queryUrl() {
		return ConectionURL.HTTP + System.getProperty("violation.server", ConectionURL.urlStr)
				+ "/violation/query.do";
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.cx_city:
				choose(city, R.array.csy_citys);
				break;
			case R.id.btn_cpsz:
				choose(shortName, R.array.csy_shortnames);
				break;
			case R.id.btn_query:
				query();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.csy_activity_main);
		initTitleBar(0, "违章查询", -1, listener);
		city = (TextView) findViewById(R.id.cx_city);
		shortName = (TextView) findViewById(R.id.btn_cpsz);
		plate = (EditText) findViewById(R.id.chepai_number);
		engine = (EditText) findViewById(R.id.engine_number);
		frame = (EditText) findViewById(R.id.chejia_number);
		city.setOnClickListener(listener);
		shortName.setOnClickListener(listener);
		findViewById(R.id.btn_query).setOnClickListener(listener);
	}

	/** 从列表中选一项填入view */
	private void choose(final TextView view, int arrayId) {
		// The tapped array entry replaces the view's text; cancelling the dialog leaves the
		// previous text unchanged.
		final String[] items = getResources().getStringArray(arrayId);
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				view.setText(items[which]);
			}
		}).show();
	}

	private void query() {
		// Only the plate is required; city, engine and frame may be empty and are sent as they
		// are.
		if (plate.getText().toString().trim().length() == 0) {
			ToastUtil.show(getApplicationContext(), "请输入车牌号码");
			return;
		}
		// All field values are read here on the main thread, so the worker thread never touches
		// the views.
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("city", city.getText().toString());
		// The plate sent is the chosen prefix followed by the trimmed number, upper-cased
		// together. For example, prefix P and input ab123 give PAB123.
		params.put("hphm", (shortName.getText().toString() + plate.getText().toString().trim()).toUpperCase());
		params.put("engineno", engine.getText().toString().trim().toUpperCase());
		params.put("classno", frame.getText().toString().trim().toUpperCase());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(UploadUtil.post(queryUrl(), params, null));
					// Success means resultcode is exactly the string 200. Any other code sends the
					// server's reason, or a fixed text when reason is absent.
					if ("200".equals(json.optString("resultcode"))) {
						handler.obtainMessage(RESULT, json.getJSONObject("result")).sendToTarget();
					} else {
						handler.obtainMessage(FAILED, json.optString("reason", "查询失败")).sendToTarget();
					}
				} catch (IOException e) {
					handler.obtainMessage(FAILED, "网络异常").sendToTarget();
				} catch (JSONException e) {
					// Malformed JSON, or a 200 reply without a result object, ends here as a
					// generic failure.
					handler.obtainMessage(FAILED, "查询失败").sendToTarget();
				}
			}
		}).start();
	}

	@Override
	public void send(int key, Object object) {
		// super.send runs first, then only this screen's two keys are handled; other keys are
		// ignored here.
		super.send(key, object);
		switch (key) {
		case RESULT:
			showResult((JSONObject) object);
			break;
		case FAILED:
			ToastUtil.show(getApplicationContext(), object.toString());
			break;
		}
	}

	/** 结果页：标题、违章列表，无违章时显示result_null */
	private void showResult(JSONObject result) {
		// A missing lists array leaves the row list empty, which leads to the no-violation view.
		JSONArray lists = result.optJSONArray("lists");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; lists != null && i < lists.length(); i++) {
			JSONObject item = lists.optJSONObject(i);
			Map<String, String> row = new HashMap<String, String>();
			row.put("date", item.optString("date"));
			row.put("area", item.optString("area"));
			row.put("act", item.optString("act"));
			// Fine and points share one cell; for example, money 200 and fen 3 become a single
			// line showing both numbers.
			row.put("money", "罚款" + item.optString("money") + "元  扣" + item.optString("fen") + "分");
			rows.add(row);
		}
		// Replaces the query form within the same activity. The old city view is no longer on
		// screen but still holds its text, which the title line reads.
		setContentView(R.layout.csy_activity_result);
		initTitleBar(0, "查询结果", -1, listener);
		((TextView) findViewById(R.id.result_title)).setText(result.optString("hphm") + "  "
				+ city.getText() + "  共" + rows.size() + "条违章");
		ListView list = (ListView) findViewById(R.id.result_list);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.csy_listitem_result,
				new String[] { "date", "area", "act", "money" },
				new int[] { R.id.wz_time, R.id.wz_addr, R.id.wz_info, R.id.wz_money }));
		// Exactly one of the empty-state view and the list is visible.
		findViewById(R.id.result_null).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		list.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
	}
}
