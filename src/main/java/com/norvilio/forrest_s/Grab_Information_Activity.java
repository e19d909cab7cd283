/*
 * Shows a store's list of nearby car-wash orders, which the user can refresh with a pull gesture
 * or grab one at a time. Network work runs on plain background threads. updateOrder posts the
 * store id and turns the decrypted rows into CustomerInfo items, and grab posts a claim for one
 * order. Both threads report back only by sending message codes to handler, which runs on the
 * thread that built it. There it updates the adapter and the refresh spinner and shows a toast.
 * GrabInfoAdapter draws each row from its CustomerInfo and wires the grab button only for rows not
 * yet grabbed.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.MyBaseAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.CustomerInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.DistanceUtils;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class Grab_Information_Activity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * These are message codes for handler. Every code in this class must stay distinct, because
	 * the switch in handler picks its branch by msg.what alone.
	 */
	protected static final int NO_DATA = 0x101;
	protected static final int NET_ERROR = 0x102;
	protected static final int GRAB_FAILE = 0x11;

	private GrabInfoAdapter adapter;
	/**
	 * Filled by the updateOrder worker thread and handed to the adapter only when REFRESH_COMPLETE
	 * is handled.
	 */
	private List<CustomerInfo> mGrabInfos;
	private SwipeRefreshLayout refresh;
	private ListView listView;
	private static final int REFRESH_COMPLETE = 0X110;
	private static final int GRAB_COMPLETE = 0x10;
	/**
	 * Store coordinates taken from the last query response with state 1, and every order's
	 * distance is measured from this point. They stay 0 until the first such response arrives.
	 */
	private double storeX = 0;
	private double storeY = 0;

	protected static final int REFRESH_FAILE = 0x111;

	/**
	 * Every background result ends up here, on the thread that created the handler. Each refresh
	 * outcome stops the swipe spinner. Grab outcomes only change the row and show a toast, except
	 * NET_ERROR, which both paths share.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				adapter.setList(mGrabInfos);
				adapter.notifyDataSetChanged();
				refresh.setRefreshing(false);
				ToastUtil.show(getApplicationContext(), "数据刷新成功");
				break;
			case REFRESH_FAILE:
				refresh.setRefreshing(false);
				ToastUtil.show(getApplicationContext(), "服务器异常，数据加载失败");
				break;
			case NO_DATA:
				refresh.setRefreshing(false);
				ToastUtil.show(getApplicationContext(), "当前无数据");
				break;
			case NET_ERROR:
				refresh.setRefreshing(false);
				ToastUtil.show(getApplicationContext(), "连接异常，请检查您的网络");
				break;
			case GRAB_COMPLETE:
				// arg1 carries the list position captured when the button was tapped. Setting the
				// flag to 0 makes getView draw that row as already grabbed.
				adapter.getlist().get(msg.arg1).setIsGrabed(0);
				adapter.notifyDataSetChanged();
				ToastUtil.show(getApplicationContext(), "抢单成功，等待车主确认");
				break;
			case GRAB_FAILE:
				ToastUtil.show(getApplicationContext(), "抢单失败");
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grab__infomation_);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		initTitleBar(0, "抢单详情", -1, new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.titilebar_back:
					Grab_Information_Activity.this.finish();
					break;

				default:
					break;
				}
			}
		});

		listView = (ListView) findViewById(R.id.grab_info_listView);
		refresh = (SwipeRefreshLayout) findViewById(R.id.grab_info_refresh);
		// The list has to exist before the first updateOrder thread starts, because that thread
		// clears and refills it.
		mGrabInfos = new ArrayList<CustomerInfo>();
		refresh.setOnRefreshListener(this);
		refresh.setColorSchemeColors(0xff4eb7e7, 0xff4098c0, 0x774eb7e7,
				0xff4098c0);
		adapter = new GrabInfoAdapter(this);
		listView.setAdapter(adapter);
		// Loads the list once when the screen opens. Later loads come from swipe refresh through
		// onRefresh.
		updateOrder();
	}

	@Override
	public void onRefresh() {
		updateOrder();

	}

	private void updateOrder() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlString = ConectionURL.HTTP + ConectionURL.urlStr
						+ ConectionURL.grabQueryPath;
				// The request asks for status 1 orders for the store id saved in preferences under
				// storeID. If nothing is saved, an empty string is sent.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("storeIds", PreferenceUtils.getPrefString(
						getApplicationContext(), "storeID", ""));
				params.put("status", 1);
				params.put("str",
						CHECKKEY);
				try {
					String result = UploadUtil.post(urlString, params, null);
					JSONObject json = new JSONObject(result);
					// A state of 1 means rows follow and -1 means there is no data. Any other
					// value is reported as a server failure.
					if (json.getString("state").equals("1")) {
						storeX = json.getDouble("x");
						storeY = json.getDouble("y");
						LogUtils.d(DESHelper.getInstense().decrypt(
								json.getString("rows")));
						// rows arrives as an encrypted string. Once decrypted it is a JSON array,
						// and each element holds a status plus, under o, the order as a nested
						// JSON string.
						JSONArray array = new JSONArray(DESHelper.getInstense()
								.decrypt(json.getString("rows")));
						// The old items are dropped only after the response and its decrypted rows
						// have both parsed as JSON.
						mGrabInfos.clear();
						for (int i = 0; i < array.length(); i++) {
							CustomerInfo customerInfo = new CustomerInfo();
							JSONObject jsonGrab = array.getJSONObject(i);
							// The row status becomes the grabbed flag that getView tests, where 0
							// draws the row as already grabbed.
							customerInfo.setIsGrabed(jsonGrab.getInt("status"));
							JSONObject jsonOrder = new JSONObject(jsonGrab
									.getString("o"));
							LogUtils.d(jsonOrder.toString());
							customerInfo.setUserID(jsonOrder
									.getInt("customerId"));
							customerInfo.setName(jsonOrder.getString("name"));
							customerInfo.setOrderNumber(jsonOrder
									.getString("orderNumber"));
							customerInfo.setAppointmentTime(jsonOrder
									.getString("orderTime"));
							customerInfo.setCarNumber(jsonOrder
									.getString("carNumber"));
							customerInfo.setSubmissionTime(jsonOrder
									.getString("overbooking"));
							customerInfo.setOrderState(Integer
									.valueOf(jsonOrder.getString("status")));
							// The distance runs from the store point to the order's x and y.
							// getView truncates it and labels it in meters, so 1234.7 shows as
							// 1234.
							customerInfo.setDistance(DistanceUtils
									.getDistance(storeX, storeY,
											jsonOrder.getDouble("x"),
											jsonOrder.getDouble("y")));
							mGrabInfos.add(customerInfo);
						}
						handler.sendEmptyMessage(REFRESH_COMPLETE);

					} else {
						if (json.getString("state").equals("-1")) {
							handler.sendEmptyMessage(NO_DATA);
						} else {
							handler.sendEmptyMessage(REFRESH_FAILE);
						}
					}

				} catch (IOException e) {
					// Transport failures and unparseable replies are kept apart, so the user sees
					// either a network message or a server message.
					handler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					handler.sendEmptyMessage(REFRESH_FAILE);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Claims one order for this store on a worker thread. position is the row index at tap time;
	 * it comes back in arg1 so the handler marks that same row.
	 */
	private void grab(final int customerID, final int distance,
			final String orderNumber, final int position) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlString = ConectionURL.HTTP + ConectionURL.urlStr
						+ ConectionURL.grabPath;
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("storeIds", PreferenceUtils.getPrefString(
						getApplicationContext(), "storeID", ""));
				// Only the customer id is encrypted here. The order number and the integer
				// distance are sent unchanged.
				params.put("customerIds", DESHelper.getInstense().encrypt(
						customerID + ""));
				params.put("orderNumber", orderNumber);
				params.put("distance", distance);
				params.put("str",
						CHECKKEY);
				try {
					String result = UploadUtil.post(urlString, params, null);
					JSONObject json = new JSONObject(result);
					LogUtils.d(result);
					// Only a state of 1 counts as success. Any other state, or a reply that fails
					// to parse, shows the grab failure toast.
					if ("1".equals(json.getString("state"))) {
						Message msg = new Message();
						msg.what = GRAB_COMPLETE;
						msg.arg1 = position;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(GRAB_FAILE);
					}

				} catch (IOException e) {
					handler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					handler.sendEmptyMessage(GRAB_FAILE);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Caches one row's text views. The constructor stores the holder as the view's tag, which is
	 * how getView gets it back from a recycled view.
	 */
	static class ViewHolder {

		TextView name;
		TextView time;
		TextView appointmentTime;
		TextView carNumber;
		TextView distance;
		TextView grab;
		TextView state;

		public ViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.grab_info_name);
			time = (TextView) view.findViewById(R.id.grab_info_time);
			carNumber = (TextView) view.findViewById(R.id.grab_info_carNumber);
			distance = (TextView) view.findViewById(R.id.grab_info_distance);
			grab = (TextView) view.findViewById(R.id.grab_info_btn);
			state = (TextView) view.findViewById(R.id.grab_info_orderstate);
			appointmentTime = (TextView) view
					.findViewById(R.id.grab_info_ordertime);
			view.setTag(this);
		}
	}

	/**
	 * Adapter for the order rows. handler sets its list from mGrabInfos, and its items are the
	 * CustomerInfo objects that updateOrder builds.
	 */
	class GrabInfoAdapter extends MyBaseAdapter<CustomerInfo> {

		public GrabInfoAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A holder is created only for a fresh view. Because views are recycled, every
			// property below must be set on each call to replace the previous row's state.
			if (convertView == null) {
				convertView = View.inflate(Grab_Information_Activity.this,
						R.layout.item_grab_info_list, null);
				// the holder attaches itself to the view as its tag
				new ViewHolder(convertView);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			final CustomerInfo item = getItem(position);
			holder.name.setText(item.getName());
			holder.carNumber.setText(item.getCarNumber());
			holder.time.setText(item.getSubmissionTime());
			holder.appointmentTime.setText(item.getAppointmentTime());
			holder.distance.setText("距离：" + (int) item.getDistance() + "米");
			if (item.getIsGrabed() == 0) {
				holder.state.setVisibility(View.VISIBLE);
				holder.state.setText("抢单信息已提交，等待车主确认中");
				holder.grab.setText("已抢");
				holder.grab.setTextColor(Color.WHITE);
				// Turning off clicks is what blocks taps here, since a recycled view may still
				// hold a listener set for an earlier row.
				holder.grab.setClickable(false);
				holder.grab
						.setBackgroundResource(R.drawable.forget_btn_yanzheng1);
			} else {
				holder.state.setVisibility(View.GONE);
				holder.grab.setText("抢单");
				holder.grab.setClickable(true);
				holder.grab.setTextColor(0xff4eb7e7);
				holder.grab
						.setBackgroundResource(R.drawable.forget_btn_yanzheng);
				// The listener captures this row's item and position, so a tap claims the order
				// that was shown when the row was last bound.
				holder.grab.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						grab(item.getUserID(), (int) item.getDistance(),
								item.getOrderNumber(), position);

					}
				});
			}
			return convertView;
		}

	}
}
