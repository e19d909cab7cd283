/*
 * Shows the store's balance passed in by the launching intent, its name from preferences, a
 * rounded store icon and a paged list of consumption records. Pull-to-refresh and load-more both
 * go through dataRefresh. It posts to the record-query endpoint on a worker thread, decrypts and
 * parses the returned rows, and posts a result code with the parsed page to handler. send then
 * switches on that code to replace or append to the list, regroup it by month through
 * ListUtil.setMonth, and stop the refresh or load indicator. currentPage is shared with the worker
 * threads and is wound back whenever a load-more fails.
 */
package com.norvilio.forrest_s;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.ConsumptionRecordAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.ConsumptionInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.ImageUti;
import com.norvilio.forrest_s.utils.ListUtil;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.SaveBitmap;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.RefreshLayout;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class My_Points_Activity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
	private TextView point;
	private TextView userName;
	private ImageView userIcon;
	private RefreshLayout refresh;
	private ListView listView;
	private ConsumptionRecordAdapter adapter;
	private ArrayList<ConsumptionInfo> lists;
	private View header;
	/**
	 * Result codes that dataRefresh posts to handler; send switches on the same values, so each
	 * must stay distinct.
	 */
	private static final int REFRESH_COMPLETE = 1;
	private static final int REFRESH_FAILE = 2;
	private static final int LOAD_COMPLETE = 7;
	private static final int LOAD_FAILE = 8;
	private static final int NO_DATA = 9;
	private static final int NET_ERROR =10;
	/**
	 * Page size sent to the server as rows, and also the divisor when totalPages is worked out.
	 */
	private int rows=5;
	private int totalPages=1;
	/**
	 * Last page requested. A load-more raises it before sending, and every failure path of a
	 * load-more lowers it again, so the next attempt asks for the same page.
	 */
	private int currentPage=1;

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.titlebar_image_right:
				startTo(SettlemenActivity.class);
				break;
			}
		}

	};

	/**
	 * Applies a background result to the list and the indicators. A refresh clears lists before
	 * adding the page, while a load appends to it. Either way the whole list is run through
	 * ListUtil.setMonth again and handed to the adapter. NO_DATA and NET_ERROR stop both
	 * indicators because either kind of request can produce them.
	 */
	public void send(int key, Object object) {
		super.send(key, object);
		switch (key) {
		case REFRESH_COMPLETE:
			lists.clear();
			// The unchecked cast holds because dataRefresh sends only an ArrayList of
			// ConsumptionInfo with REFRESH_COMPLETE and LOAD_COMPLETE.
			lists.addAll((ArrayList<ConsumptionInfo>) object);
			adapter.setList(ListUtil.setMonth(lists));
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
			lists.addAll((ArrayList<ConsumptionInfo>) object);
			adapter.setList(ListUtil.setMonth(lists));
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
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my__points_);
		initTitleBar(0, "我的余额", R.drawable.icon_jiesuan, listener);
		this.setActionBarColor(this.getResources().getColor(
				R.color.nomal_yellow));
		// lists must exist before the adapter is filled and before onRefresh runs, since send
		// clears it and appends to it.
		lists = new ArrayList<ConsumptionInfo>();
		header = LayoutInflater.from(this.getApplicationContext()).inflate(
				R.layout.header, null);
		refresh = (RefreshLayout) findViewById(R.id.queue_refresh);
		refresh.setOnRefreshListener(this);
		refresh.setOnLoadListener(this);
		refresh.setColorSchemeColors(0xff4eb7e7,
				0xff4098c0, 0x774eb7e7,
				0xff4098c0);
		point = (TextView) findViewById(R.id.my_point_userpoint);
		userName = (TextView) findViewById(R.id.my_point_username);
		userIcon = (ImageView) findViewById(R.id.my_point_usericon);
		// The balance shown is whatever string the caller put under "money"; this screen never
		// fetches it again.
		point.setText(getIntent().getStringExtra("money"));
		if (PreferenceUtils.getPrefString(this.getApplicationContext(),
				"storeName", null) != null) {
			userName.setText(PreferenceUtils.getPrefString(
					this.getApplicationContext(), "storeName", null));
		}
		listView = (ListView) findViewById(R.id.my_point_listview);
		listView.addHeaderView(header);
		adapter = new ConsumptionRecordAdapter(this);
		adapter.addList(ListUtil.setMonth(lists));
		listView.setAdapter(adapter);
		// The first load uses the refresh path, so page 1 is fetched and currentPage is reset to
		// 1.
		onRefresh();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Uses the cached icon file under the phone-number folder when it exists. Otherwise it
		// downloads the icon on a worker thread and sets it on the UI thread, but only when the
		// download returned a bitmap.
		if (SaveBitmap.isAdd(SaveBitmap.setFilePath(phoneNumber),
				"store_icon_" + storeID + ".png")) {
			userIcon.setImageBitmap(ImageUti.getRoundedCornerBitmap(SaveBitmap
					.addBitmap(SaveBitmap.setFilePath(phoneNumber),
							"store_icon_" + storeID + ".png"), 150f));
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap photo = ImageUti
							.getHttpBitmap(ConectionURL.HTTP
									+ ConectionURL.imageLoadUrlStr
									+ "/store/" + storeID  + "/"+ "store_icon_"
									+ storeID   + ".png");
					if (photo != null) {
						My_Points_Activity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								userIcon.setImageBitmap(ImageUti
										.getRoundedCornerBitmap(photo, 150f));
							}
						});
					}

				}
			}).start();

		}

	}
	

	@Override
	public void onLoad() {
		dataRefresh(2);

	}

	@Override
	public void onRefresh() {
		dataRefresh(1);

	}

	/**
	 * A type of 1 refreshes from page 1; any other value loads the page after currentPage.
	 */
	private void dataRefresh(final int type) {
		new Thread(new Runnable() {
			private String urlString;

			@Override
			public void run() {
				Map<String, Object> maps = new HashMap<String, Object>();
				maps.put("storeIds",PreferenceUtils.getPrefString(getApplicationContext(),"storeID",""));
				maps.put("rows", rows);
				if (type==1) {
					maps.put("page", 1);
					currentPage=1;
				}else {
					// Pre-increment: with currentPage at 2 the request asks for page 3, and
					// currentPage is already 3 before the response arrives.
					maps.put("page",++currentPage);
				}

				urlString = ConectionURL.HTTP + ConectionURL.urlStr
						+ ConectionURL.consumptionRecordQueryPath;
				maps.put("str", CHECKKEY);
				try {
					String s = UploadUtil.post(urlString,
							maps, null);
					JSONObject json = new JSONObject(s);
					LogUtils.d(s);
					/****
					 * 返回state 1成功 -1无数据 其他 错误
					 * 
					 */
					if (json.getString("state").equals("1")) {
						// Ceiling division: a total of 12 with rows 5 gives 12/5 = 2, plus 1, so 3
						// pages; a total of 10 gives exactly 2.
						if (json.getInt("total")%rows==0) {
							totalPages=json.getInt("total")/rows;
						}else {
							totalPages=json.getInt("total")/rows+1;
						}
						ArrayList<ConsumptionInfo> page = new ArrayList<ConsumptionInfo>();
						// The rows field holds an encrypted string, which DESHelper decrypts
						// before it is parsed as a JSON array.
						JSONArray orderItems = new JSONArray(
								DESHelper.getInstense().decrypt(
										json.getString("rows")));

						LogUtils.d(DESHelper.getInstense().decrypt(
								json.getString("rows")));
						for (int i = 0; i < orderItems.length(); i++) {
							ConsumptionInfo consumptionInfo = new ConsumptionInfo();
							JSONObject orderItem = orderItems.getJSONObject(i);
							consumptionInfo.setOrderID(orderItem
									.getString("number"));
							consumptionInfo.setUserID(orderItem
									.getString("customerId"));
							consumptionInfo.setTime(orderItem.getString("times"));
							// Records of type 支出 show their context text and a negative amount;
							// every other type shows "用户" plus the customer's phone and photo
							// name, with a positive amount.
							if ("支出".equals(orderItem.getString("type"))) {
								consumptionInfo.setConsumptionItems(orderItem
										.getString("context"));
								// The amount is pont divided by 100 plus money, to two decimals:
								// pont 250 and money 3 give 2.5 + 3 = 5.50, shown here as -5.50.
								consumptionInfo.setMoney("-"
										+ new DecimalFormat("#0.00")
												.format(orderItem
														.getDouble("pont") / 100
														+ orderItem
																.getDouble("money")));
							} else {
								consumptionInfo.setConsumptionItems("用户 "
										+ orderItem.getString("phone"));
								consumptionInfo.setUsrImgName(orderItem
										.getString("photo"));
								consumptionInfo.setMoney(""
										+ new DecimalFormat("#0.00")
												.format(orderItem
														.getDouble("pont") / 100
														+ orderItem
																.getDouble("money")));
							}
							consumptionInfo.setPaymentMethod("在线支付");
							page.add(consumptionInfo);
						}
						if (type==1) {
							handler.obtainMessage(REFRESH_COMPLETE, page).sendToTarget();
						}else {
							handler.obtainMessage(LOAD_COMPLETE, page).sendToTarget();
						}
						
					} else if ("-1".equals(json.getString("state"))) {
						// State -1 means there is no data. A load-more winds back its page
						// increment so that page is asked for again.
						if (type!=1) {
							currentPage--;
						}
						handler.sendEmptyMessage(NO_DATA);
					} else {
						if (type==1) {
							handler.sendEmptyMessage(REFRESH_FAILE);
						}else {
							currentPage--;
							handler.sendEmptyMessage(LOAD_FAILE);
						}
						
					}
				} catch (IOException e) {
					// Network failures report NET_ERROR for both request types, but only a load
					// rolls back the page counter.
					if (type!=1) {
						currentPage--;
					}
					handler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					// Malformed JSON or a missing key is handled like a server error state, split
					// by request type.
					if (type==1) {
						handler.sendEmptyMessage(REFRESH_FAILE);
					}else {
						currentPage--;
						handler.sendEmptyMessage(LOAD_FAILE);
					}
					e.printStackTrace();
				}
			}
		}).start();
	}

}
