/*
 * Shows a store's cash coupons in a pull-to-refresh list whose pages are fetched from the server.
 * Pull-to-refresh and load-more both call dataRefresh, which posts on a worker thread and decodes
 * the DES-encrypted coupon rows into the shared cashList. It then signals the handler, which hands
 * the list to the adapter on the main thread. The adapter picks a grey or red row layout by each
 * coupon's expiry flag and opens a detail screen on tap. Returning from the add screen with result
 * code 2 reloads page one.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
import com.norvilio.forrest_s.entity.CashCouponInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.DateString;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.RefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "NewApi" })
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CashCouponActivity extends BaseActivity implements
SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener{

	// A type of 1 reloads from page 1 and replaces the list; any other type appends the next page.
	// All parsing runs off the main thread, and views are only touched through handler messages.
	private void dataRefresh(final int type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlPath = ConectionURL.HTTP + ConectionURL.urlStr + ConectionURL.CashCouponQueryPath;
				Map<String, Object> paraMap = new HashMap<String, Object>();

				paraMap.put("storeIds", PreferenceUtils.getPrefString(getApplicationContext(),"storeID", ""));
				paraMap.put("rows", rows);
				// A refresh resets currentPage, while load-more pre-increments it, so a failed
				// load must undo that increment to retry the same page.
				if(type == 1){
					currentPage = 1;
					paraMap.put("page", 1);
				}else {
					paraMap.put("page", ++currentPage);
				}

				paraMap.put("str", CHECKKEY);
				try {
					String result = UploadUtil.post(urlPath, paraMap, null);
					JSONObject jsonObject = new JSONObject(result);
					LogUtils.d(result);
					if(jsonObject.getString("state").equals("1")){		

						LogUtils.d(DESHelper.getInstense().decrypt(jsonObject.getString("rows")));

						// Ceiling division of total by rows, e.g. total 12 and rows 5 give 12/5+1
						// = 3 pages, while total 10 gives exactly 2.
						if (jsonObject.getInt("total") % rows == 0) {
							totalPages =  jsonObject.getInt("total") / rows;
						} else {
							totalPages =  jsonObject.getInt("total") / rows +1;
						}

						// Clearing happens only after a successful response, so a failed refresh
						// keeps the coupons already shown.
						if(type == 1){
							cashList.clear();	
						}

						// The rows field is a DES-encrypted string, decrypted through DESHelper
						// and then parsed as a JSON array of coupon objects.
						JSONArray array = new JSONArray(DESHelper.getInstense().decrypt(jsonObject.getString("rows")));
						for (int i = 0; i < array.length(); i++) {
							CashCouponInfo cashCouponInfo = new CashCouponInfo();
							JSONObject item = array.getJSONObject(i);
							cashCouponInfo.setContent(item.getString("content"));
							cashCouponInfo.setTargetMoney(item.getDouble("downConsume"));
							cashCouponInfo.setDiscountMoney(item.getDouble("favorableMonery"));
							cashCouponInfo.setCashId(item.getString("id"));
							// Only status "1" counts as valid; any other value marks the coupon as
							// expired and selects the grey row layout.
							if("1".equals(item.getString("status"))){
								cashCouponInfo.setExpires(false);
							}else{
								cashCouponInfo.setExpires(true);
							}
							cashCouponInfo.setRemain(item.getInt("remain"));
							cashCouponInfo.setCountNum(item.getInt("num"));
							cashCouponInfo.setStartTime(item.getString("times"));
							// favorableTimes is an epoch millisecond value formatted by DateString
							// into the end time.
							cashCouponInfo.setEndTime(DateString.getYMDHMSbyMillis(item.getLong("favorableTimes")));
							LogUtils.d(cashCouponInfo.getEndTime() +"结束时间");				
							cashList.add(cashCouponInfo);
						}
					
						if(type == 1)
							handler.sendEmptyMessage(REFRESH_COMPLETE);
						else 
							handler.sendEmptyMessage(LOAD_COMPLETE);
					}else {
						// A non-"1" state on refresh only stops the spinner, but on load-more it
						// rolls back the page counter.
						if(type == 1){
							handler.sendEmptyMessage(REFRESH_FAILE);
						}else{
							currentPage = currentPage -1;
							handler.sendEmptyMessage(LOAD_FAILE);
						}				
					}
				} catch (IOException e) {
					if(type != 1){
						currentPage = currentPage -1;
					}
					handler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					if(type != 1){
						currentPage = currentPage -1;
					}
					handler.sendEmptyMessage(LOAD_FAILE);
					e.printStackTrace();
				}
			}
		}).start();		
	}


	private static final int REFRESH_COMPLETE = 1;
	private static final int REFRESH_FAILE = 2;
	private static final int LOAD_COMPLETE = 7;
	private static final int LOAD_FAILE = 8;
	private static final int NET_ERROR = 9;

	private ListView listView;
	private View header;
	private List<CashCouponInfo> cashList;
	private TextView add;
	private CashCouponAdapter adapter;
	// Page size sent as "rows" and used to derive totalPages; currentPage is written by the worker
	// thread.
	private int rows = 5;
	private int totalPages = 1;
	private int currentPage = 1;
	private RefreshLayout refresh;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarColor(getResources().getColor(R.color.nomal_red));
		setContentView(R.layout.activity_cash_coupon);
		
		initTitleBar(0, "代金券", -1, listener);
		setTitleBarColor(getResources().getColor(R.color.nomal_red));
		add =  (TextView) findViewById(R.id.cash_coupon_add);
		add.setOnClickListener(listener);
	
		cashList = new ArrayList<CashCouponInfo>();
		listView =(ListView) findViewById(R.id.cash_coupon_listView);
		adapter = new CashCouponAdapter(this);


		// The header is added before setAdapter, which older ListView versions require.
		header = LayoutInflater.from(this).inflate(R.layout.header, null);
		listView.addHeaderView(header);
		refresh = (RefreshLayout) findViewById(R.id.queue_refresh);
		refresh.setOnRefreshListener(this);
		refresh.setOnLoadListener(this);
		refresh.setColorSchemeColors(0xff4eb7e7, 0xff4098c0, 0x774eb7e7, 0xff4098c0);
		listView.setAdapter(adapter);
		// Triggers the first page load as soon as the screen is built.
		onRefresh();
	
	}



	// Request code 1 matches the add screen started from listener; result code 2 reloads page one.
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case 2:
				dataRefresh(1);
			default:
				break;
			}
		}
	}


	class CashCouponAdapter extends MyBaseAdapter<CashCouponInfo>{

		public CashCouponAdapter(Context context) {
			super(context);		
		}

		public boolean state;
		@Override
		public View getView(final int position, View convertView , ViewGroup parent) {
			// The public state field is overwritten on every call and holds the expiry flag of the
			// row being bound.
			ViewHolder holder = null;
			state = getItem(position).isExpires();
			// re-inflate when the recycled row has the other (expired / valid) layout
			if (convertView == null  || ((ViewHolder) convertView.getTag()).state != state) {				
				if(state){
					convertView = inflater
							.inflate(R.layout.item_cash_coupon_gray_listview, null);		
				}else {
					convertView = inflater
							.inflate(R.layout.item_cash_coupon_red_listview, null);		
				}
				// The ViewHolder constructor stores itself as the view's tag, which the recycle
				// check above relies on.
				holder = new ViewHolder(convertView);
				holder.state = state;
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.targetMoney.setText(getItem(position).getTargetMoney() + "");
			holder.discountMoney.setText(getItem(position).getDiscountMoney() + "");
			holder.remain.setText("剩余" + getItem(position).getRemain() +"份");

			// A new listener is set on every bind so a recycled row opens the coupon at its
			// current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CashCouponActivity.this, CashCouponDetailActivity.class);
					intent.putExtra("cashInfo", adapter.getItem(position));
					startActivity(intent);
				}
			});
			return convertView;
		}


		class ViewHolder{
			TextView targetMoney;
			TextView discountMoney;
			TextView remain;
			boolean state;
			public ViewHolder(View view) {
				targetMoney = (TextView) view.findViewById(R.id.cash_coupon_targetMoney);
				discountMoney = (TextView) view.findViewById(R.id.cash_coupon_discountMoney);
				remain = (TextView) view.findViewById(R.id.cash_coupon_remain);
				view.setTag(this);	
			}
		}

	}

	// Created on the main thread, so handleMessage runs there and may update views posted from the
	// worker thread.
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				// The adapter is given the same list object the worker fills, then told to redraw.
				adapter.setList(cashList);  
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
				adapter.setList(cashList);  			
				adapter.notifyDataSetChanged();	
				ToastUtil.show(getApplicationContext(), "加载数据成功");
				break;
			// Also reached on JSON errors during refresh, so it clears both the refresh and the
			// loading indicators.
			case LOAD_FAILE:
				refresh.setRefreshing(false);
				refresh.setLoading(false);
				ToastUtil.show(getApplicationContext(), "没有更多的数据加载");
				break;
			case NET_ERROR:
				refresh.setRefreshing(false);
				refresh.setLoading(false);
				ToastUtil.show(getApplicationContext(), "网络异常");
				break;
			default:
				break;
			}
		}
	};

	// Shared by the add button and the title bar back button, told apart by view id.
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cash_coupon_add:	
				Intent intent = new Intent(getApplicationContext(), CashCouponAddActivity.class);		
				// Request code 1 ties the result back to the reload branch in onActivityResult.
				startActivityForResult(intent, 1);
				break;
			case R.id.titilebar_back:
				finish();
				break;
			default:
				break;
			}
		}
	};


	@Override
	public void onRefresh() {
		// Pull-to-refresh always restarts from the first page.
		dataRefresh(1);
	}



	@Override
	public void onLoad() {
		// Load-more fetches the page after currentPage and appends it.
		dataRefresh(2);
	}
}
