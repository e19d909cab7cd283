/*
 * Shows orders in two tabs, queue bookings and service orders, each fetched page by page from the
 * server and kept in its own list. Pull-down refresh and pull-up loading both call dataRefresh. It
 * runs the HTTP request on a worker thread, turns the decrypted JSON rows into CustomerInfo
 * objects and passes them to the main thread through mHandler. The isLocal flag marks the active
 * tab and chooses the request, the page counter and the list the adapter shows. The handler's
 * message codes stop the refresh or load spinner and show the user a toast.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.MyBaseAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.CustomerInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.RefreshLayout;
import com.norvilio.forrest_s.view.RefreshLayout.OnLoadListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AppointmentActivity extends BaseActivity implements OnRefreshListener, OnLoadListener{
	private RefreshLayout refresh;
	/**
	 * True while the queue-booking tab is active, false for the service-order tab; set in onCreate
	 * and by the tab listener.
	 */
	private boolean isLocal;
	private ListView listView;
	private AppointmentAdapter adapter;
	private View header;
	private TextView textView1,textView2;
	private static final int REFRESH_COMPLETE = 1;
	private static final int REFRESH_FAILE = 2;
	private static final int LOAD_COMPLETE = 7;
	private static final int LOAD_FAILE = 8;
	private static final int NO_DATA = 9;
	private static final int NET_ERROR = 10;
	/**
	 * mAppointInfos backs the booking tab and serviceInfos the service tab; both are changed only
	 * inside runnables posted to mHandler, so only on the main thread.
	 */
	private List<CustomerInfo> mAppointInfos,serviceInfos;
	/**
	 * rows is the page size sent with every request; currentPage and currentPage2 are the last
	 * page requested for the booking and service tabs.
	 */
	private int rows = 5,totalPages = 1,currentPage = 1,totalPages2 = 1,currentPage2 = 1;


	/**
	 * Created during construction on the main thread, so every message and posted runnable runs
	 * there. The COMPLETE cases bind the active tab's list again because the runnable posted just
	 * before the message has already merged the new rows into it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				if (isLocal) {
					adapter.setList(mAppointInfos);
				}else {
					adapter.setList(serviceInfos);
				}
				refresh.setRefreshing(false);
				adapter.notifyDataSetChanged();
				ToastUtil.show(getApplicationContext(), "数据刷新成功");
				
				break;

			case REFRESH_FAILE:
				refresh.setRefreshing(false);
				ToastUtil.show(getApplicationContext(), "服务器异常，数据加载失败");
				break;

			case LOAD_COMPLETE:
				refresh.setLoading(false);
				if (isLocal) {
					adapter.setList(mAppointInfos);
				}else {
					adapter.setList(serviceInfos);
				}
				adapter.notifyDataSetChanged();
				ToastUtil.show(getApplicationContext(), "加载数据成功");
				break;

			case LOAD_FAILE:
				refresh.setLoading(false);
				ToastUtil.show(getApplicationContext(), "没有更多的数据加载");
				break;

			case NO_DATA:
				refresh.setRefreshing(false);
				refresh.setLoading(false);
				ToastUtil.show(getApplicationContext(), "暂无数据");
				break;
			case NET_ERROR:
				refresh.setRefreshing(false);
				refresh.setLoading(false);
				ToastUtil.show(getApplicationContext(), "网络异常");
				break;

			default:
				break;
			}
		};
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment);
		
		isLocal = true;
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		textView1 = (TextView) findViewById(R.id.queue_text1);
		textView2 = (TextView) findViewById(R.id.queue_text2);
		textView1.setOnClickListener(listener);
		textView2.setOnClickListener(listener);
        initTitleBar(0, "我的订单", -1, new OnClickListener() {

			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.titilebar_back:
						finish();
						break;
	
					default:
						break;
				}
			}
		});
        header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.header, null);
        refresh = (RefreshLayout) findViewById(R.id.queue_refresh);
        refresh.setOnRefreshListener(this);
        refresh.setOnLoadListener(this);
        refresh.setColorSchemeColors(0xFF4EB7E7,0xFF4098C0,0x774EB7E7,0xFF4098C0);
        // The first page is requested before the lists and adapter exist below. Its results are
        // posted to the main thread and cannot run until onCreate returns, so those objects exist
        // by then.
        onRefresh();
        listView = (ListView) findViewById(R.id.appointment_listView);
        // Adds the header before setAdapter, which older ListView versions require.
        listView.addHeaderView(header);
        mAppointInfos = new ArrayList<CustomerInfo>();
        serviceInfos = new ArrayList<CustomerInfo>();
        adapter = new AppointmentAdapter(AppointmentActivity.this);
        listView.setAdapter(adapter);
        
	}
	
    /**
     * Switches the tab highlight and isLocal. It requests page one only when that tab's list is
     * still empty, then shows the list at once, even if empty, until the handler delivers rows.
     */
    private OnClickListener listener = new OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.queue_text1:
				textView1.setTextColor(0xffffffff);
				textView1.setBackgroundResource(R.drawable.queue_btn_choose1);
				textView2.setTextColor(0xFFF19803);
				textView2.setBackgroundColor(0x00000000);
				isLocal = true;
				if (mAppointInfos.size() == 0) {
					dataRefresh(1);
				}
				adapter.setList(mAppointInfos);
				adapter.notifyDataSetChanged();
				break;

			case R.id.queue_text2:
				textView2.setTextColor(0xffffffff);
				textView2.setBackgroundResource(R.drawable.queue_btn_choose2);
				textView1.setTextColor(0xFFF19803);
				textView1.setBackgroundColor(0x00000000);
				isLocal = false;
				if (serviceInfos.size() == 0) {
					dataRefresh(1);
				}
				adapter.setList(serviceInfos);
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Draws each order row from whichever list was last passed to setList; isLocal picks the label
	 * prefix.
	 */
	class AppointmentAdapter extends MyBaseAdapter<CustomerInfo>{

		public AppointmentAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getApplication(), R.layout.item_appointment_listview, null);
				holder = new ViewHolder(convertView);
			}
			// The ViewHolder constructor stores itself as the view's tag, so fresh and recycled
			// views both get their holder here.
			holder = (ViewHolder) convertView.getTag();
			CustomerInfo info = getItem(position);
			
			if (isLocal) {
				holder.itemName.setText("预约人："); 
			}else{
				holder.itemName.setText("服务项目："); 
			}
			holder.orderNumber.setText(info.getOrderNumber()); 
			// Appends the order price in points; for booking rows setOrderPrice is never called in
			// dataRefresh.
			holder.name.setText(info.getName()+" ("+info.getOrderPrice()+"积分)");
			holder.carNumber.setText(info.getCarNumber());
			holder.time.setText(info.getSubmissionTime()); 
			String state ="";
			// Maps the order status to a label and badge color; statuses 1 and 4 look the same.
			// Any other value leaves the label empty and keeps the background the recycled view
			// already had.
			switch (info.getOrderState()) {
			case 0:
				holder.orderState.setBackgroundColor(0xFF4EB7E7);
				state = "已取消";
				break;

			case 1:
				holder.orderState.setBackgroundColor(0xFFFD5C12);
				state = "未完成";
				break;

			case 2:
				holder.orderState.setBackgroundColor(0xFFFD9604);
				state = "完成";
				break;
			case 3:
				holder.orderState.setBackgroundColor(0xFF00B40D);
				state = "正在洗车";
				break;
			case 4:
				holder.orderState.setBackgroundColor(0xFFFD5C12);
				state = "未完成";
				break;
			default:
				break;
			}
			holder.orderState.setText(state);
			return convertView;
		}
		
		class ViewHolder{
			TextView name, time, carNumber, orderNumber, orderState,itemName;


			public ViewHolder(View view) {
				name = (TextView) view.findViewById(R.id.appointment_name);
				time = (TextView) view.findViewById(R.id.appointment_time);
				carNumber = (TextView) view.findViewById(R.id.appointment_carNumber);
				orderNumber = (TextView) view.findViewById(R.id.appointment_orderNumber);
				orderState = (TextView) view.findViewById(R.id.appointment_state);
				itemName = (TextView) view.findViewById(R.id.appointment_item);
				view.setTag(this);
			}
			
		}
	}

	/**
	 * type 1 restarts the active tab at page one and replaces its list; any other value fetches
	 * that tab's next page and appends it.
	 */
	private void dataRefresh(final int type) {
		// The tab is fixed when the request starts, so switching tabs mid-request still sends the
		// results, counter changes and list update to the tab that made the request.
		final boolean local = isLocal;
		new Thread(new Runnable() {
			private String urlString;
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				if (local) {
					// Both tabs send the same stored store ID, under the key storeIds for bookings
					// and ids for service orders.
					params.put("storeIds", PreferenceUtils.getPrefString(getApplicationContext(), "storeID", ""));
				}else {
					params.put("ids", PreferenceUtils.getPrefString(getApplicationContext(), "storeID", ""));
				}
				
				params.put("rows", rows);
				if (type == 1) {
					params.put("page", 1);
					if (local) {
						currentPage = 1;
					}else{
						currentPage2 = 1;
					}
					
				}else {
					if (local) {
						// The counter is raised before the request and lowered again on every
						// failure path. For example, if loading page 3 fails, currentPage returns
						// to 2 and the next pull-up asks for page 3 again.
						currentPage=currentPage+1;
						params.put("page", currentPage);
					}else{
						currentPage2=currentPage2+1;
						params.put("page", currentPage2);
					}
					
				}
				if (local) {
					urlString = ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.queueQueryNetPath;
					params.put("status", "1");
					params.put("type", "0");
				}else {
					urlString = ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.serviceOrderQueryPath;
				}
				
				params.put("str", CHECKKEY);
				try {
					String response = UploadUtil.post(urlString, params, null);
					JSONObject json = new JSONObject(response);
					LogUtils.d(response);
					if (json.getString("state").equals("1")) {
						// Rounds the page count up. With total 12 and rows 5, 12 % 5 is 2, so
						// totalPages becomes 12 / 5 + 1 = 3; with total 10 it is exactly 2.
						if (json.getInt("total")%rows==0) {
							totalPages = json.getInt("total")/rows;
						}else {
							totalPages = json.getInt("total")/rows+1;
						}
						final List<CustomerInfo> infos = new ArrayList<CustomerInfo>();
						// The rows field is an encrypted string; decrypting it with DESHelper
						// gives the JSON array text parsed here.
						JSONArray array = new JSONArray(DESHelper.getInstense().decrypt(json.getString("rows")));
						LogUtils.d(DESHelper.getInstense().decrypt(json.getString("rows")));
						for (int i = 0; i < array.length(); i++) {
							CustomerInfo info = new CustomerInfo();
							
							JSONObject js = array.getJSONObject(i);
							info.setCarNumber(js.getString("carNumber"));
							info.setOrderState(Integer.valueOf(js.getString("status")));
							// The two endpoints return different fields. Bookings give name,
							// contact and times and are marked with origin 1. Service orders give
							// item name, points and time under their own keys.
							if (local) {
								info.setName(js.getString("name"));
								info.setSubmissionTime(js.getString("overbooking"));
								info.setPhoneNumber(js.getString("phone"));
								info.setQueueID(js.getInt("id"));
								info.setOrderNumber(js.getString("orderNumber"));
								info.setAppointmentTime(js.getString("orderTime"));
								info.setOrigin(1);
								infos.add(info);
							}else {
								info.setOrderNumber(js.getString("number"));
								info.setName(js.getString("itemsName"));
								info.setOrderPrice(js.getInt("integral"));
								info.setSubmissionTime(js.getString("tiems"));
								infos.add(info);
							}
							
						}
						// The list update is posted before the completion message is sent. The
						// main looper runs both in order, so the handler binds a list that already
						// holds the new rows. A refresh clears the list first; a load only
						// appends.
						mHandler.post(new Runnable() {
							public void run() {
								if (type == 1) {
									if (local) {
										mAppointInfos.clear();
									}else {
										serviceInfos.clear();
									}
								}
								(local ? mAppointInfos : serviceInfos).addAll(infos);
							}
						});
						if (type == 1) {
							mHandler.sendEmptyMessage(REFRESH_COMPLETE);
						}else {
							mHandler.sendEmptyMessage(LOAD_COMPLETE);
						}
						
					}else {
						// State -1 means the server has no rows. A failed load still rolls back
						// the page counter before NO_DATA stops both spinners.
						if ("-1".equals(json.getString("state"))) {
							if (type != 1) {
								if (local) {
									currentPage=currentPage-1;
								}else{
									currentPage2=currentPage2-1;
								}
							}
							mHandler.sendEmptyMessage(NO_DATA);
						}else {
							// A refresh failure leaves the counter at 1; a load failure undoes its
							// increment before reporting LOAD_FAILE.
							if (type == 1) {
								mHandler.sendEmptyMessage(REFRESH_FAILE);
							}else {
								if (local) {
									currentPage=currentPage-1;
								}else{
									currentPage2=currentPage2-1;
								}
								mHandler.sendEmptyMessage(LOAD_FAILE);
							}
						}
						
					}
				} catch (IOException e) {
					// A network error undoes a load's page increment and stops both spinners
					// through NET_ERROR.
					if (type != 1) {
						if (local) {
							currentPage=currentPage-1;
						}else{
							currentPage2=currentPage2-1;
						}
					}
					mHandler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					// Malformed JSON, a missing key or a failed array parse is handled like a
					// server failure for the same request type.
					if (type == 1) {
						mHandler.sendEmptyMessage(REFRESH_FAILE);
					}else {
						if (local) {
							currentPage=currentPage-1;
						}else{
							currentPage2=currentPage2-1;
						}
						mHandler.sendEmptyMessage(LOAD_FAILE);
					}
					e.printStackTrace();
				}
			}
		}).start();
	}
	//上拉加载
	public void onLoad() {
		// Type 2 advances the active tab's page counter by one before requesting.
		dataRefresh(2);
	}

	//下拉刷新
	public void onRefresh() {
		// Type 1 resets the active tab's page counter to one.
		dataRefresh(1);
	}
	
}
