/*
 * Shows a car-wash queue as two tabs, walk-in queue entries and same-day online bookings, in one
 * swipe-menu list with pull-to-refresh and load-more paging. The tab clicks, pull, load,
 * add-dialog and swipe-menu handlers each start a background thread (dataRefresh, dataSave or
 * dataUpdate) that posts form fields to the server and parses the JSON reply. The threads fill
 * localeList or netList and post a message code to mHandler, which rebinds the adapter and shows a
 * toast on the handler's thread. The isLocal flag is shared by all of these paths and picks the
 * endpoint, the list, the header captions and the time column.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.MyBaseAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.base.MyApplication;
import com.norvilio.forrest_s.entity.CustomerInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.swipemenu.SwipeMenu;
import com.norvilio.forrest_s.swipemenu.SwipeMenuCreator;
import com.norvilio.forrest_s.swipemenu.SwipeMenuItem;
import com.norvilio.forrest_s.swipemenu.SwipeMenuListView;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.DESUtil;
import com.norvilio.forrest_s.utils.DateString;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.RefreshLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排队
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class QueueFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener{

	private SwipeMenuListView listView;
	private QueueAdapter mAdapter;
	private Button addButton;
	private TextView textView1;
	private TextView textView2;
	private TextView state;
	private TextView state2;
	private View header;
	private RefreshLayout refresh;
	// Filled by background threads in dataRefresh and dataSave, then handed to mAdapter through
	// setList on the handler thread; the adapter shows whichever list isLocal selects.
	private List<CustomerInfo> netList;
	private List<CustomerInfo> localeList;
	// Also picks the endpoint and ID kind in dataUpdate, and the time field shown by getView.
	private boolean isLocal;//是否是本地订单
	// Sent to the server as the page size and used to derive totalPages from the reported total.
	private int rows = 5;//每页加载的记录数
	// Read by dataSave to decide whether a newly added entry can be appended right away.
	private int totalPages = 1;//总页数
	// Both page counters are incremented before a load request and decremented again on any
	// failure, so they always name the last page actually loaded.
	private int currentPage = 1;//分页时标记当前页
	private int currentPage2 = 1;//网络订单的当前页



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Must be set before onRefresh below, so the first load uses the walk-in endpoint and
		// fills localeList.
		isLocal = true;//默认加载本地订单


		View v = inflater.inflate(R.layout.fragment_queue, container, false);
		textView1 = (TextView) v.findViewById(R.id.queue_text1);
		textView2 = (TextView) v.findViewById(R.id.queue_text2);
		// Added as a list header, which shifts list positions by one relative to adapter indices;
		// the long-click handler subtracts one for this reason.
		header = LayoutInflater.from(getActivity()).inflate(R.layout.header, null);
		refresh = (RefreshLayout) v.findViewById(R.id.queue_refresh);
		refresh.setOnRefreshListener(this);//刷新监听
		refresh.setOnLoadListener(this);//加载监听
		refresh.setColorSchemeColors(0xff4eb7e7, 0xff4098c0, 0x774eb7e7, 0xff4098c0);
		state = (TextView) v.findViewById(R.id.queue_state_text);//订单状态
		state2 = (TextView) v.findViewById(R.id.queue_state_text2);

		localeList = new ArrayList<CustomerInfo>();
		netList = new ArrayList<CustomerInfo>();
		listView = (SwipeMenuListView) v.findViewById(R.id.queue_listView);
		// On older platform versions addHeaderView must come before setAdapter, so this order
		// matters.
		listView.addHeaderView(header);
		mAdapter = new QueueAdapter(getActivity());
		listView.setAdapter(mAdapter);
		// Only starts a background request; the list stays empty until mHandler receives
		// REFRESH_COMPLETE or NO_DATA.
		onRefresh();//初始化listView

		addButton = (Button) v.findViewById(R.id.queue_btn);
		addButton.setOnClickListener(listener);
		textView1.setOnClickListener(listener);
		textView2.setOnClickListener(listener);

		addButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){//手指触碰屏幕

					addButton.setTextColor(Color.WHITE);
				}else if(event.getAction() == MotionEvent.ACTION_UP){//手指离开屏幕

					addButton.setTextColor(0xfff19803);

				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){//触屏异常，父级布局或的ScrollView的onInterceptTouchEvent()中return true，事件未能进入onTouch的down和up，而是直接触发cancel

					addButton.setTextColor(0xfff19803);

				}
				// Returning false leaves the event unconsumed, so the button's click listener
				// still fires after this colour change.
				return false;
			}
		});


		//菜单创建器。在Item要创建菜单的时候调用。
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "取消订单" item
				SwipeMenuItem cancleItem = new SwipeMenuItem(
						getActivity());
				// set item background
				cancleItem.setBackground(new ColorDrawable(
						Color.rgb(0xC2,0xC2,0xC2)));
				// set item width
				cancleItem.setWidth(dp2px(80));
				cancleItem.setTitle("取消\n订单");
				// set item title font size
				cancleItem.setTitleSize(18);
				// set item title font color
				cancleItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(cancleItem);

				//create "完成" item
				SwipeMenuItem accomplishItem = new SwipeMenuItem(
						getActivity());
				accomplishItem.setBackground(new ColorDrawable(Color.rgb(0xFF,
						0x64,0x1F)));//设置背景颜色

				accomplishItem.setWidth(dp2px(80));
				accomplishItem.setTitle("已完成");
				accomplishItem.setTitleSize(18);
				accomplishItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(accomplishItem);
			}


		};
		// set creator
		listView.setMenuCreator(creator);

		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu, int index) {

				// The index follows the order of addMenuItem in the creator: 0 is the cancel item
				// and 1 is the complete item.
				switch (index) {

				case 0://取消订单
					final String carNumber = mAdapter.getItem(position).getCarNumber();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle("提示");
					builder.setMessage("车牌号："+carNumber+"\n订单取消后将不能恢复,是否要取消此订单？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Walk-in rows are identified by their numeric queue ID, turned into a
							// string here and parsed back in dataUpdate; booking rows use the
							// order number. Status "0" is sent for cancel.
							if(isLocal){
								dataUpdate(""+mAdapter.getItem(position).getQueueID(), "0", position);
							}else{

								dataUpdate(mAdapter.getItem(position).getOrderNumber(), "0", position);
							}

						}
					});
					builder.setNegativeButton("取消", null);
					builder.show();



					break;
				case 1://完成订单
					String carNumber2 = mAdapter.getItem(position).getCarNumber();
					AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					builder2.setIcon(android.R.drawable.ic_dialog_alert);
					builder2.setTitle("提示");
					builder2.setMessage("车牌号："+carNumber2+"\n是否确认此车已洗完？");
					builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(isLocal){

								// Status "2" marks the order complete; on success dataUpdate
								// removes the row from the list.
								dataUpdate(""+mAdapter.getItem(position).getQueueID(), "2", position);
							}else{

								dataUpdate(mAdapter.getItem(position).getOrderNumber(), "2", position);
							}
						}
					});
					builder2.setNegativeButton("取消", null);
					builder2.show();

					break;
				}
			}
		});

		// 侧滑事件：滑动开始－刷新控件不可用，滑动结束－刷新控件可用
		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			// Turning the refresh control off during a horizontal swipe keeps it from intercepting
			// the gesture as a pull.
			@Override
			public void onSwipeStart(int position) {
				// swipe start
				refresh.setEnabled(false);
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
				refresh.setEnabled(true);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Position 0 is the header view; positions past the item count return early. With
				// 3 items, list positions 1 to 3 map to adapter indices 0 to 2.
				if(position==0||position>mAdapter.getCount()){
					return false;
				}
				// "--" is the placeholder that the add dialog stores when no phone number was
				// typed.
				if("--".equals(mAdapter.getItem(position-1).getPhoneNumber())){
					ToastUtil.show(getActivity(), "未添加客户手机号");
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					builder.setIcon(android.R.drawable.sym_action_call);
					builder.setTitle("是否呼叫用户 "+mAdapter.getItem(position-1).getName());
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ACTION_CALL dials straight away instead of opening the dialer, so it
							// needs the call-phone permission.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mAdapter.getItem(position-1).getPhoneNumber()));
							startActivity(intent);
						}
					});
					builder.setNegativeButton("取消", null);
					builder.show();
				}

				// Returning false leaves the long click unconsumed.
				return false;
			}
		});

		return v;
	}

	// Handles the add button and the two tab captions; the tab branches also swap the adapter's
	// list and header texts.
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.queue_btn:
				View dialogView = getActivity().getLayoutInflater().inflate(R.layout.activity_queue_add_, null);
				// The dialog collects phone, name, a plate prefix and the rest of the plate.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);//弹出输入框
				final EditText phone = (EditText)dialogView.findViewById(R.id.queue_add_edit1);
				final EditText name = (EditText)dialogView.findViewById(R.id.queue_add_edit2);
				final TextView carNumberF = (TextView)dialogView.findViewById(R.id.chepai_sz);
				// A default prefix is preset here; tapping the plate layout opens a grid to change
				// it.
				carNumberF.setText("湘");
				final EditText carNumber = (EditText)dialogView.findViewById(R.id.queue_add_edit3);
				LinearLayout provinceN = (LinearLayout)dialogView.findViewById(R.id.chepai);
				provinceN.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
						GridView view = new GridView(getActivity());
						view.setNumColumns(4);
						view.setBackgroundColor(0xfffe9803);
						view.setSelector(new ColorDrawable(Color.TRANSPARENT));
						// Uses a four-column grid that is filled from getProvinceAbbreviations.
						final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.csy_listitem_shortname, getProvinceAbbreviations());
						view.setAdapter(adapter);
						builder.setView(view);
						// The dialog returned by show() is kept so that a grid tap can dismiss it.
						final AlertDialog dialog = builder.show();
						view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if(!"".equals(adapter.getItem(position))){

								    carNumberF.setText(adapter.getItem(position));
								}
								dialog.dismiss();
							}
						});

					}
				});


				builder.setPositiveButton("确认排队", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the typed part of the plate is counted, not the prefix; anything
						// shorter than 6 characters is rejected with a toast and nothing is sent.
						if(carNumber.length()<6){
							ToastUtil.show(getActivity(), "添加失败，请确认车牌");
						}else {
							// dataSave reads this list by index, so the order must stay phone,
							// name, plate.
							List<String> dataList = new ArrayList<String>();
							if(phone.length()==0){
								dataList.add("--");
							}else{
								dataList.add(phone.getText().toString().trim());
							}
							if(name.length()==0){
								dataList.add("--");
							}else{
								dataList.add(name.getText().toString().trim());
							}

							// Example: typed " ab123c " becomes "AB123C" and is appended to the
							// chosen prefix.
							dataList.add(carNumberF.getText().toString()+carNumber.getText().toString().trim().toUpperCase(Locale.getDefault()));
							dataSave(dataList);
						}

					}
				});

				builder.setView(dialogView);
				builder.show();
				break;
			case R.id.queue_text1:
				//本地

				addButton.setVisibility(View.VISIBLE);
				textView1.setTextColor(Color.WHITE);
				textView1.setBackgroundResource(R.drawable.queue_btn_choose1);

				textView2.setTextColor(0xfff19803);
				textView2.setBackgroundColor(Color.TRANSPARENT);
				isLocal = true;
				state.setText("正在排队");
				state2.setText("车主到店时间");

				// Fetches only when the tab has never loaded data; otherwise the cached list is
				// shown at once without a request.
				if(localeList.size()==0){

					dataRefresh(1);
				}
				// The adapter is switched immediately; a pending fetch rebinds it later through
				// REFRESH_COMPLETE or NO_DATA.
				mAdapter.setList(localeList);

				mAdapter.notifyDataSetChanged();

				break;
			case R.id.queue_text2:
				//网络、预约

				addButton.setVisibility(View.INVISIBLE);

				// The add button is hidden on this tab because only walk-in entries can be added
				// from the dialog.
				textView2.setTextColor(Color.WHITE);
				textView2.setBackgroundResource(R.drawable.queue_btn_choose2);
				textView1.setTextColor(0xfff19803);
				textView1.setBackgroundColor(Color.TRANSPARENT);
				isLocal = false;//网络订单数据
				state.setText("当日预约");
				state2.setText("预约洗车时间");

				// Same lazy first load as the walk-in tab, but results go into netList.
				if(netList.size()==0){

					dataRefresh(1);
				}
				mAdapter.setList(netList);

				mAdapter.notifyDataSetChanged();

				break;

			default:
				break;
			}
		}



	};
	/** 
	 * 车牌数组
	 * @return 
	 */  
	private String[] getProvinceAbbreviations(){  
		// A fresh array is built on each call; its order is the order of cells in the four-column
		// picker.
		String[] provinces = new String[]{  
				"京", "津", "沪", "川","鄂", "甘", "赣", "桂","贵",  
				"黑", "吉","冀","晋","辽","鲁","蒙","闽","宁","青","琼","陕","苏","皖","湘","新","渝","豫","粤","云","藏","浙","",  
		};  
		return provinces;  
	}  



	// Converts density-independent pixels to pixels for this display, truncating the result. For
	// example, 80 dp at density 2.0 gives 160 px.
	private int dp2px(int dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	//listView的adapter
	class QueueAdapter extends MyBaseAdapter<CustomerInfo>{

		/**
		 * Items come through setList from the fragment's lists; the adapter itself loads nothing.
		 */
		public QueueAdapter(Context context) {
			super(context);

		}

		/**
		 * Reuses convertView when given one, so every field set below must be written on each call
		 * to overwrite what the previous row left there.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = View.inflate(getActivity(), R.layout.item_queue_list,
						null);

				// The ViewHolder constructor stores itself as the view's tag, which the getTag
				// branch relies on for recycled views.
				viewHolder = new ViewHolder(convertView);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			CustomerInfo info = getItem(position);

			// A "--" name means none was entered, so only the plate is shown; otherwise the row
			// shows the name and plate joined by a dash.
			if("--".equals(info.getName())){
				viewHolder.name.setText(info.getCarNumber());
			}else{
				viewHolder.name.setText(info.getName()+"—"+info.getCarNumber());
			}
			// Walk-in rows show the submission time; booking rows show the appointment time, which
			// dataRefresh padded with ":00".
			if(isLocal){

				viewHolder.time.setText(DateString.getMDHMByString(info.getSubmissionTime()));
			}else{
				viewHolder.time.setText(DateString.getMDHMByString(info.getAppointmentTime()));

			}

			// Server status codes: 0 cancelled, 2 done, 3 washing, and both 1 and 4 waiting;
			// dataRefresh skips 0 and 2, so those mainly appear on rows not yet removed.
			switch (info.getOrderState()) {
			case 0://取消
				viewHolder.state.setTextColor(Color.GRAY);
				viewHolder.state.setText("订单已取消");
				break;
			case 2://完成（进行中 ——》完成）
				viewHolder.state.setText("已完成");
				viewHolder.state.setTextColor(Color.GRAY);
				break;
			case 3://正在排队——》进行中
				viewHolder.state.setTextColor(0xff4eb7e7);
				viewHolder.state.setText("正在洗车...");
				break;

			case 1:
			case 4://等待中
				viewHolder.state.setText("等待中...");
				viewHolder.state.setTextColor(Color.GRAY);
				break;
			}

			return convertView;
		}

		/**
		 * Caches the three text views of a row so getView avoids repeated lookups.
		 */
		class ViewHolder{
			TextView name;
			TextView time;
			TextView state;

			public ViewHolder(View v){
				name = (TextView) v.findViewById(R.id.queue_nameAndNumber);
				time = (TextView)v.findViewById(R.id.queue_time);
				state = (TextView)v.findViewById(R.id.queue_state);
				v.setTag(this);
			}

		}
	}

	// The message codes come in success and failure pairs; worker threads send them and mHandler
	// turns them into UI updates.
	private static final int REFRESH_COMPLETE = 1;//刷新
	private static final int REFRESH_FAILE = 2;

	private static final int ADD_COMPLETE = 3;//客户添加
	private static final int ADD_FAILE = 4;

	private static final int UPDATE_COMPLETE = 5;//修改订单
	private static final int UPDATE_FAILE = 6;

	private static final int LOAD_COMPLETE = 7;//加载
	private static final int LOAD_FAILE = 8;

	private static final int NO_DATA = 9;//暂无数据
	private static final int NET_ERROR = 10;//网络异常

	// Created without an explicit looper, so it binds to the thread that constructs the fragment;
	// handleMessage runs there and can touch views.
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// The list is chosen by isLocal at the time the message is handled, not when the
			// request started.
			case REFRESH_COMPLETE:
				if(isLocal){
					mAdapter.setList(localeList);
				}else{
					mAdapter.setList(netList);
				}
				refresh.setRefreshing(false);//刷新结束进度条消失
				mAdapter.notifyDataSetChanged();

				ToastUtil.show(MyApplication.getInstance(), "数据刷新成功");
				break;

			case REFRESH_FAILE:
				refresh.setRefreshing(false);//刷新结束进度条消失
				ToastUtil.show(MyApplication.getInstance(), "服务器异常，数据加载失败");
				break;

			// Only localeList is rebound, because entries can only be added on the walk-in tab.
			case ADD_COMPLETE:

				mAdapter.setList(localeList);
				ToastUtil.show(MyApplication.getInstance(), "添加成功");
				mAdapter.notifyDataSetChanged();
				break;

			case ADD_FAILE:
				ToastUtil.show(MyApplication.getInstance(), "服务器异常，数据添加失败");
				break;

			// The row was already removed by a Runnable that dataUpdate posted to this same
			// handler just before this message, and the queue runs them in order, so the notify
			// sees the shortened list.
			case UPDATE_COMPLETE:
				mAdapter.notifyDataSetChanged();
				ToastUtil.show(MyApplication.getInstance(), "修改成功");
				break;

			case UPDATE_FAILE:
				ToastUtil.show(MyApplication.getInstance(), "服务器异常，数据修改失败");
				break;

			// Ends the load-more spinner and shows the list with the appended page.
			case LOAD_COMPLETE:
				refresh.setLoading(false);//刷新结束进度条消失
				if(isLocal){
					mAdapter.setList(localeList);
				}else{
					mAdapter.setList(netList);
				}
				mAdapter.notifyDataSetChanged();

				ToastUtil.show(MyApplication.getInstance(), "加载数据成功");
				break;

			case LOAD_FAILE:
				refresh.setLoading(false);//刷新结束进度条消失
				ToastUtil.show(MyApplication.getInstance(), "没有更多的数据加载");
				break;
			// Stops both spinners, since this can follow either a refresh or a load, and shows the
			// emptied list.
			case NO_DATA:

				refresh.setRefreshing(false);//刷新结束进度条消失
				refresh.setLoading(false);//刷新结束进度条消失
				if(isLocal){
					mAdapter.setList(localeList);
				}else{
					mAdapter.setList(netList);
				}
				mAdapter.notifyDataSetChanged();
				ToastUtil.show(MyApplication.getInstance(), "暂无数据");
				break;
			// Also used by dataSave and dataUpdate, so both spinners are reset even when neither
			// is running.
			case NET_ERROR:
				refresh.setRefreshing(false);//刷新结束进度条消失
				refresh.setLoading(false);//刷新结束进度条消失
				ToastUtil.show(MyApplication.getInstance(), "连接异常，请检查您的网络");
				break;
			}
		};

	};


	// Called by the pull gesture and once from onCreateView.
	@Override
	public void onRefresh() {//下拉进度控件监听器，进行数据刷新

		dataRefresh(1);//1表示刷新

	}

	// Type 1 reloads page 1 and replaces the current tab's list; any other type fetches the next
	// page and appends it.
	private void dataRefresh(final int type) {
		// isLocal is read once into this snapshot, so switching tabs while the request runs does
		// not redirect the results to the other list.
		final boolean local = isLocal;
		new Thread(new Runnable() {

			private String urlString;

			@Override
			public void run() {

				Map<String, Object> params = new HashMap<String, Object>();

				params.put("storeIds",PreferenceUtils.getPrefString(getActivity(), "storeID", ""));
				params.put("rows", rows);
				if(type==1){
					params.put("page", 1);//显示第一页
					if(local){
						currentPage = 1;
					}else{
						currentPage2 = 1;
					}
				}else{
					// The counter is pre-incremented; every failure branch below decrements it
					// again. Example: after page 2, a load asks for page 3, and a failure returns
					// the counter to 2.
					params.put("page", local ? ++currentPage : ++currentPage2);
				}

				if(local){
					//本地订单
					urlString = ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.queueQueryPath;

				}else{
					//网络、预约
					urlString = ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.queueQueryNetPath;
					// Bookings are filtered on the server by type "1" and status "1".
					params.put("type", "1");//类型需服务器一致
					params.put("status", "1");//订单状态(1(已接单、进行中)、2(已完成)、0(已取消))
				}

				// CHECKKEY is sent with every request in this class.
				params.put("str", BaseActivity.CHECKKEY);

				//服务器返回结果
				try {
					String result = UploadUtil.post(urlString, params, null);
					JSONObject js = new JSONObject(result);
					LogUtils.d(result);
					// State "1" means rows came back, "-1" means no data, and any other value is
					// treated as a server failure.
					if(js.getString("state").equals("1")){
						//数据加载成功

						if(js.getInt("total")%rows==0){
							// Ceiling division: total 12 with rows 5 gives 12/5+1 = 3 pages; total
							// 10 gives exactly 2.
							totalPages = js.getInt("total")/rows;
						}else{
							totalPages = js.getInt("total")/rows+1;
						}

						if(local){

							if(type==1){
								// Only a refresh clears the list; a load appends to it.
								localeList.clear();
							}
						}else{
							if(type==1){
								netList.clear();

							}
						}
						// The "rows" field holds an encrypted string that DESHelper decrypts into
						// a JSON array.
						JSONArray arr = new JSONArray(DESHelper.getInstense().decrypt(js.getString("rows")));
						LogUtils.d(DESHelper.getInstense().decrypt(js.getString("rows")));
						for (int i = 0; i < arr.length(); i++) {
							JSONObject jsObj = arr.getJSONObject(i);

							// Entries with status 2 or 0 are dropped, so a page can add fewer than
							// rows items to the list.
							if(!(Integer.valueOf(jsObj.getString("status"))==2||Integer.valueOf(jsObj.getString("status"))==0)){
								CustomerInfo customerInfo = new CustomerInfo();
								customerInfo.setCarNumber(jsObj.getString("carNumber"));
								customerInfo.setName(jsObj.getString("name"));
								customerInfo.setPhoneNumber(jsObj.getString("phone"));
								customerInfo.setOrderState(Integer.valueOf(jsObj.getString("status")));
								customerInfo.setQueueID(jsObj.getInt("id"));
								if(local){
									customerInfo.setSubmissionTime(jsObj.getString("time"));
									customerInfo.setOrigin(0);//本地用户
									localeList.add(customerInfo);

								}else{
									customerInfo.setOrderNumber(jsObj.getString("orderNumber"));
									// ":00" is appended to the server's order time before it is
									// stored.
									customerInfo.setAppointmentTime(jsObj.getString("orderTime")+":00");

									customerInfo.setOrigin(1);//网络用户
									netList.add(customerInfo);

								}
							}
						}


						// The message type matches the request type, so the right spinner is
						// stopped.
						if(type==1){

							mHandler.sendEmptyMessage(REFRESH_COMPLETE);
						}else{
							mHandler.sendEmptyMessage(LOAD_COMPLETE);
						}
					}else{
						// "-1" on a refresh empties the tab's list and shows it empty; on a load
						// it only undoes the page increment.
						if("-1".equals(js.getString("state"))){
							//没有数据了

							if(type==1){
								//刷新数据不存在

								if(local){
									localeList.clear();

								}else{

									netList.clear();
								}

								mHandler.sendEmptyMessage(NO_DATA);
							}else{
								if(local){
									currentPage--;
								}else{
									currentPage2--;
								}
								mHandler.sendEmptyMessage(LOAD_FAILE);
							}
						}else{
							if(type==1){

								mHandler.sendEmptyMessage(REFRESH_FAILE);
							}else{
								if(local){
									currentPage--;
								}else{
									currentPage2--;
								}
								mHandler.sendEmptyMessage(LOAD_FAILE);
							}
						}
					}

				} catch (IOException e) {

					// A refresh never changed the page counter, so only a load undoes it; both
					// report NET_ERROR, which stops both spinners.
					if(type!=1){
						if(local){
							currentPage--;
						}else{
							currentPage2--;
						}
					}
					mHandler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					// A malformed reply is handled like a server failure of the same request type.
					if(type==1){
						mHandler.sendEmptyMessage(REFRESH_FAILE);
					}else{
						if(local){
							currentPage--;
						}else{
							currentPage2--;
						}
						mHandler.sendEmptyMessage(LOAD_FAILE);
					}
					e.printStackTrace();
				}

			}
		}).start();


	}

	// Expects data ordered phone, name, plate as built by the add dialog; sends it as one
	// encrypted JSON payload.
	private void dataSave(final List<String> data) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlString = ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.queueSavePath;
				StringBuffer sBuffer = new StringBuffer();
				try {
					// User text goes through JSONObject.quote so quotes are escaped; the stored
					// store ID is decrypted with DESUtil here, whereas dataRefresh sends it as
					// stored.
					sBuffer.append("{\"phone\":").append(JSONObject.quote(data.get(0))).append(",\"name\":").append(JSONObject.quote(data.get(1))).append(",\"storeId\":\"").append(new DESUtil().decrypt(PreferenceUtils.getPrefString(getActivity(), "storeID", ""))).append("\",")
					.append("\"carNumber\":").append(JSONObject.quote(data.get(2))).append("}");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				Map<String, Object> params = new HashMap<String, Object>();
				// The whole JSON string is encrypted with DESHelper and sent as a single "data"
				// field.
				params.put("data", DESHelper.getInstense().encrypt(sBuffer.toString()));
				params.put("str", BaseActivity.CHECKKEY);

				//服务器返回结果
				try {
					String result = UploadUtil.post(urlString, params, null);
					JSONObject js = new JSONObject(result);
					if("1".equals(js.getString("state"))){
						// Example: with totalPages 3 and currentPage 2, the new entry is not
						// appended; it appears once page 3 is loaded or after a refresh.
						if(currentPage>=totalPages){//只有加载到最后一页才加入本地列表
							// Built from the form values plus the response's message and id, so
							// later cancel or complete calls can send this entry's ID.
							localeList.add(new CustomerInfo(data.get(1), data.get(0), data.get(2), js.getString("message"), 4,0,js.getInt("id")));
						}
						mHandler.sendEmptyMessage(ADD_COMPLETE);
					}else{

						mHandler.sendEmptyMessage(ADD_FAILE);
					}

				} catch (IOException e) {

					// Network failures share the refresh error message code.
					mHandler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	// queueID holds a queue ID on the walk-in tab and an order number on the booking tab; position
	// is the adapter index of the row to remove.
	private void dataUpdate(final String queueID,final String state,final int position) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlString;
				// isLocal is read when the thread runs, so the endpoint follows the tab that is
				// active at that moment.
				if(isLocal){
					urlString = ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.queueUpdatePath;

				}else{
					urlString = ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.queueUpdateNetPath;

				}
				Map<String, Object> params = new HashMap<String, Object>();
				if(isLocal){
					// The string form of the queue ID is parsed back to an Integer for this
					// parameter.
					params.put("lineUpId", Integer.valueOf(queueID));
				}else{

					params.put("orderNumber", queueID);
				}

				params.put("status", state);

				params.put("str", BaseActivity.CHECKKEY);

				//服务器返回结果
				try {
					String result = UploadUtil.post(urlString, params, null);
					LogUtils.d(result);
					JSONObject js = new JSONObject(result);
					if("1".equals(js.getString("state"))){

						// The removal is posted to the handler thread so the lists change on the
						// same thread that redraws the adapter.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if(isLocal){
									localeList.remove(position);
								}else{
									netList.remove(position);
								}
								// The adapter's own list is trimmed at the same index as the
								// source list.
								mAdapter.getlist().remove(position);
							}
						});

						mHandler.sendEmptyMessage(UPDATE_COMPLETE);
					}else{

						mHandler.sendEmptyMessage(UPDATE_FAILE);
					}

				} catch (IOException e) {

					mHandler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {

					// A malformed reply counts as a failed update.
					mHandler.sendEmptyMessage(UPDATE_FAILE);
					e.printStackTrace();
				}

			}
		}).start();

	}

	// Type 2 makes dataRefresh request the next page and append it instead of replacing the list.
	@Override
	public void onLoad() {//加载
		dataRefresh(2);
	}	



}
