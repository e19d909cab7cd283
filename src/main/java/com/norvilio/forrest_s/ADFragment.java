/*
 * Shows a grid of six advertising entries and sends each tap either straight to another screen or
 * through a server check first. The red-packet, bidding-status and area-bidding checks each post a
 * form map on a new thread and parse the JSON reply. Depending on the reply, they either start the
 * next activity from that thread or send a numbered message to mhandler, which shows dialogs or a
 * toast. A bidding-status reply other than "1" leads, through message 5, to initLocation, whose
 * listener reports the district and offers to pass it to setTabMsg. Raw server replies are saved
 * in preferences under "BiddingIssue" and "bidId".
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.norvilio.forrest_s.adapter.ADAutoGridAdpter;
import com.norvilio.forrest_s.base.MyApplication;
import com.norvilio.forrest_s.entity.MyGridInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.AutoGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class ADFragment extends Fragment {

	// Backs the grid with list, whose item positions are the keys of the click switch in
	// onCreateView.
	private ADAutoGridAdpter adapter;
	private ArrayList<MyGridInfo> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ArrayList<MyGridInfo>();
		adapter = new ADAutoGridAdpter(
				getActivity(), list);
		// The order of these six entries fixes their positions 0 to 5, which the click switch maps
		// to actions; reordering them needs the same change in the switch cases.
		list.add(new MyGridInfo(R.drawable.ad_btn_hongbao11, "红包广告"));
		list.add(new MyGridInfo(R.drawable.ad_btn_free21, "免费广告"));
		list.add(new MyGridInfo(R.drawable.ad_btn_jingjia31, "竞价广告"));
		list.add(new MyGridInfo(R.drawable.ad_btn_dati41, "答题广告"));
		list.add(new MyGridInfo(R.drawable.ad_btn_cash, "代金券"));
		list.add(new MyGridInfo(R.drawable.ad_btn_accord, "广告记录"));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ad, container, false);
		
		AutoGridView gridView = (AutoGridView) view
				.findViewById(R.id.autoGridView1);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent;
				// Positions 0 and 2 first ask the server on a background thread; the other
				// positions open their screen directly.
				switch (position) {
				case 0:// 红包
					 isRedPacket();
					break;
				case 1:// 免费
					intent = new Intent(getActivity(), Free_AD_Activity.class);
					intent.putExtra("viewType", 1);
					startActivity(intent);
					break;
				case 2:// 竞价
					isBiddingSuccess();
					
					break;
				case 3:// 答题
					intent = new Intent(getActivity(), AnswerQuestion_AD_Activity.class);
					startActivity(intent);
					break;
				case 4:
					startActivity(new Intent(getActivity(), CashCouponActivity.class));
					break;
				case 5:
					startActivity(new Intent(getActivity(), ADRecordActivity.class));
					break;
				default:
					break;
				}
			}
		});
		// Refreshes the grid after the adapter is attached, since list was already filled in
		// onCreate.
		adapter.notifyDataSetChanged();
		return view;
	}

	// Asks whether the given area is open for bidding, sending it DES-encrypted under "area". On
	// state "1" it saves the raw reply under "BiddingIssue" and opens the bidding screen with the
	// plain address. Any other state sends message 1, the no-partner dialog.
	private void setTabMsg(final String address) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("area", DESHelper.getInstense().encrypt(address));

				try {
					String str = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.biddingIsBiddablePath, map, null);
					JSONObject json = new JSONObject(str);
					LogUtils.d("---------------------------" + str);
					LogUtils.d("-----------message----------------"
							+ DESHelper.getInstense().decrypt(
									json.getString("message")));
					
					if ("1".equals(json.getString("state"))) {
						// 该区域已设有显示广告代理商进行竞价
						PreferenceUtils.setPrefString(getActivity(),
								"BiddingIssue", str);
						Intent intent = new Intent(getActivity(),
								BiddingADActivity.class);
						intent.putExtra("areas", address);
						startActivity(intent);
					} else {
						// 该区域为设有广告代理商或竞价结束
						mhandler.sendEmptyMessage(1);
					}
				} catch (IOException e) {
					// 网络连接异常
					mhandler.sendEmptyMessage(2);
					// A network failure has already sent message 2 to show the toast; a malformed
					// reply in the next catch is only printed, so the user sees nothing.
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 发送红包
	private void isRedPacket() {
		// Posts the stored "storeID" as "storeIds", or an empty string if none is stored. State
		// "1" opens the send-packet screen with the decrypted "money" field as "redMoney". Other
		// states send message 1, and an I/O failure sends message 2.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				

				map.put("storeIds", PreferenceUtils.getPrefString(getActivity(),
						"storeID", ""));
				
		
				try {
					String str = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.redIsSavePath, map, null);
					JSONObject json = new JSONObject(str);
					
					LogUtils.d(str);
					System.out.println(str);
					if ("1".equals(json.getString("state"))) {
				
						// 同意进入发送红包界面
					
						Intent intent = new Intent(getActivity(),
								Send_Packet_Activity.class);
						intent.putExtra("redMoney", DESHelper.getInstense().decrypt(json.getString("money")));
						startActivity(intent);
					} else {
						mhandler.sendEmptyMessage(1);
					}
				} catch (IOException e) {
					// 网络连接异常
					mhandler.sendEmptyMessage(2);
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// Lets the worker threads drive the UI by message code. Codes 1 and 3 show the same plain
	// dialog with different text, 2 shows a toast, 4 shows the bid-success dialog, and 5 starts
	// locating directly.
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 || msg.what == 3) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				if (msg.what == 1) {
					builder.setMessage("你当前的地区可能还没有合作店家");
				} else {
					builder.setMessage("您暂时还不能发送红包广告");

				}

				builder.setPositiveButton("确定", null);
				builder.show();
			} else if (msg.what == 2) {

				ToastUtil.show(MyApplication.getInstance(), "网络连接异常");

			} else if (msg.what == 4) {
				View dialogView=LayoutInflater.from(getActivity()).inflate(R.layout.dialog_isbidsuccess, null);
				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				builder.setView(dialogView);
				// Not cancelable, so this dialog closes only through its two buttons: cancel goes
				// on to locating, confirm opens the bidding edit screen.
				builder.setCancelable(false);
				final Dialog dialog=builder.show();
				((TextView) dialogView.findViewById(R.id.dialog_isbiddingsuccess_cancle)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						initLocation();
					}
				});
				((TextView) dialogView.findViewById(R.id.dialog_isbiddingsuccess_sure)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(),BiddingADEditActivity.class));
						dialog.dismiss();
					}
				});
				dialog.show();
				
			} else if (msg.what == 5) {
				initLocation();
			}
		}
	};

	// Created lazily in initLocation, and stopped in onStop and onDestroy.
	public LocationClient mLocationClient = null;
	public MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * 接口用于接收异步返回的定位结果，参数类型为BDLocation
	 */
	public class MyLocationListenner implements BDLocationListener {
		/**
		 * Kept across callbacks so later fixes reuse one builder; its message and buttons are set
		 * again on each fix.
		 */
		AlertDialog.Builder builder;

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location != null) {
				// Joins province, city and district with no separator; for example, "A", "B" and
				// "C" give "ABC". This full string, not the shorter city and district text shown
				// in the dialog, is what setTabMsg receives.
				String address = location.getProvince() + location.getCity()
						+ location.getDistrict();

				// Stops after the first non-null fix so the 30-second scan span does not keep
				// raising dialogs; initLocation starts the client again.
				mLocationClient.stop();
				if (builder == null) {
					builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				}

				builder.setIcon(android.R.drawable.ic_dialog_map);

				builder.setMessage("您当前的位置是：\n" + location.getCity()
						+ location.getDistrict() + "\n进入竞价广告？");
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.setPositiveButton("更改地区",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(getActivity(),
										GetProvice_Activity.class));
							}
						});
				builder.setNeutralButton("立即进入",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Starts the area bidding check for the located address.
								setTabMsg(address);
							}
						});
				builder.show();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	// Creates the client once on the application context, registers the listener, applies the
	// options and starts it. The fix then arrives asynchronously in MyLocationListenner.
	private void initLocation() {
		if (mLocationClient == null) {

			mLocationClient = new LocationClient(
					MyApplication.getInstance());

		}

		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		setLocationOption();
		mLocationClient.start();
		// Requests a fix and shows the locating toast only when the client reports it has started;
		// otherwise only a debug line is logged.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
			Toast.makeText(getActivity(), "正在定位...", Toast.LENGTH_LONG)
					.show();
		} else
			Log.d("msg", "locClient is null or not started");
	}

	@Override
	public void onStop() {
		// Stops updates when the fragment leaves the screen, but keeps the client so initLocation
		// can restart it.
		if (mLocationClient != null)
			mLocationClient.stop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (mLocationClient != null)
			mLocationClient.stop();
		super.onDestroy();
	}

	// Turns on GPS in high-accuracy mode with gcj02 coordinates and a 30000 ms, or 30-second, scan
	// span. Address lookup is needed because the listener reads province, city and district.
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("gcj02");
		int span = 30000;
		option.setScanSpan(span);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);

	}

	// 获取竞价状态
	private void isBiddingSuccess() {
		// Asks whether this store's bid has succeeded, posting the stored "storeID" as "storeIds".
		new Thread(new Runnable() {
			@Override
			public void run() {

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("storeIds",
						PreferenceUtils.getPrefString(getActivity(), "storeID",
								""));
				try {
					String str = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.biddingIsSuccessPath, map, null);
					JSONObject json = new JSONObject(str);
					LogUtils.d("bidding++++++=====" + str);
					
					// State "1" shows the bid-success dialog through message 4 and saves the raw
					// reply under "bidId". Any other state goes to locating through message 5.
					// Failures in the catches below are only printed, so the tap then shows
					// nothing.
					if ("1".equals(json.getString("state"))) {
						mhandler.sendEmptyMessage(4);
						PreferenceUtils.setPrefString(getActivity(), "bidId", str);
					} else {
						mhandler.sendEmptyMessage(5);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
