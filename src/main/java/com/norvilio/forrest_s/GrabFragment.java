/*
 * Shows a pull-to-refresh, paged list of customer orders fetched from the server, with a header
 * line counting nearby customers and a button that opens Grab_Information_Activity. onCreateView
 * starts two background threads: updateOrder fetches the count, and dataRefresh fetches a page of
 * orders. Both decrypt the "rows" field with DESHelper and build their results off the UI thread.
 * Results reach the views only through mHandler, which updates the adapter and stops the
 * RefreshLayout spinners. onRefresh reloads page 1 and onLoad asks for the next page; the worker
 * advances currentPage and rolls it back on failure.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.MyBaseAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.base.MyApplication;
import com.norvilio.forrest_s.entity.CustomerInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.AsynImageLoader;
import com.norvilio.forrest_s.utils.DESHelper;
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

@SuppressLint({ "NewApi", "HandlerLeak" })
public class GrabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		RefreshLayout.OnLoadListener {
	
	private GrabAdapter adapter;
	private RefreshLayout refresh;
	
	private View header;
	// Holds the last decrypted rows from updateOrder; message 11 reads only its length to build
	// the header count.
	private JSONArray array;
	// Filled by worker threads; the same list object is handed to the adapter through setList each
	// time a fetch completes.
	private List<CustomerInfo> mGrabList;
	private CustomerInfo customerInfo;
	private ListView listView;
	
	private TextView grabtext;
	private RelativeLayout grab;
	
	// rows is the page size, sent as "rows" and also used as the divisor when totalPages is
	// derived from the server's total.
	private int rows=5;
	private int totalPages=1;
	private int currentPage=1;
	private static final int REFRESH_COMPLETE = 1;
	private static final int REFRESH_FAILE = 2;
	private static final int LOAD_COMPLETE = 7;
	private static final int LOAD_FAILE = 8;
	private static final int NO_DATA = 9;
	private static final int NET_ERROR = 10;
	
	// Turns the message codes posted by the worker threads into view updates. Every outcome of
	// dataRefresh clears whichever spinner started it, so pull-to-refresh and load-more do not
	// stay stuck.
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				adapter.setList(mGrabList);
				refresh.setRefreshing(false);
				adapter.notifyDataSetChanged();
				ToastUtil.show(MyApplication.getInstance(), "数据刷新成功");
				break;
				
			case REFRESH_FAILE:
				refresh.setRefreshing(false);
				ToastUtil.show(MyApplication.getInstance(), "服务器异常，数据加载失败");
				break;
				
			case LOAD_COMPLETE:
				refresh.setLoading(false);
				adapter.setList(mGrabList);
				adapter.notifyDataSetChanged();
				ToastUtil.show(MyApplication.getInstance(), "加载数据成功");
				break;
				
			case LOAD_FAILE:
				refresh.setLoading(false);
				ToastUtil.show(MyApplication.getInstance(), "没有更多的数据加载");
				break;
				
			case NO_DATA:
				refresh.setRefreshing(false);
				refresh.setLoading(false);
				ToastUtil.show(MyApplication.getInstance(), "暂无数据");
				break;
				
			case NET_ERROR:
				refresh.setRefreshing(false);
				refresh.setLoading(false);
				ToastUtil.show(MyApplication.getInstance(), "网络异常");
				break;
				
			// Posted by updateOrder only after a successful type 1 query.
			case 11:
				grabtext.setText("附近有 "+array.length()+" 个车主需要洗车");
				break;
				
			case 12:
				adapter.setList(mGrabList);
				adapter.notifyDataSetChanged();
				break;
				
			// obj carries the type that was requested; only type 1 resets the header count to
			// zero.
			case 13:
				int orderType=(Integer) msg.obj;
				if (orderType==1) {
					grabtext.setText("附近有 "+ "0" +" 个车主需要洗车");
				}
				ToastUtil.show(MyApplication.getInstance(), "暂无数据");
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_grab, container, false);
		updateOrder(1);
		header=LayoutInflater.from(getActivity()).inflate(R.layout.header, null);
		refresh=(RefreshLayout) view.findViewById(R.id.queue_refresh);
		refresh.setOnRefreshListener(this);
		refresh.setOnLoadListener(this);
		refresh.setColorSchemeColors(0xff4eb7e7, 0xff4098c0, 0x774eb7e7, 0xff4098c0);
		adapter=new GrabAdapter(getActivity());
		// Created before dataRefresh(1) below starts the thread that fills it.
		mGrabList=new ArrayList<CustomerInfo>();
		grab=(RelativeLayout) view.findViewById(R.id.grab_btn);
		grabtext=(TextView) view.findViewById(R.id.grab_text);
		
		listView=(ListView) view.findViewById(R.id.grab_listview);
		// Added before setAdapter, so the header sits above the first order row.
		listView.addHeaderView(header);
		listView.setAdapter(adapter);
		
		//抢单按钮监听
		grab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						Grab_Information_Activity.class));
				
			}
		});
		// Placeholder count until message 11 replaces it with the real number.
		grabtext.setText("附近有 "+"0" +" 个车主需要洗车");
		dataRefresh(1);
		return view;
	}
	
	//请求订单数据，更新附近需要洗车的车主数量
		private void updateOrder(final int type) {
				// Posts the store id from preferences and status = type. On state "1" it stores
				// the decrypted array and, for type 1, posts 11; any other state posts 13. IO and
				// JSON errors are only printed, so the header keeps its current text.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						String urlString = ConectionURL.HTTP + ConectionURL.urlStr + ConectionURL.grabQueryPath;
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("storeIds", PreferenceUtils.getPrefString(
								MyApplication.getInstance(), "storeID", ""));
						params.put("status", type+"");
						params.put("str", BaseActivity.CHECKKEY);
						try {
							
							String response = UploadUtil.post(urlString, params,
									null);
							JSONObject json = new JSONObject(response);
							if (json.getString("state").equals("1")) {
								array = new JSONArray(DESHelper.getInstense().decrypt(json.getString("rows")));//解密数据
								if (type==1) {
									mHandler.sendEmptyMessage(11);
								}
								
							}else{
								Message message = new Message();
								message.what = 13;
								message.obj = type;
								mHandler.sendMessage(message);
							}
							
							
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
	
	// type 1 reloads page 1 and replaces the list; any other value requests the next page and
	// appends to it.
	private void dataRefresh(final int type){
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("storeIds", PreferenceUtils.getPrefString(
						MyApplication.getInstance(), "storeID", ""));
				params.put("rows", rows);
				if (type==1) {
					params.put("page", 1);//设置请求第一页数据
					currentPage=1;//恢复当前页数
					
				}else{
					// Pre-increment, so the page sent is the new one: with currentPage 1 this
					// requests page 2. Every failure path below decrements it back.
					params.put("page", ++currentPage);//加载更多，请求下一页数据,设置当前页数+1
				}
				
				String urlString = ConectionURL.HTTP + ConectionURL.urlStr
						+ ConectionURL.queueQueryNetPath;
				params.put("type", "0");//"type"为0是抢单列表
				params.put("status", "1");
				params.put("str", BaseActivity.CHECKKEY);
				String response;
				try {
					response = UploadUtil.post(urlString, params, null);
					JSONObject json = new JSONObject(response);
					LogUtils.d(response);
					if (json.getString("state").equals("1")) {
						// Ceiling division of total by rows. For total 12: 12 % 5 = 2, so 12 / 5 +
						// 1 = 3 pages. For total 10: exactly 2 pages.
						if (json.getInt("total")%rows==0) {
							totalPages=json.getInt("total")/rows;//共几页
						}else {
							totalPages=json.getInt("total")/rows+1;//共几页
						}
						if (type==1) {
							// Cleared only on refresh so that load-more appends after existing
							// rows.
							mGrabList.clear();//清空，更新数据
						}
						JSONArray array = new JSONArray(DESHelper.getInstense().decrypt(json.getString("rows")));//让json里面的数据解密
						LogUtils.d(DESHelper.getInstense().decrypt(json.getString("rows")));
						for (int i = 0; i < array.length(); i++) {
							// A fresh CustomerInfo is made for each row, with origin set to 1. A
							// missing key throws JSONException and jumps to the catch below,
							// leaving rows added so far in the list.
							customerInfo=new CustomerInfo();
							JSONObject item=array.getJSONObject(i);
							customerInfo.setUserID(item.getInt("customerId"));
							customerInfo.setIconPath(item.getString("photo"));
							customerInfo.setCarNumber(item.getString("carNumber"));
							customerInfo.setName(item.getString("name"));
							customerInfo.setPhoneNumber(item.getString("phone"));
							customerInfo.setOrderState(Integer.valueOf(item.getString("status")));
							customerInfo.setQueueID(item.getInt("id"));
							customerInfo.setOrderNumber(item.getString("orderNumber"));
							customerInfo.setAppointmentTime(item.getString("orderTime"));
							customerInfo.setOrigin(1);//1为从抢单页面去数据
							mGrabList.add(customerInfo);
						}
						
						if (type==1) {
							mHandler.sendEmptyMessage(REFRESH_COMPLETE);
						}else{
							mHandler.sendEmptyMessage(LOAD_COMPLETE);
						}
					} else {
						// A state of "-1" means no data. On refresh the adapter keeps what it
						// already shows. On load the page counter is restored.
						if ("-1".equals(json.getString("state"))) {
							if (type==1) {
								mHandler.sendEmptyMessage(NO_DATA);
							}else {
								currentPage--;//如果加载失败，恢复当前页数
								mHandler.sendEmptyMessage(LOAD_FAILE);
							}
							
						} else {
							if (type==1) {
							mHandler.sendEmptyMessage(REFRESH_FAILE);
							}else {
								currentPage--;//如果加载失败，恢复当前页数
								mHandler.sendEmptyMessage(LOAD_FAILE);
							}
						}
					}
				} catch (IOException e) {
					// Only load-more advanced currentPage; refresh already set it to 1, so nothing
					// needs undoing.
					if (type!=1) {
						currentPage--;//如果加载失败，恢复当前页数
					}
					mHandler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					if (type==1) {
						mHandler.sendEmptyMessage(REFRESH_FAILE);
					}else {
						currentPage--;//如果加载失败，恢复当前页数
						mHandler.sendEmptyMessage(LOAD_FAILE);
					}
					e.printStackTrace();
				}

			}
		}).start();
	}
	
	
	@Override
	public void onLoad() {
		dataRefresh(2);//传2，表示加载更多
		
	}

	@Override
	public void onRefresh() {
		dataRefresh(1);
		
	}
	// Binds each CustomerInfo to a row showing name, car number, appointment time and an avatar;
	// its data arrives through setList from mHandler.
	class GrabAdapter extends MyBaseAdapter<CustomerInfo>{
		private AsynImageLoader asynImageLoader;
		public GrabAdapter(Context context) {
			super(context);
			asynImageLoader=AsynImageLoader.getInstance();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder = null;
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.item_grab_listview, null);
				viewholder = new ViewHolder(convertView);
			}
			// Works for both new and recycled rows because the ViewHolder constructor stores
			// itself as the view's tag.
			viewholder = (ViewHolder) convertView.getTag();
			final CustomerInfo item = getItem(position);
			viewholder.name.setText(item.getName());
			viewholder.carNumber.setText(item.getCarNumber());
			viewholder.time.setText(item.getAppointmentTime());
			LogUtils.d(item.getUserID()+"/"+item.getIconPath());
			// The avatar URL is built from the image host, the customer's user id and the icon
			// path; my_bg_user_y is passed as the image resource for the loader.
			asynImageLoader.showImageAsyn(viewholder.image,ConectionURL.HTTP+ ConectionURL.imageLoadUrlStr+"/customer/"+item.getUserID()+"/"+item.getIconPath(),R.drawable.my_bg_user_y);
			
			return convertView;
		}

		class ViewHolder {
			public TextView name, time, carNumber;
			public ImageView image;

			/**
			 * Looks up the row's views once and tags the view with this holder, so getView can
			 * reuse them without searching again.
			 */
			public ViewHolder(View view) {
				name = (TextView) view.findViewById(R.id.grab_item_name);
				time = (TextView) view.findViewById(R.id.grab_item_time);
				carNumber = (TextView) view.findViewById(R.id.grab_item_carNumber);
				image = (ImageView) view.findViewById(R.id.grab_item_image);
				view.setTag(this);
			}

		}
		
	}
	
}
