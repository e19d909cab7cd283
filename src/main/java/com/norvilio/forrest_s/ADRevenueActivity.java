/*
 * Shows the store's ad revenue: a total amount at the top and a paged list of per-user earnings
 * with masked phone numbers. Pull-down refresh and pull-up load both go through dataRefresh. It
 * sends the request on a background thread, parses the JSON reply into the shared list and
 * currentPage, then posts a message code to mHandler. mHandler updates the adapter, the refresh
 * and loading indicators and the toasts. findMoney works the same way for the total, using message
 * code 11, and both requests send the store ID saved in preferences.
 */
package com.norvilio.forrest_s;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.MyBaseAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.SpinerInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.RefreshLayout;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the pull-down and pull-up gestures of RefreshLayout, so
 * onRefresh and onLoad are the entry points for every list request.
 */
public class ADRevenueActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener{

	private ListView listView;
	/**
	 * Rows gathered across pages; the request threads write them, and mHandler hands them to the
	 * adapter after a success or an empty result.
	 */
	private List<SpinerInfo> list;
	private TextView totalMoney;
	private View header;// 头部 
	private RefreshLayout refresh;
	
	/**
	 * Message codes passed from the request threads to mHandler; the total-amount result uses the
	 * literal 11 rather than a constant.
	 */
	private static final int REFRESH_COMPLETE = 1;
	private static final int REFRESH_FAILE = 2;
	private static final int LOAD_COMPLETE = 7;
	private static final int LOAD_FAILE = 8;
	private static final int NO_DATA = 9;
	private static final int NET_ERROR = 10;
	/**
	 * Page size sent to the server, also used as the divisor when computing totalPages.
	 */
	private int rows = 5;
	private int totalPages = 1;// 总页数
	/**
	 * Last page requested: reset to 1 on refresh, advanced by one for each load, and stepped back
	 * when that load does not succeed.
	 */
	private int currentPage = 1;// 当前页
	private ADRevenueAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adrevenue);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		initTitleBar(0, "我的广告收益", -1, listener);
		totalMoney = (TextView) findViewById(R.id.adrevenue_money);
		header = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.header, null);

		// 下拉刷新
		refresh = (RefreshLayout) findViewById(R.id.adrevenue_refresh);
		refresh.setOnRefreshListener(this);// 下拉
		refresh.setOnLoadListener(this);// 上拉
		// 多种颜色
		refresh.setColorSchemeColors(0xff4eb7e7, 0xff4098c0, 0x774eb7e7,
				0xff4098c0);
		list = new ArrayList<SpinerInfo>();
		listView = (ListView) findViewById(R.id.adrevenue_listView);
		listView.addHeaderView(header);
		adapter = new ADRevenueAdapter(this);
		listView.setAdapter(adapter);
		// Loads the first page at start-up through the same path as a pull-down refresh, while
		// findMoney fetches the total on its own thread.
		onRefresh();
		findMoney();
	}
	// 获取广告总收益
	private void findMoney() {
		new Thread(new Runnable() {
			private String urlString;

			@Override
			public void run() {
				urlString = ConectionURL.HTTP + ConectionURL.urlStr
						+ ConectionURL.revenuePath;
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("storeIds", PreferenceUtils.getPrefString(
						getApplicationContext(), "storeID", ""));
				try {
					String result = UploadUtil.post(urlString, params, null);
					JSONObject json = new JSONObject(result);
					LogUtils.d(result);
					if (json.getString("state").equals("1")) {
						Message msg = new Message();
						msg.what = 11;
						// The server amount is divided by 100 and sent as a Double, so 1250 is
						// shown by mHandler's toString as 12.5.
						msg.obj = json.getDouble("money") / 100;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					// Only network failures reach the user here; a state other than 1 or
					// unparsable JSON leaves the total text unchanged.
					mHandler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 刷新与加载更多的网络请求
	private void dataRefresh(final int type) {
		new Thread(new Runnable() {
			private String urlString;

			@Override
			public void run() {
				urlString = ConectionURL.HTTP + ConectionURL.urlStr
						+ ConectionURL.revenue2Path;
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("storeIds", PreferenceUtils.getPrefString(
						getApplicationContext(), "storeID", ""));
				params.put("rows", rows);
				// type 1 means refresh from page 1; any other value means load the next page.
				if (type == 1) {
					params.put("page", 1);
					currentPage = 1;
				} else {
					// currentPage moves forward before the request is sent. If the request fails
					// or finds no more rows, the branches below step it back.
					currentPage++;
					params.put("page", currentPage);
				}
				params.put("str", CHECKKEY);
				try {
					String result = UploadUtil.post(urlString, params, null);
					JSONObject json = new JSONObject(result);
					LogUtils.d(result);
					if (json.getString("state").equals("1")) {
						// Ceiling division: total 12 with rows 5 gives 12 / 5 + 1 = 3 pages, and
						// total 10 gives exactly 2.
						if (json.getInt("total") % rows == 0) {
							totalPages = json.getInt("total") / rows;
						} else {
							totalPages = (json.getInt("total") / rows) + 1;
						}
						if (type == 1) {
							// The list is cleared only after a successful reply, so a failed
							// refresh keeps the rows already shown.
							list.clear();
						}
						JSONArray array = new JSONArray(json.getString("rows"));
						LogUtils.d(json.getString("rows"));
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							SpinerInfo money = new SpinerInfo();
							// A phone of "--" is replaced by an 11-character string, so the
							// masking in getView has characters at indices 0-2 and from 7 onward.
							if("--".equals(item.getString("phone"))){
								money.setName("00000000000");
							}else{
								money.setName(item.getString("phone"));
							}
								
							// Amount in hundredths, formatted with two decimals: 1234 becomes
							// "12.34" and 5 becomes "0.05".
							money.setCode(new DecimalFormat("#0.00").format(item
									.getDouble("money") / 100));
							list.add(money);
						}
						if (type == 1) {
							mHandler.sendEmptyMessage(REFRESH_COMPLETE);
						} else {
							mHandler.sendEmptyMessage(LOAD_COMPLETE);
						}
					} else if ("-1".equals(json.getString("state"))) {
						//无数据
						if (type == 1) {
							list.clear();
							mHandler.sendEmptyMessage(NO_DATA);
						} else {
							currentPage--;
							mHandler.sendEmptyMessage(LOAD_FAILE);
						}
					} else {
						if (type == 1) {
							// 请求错误
							mHandler.sendEmptyMessage(REFRESH_FAILE);
						} else {
							currentPage--;
							mHandler.sendEmptyMessage(LOAD_FAILE);
						}
					}
				} catch (IOException e) {
					// A refresh never advanced currentPage, so only a load needs to step it back.
					if (type != 1) {
						currentPage--;
					}
					mHandler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					if (type == 1) {
						mHandler.sendEmptyMessage(REFRESH_FAILE);
					} else {
						currentPage--;
						mHandler.sendEmptyMessage(LOAD_FAILE);
					}
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 加载更多
	 */
	public void onLoad() {
		dataRefresh(2);
	}

	/**
	 * 刷新
	 */
	public void onRefresh() {
		dataRefresh(1);
	}

	/**
	 * Created on the main thread when the activity is built, so handleMessage runs there and can
	 * touch views, while the request threads only post codes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:// 刷新数据成功
				adapter.setList(list);
				refresh.setRefreshing(false);
				adapter.notifyDataSetChanged();
				ToastUtil.show(getApplicationContext(), "数据刷新成功");
				break;
			case REFRESH_FAILE:// 刷新数据失败
				refresh.setRefreshing(false);
				ToastUtil.show(getApplicationContext(), "服务器异常，数据加载失败");
				break;

			case LOAD_COMPLETE:// 加载数据成功
				refresh.setLoading(false);
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				ToastUtil.show(getApplicationContext(), "加载数据成功");
				break;
			case LOAD_FAILE:// 加载数据失败
				refresh.setLoading(false);
				ToastUtil.show(getApplicationContext(), "没有更多的数据加载");
				break;

			// Passes the emptied list to the adapter so rows from an earlier refresh disappear.
			case NO_DATA:// 无数据
				refresh.setRefreshing(false);
				refresh.setLoading(false);
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				ToastUtil.show(getApplicationContext(), "暂无数据");
				break;
			case NET_ERROR:// 网络异常
				refresh.setRefreshing(false);
				refresh.setLoading(false);
				ToastUtil.show(getApplicationContext(), "网络异常");
				break;
			// Total amount from findMoney, already divided by 100.
			case 11:
				totalMoney.setText(msg.obj.toString());
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Builds each row view; list storage and getItem come from MyBaseAdapter.
	 */
	class ADRevenueAdapter extends MyBaseAdapter<SpinerInfo>{
		public ADRevenueAdapter(Context context) {
			super(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(ADRevenueActivity.this, R.layout.item_adrevenue_list, null);
				// ViewHolder stores itself as the view's tag, so the next line reads it back for
				// new and recycled views alike.
				new ViewHolder(convertView);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			SpinerInfo spinerInfo = getItem(position);
			// Keeps the first three characters and everything from index 7, with four stars in
			// between; the zero placeholder 00000000000 shows as 000****0000.
			holder.phone.setText("用户:" +
			 spinerInfo.getName().substring(0, 3) + "****" +  spinerInfo.getName().substring(7));
			 holder.money.setText(spinerInfo.getCode());
			return convertView;
		}
		
		class ViewHolder{
			TextView phone;
			TextView money;
			public ViewHolder(View view) {
				phone = (TextView) view.findViewById(R.id.adrevenue_phone_l);
				money = (TextView) view.findViewById(R.id.adrevenue_money_l);
				view.setTag(this);
			}
		}
	}
	/**
	 * Click handler passed to initTitleBar; only the back button reacts, and it closes the
	 * activity.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			default:
				break;
			}
		}
	};
}
