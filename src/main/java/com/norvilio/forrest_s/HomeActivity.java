/*
 * Runs the main screen of a car-wash store app: it picks a fragment set and bottom grid by account
 * type, registers JPush for pushes, and on a background thread loads store data into preferences
 * and checks for a new app version and a winning bid. Pushes arrive through MessageReceiver and go
 * to setCostomMsg, which plays sounds or builds a slash-joined string for send(75, ...). That
 * string ends in createFloatView, which shows a system overlay whose buttons call payCheck or
 * appointmentCheck. Those post to the server and remove the overlay on the UI thread, and
 * onDestroy removes any overlays still tracked in floatViews.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.norvilio.forrest_s.adapter.HomeGridAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.HomeGridInfo;
import com.norvilio.forrest_s.entity.StorePicSInfo;
import com.norvilio.forrest_s.net.Conection;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.DownloadeManager;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.ExampleUtil;
import com.norvilio.forrest_s.utils.ListUtil;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
@SuppressLint("NewApi")
public class HomeActivity extends BaseActivity {
	/**
	 * Account kind from the base class: 1 and 2 start on the queue fragment, 3 on the QR fragment,
	 * and type 2 skips the bid check.
	 */
	private int accountType;
	private HomeGridAdapter adapter;
	/**
	 * Grid entries in display order; the click handler looks an entry up by position and
	 * dispatches on its label text.
	 */
	private List<HomeGridInfo> list;
	private GridView gridView;
	/**
	 * Fragments are created lazily and kept, so switching back reuses the same instance; mContent
	 * holds the one currently shown.
	 */
	private Fragment queueFragment, qrFragment, grabFragment, myFragment,
			adFragment, mContent;
	private FragmentManager manager;
	private FragmentTransaction transaction;
	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.norvilio.forrest_s.MESSAGE_RECEIVED_ACTION";
	public static final String MESSAGE_RECEIVED_PERMISSION = "com.norvilio.forrest_s.permission.MESSAGE_RECEIVED";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static boolean isForeground = false;
	/**
	 * Grid position of the last tapped item, or -1 while the ad page is shown; the title-bar
	 * listener reads it to choose the right-button target.
	 */
	private int activityState = 0;
	/**
	 * Last decrypted payment amount from a push; createFloatView copies it into its button
	 * handlers when the overlay is built.
	 */
	private String money;
	/**
	 * Set on the first createFloatView call; until then it is null, which onDestroy tolerates only
	 * because floatViews is still empty.
	 */
	private WindowManager wm;
	/**
	 * Overlays currently attached to the window manager; entries are removed when a server call
	 * succeeds, and the rest are detached in onDestroy.
	 */
	private List<View> floatViews = new ArrayList<View>();
	private boolean isAdded;
	private View.OnClickListener listener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_image_right:
				// On the ad page the right button opens the ad explanation; on every other page it
				// opens the scanner.
				if (activityState == -1) {
					startTo(AD_Explain_Activity.class);
				} else {
					startTo(ScanCodeActivity.class);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Handles type 1 (winning-bid dialog), 2 (update prompt) and 75 (payment overlay); the worker
	 * threads below post message codes 1 and 2 to the handler, matching these first two cases.
	 */
	@Override
	public void send(int type, Object data) {
		super.send(type, data);
		switch (type) {

		case 1:
			// 中标提示
			View view = LayoutInflater.from(HomeActivity.this).inflate(
					R.layout.dialog_isbidsuccess, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					HomeActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setView(view);
			builder.setCancelable(false);
			// show() already displays the dialog; the later show() call on the same dialog has no
			// further visible effect.
			final Dialog dialog = builder.show();
			((TextView) view.findViewById(R.id.dialog_isbiddingsuccess_cancle))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			((TextView) view.findViewById(R.id.dialog_isbiddingsuccess_sure))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Confirming the winning bid opens the bid ad editor before closing
							// the dialog.
							startTo(BiddingADEditActivity.class);
							dialog.dismiss();
						}
					});
			dialog.show();
			break;

		case 2:
			// The download URL carries type=1, the same type value versionCheck sends.
			DownloadeManager manager = new DownloadeManager(this,
					"forrest_s.apk",
					ConectionURL.HTTP + ConectionURL.urlStr + ConectionURL.versionDownloadPath + "?type=1");
			manager.checkUpdateInfo("应用程序有新版本，是否更新？");
			break;
		// data is "kind/customerId/phone/carNumber[/amount]" as built by setCostomMsg; kind 1 is a
		// payment and kind 2 a free first order.
		case 75:
			String notifyTitle = "";
			switch (Integer.valueOf(data.toString().split("/")[0])) {
			case 1:// 支付
				// Masks the phone by keeping the first four characters and the tail from index 8:
				// for phone "12345678901" this gives "1234****901" followed by the amount field,
				// e.g. "25.5元".
				notifyTitle = data
						.toString()
						.split("/")[2]
						.subSequence(0, 4)
						+ "****"
						+ data.toString().split("/")[2].substring(8)
						+ "正在向您支付" + data.toString().split("/")[4];
				break;
			case 2:// 首单免费
				// Same masking but with the tail from index 7: "12345678901" becomes
				// "1234****8901"; no amount field is present for this kind.
				notifyTitle = data
						.toString()
						.split("/")[2]
						.subSequence(0, 4)
						+ "****"
						+ data.toString().split("/")[2].substring(7)
						+ "正在使用首单免费优惠";
				break;

			default:
				break;
			}

			// Passes the whole data string as customerInfo, so the overlay buttons can read the
			// kind from field 0 and the customer id from field 1.
			createFloatView(
					notifyTitle,
					"车牌号：" + data.toString().split("/")[3]
							+ "\n请确认车牌号与实际车牌是否一致，以免对您造成不必要的损失", "取消订单",
					"确认订单", 2, data.toString());
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// 极光推送初始化
		init();
		// Must be read before initView, which branches on it to choose fragments and grid items.
		accountType = getAccoutType();
		// 初始化视图
		initView();
		// 初始化Notify弹出提示内容
		initNotify("有洗车的", "查看洗车", "有新的洗车请求");
		// 查询店铺信息
		storeQuery();
		// 版本检测
		versionCheck(getVersion());
		// 自定义Notify弹出提示样式
		CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(
				HomeActivity.this, R.layout.customer_notitfication_layout,
				R.id.icon, R.id.title, R.id.text);
		builder.statusBarDrawable = R.drawable.startlogo;
		builder.layoutIconDrawable = R.drawable.startlogo;
		builder.notificationDefaults = Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS;
		// Registers the custom layout under builder id 2, so pushes that name builder 2 use this
		// layout with vibration and lights.
		JPushInterface.setPushNotificationBuilder(2, builder);
		// The receiver must exist before resumePush so that custom messages delivered right after
		// resuming are caught.
		registerMessageReceiver(); // used for receive msg
		// 开启推送服务
		JPushInterface.resumePush(getApplicationContext());
		if (accountType != 2) {
			// 查询是否中标
			isBiddingSuccess();
		}
	}

	/**
	 * 极光初始化
	 */
	private void init() {
		JPushInterface.init(getApplicationContext());
		// The alias ties this device to the logged-in phone number so the server can target it;
		// the callback only logs the response code.
		JPushInterface.setAlias(this, "forrest_s" + phoneNumber,
				new TagAliasCallback() {
					@Override
					public void gotResult(int responseCode, String alias, Set<String> tags) {
						LogUtils.d(responseCode + "=====================================");
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Static flag that is true only between onResume and onPause of this activity.
		isForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
	}

	@Override
	protected void onDestroy() {
		// Overlays live in the window manager rather than the activity, so any left on screen must
		// be detached here or they outlive the activity.
		unregisterReceiver(mMessageReceiver);
		for (View view : floatViews) {
			wm.removeView(view);
		}

		super.onDestroy();
	}

	/**
	 * 注册广播监听
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// High priority plus the permission argument means only senders holding
		// MESSAGE_RECEIVED_PERMISSION can deliver this action, and this receiver is offered it
		// early.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter, MESSAGE_RECEIVED_PERMISSION, null);
	}

	/**
	 * 设置客户端推送接收内容
	 * 
	 * @param message
	 */
	private void setCostomMsg(String message) {
		if (null != message) {

			try {
				// The extras JSON holds a "msg" field that is itself a JSON string, hence the
				// second parse; "state" selects the order stage and "message" the event within it.
				final JSONObject extras = new JSONObject(message);
				final JSONObject msg = new JSONObject(extras.getString("msg"));
				// A non-numeric state or message throws NumberFormatException, which is caught
				// below, so the push is dropped silently.
				switch (Integer.valueOf(msg.getString("state"))) {
				case 1:// 抢单中
					switch (Integer.valueOf(msg.getString("message"))) {
					case 1:// 收到抢单
						playSound(R.raw.notify);
						break;
					case 3:// 确认中标
						playSound(R.raw.grab_confirm);
						break;

					default:
						break;
					}
					break;
				case 2:// 洗车中
					switch (Integer.valueOf(msg.getString("message"))) {
					case 1:// 开始洗车
						playSound(R.raw.payed);
						break;

					default:
						break;
					}
					break;
				case 5://支付之后。
					if ("1".equals(msg.getString("message"))) {
						// The amount arrives encrypted; it is stored in the field so that the
						// overlay built by the send(75) call below can capture it for payCheck.
						money = DESHelper.getInstense().decrypt(msg.getString("money"));
					
						// Type 2 means points were used, so the amount is labelled 积分 instead of
						// 元; DecimalFormat.parse turns e.g. "25.50" into the number 25.5 before
						// concatenation.
						if("2".equals(msg.getString("type"))){//积分支付
							send(75,"1/" +  msg.getString("customerId")
									+ "/" + msg.getString("phone") + "/"
									+ msg.getString("carNumber") + "/"
									+ new DecimalFormat("#0.00").parse(money)
									+ "积分");
						}else{
						send(75,"1/" + msg.getString("customerId")
								+ "/" + msg.getString("phone") + "/"
								+ msg.getString("carNumber") + "/"
								+ new DecimalFormat("#0.00").parse(money)
								+ "元");
						}

					} else if ("3".equals(msg.getString("message"))) {// 洗车完成

					} else if ("4".equals(msg.getString("message"))) {// 取消订单

					} else if ("5".equals(msg.getString("message"))) {// 洗车完成并评价

					} else if ("9".equals(msg.getString("message"))) {// 首单免费
						// A free first order carries no amount, so the string has only four fields
						// and send builds its title without the fifth.
						send(75,"2/" + msg.getString("customerId")
								+ "/" + msg.getString("phone") + "/"
								+ msg.getString("carNumber"));
					}
					break;
				case 10:
					if ("1".equals(msg.getString("message"))) {// 预约洗车
						playSound(R.raw.carwash);
						// The last argument "customerId/orderTime/carNumber" is split by
						// appointmentCheck, so none of these fields may contain a slash or the
						// fields shift.
						createFloatView(
								"有车主预约前来您的店铺洗车",
								"  车牌号：" + msg.getString("carNumber")
										+ "\n  预约时间：\n"
										+ msg.getString("orderTime")
										+ "\n请确认该时间段是否空闲，如果忙碌，系统会通知车主！",
								"暂时没空", "确认预约", 1, msg.getString("customerId")
										+ "/" + msg.getString("orderTime") + "/"
										+ msg.getString("carNumber"));
					}
					break;
				default:
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		initTitleBar(-1, "阿甘洗车", R.drawable.icon_code, listener);
		// Types 1 and 2 share the same start-up path; the queue explanation screen is shown only
		// on the very first launch because the flag is cleared straight after.
		switch (accountType) {
		case 1:
			if (null == queueFragment) {
				queueFragment = new QueueFragment();
			}
			switchContent(queueFragment);
			if (PreferenceUtils.getPrefBoolean(getApplicationContext(),
					"isFirstStart", true)) {
				startTo(QueuExplainActivity.class);
			}
			PreferenceUtils.setPrefBoolean(getApplicationContext(),
					"isFirstStart", false);
			break;

		case 2:
			if (null == queueFragment) {
				queueFragment = new QueueFragment();
			}
			switchContent(queueFragment);
			if (PreferenceUtils.getPrefBoolean(getApplicationContext(),
					"isFirstStart", true)) {
				startTo(QueuExplainActivity.class);
			}
			PreferenceUtils.setPrefBoolean(getApplicationContext(),
					"isFirstStart", false);
			break;
		case 3:
			if (null == qrFragment) {
				qrFragment = new QRCodeFragment();
			}
			switchContent(qrFragment);
			break;
		}

		list = new ArrayList<HomeGridInfo>();
		adapter = new HomeGridAdapter(this);

		gridView = (GridView) findViewById(R.id.home_gridview);
		gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
		// Column count matches the number of items added, four for type 1 and three otherwise; an
		// unknown type leaves the grid empty.
		if (accountType == 1) {
			gridView.setNumColumns(4);
			list.add(new HomeGridInfo(R.drawable.queue_icon_paidui, "排队"));
			list.add(new HomeGridInfo(R.drawable.queue_icon_qiang, "抢单"));
			list.add(new HomeGridInfo(R.drawable.queue_icon_adv, "广告"));
			list.add(new HomeGridInfo(R.drawable.queue_icon_mine, "我的"));
		} else if (accountType == 2) {
			gridView.setNumColumns(3);
			list.add(new HomeGridInfo(R.drawable.queue_icon_paidui, "排队"));
			list.add(new HomeGridInfo(R.drawable.queue_icon_qiang, "抢单"));
			list.add(new HomeGridInfo(R.drawable.queue_icon_mine, "我的"));
		} else if (accountType == 3) {
			gridView.setNumColumns(3);
			list.add(new HomeGridInfo(R.drawable.icon_saoma2, "二维码"));
			list.add(new HomeGridInfo(R.drawable.queue_icon_adv, "广告"));
			list.add(new HomeGridInfo(R.drawable.queue_icon_mine, "我的"));
		}
		adapter.addList(list);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// selectPosition lets the adapter highlight the tapped item once
				// notifyDataSetChanged runs at the end.
				adapter.selectPosition = position;
				activityState = position;
				HomeGridInfo info = list.get(position);
				// Dispatch is by label text, so these strings must match those added above exactly
				// or the tap does nothing.
				if (info.getText().equals("排队")) {

					// queueFragment is non-null here because the 排队 item exists only for types 1
					// and 2, which created it in the switch above.
					switchContent(queueFragment);
					initTitleBar(-1, "阿甘洗车", R.drawable.icon_code, listener);
				} else if (info.getText().equals("抢单")) {
					if (null == grabFragment) {
						grabFragment = new GrabFragment();
					}
					switchContent(grabFragment);
					initTitleBar(-1, "抢单", -1, listener);
				} else if (info.getText().equals("广告")) {
					// Overrides the position stored above so the title-bar button opens the ad
					// explanation instead of the scanner.
					activityState = -1;
					if (null == adFragment) {
						adFragment = new ADFragment();
					}
					switchContent(adFragment);
					initTitleBar(-1, "广告", R.drawable.icon_shuoming, listener);

				} else if (info.getText().equals("我的")) {
					if (null == myFragment) {
						myFragment = new MyFragment();
					}
					switchContent(myFragment);
					initTitleBar(-1, "我的", R.drawable.icon_code, listener);

				} else if (info.getText().equals("二维码")) {
					// qrFragment exists only for type 3, the only type whose grid contains this
					// label.
					switchContent(qrFragment);
					initTitleBar(-1, "阿甘洗车", R.drawable.icon_code, listener);
				}
				adapter.notifyDataSetChanged();
			}
		});
		adapter.notifyDataSetChanged();
	}

	/**
	 * 改变fragment内容
	 * 
	 * @param fragment
	 */
	public void switchContent(Fragment fragment) {
		// Skipping a repeat selection avoids replacing a fragment with itself, which would rebuild
		// its view.
		if (mContent != fragment) {
			mContent = fragment;

			manager = getFragmentManager();
			transaction = manager.beginTransaction();
			// replace removes whatever is in the container, so only one page fragment is attached
			// at a time.
			transaction.replace(R.id.containerBody, fragment).commit();
		}
	}

	/**
	 * 查询店铺基本信息
	 */
	private void storeQuery() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = ConectionURL.HTTP + ConectionURL.urlStr
							+ ConectionURL.storeQueryPath;
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("storeIds",
							PreferenceUtils.getPrefString(getApplicationContext(),
									"storeID", "")));
					list.add(new BasicNameValuePair("str",
							CHECKKEY));
					// A null response means the request failed, and the saved store preferences
					// are left unchanged.
					String str = Conection.httpJson(url, list);
					LogUtils.d(str);
					if (null == str) {
						return;
					}
					JSONObject object = new JSONObject(str);
					if ("1".equals(object.getString("state"))) {
						// The store record comes back encrypted inside the reply and must be
						// decrypted before it can be parsed.
						object = new JSONObject(DESHelper.getInstense().decrypt(
								object.getString("store")));
						PreferenceUtils.setPrefInt(getApplicationContext(),
								"storeCollect", object.getInt("collect"));

						// The server uses "--" for an empty field, so the landline falls back to
						// the mobile number.
						if (!"--".equals(object.getString("telephone"))) {
							PreferenceUtils.setPrefString(getApplicationContext(),
									"storeTel", object.getString("telephone"));
						} else {
							PreferenceUtils.setPrefString(getApplicationContext(),
									"storeTel", object.getString("phone"));
						}
						LogUtils.d("name" + object.getString("storeName"));
						PreferenceUtils.setPrefString(getApplicationContext(),
								"storeName", object.getString("storeName"));
						LogUtils.d("recommend" + object.getString("recommend"));
						PreferenceUtils.setPrefString(getApplicationContext(),
								"storeProfile", object.getString("recommend"));
						LogUtils.d("storeAddress");
						PreferenceUtils.setPrefString(getApplicationContext(),
								"storeAddress", object.getString("storeAddress"));
						LogUtils.d(object.getString("storeAddress"));
						JSONObject object2 = new JSONObject(
								object.getString("si"));
						PreferenceUtils.setPrefString(getApplicationContext(),
								"percent", object2.getString("percentage"));
						// Balance equals points times percentage plus cash: integral 200,
						// percentage 0.1 and monery 5.5 give 20 + 5.5 = 25.5, saved as "25.50".
						PreferenceUtils.setPrefString(
								getApplicationContext(),
								"balance",
								new DecimalFormat("#0.00").format(Double
										.valueOf(object2.getInt("integral"))
										* object2.getDouble("percentage")
										+ object2.getDouble("monery")) + "");

						JSONArray array = object.getJSONArray("storePhoto");
						List<StorePicSInfo> infos = new ArrayList<StorePicSInfo>();
						LogUtils.d(object.getString("storePhoto"));
						for (int i = 0; i < array.length(); i++) {
							StorePicSInfo info = new StorePicSInfo();
							JSONObject item = array.getJSONObject(i);
							// A "--" photo or title leaves that property unset on the entry while
							// the entry itself is still kept.
							if (!"--".equals(item.getString("photos"))) {
								info.setPicPath(item.getString("photos"));
							}
							if (!"--".equals(item.getString("title"))) {
								info.setTitle(item.getString("title"));
							}
							infos.add(info);
							LogUtils.d(item.getString("photos"));
						}
						// The photo list is serialized into one string because preferences store
						// only simple values.
						PreferenceUtils.setPrefString(getApplicationContext(),
								"storePhotoInfo", ListUtil.List2String(infos));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 是否中标
	 */
	private void isBiddingSuccess() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("storeIds", PreferenceUtils.getPrefString(
						getApplicationContext(), "storeID", ""));

				try {
					String result = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.biddingIsSuccessPath, map, null);
					JSONObject json = new JSONObject(result);
					LogUtils.d("bidding++++++=====" + result);
					// On success message 1 is posted to the handler, and the raw response is
					// stored under "bidId" for later screens.
					if ("1".equals(json.getString("state"))) {
						handler.sendEmptyMessage(1);
						PreferenceUtils.setPrefString(
								getApplicationContext(), "bidId",
								result);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * type is the user's answer (1 confirm, 0 cancel); netType 1 sends the encrypted cash amount
	 * to the first path, and anything else sends only type to the second path.
	 */
	private void payCheck(final int type, final String customerId,
			final int netType, final String money, final View layout) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("customerIds", customerId);
				map.put("storeIds", PreferenceUtils.getPrefString(
						getApplicationContext(), "storeID", "0"));
				if (netType == 1) {// 现金
					map.put("moneys", DESHelper.getInstense().encrypt(money));
					map.put("isAffirm", type);
				} else {
					map.put("type", type);
				}
				try {
					String result;
					if (netType == 1) {
						result = UploadUtil.post(ConectionURL.HTTP
								+ ConectionURL.urlStr
								+ ConectionURL.payStoreCheckPath, map, null);
					} else {
						result = UploadUtil.post(ConectionURL.HTTP
								+ ConectionURL.urlStr
								+ ConectionURL.payStoreCheckPath2, map, null);
					}
					JSONObject json = new JSONObject(result);
					if ("1".equals(json.getString("state"))) {
						// Window manager changes must run on the UI thread, so the overlay is
						// removed there; if state is not "1" the overlay stays up and the user can
						// tap again.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								wm.removeView(layout);
								floatViews.remove(layout);
								ToastUtil.show(getApplicationContext(), "信息已提交");
							}
						});

					}
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(getApplicationContext(), "网络异常");
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private long startTime = 0;

	/**
	 * 再按一次退出应用逻辑
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Two presses within 2000 ms exit: a press at t shows the hint and records t, a press
			// at t+1500 calls finishAll, and one at t+2500 shows the hint again.
			if ((System.currentTimeMillis() - startTime) > 2000) {
				ToastUtil.show(getApplicationContext(), "再按一次返回键退出");
				startTime = System.currentTimeMillis();
			} else {
				finishAll();
			}
			// Returning true consumes the back press, so the activity is never closed by the
			// default handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 版本检测
	 */
	private void versionCheck(final String version) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type", "1");
				// Expects the "name/code" form built by getVersion and sends both parts
				// separately.
				map.put("version", version.split("/")[0]);
				map.put("code", version.split("/")[1]);
				try {
					String result = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.versionCheckPath, map, null);
					JSONObject json = new JSONObject(result);
					if ("1".equals(json.getString("state"))) {
						// State "1" carries the new version to the handler as message 2; state
						// "-1" posts message 3.
						Message msg = new Message();
						msg.what = 2;
						msg.obj = json.getString("version");
						handler.sendMessage(msg);
					}
					if ("-1".equals(json.getString("state"))) {
						handler.sendEmptyMessage(3);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 预约洗车上报
	 * 
	 * @param type
	 * @param customerInfo
	 */
	private void appointmentCheck(final int type, final String customerInfo, final View layout) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type", type);
				map.put("storeIds", PreferenceUtils.getPrefString(
						getApplicationContext(), "storeID", "--"));

				// The customer id is encrypted before sending while the order time and plate go in
				// plain text.
				map.put("customerIds",
						DESHelper.getInstense().encrypt(
								customerInfo.split("/")[0]));
				map.put("orderTime", customerInfo.split("/")[1]);
				map.put("carNumber", customerInfo.split("/")[2]);
				try {
					String result = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.carWashConfirmPath, map, null);
					JSONObject json = new JSONObject(result);
					if ("1".equals(json.getString("state"))) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// As in payCheck, the overlay is removed only after the server
								// confirms, and always on the UI thread.
								wm.removeView(layout);
								floatViews.remove(layout);
								ToastUtil.show(getApplicationContext(),
										"已通知车主");
							}
						});
					}
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(getApplicationContext(), "网络异常，处理失败");
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 获取版本信息
	 * 
	 * @return
	 */
	private String getVersion() {
		// Falls back to "0" if package lookup fails; otherwise returns e.g. "1.2/5".
		String version = "0";
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName + "/" + info.versionCode;
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * 弹出支付窗口
	 * 
	 * @param titleStr
	 *            标题
	 * @param messageStr
	 *            提示信息
	 * @param cancleStr
	 *            取消按钮显示信息
	 * @param comfirmStr
	 *            确认按钮显示信息
	 * @param type
	 *            1:预约 2：支付确认
	 */
	public void createFloatView(final String titleStr, String messageStr,
			String cancleStr, String comfirmStr, final int type,
			final String customerInfo) {
		wm = (WindowManager) getApplicationContext().getSystemService(
				WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// 设置type.在应用程序窗口之上的悬浮窗口.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			params.type = WindowManager.LayoutParams.TYPE_TOAST;
		} else {
			params.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		// 设置效果为背景透明.
		params.format = PixelFormat.RGBA_8888;
		// Inflated from the application context because the overlay belongs to the window manager
		// rather than the activity.
		final LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(
				getApplicationContext()).inflate(R.layout.floatdialog, null,
				false);
		TextView title = (TextView) dialogLayout
				.findViewById(R.id.floatdialog_title);
		TextView message = (TextView) dialogLayout
				.findViewById(R.id.floatdialog_message);
		TextView cancle = (TextView) dialogLayout
				.findViewById(R.id.floatdialog_cancle);
		TextView confirm = (TextView) dialogLayout
				.findViewById(R.id.floatdialog_confirm);
		// A null string hides its view, so a caller can drop the title, message or either button.
		if (null != titleStr) {
			title.setText(titleStr);
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.GONE);
		}

		if (null != messageStr) {
			message.setText(messageStr);
			message.setVisibility(View.VISIBLE);
		} else {
			message.setVisibility(View.GONE);
		}
		if (null != comfirmStr) {
			confirm.setText(comfirmStr);
			confirm.setVisibility(View.VISIBLE);
		} else {
			confirm.setVisibility(View.GONE);
		}
		if (null != cancleStr) {
			cancle.setText(cancleStr);
			cancle.setVisibility(View.VISIBLE);
		} else {
			cancle.setVisibility(View.GONE);
		}
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The amount is captured now, so a later push that changes money does not alter what this
		// overlay submits.
		final String amount = money;
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 1 is an appointment and reports 0 (busy); type 2 is a payment, where field
				// 0 of customerInfo chooses cash (1) or the other path (2).
				if (type == 1) {
					appointmentCheck(0, customerInfo, dialogLayout);
				} else if (type == 2) {// 未支付还是取消
					if ("1".equals(customerInfo.split("/")[0])) {
						payCheck(0, customerInfo.split("/")[1], 1, amount, dialogLayout);
					} else {
						payCheck(0, customerInfo.split("/")[1], 2, amount, dialogLayout);
					}
				}
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors the cancel handler with answer 1.
				if (type == 1) {
					appointmentCheck(1, customerInfo, dialogLayout);
				} else if (type == 2) {// 1：已支付。0取消订单
					if ("1".equals(customerInfo.split("/")[0])) {
						payCheck(1, customerInfo.split("/")[1], 1, amount, dialogLayout);
					} else {
						payCheck(1, customerInfo.split("/")[1], 2, amount, dialogLayout);
					}
				}
			}
		});
		// Each call adds a new overlay, so several pushes can stack several overlays, all tracked
		// in floatViews.
		wm.addView(dialogLayout, params);
		floatViews.add(dialogLayout);
		isAdded = true;
	}

	/**
	 * 内部类，消息推送接收方式
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the custom-message action is acted on; opened-notification broadcasts are
			// accepted but ignored.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				final String extras = intent.getStringExtra(KEY_EXTRAS);
				LogUtils.d("[HomeActivity]" + extras);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
				if (!ExampleUtil.isEmpty(extras)) {
					showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
				}
				// extras may be null when absent; setCostomMsg returns without action in that
				// case.
				setCostomMsg(extras);
			} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
					.getAction())) {
			}
		}
	}
}
