/*
 * Runs the merchant account screen: a header with the store name, avatar and, for some account
 * types, the account balance, then two menus that open other screens. Menu rows depend on the
 * account type, which is read once in onCreate. The rows are matched to their actions by label
 * text, so a label must be spelled the same in onCreate and in the click listeners. Tapping the
 * avatar starts a chain of picker, camera and crop results through onActivityResult that ends in
 * an upload. Network calls run on plain threads and report back through the handler's numeric
 * message codes; the location flow also uses the Baidu client and updates the store's position.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.norvilio.forrest_s.adapter.MyListAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.base.MyApplication;
import com.norvilio.forrest_s.entity.MyListInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.AsynImageLoader;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.ImageUti;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.SaveBitmap;
import com.norvilio.forrest_s.utils.ScreenUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.SelectPicPopuWindow;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi", "HandlerLeak"})
public class MyFragment extends Fragment {
	private ImageView userIcon ;// 用户头像
	private TextView userStoreName; //用户门店名
	// Built when the fragment instance is constructed, so BaseActivity.storeID must already be set
	// by then. The same name is used for the camera output file, the local cache file, the upload
	// map key and the server image path.
	private final String IMAGE_FILE_NAME = "store_icon_"+BaseActivity.storeID+".png";
	// Request codes used with startActivityForResult. Code 0 is also used when the picker popup is
	// opened, so popup results are told apart by resultCode, not requestCode.
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESIZE_REQUEST_CODE = 2;
	// Last cropped avatar, kept so the handler can draw it after the upload thread reports
	// success.
	private Bitmap photo = null ;
	private ListView listView1,listView2 ;
	private RelativeLayout myBalance,goRecharge ;  //账户余额，充值
	private TextView money ; 
	private ArrayList<MyListInfo> listInfos1,listInfos2 ;
	private MyListAdapter listAdapter1,listAdapter2 ;
	private AsynImageLoader asynImageLoader;
	// Files sent with the avatar upload, keyed by file name; showResizeImage fills it right before
	// upLoadUserImg reads it.
	private Map<String, File> files;
	// Read from the "accountType" preference, default 0. Type 2 hides the balance header and
	// avatar tapping and removes several rows; type 1 adds one row; type 3 drops the orders row.
	private int accoutType ;
	private String picSavePath ;
	@Override
	public void onResume() {
		super.onResume();
		getBalance();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my, container, false);
		initView(view);
		return view;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		picSavePath = SaveBitmap.setFilePath(BaseActivity.phoneNumber);
		files = new HashMap<String, File>();
		accoutType = PreferenceUtils.getPrefInt(getActivity(), "accountType",
				0);// 类型
		listInfos1 = new ArrayList<MyListInfo>();
		listInfos2 = new ArrayList<MyListInfo>();
		// Example: for accountType 2 the first list holds only the orders and store management
		// rows; for type 1 it holds all seven rows.
		if (accoutType != 2) {
			listInfos1.add(new MyListInfo(R.drawable.my_icon_list1, "店内服务/商品"));
			listInfos1.add(new MyListInfo(R.drawable.my_icon_list2, "交易记录"));
		}
		if (accoutType == 1) 
			listInfos1.add(new MyListInfo(R.drawable.my_icon_list20, "我的广告收益"));
		if (accoutType != 3)
			listInfos1.add(new MyListInfo(R.drawable.my_icon_list4, "我的订单"));
		listInfos1.add(new MyListInfo(R.drawable.my_icon_list3, "店铺管理"));
		if (accoutType != 2){
			listInfos1.add(new MyListInfo(R.drawable.my_icon_list9, "店铺定位修改"));
			listInfos1.add(new MyListInfo(R.drawable.store_service_icon_jifen21, "赠送积分"));
		}
		listAdapter1 = new MyListAdapter(getActivity(), listInfos1);
		
		// The second list is the same for every account type.
		listInfos2
		.add(new MyListInfo(R.drawable.my_icon_list5, "密码修改"));
		listInfos2.add(new MyListInfo(R.drawable.icon_weizhang, "违章查询"));
		listInfos2
				.add(new MyListInfo(R.drawable.my_icon_list6, "投诉与建议"));
		
		listInfos2
				.add(new MyListInfo(R.drawable.icon_banben, "版本更新"));
		listInfos2
				.add(new MyListInfo(R.drawable.my_icon_list7, "帮助"));
		listInfos2
		.add(new MyListInfo(R.drawable.my_icon_list8, "退出"));
		listAdapter2 = new MyListAdapter(getActivity(), listInfos2);
	}
	
	// Assumes onCreate already ran, since it uses accoutType and both adapters.
	private void initView(View view) {
		userIcon = (ImageView) view.findViewById(R.id.my_user_icon);
		userStoreName = (TextView) view.findViewById(R.id.my_username);
		if (PreferenceUtils.getPrefString(MyApplication.getInstance(),
                "storeName", null) != null) {
			userStoreName.setText(PreferenceUtils.getPrefString(MyApplication.getInstance(),
	                "storeName", null));
		}
		asynImageLoader = AsynImageLoader.getInstance();
		asynImageLoader.showImageAsyn(userIcon, ConectionURL.HTTP + ConectionURL.imageLoadUrlStr + "/store/" + BaseActivity.storeID + "/"
				+ IMAGE_FILE_NAME, R.drawable.login_pic_user, picSavePath, IMAGE_FILE_NAME);
		// The balance views are looked up only here, so money stays null for account type 2; the
		// handler checks the type before touching it.
		if (accoutType != 2) {
			((LinearLayout) view.findViewById(R.id.my_topTab))
					.setVisibility(View.VISIBLE);
			myBalance = (RelativeLayout) view.findViewById(R.id.my_balance);
			goRecharge = (RelativeLayout) view
					.findViewById(R.id.my_gorecharge);
			money = (TextView) view.findViewById(R.id.my_num);

			myBalance.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),My_Points_Activity.class);
					// Passes the balance text currently shown to the next screen.
					intent.putExtra("money", money.getText());
					startActivity(intent);
				}
			});
			goRecharge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), GoRechargeActivity.class));
				}
			});

		}
		listView1 = (ListView) view.findViewById(R.id.my_listView1);
		listView2 = (ListView) view.findViewById(R.id.my_listView2);
		listView1.setAdapter(listAdapter1);
		// Called only after setAdapter, since it is given the list with its adapter already
		// attached.
		ScreenUtils
				.setListViewHeightBasedOnChildren(listView1);
		listView2.setAdapter(listAdapter2);
		ScreenUtils
				.setListViewHeightBasedOnChildren(listView2);
		// Opens the photo-source popup with request code 0; its answer comes back through
		// onActivityResult as a PICK_PHOTO or TAKE_PHOTO result code.
		if (accoutType != 2){
			userIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(getActivity(),
							SelectPicPopuWindow.class), 0);
				}
			});
		}
		
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				MyListInfo info = listAdapter1.getItem(position);
				// Dispatch is by label, not by position, because the rows present depend on the
				// account type.
				if (info.getText().equals("店内服务/商品")) {
					startActivity(new Intent(getActivity(),
							StoreServiceActivity.class));
				} else if (info.getText().equals("交易记录")) {
					startActivity(new Intent(getActivity(),
							Consumption_Record_Activity.class));
				} else if (info.getText().equals("店铺管理")) {
					startActivity(new Intent(getActivity(),
							Store_Management_Activity.class));
				}  
				else if (info.getText().equals("我的广告收益")) {
					startActivity(new Intent(getActivity(),
							ADRevenueActivity.class));
				}else if (info.getText().equals("店铺定位修改")) {
					// Asks for confirmation first; only the positive button starts location and
					// the upload that follows it.
					AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
					builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("注意")
					.setMessage("您将更改您的店铺坐标，为准确的建立您与客户的联系，请在您的店铺使用此功能！")
					.setPositiveButton("继续修改", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							initLocation();
						}
					})
					.setNegativeButton("暂不修改", null).show();
				}else if(info.getText().equals("我的订单")){
					startActivity(new Intent(getActivity(),AppointmentActivity.class));
				}else if(info.getText().equals("赠送积分")){
					startActivity(new Intent(getActivity(),PresentExpActivity.class));
				}
			}
		});

		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				MyListInfo info = listAdapter2.getItem(position);
				if (info.getText().equals("密码修改")) {
					startActivity(new Intent(getActivity(),
							Password_Reset_Activity.class));
				}  
				else if (info.getText().equals("违章查询")) {
					Intent intent = new Intent(getActivity(),MainActivity.class);
					startActivity(intent);
				}
				else if (info.getText().equals("投诉与建议")) {
					startActivity(new Intent(getActivity(),
							Complaint_Advice_Activity.class));
				} else if (info.getText().equals("版本更新")) {
					startActivity(new Intent(getActivity(),
							VersionCheckActivity.class));
				}  
				else if (info.getText().equals("帮助")) {
					startActivity(new Intent(getActivity(),
							HelpActivity.class));
				} else if (info.getText().equals("退出")) {
					// Logout: stops push delivery, clears the saved password, closes other screens
					// through HomeActivity.finishAll and opens the login screen.
					ToastUtil.show(getActivity(), "已退出登录");
					JPushInterface.stopPush(getActivity());
					PreferenceUtils.setPrefString(MyApplication.getInstance(), "passWord", "");
					HomeActivity.finishAll();
					startActivity(new Intent(getActivity(),LoginActivity.class));
				} 
			}
		});
	}

	@SuppressLint("SdCardPath")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode first. RESULT_OK results are routed by request code; the popup's
		// PICK_PHOTO and TAKE_PHOTO codes start the gallery or the camera.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// The gallery returns the chosen image as the intent's data URI, which goes
				// straight to cropping.
				resizeImage(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				if (isSdcardExisting()) {
					// The camera wrote to the fixed file from getImageUri, so that same URI is
					// cropped rather than anything taken from the result intent.
					resizeImage(getImageUri());
				} else {
					ToastUtil.show(getActivity(), "未找到存储卡，无法存储照片！");
				}
				break;
			// Final step of the chain: the crop result carries the bitmap, which is saved and
			// uploaded.
			case RESIZE_REQUEST_CODE:
				if (data != null) {
					showResizeImage(data);
				}
				break;
			}
			break;
		case SelectPicPopuWindow.PICK_PHOTO:
			Intent picture = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(picture, IMAGE_REQUEST_CODE);
			break;
		case SelectPicPopuWindow.TAKE_PHOTO:
			if (isSdcardExisting()) {
				Intent intent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// Makes the camera write its full image to the fixed external-storage file that
				// the CAMERA_REQUEST_CODE branch reads back.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				startActivityForResult(intent, CAMERA_REQUEST_CODE);
			} else {
				ToastUtil.show(getActivity(), "请插入sd卡");
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// True only when external storage is in the mounted state; both the camera start and the
	// camera result check it.
	private boolean isSdcardExisting() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void resizeImage(Uri uri) {
		// Asks a crop activity for a square 1:1 crop scaled to 300 by 300 pixels, returned as a
		// bitmap in the result extras because return-data is true.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESIZE_REQUEST_CODE);
	}

	// Takes the bitmap from the "data" extra and, if that is null, decodes it from a "filePath"
	// extra when one is given. The bitmap is then cached locally, registered in files and
	// uploaded.
	private void showResizeImage(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			photo = (Bitmap) extras.getParcelable("data");
			if (photo == null) {
				String filePath = extras.getString("filePath");
				if (!TextUtils.isEmpty(filePath)) {
					photo = ImageUti.decodeBitmap(filePath);
				}
			}
			SaveBitmap.saveBitmap(picSavePath, IMAGE_FILE_NAME, photo);
			files.put(IMAGE_FILE_NAME, new File(picSavePath + IMAGE_FILE_NAME));
			upLoadUserImg();
		}
	}

	// Same file on every call, so the camera output is overwritten each time.
	private Uri getImageUri() {
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				IMAGE_FILE_NAME));
	}

	// Created on the thread that builds the fragment, so worker-thread messages run here, where
	// views can be updated. Codes: 1 upload ok, 10 upload refused, 11 network error for upload or
	// location, 4 and 5 location saved or refused, 3 balance ready, 2 show the current photo or
	// the default.
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Drops the loader's entry for the old server image so the new avatar replaces it.
				asynImageLoader.deletePic(ConectionURL.HTTP + ConectionURL.imageLoadUrlStr + "/store/" + BaseActivity.storeID + "/"
						+ IMAGE_FILE_NAME);
				userIcon.setImageBitmap(ImageUti.getRoundedCornerBitmap(photo,
						150f));
				ToastUtil.show(MyApplication.getInstance(), "头像上传成功");
			}
			if (msg.what == 10) {
				ToastUtil.show(MyApplication.getInstance(), "头像上传失败");
			}
			if (msg.what == 11) {
				ToastUtil.show(MyApplication.getInstance(), "网络异常");
			}
			if (msg.what == 4) {
				mLocationClient.stop();
				ToastUtil.show(MyApplication.getInstance(), "位置更新成功");
			}
			if (msg.what == 5) {
				ToastUtil.show(MyApplication.getInstance(), "位置更新失败");
			}
			// Reads the value getBalance stored in preferences rather than receiving it in the
			// message.
			if (msg.what == 3) {
				if (accoutType != 2) {
					money.setText(PreferenceUtils.getPrefString(MyApplication.getInstance(),
							"balance", "0.00"));
				}
			}
			// With no photo, the default user picture is drawn with the same 150 rounded corners.
			if (msg.what == 2) {
				if (photo != null) {
					userIcon.setImageBitmap(ImageUti.getRoundedCornerBitmap(
							photo, 150f));
					SaveBitmap.saveBitmap(picSavePath, IMAGE_FILE_NAME, photo);
				}else {
					userIcon.setImageBitmap(ImageUti.getRoundedCornerBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.login_pic_user),150f));
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		// Stops location updates if the reposition dialog was ever confirmed, so fixes stop
		// arriving after the fragment is gone.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onDestroy();
	}
	
	/**
	 * 上传头像
	 */
	private void upLoadUserImg(){
		// Both requests send the stored store ID as "storeIds" and the shared check key as "str".
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("storeIds",
				PreferenceUtils.getPrefString(MyApplication.getInstance(), "storeID", ""));
		params.put("str", BaseActivity.CHECKKEY);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr + ConectionURL.storeHeaderUpdatePath, params,
							files);
					JSONObject json = new JSONObject(result);
					// A response whose "state" is "1" counts as success; any other state gives
					// message 10, and an IOException gives 11.
					if ("1".equals(json.getString("state"))) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(10);
					}
				} catch (IOException e) {
					handler.sendEmptyMessage(11);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 获取用户账户信息
	 */
	private void getBalance(){
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("storeIds",
				PreferenceUtils.getPrefString(MyApplication.getInstance(), "storeID", ""));
		params.put("str", BaseActivity.CHECKKEY);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr + ConectionURL.storeBalancePath, params, null);
					JSONObject json = new JSONObject(result);
					LogUtils.d(result);
					if ("1".equals(json.getString("state"))) {
						LogUtils.d(DESHelper.getInstense().decrypt(json.getString("si")));
						// The "si" field is decrypted with DESHelper and parsed as a second JSON
						// object holding the account figures.
						JSONObject objects = new JSONObject(DESHelper.getInstense().decrypt(json.getString("si")));
						// Balance is integral divided by 100 plus monery, formatted with two
						// decimals. Example: integral 250 and monery 3.5 give 2.5 + 3.5 = "6.00".
						PreferenceUtils.setPrefString(MyApplication.getInstance(),
								"balance", new DecimalFormat("#0.00").format(objects.getDouble("integral")/100.0
										+ objects.getDouble("monery")));
						// Sent only after the preference is written, so the handler reads the new
						// value.
						handler.sendEmptyMessage(3);
					}
				} catch (IOException e) {
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	// x is the longitude and y the latitude, as set by the listener.
	private void upLoadLocation(final Double x, final Double y){
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("storeIds",PreferenceUtils.getPrefString(MyApplication.getInstance(), "storeID", ""));
		params.put("x", x);
		params.put("y", y);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr + ConectionURL.updateLocationPath, params, null);
					JSONObject json = new JSONObject(result);
					if ("1".equals(json.getString("state"))) {
						handler.sendEmptyMessage(4);
						// The client is stopped after every server answer or IOException, so one
						// confirmed dialog normally leads to a single saved position.
						mLocationClient.stop();
					} else {
						mLocationClient.stop();
						handler.sendEmptyMessage(5);
					}
				} catch (IOException e) {
					mLocationClient.stop();
					handler.sendEmptyMessage(11);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * 重定位
	 */
	public LocationClient mLocationClient = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	private double x = 0;
	private double y = 0;
	
	// Builds a new client on each confirmation, with the shared listener and the options applied
	// before start.
	private void initLocation(){
		mLocationClient = new LocationClient(MyApplication.getInstance());
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		// 设置定位条件
		setLocationOption();
		mLocationClient.start();
		// requestLocation is sent only when the client reports it is started; otherwise just a log
		// line is written.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
			Toast.makeText(getActivity(), "正在定位...", Toast.LENGTH_LONG).show();
		} else {
			Log.d("msg", "locClient is null or not started");
		}
	}
	
	// Each fix with a location goes straight to upLoadLocation; a null fix is ignored.
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			location.getLatitude();
			location.getLongitude();
			y = location.getLatitude();
			x = location.getLongitude();
			upLoadLocation(x, y);
			System.out.println(x + "*********" + y);
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	// 设置相关参数
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置高精度模式
		option.setCoorType("gcj02"); // 设置坐标类型
		// Scan interval in milliseconds: fixes repeat every 30 seconds until the client is
		// stopped, which the upload thread or onDestroy does.
		int span = 30000;
		option.setScanSpan(span);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
	}
}
