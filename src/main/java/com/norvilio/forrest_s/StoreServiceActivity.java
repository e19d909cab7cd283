/*
 * Shows a store's services in a paged, pull-to-refresh list and lets the user edit service points
 * or add a new service with a cropped photo. Worker threads post requests through UploadUtil and
 * send numeric message codes to handler, and send switches on those same codes to update the list,
 * dialogs and toasts on screen. serviceInfos, currentPage and the adapter's updateInfos are shared
 * between the worker threads and the UI code. Adding a service runs in a fixed order: open the
 * dialog, pick or shoot a photo, crop it, save it into files, then confirm to upload the fields
 * and the image together.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.norvilio.forrest_s.adapter.StoreServiceAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.StoreServiceInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.ImageUti;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.SaveBitmap;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.RefreshLayout;
import com.norvilio.forrest_s.view.SelectPicPopuWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles pull-down refresh through onRefresh and bottom loading through onLoad, and both go
 * through dataRefresh; CHECKKEY, storeID, phoneNumber and handler are used here but declared
 * higher in the class hierarchy.
 */
public class StoreServiceActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
		RefreshLayout.OnLoadListener {

	private RefreshLayout refresh;
	private ListView listView;
	private View header;
	private StoreServiceAdapter adapter;
	/**
	 * Backing list for the adapter; a refresh clears it and a load appends to it, in both cases
	 * from a worker thread before the completion message is posted.
	 */
	private ArrayList<StoreServiceInfo> serviceInfos;
	/**
	 * Page size sent as the rows parameter; it is also the divisor for totalPages.
	 */
	private int rows = 5;
	private int totalPages = 1;
	/**
	 * One-based page index; a load increments it before the request, so every failed load must
	 * decrement it again.
	 */
	private int currentPage = 1;
	private ProgressDialog mProgressDialog;
	/**
	 * Tracks whether the title-bar button currently means edit or save; the click handler flips
	 * it.
	 */
	private boolean isEdit;
	private AlertDialog dialog;
	private Button add;
	ImageView image;
	/**
	 * Upload attachments keyed by form field name; showResizeImage puts the cropped photo under
	 * "pic", and the confirm button needs at least one entry.
	 */
	private HashMap<String, File> files;

	// 是否刷新成功
	private final static int REFRESH_COMPLETE = 0X01;
	/**
	 * Message codes posted by the worker threads and handled in send; 0 is not listed here and
	 * opens the progress dialog.
	 */
	private final static int REFRESH_FAILE = 0x02;
	private final static int ADD_COMPLETE = 0X03;
	private final static int ADD_FAILE = 0X04;
	private final static int UPDATE_COMPLETE = 0X05;
	private final static int UPDATE_FAILE = 0X06;
	private final static int LOAD_COMPLETE = 0X07;
	private final static int LOAD_FAILE = 0X08;
	private final static int NO_DATA = 0x09;
	private static final int NET_ERROR = 10;
	private static final int ADD_SYSTEMERROR = 14;
	// 服务图片名称
	private static final String IMAGE_FILE_NAME = "service.jpg";

	// 定义相关回调请求码
	private static final int IMAGE_REQUEST_CODE = 0;
	/**
	 * CAMERA_REQUEST_CODE and RESIZE_REQUEST_CODE are the second and third steps of the photo
	 * chain; IMAGE_REQUEST_CODE 0 is the same value used to start SelectPicPopuWindow.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESIZE_REQUEST_CODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_service);
		serviceInfos = new ArrayList<StoreServiceInfo>();
		initView();
		adapter = new StoreServiceAdapter(this);
		listView.setAdapter(adapter);
	}

	/**
	 * Builds the title bar, the list header and the refresh layout, then starts the first refresh;
	 * the add button stays hidden until edit mode is turned on.
	 */
	private void initView() {
		initTitleBar(0, "店内服务", R.drawable.icon_editor, listener);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		files = new HashMap<String, File>();
		listView = (ListView) findViewById(R.id.store_service_listView);
		header = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.header, null);
		// On older platform versions header views must be added before setAdapter, and initView
		// runs before onCreate sets the adapter.
		listView.addHeaderView(header);
		refresh = (RefreshLayout) findViewById(R.id.queue_refresh);
		refresh.setOnRefreshListener(this);
		refresh.setOnLoadListener(this);
		refresh.setColorSchemeColors(0XFF4EB7E7, 0xFF4098C0, 0X774EB7E7,
				0XFF4098C0);
		// Starts the first page-one fetch at once, so the list fills without a pull gesture.
		onRefresh();
		add = (Button) findViewById(R.id.store_service_btn);
		add.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					add.setTextColor(Color.WHITE);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					add.setTextColor(getResources().getColor(
							R.color.nomal_yellow));
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					add.setTextColor(getResources().getColor(
							R.color.nomal_yellow));
				}
				// Returning false leaves the touch unconsumed, so the button's click listener
				// still fires after the color change.
				return false;
			}
		});
		add.setOnClickListener(listener);
		add.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The first switch reads the result code returned by SelectPicPopuWindow to launch either
		// the camera or the gallery; the second block then handles finished requests by request
		// code.
		switch (resultCode) {
		case SelectPicPopuWindow.TAKE_PHOTO:
			if (isSdcardExisting()) {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its full-size photo to the fixed file from getImageUri, and
				// the camera branch below crops that same URI instead of reading returned data.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
				cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
			} else {
				ToastUtil.show(this, "请插入sd卡");
			}
			break;
		case SelectPicPopuWindow.PICK_PHOTO:
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, IMAGE_REQUEST_CODE);
			break;
		default:
			break;
		}
		// Gallery and camera results both go to the crop screen, and only the crop result reaches
		// showResizeImage, so the chain is pick or shoot, crop, then store.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				resizeImage(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				if (isSdcardExisting()) {
					resizeImage(getImageUri());
				} else {
					ToastUtil.show(this, "未找到存储卡，无法存储照片！");
				}
				break;
			case RESIZE_REQUEST_CODE:
				if (data != null) {
					showResizeImage(data);
				}
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void send(int type, Object value) {
		super.send(type, value);
		// Each case answers one code posted by dataRefresh, updataInfo or upLoadInfo, and these
		// cases run after the matching worker thread has finished with serviceInfos.
		switch (type) {
		case 0:
			// Code 0 is posted first by upLoadInfo; the dialog cannot be cancelled, so only
			// ADD_COMPLETE, ADD_FAILE, ADD_SYSTEMERROR or NET_ERROR close it.
			mProgressDialog = new ProgressDialog(this,
					AlertDialog.THEME_HOLO_LIGHT);

			mProgressDialog.setProgress(0);
			mProgressDialog.setMessage("数据提交中，请勿关闭当前页面");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			break;
		case REFRESH_COMPLETE:
			adapter.setList(serviceInfos);
			refresh.setRefreshing(false);
			adapter.notifyDataSetChanged();
			ToastUtil.show(getApplicationContext(), "数据刷新成功");
			break;
		case REFRESH_FAILE:
			refresh.setRefreshing(false);
			ToastUtil.show(getApplicationContext(), "服务器异常，数据加载失败");
			break;
		case ADD_COMPLETE:
			dialog.dismiss();
			mProgressDialog.dismiss();
			// After a successful add, the list is fetched again from page one so that the new
			// service appears.
			dataRefresh(REFRESH_COMPLETE);
			ToastUtil.show(getApplicationContext(), "保存成功");
			break;
		case ADD_FAILE:
			mProgressDialog.dismiss();
			ToastUtil.show(getApplicationContext(), "保存失败");
			break;
		case UPDATE_COMPLETE:
			adapter.notifyDataSetChanged();
			// Clears the recorded edits only after the server accepted them; after a failure they
			// stay for the next save.
			adapter.updateInfos.clear();
			ToastUtil.show(getApplicationContext(), "修改成功");
			break;
		case UPDATE_FAILE:
			ToastUtil.show(getApplicationContext(), "服务器异常，数据修改失败");
			break;
		case LOAD_COMPLETE:
			refresh.setLoading(false);
			adapter.setList(serviceInfos);
			adapter.notifyDataSetChanged();
			ToastUtil.show(getApplicationContext(), "加载数据成功");
			break;
		case LOAD_FAILE:
		case NO_DATA:
			// Both spinners are stopped because NO_DATA can answer either a refresh or a load.
			refresh.setRefreshing(false);
			refresh.setLoading(false);
			ToastUtil.show(getApplicationContext(), "没有更多的数据加载");
			break;
		case NET_ERROR:
			refresh.setRefreshing(false);
			refresh.setLoading(false);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			ToastUtil.show(getApplicationContext(), "网络异常");
			break;
		case ADD_SYSTEMERROR:
			mProgressDialog.dismiss();
			ToastUtil.show(getApplicationContext(), "服务器异常，数据保存失败");
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoad() {
		// Loading more asks for currentPage + 1 and appends the rows; any other code passed to
		// dataRefresh also means a load.
		dataRefresh(LOAD_COMPLETE);
	}

	@Override
	public void onRefresh() {
		// A refresh always asks for page one and replaces the list.
		dataRefresh(REFRESH_COMPLETE);
	}

	/**
	 * Fetches one page on a new thread; what chooses between refresh (page one, clear the list
	 * first) and load (next page, append), and the same value picks the success message to post.
	 */
	private void dataRefresh(final int what) {
		// 子线程
		new Thread(new Runnable() {

			@Override
			public void run() {
				LogUtils.d("refresh");
				String path = ConectionURL.HTTP + ConectionURL.urlStr
						+ ConectionURL.storeServiceQueryPath;
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("id", PreferenceUtils.getPrefString(
						getApplicationContext(), "storeID", ""));
				params.put("status", "1");
				params.put("rows", rows);
				// currentPage is reset here, so a load after a refresh continues from page two.
				if (what == REFRESH_COMPLETE) {
					params.put("page", 1);
					currentPage = 1;
				} else {
					// Pre-increment sends the new page number; for example, with currentPage 2 the
					// request asks for page 3, and the failure paths below bring it back to 2.
					params.put("page", ++currentPage);
				}
				params.put("str",
						CHECKKEY);
				try {
					String jsonString = UploadUtil.post(path, params, null);
					LogUtils.d(jsonString);
					JSONObject object = new JSONObject(jsonString);
					if (object.getString("state").equals("1")) {
						// Ceiling division of total by rows; for example, total 12 with rows 5
						// gives 12 % 5 = 2, so totalPages = 12 / 5 + 1 = 3, while total 10 gives
						// exactly 2.
						if (object.getInt("total") % rows == 0) {
							totalPages = object.getInt("total") / rows;
						} else {
							totalPages = object.getInt("total") / rows + 1;
						}
						if (what == REFRESH_COMPLETE) {
							// The list is cleared only after a successful response, so a failed
							// refresh keeps the rows already shown.
							serviceInfos.clear();
						}
						// The rows field holds an encrypted JSON array, and DESHelper decrypts it
						// before it is parsed; each item's id, name, integral, type and photo fill
						// one StoreServiceInfo.
						JSONArray array = new JSONArray(DESHelper.getInstense()
								.decrypt(object.getString("rows")));
						LogUtils.d(DESHelper.getInstense().decrypt(
								object.getString("rows")));
						for (int i = 0; i < array.length(); i++) {
							StoreServiceInfo info = new StoreServiceInfo();
							JSONObject item = array.getJSONObject(i);
							info.setServiceID(item.getInt("id"));
							info.setServiceItems(item.getString("name"));
							info.setServicePoint(item.getString("integral"));
							info.setServiceType(item.getString("type"));
							info.setServiceImgName(item.getString("photo"));
							serviceInfos.add(info);
						}
						if (what == REFRESH_COMPLETE)
							handler.sendEmptyMessage(REFRESH_COMPLETE);
						else
							handler.sendEmptyMessage(LOAD_COMPLETE);
					} else {
						// State "-1" means no rows for this page; a load rolls the page back so
						// the next attempt asks for the same page again.
						if ("-1".equals(object.getString("state"))) {
							if (what != REFRESH_COMPLETE)
								currentPage--;
							handler.sendEmptyMessage(NO_DATA);
						} else {
							if (what == REFRESH_COMPLETE)
								handler.sendEmptyMessage(REFRESH_FAILE);
							else {
								currentPage--;
								handler.sendEmptyMessage(LOAD_FAILE);
							}
						}
					}

				} catch (IOException ioException) {
					// A network failure rolls a load back the same way, but NET_ERROR is posted
					// for both refresh and load.
					if (what != REFRESH_COMPLETE)
						currentPage--;
					handler.sendEmptyMessage(NET_ERROR);
					ioException.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					if (what == REFRESH_COMPLETE)
						handler.sendEmptyMessage(REFRESH_FAILE);
					else {
						currentPage--;
						handler.sendEmptyMessage(LOAD_FAILE);
					}
				}

			}
		}).start();
	}

	/**
	 * Sends every edited row's id and points in one encrypted request; updateInfos holds positions
	 * in the adapter's list, not the objects themselves.
	 */
	private void updataInfo() {
		// 子线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuffer buffer = new StringBuffer();
				LogUtils.d(adapter.updateInfos.size() + "");
				// 去重
				for (int i = 0; i < adapter.updateInfos.size(); i++) {
					// Drops later duplicate positions, walking j downward so that removals do not
					// shift indexes still to be checked; for example, [2, 0, 2] becomes [2, 0].
					for (int j = adapter.updateInfos.size() - 1; j > i; j--) {
						if (i != j && adapter.updateInfos.get(i).equals(adapter.updateInfos
								.get(j)))
							adapter.updateInfos.remove(j);
					}
				}
				// Each position is looked up in adapter.getlist() at send time, so the points sent
				// are whatever the row holds at that moment.
				for (int i = 0; i < adapter.updateInfos.size(); i++) {
					buffer.append("{\"id\":")
							.append(adapter
									.getlist()
									.get(adapter.updateInfos.get(i))
									.getServiceID())
							.append(",\"integral\":")
							.append(adapter
									.getlist()
									.get(adapter.updateInfos.get(i))
									.getServicePoint());
					// Objects are joined by commas with none after the last one, for example
					// {"id":4,"integral":10},{"id":7,"integral":20}.
					if (i == adapter.updateInfos.size() - 1) {
						buffer.append("}");
					} else {
						buffer.append("},");
					}
				}
				String path = ConectionURL.HTTP + ConectionURL.urlStr
						+ ConectionURL.storeServiceUpdatePath;
				Map<String, Object> params = new HashMap<String, Object>();
				// The joined text is encrypted before it is posted, the same as in upLoadInfo.
				params.put("data", DESHelper.getInstense().encrypt(
						buffer.toString()));
				params.put("str",
						CHECKKEY);
				String jsonString;
				try {
					jsonString = UploadUtil.post(path, params, null);
					JSONObject jsonObject = new JSONObject(jsonString);
					if (jsonObject.getString("state").equals("1")) {
						handler.sendEmptyMessage(UPDATE_COMPLETE);
					} else {
						handler.sendEmptyMessage(UPDATE_FAILE);
					}
					LogUtils.d(jsonString);
				} catch (IOException e) {
					handler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					handler.sendEmptyMessage(UPDATE_FAILE);
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * A single listener serves the title bar, the add button and the add dialog's views; its
	 * fields keep the dialog's inputs between initDialog and the confirm click.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		EditText serviceItem, point;
		// Defaults to "1", which matches the first checkbox; the checkbox listeners set "1" or
		// "0".
		String serviceType = "1";

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.titlebar_image_right:
				// Leaving edit mode saves, and a request is sent only when at least one row was
				// changed; entering edit mode makes the adapter editable and shows the add button.
				if (isEdit) {
					isEdit = false;
					setImageRight(R.drawable.icon_editor);
					adapter.isEditable = false;
					add.setVisibility(View.GONE);
					LogUtils.d("updataInfos" + adapter.updateInfos.size());
					if (adapter.updateInfos.size() != 0) {
						updataInfo();
					}
				} else {
					isEdit = true;
					setImageRight(R.drawable.icon_save);
					adapter.isEditable = true;
					add.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
				break;

			case R.id.store_service_image:
				// Request code 0 is passed, so this popup's answer comes back through
				// onActivityResult's first switch on the result code.
				Intent intent = new Intent(StoreServiceActivity.this, SelectPicPopuWindow.class);
				startActivityForResult(intent,0);
				break;

			case R.id.store_service_btn:
				initDialog();
				break;
			case R.id.store_service_btn_cancel:
				dialog.dismiss();
				break;
			case R.id.store_service_btn_sure:
				// All three are needed: a non-blank name, non-blank points and a photo in files;
				// the points text is parsed with Integer.valueOf.
				if (serviceItem.getText().toString().trim().length() > 0
						&& point.getText().toString().trim().length() > 0
						&& files.size() > 0) {
					upLoadInfo(serviceItem.getText().toString().trim(),
							serviceType, Integer.valueOf(point.getText()
									.toString().trim()));
				} else {
					ToastUtil.show(getApplication(), "请先完善信息再添加！");
				}
				break;
			default:
				break;
			}
		}

		@SuppressLint("NewApi")
		private void initDialog() {
			// Clears any earlier photo, so each new dialog needs its own picture before confirm is
			// accepted.
			files.clear();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					StoreServiceActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			View view = LayoutInflater.from(StoreServiceActivity.this).inflate(
					R.layout.dialog_store_service_add, null);
			serviceItem = (EditText) view.findViewById(R.id.store_service_item);
			point = (EditText) view.findViewById(R.id.store_service_point);
			// Stored in the activity field because showResizeImage later shows the cropped photo
			// in this view, so the dialog must already be open.
			image = (ImageView) view.findViewById(R.id.store_service_image);
			image.setOnClickListener(listener);
			final CheckBox checkBox1 = (CheckBox) view
					.findViewById(R.id.store_service_check1);
			final CheckBox checkBox2 = (CheckBox) view
					.findViewById(R.id.store_service_check2);
			checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The two boxes act like a radio pair: checking one unchecks the other,
					// recolors both and sets serviceType.
					if (isChecked) {
						checkBox2.setChecked(false);
						checkBox2.setTextColor(getResources().getColor(
								R.color.lighter_grey));
						checkBox1.setTextColor(getResources().getColor(
								R.color.nomal_yellow));
						serviceType = "1";
					}
				}
			});
			checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						serviceType = "0";
						checkBox1.setChecked(false);
						checkBox1.setTextColor(getResources().getColor(
								R.color.lighter_grey));
						checkBox2.setTextColor(getResources().getColor(
								R.color.nomal_yellow));
					}
				}
			});
			Button cancel = (Button) view
					.findViewById(R.id.store_service_btn_cancel);
			cancel.setOnClickListener(listener);
			Button sure = (Button) view
					.findViewById(R.id.store_service_btn_sure);
			sure.setOnClickListener(listener);

			builder.setView(view);
			// Keeps the shown dialog so ADD_COMPLETE and the cancel button can dismiss it.
			dialog = builder.show();
		}

	};

	/**
	 * Uploads a new service on a worker thread: it shows the progress dialog, posts encrypted JSON
	 * fields and the photo in files, then posts a code based on state.
	 */
	public void upLoadInfo(final String name, final String type,
			final int point) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 显示正在加载的进度对话框
					handler.sendEmptyMessage(0);
					StringBuffer stringBuffer = new StringBuffer();
					// The JSON is built by hand; only name goes through JSONObject.quote, and the
					// other values are numbers, fixed text or the store ID placed inside quotes.
					stringBuffer.append("{\"name\":").append(JSONObject.quote(name))
							.append(",\"type\":\"").append(type)
							.append("\",\"monery\":\"").append(0)
							.append("\",\"integral\":").append(point)
							.append(",\"times\":\"").append("--")
							.append("\",\"storeId\":\"").append(storeID)
							.append("\",\"photo\":\"").append(IMAGE_FILE_NAME)
							.append("\",\"status\":\"").append(1).append("\"}");
					String path = ConectionURL.HTTP + ConectionURL.urlStr
							+ ConectionURL.storeServiceSavePath;
					Map<String, Object> params = new HashMap<String, Object>();
					// 对数据进行加密
					params.put("data", DESHelper.getInstense().encrypt(
							stringBuffer.toString()));
					params.put(
							"storeIds",
							PreferenceUtils.getPrefString(
									getApplicationContext(), "storeID", ""));
					params.put("str",
							CHECKKEY);
					LogUtils.d("data" + stringBuffer.toString());
					LogUtils.d("storeIds"
							+ PreferenceUtils.getPrefString(
									getApplicationContext(), "storeID", ""));

					// files goes in as the multipart attachments, and it holds the photo saved by
					// showResizeImage under "pic".
					String jsonString = UploadUtil.post(path, params, files);
					LogUtils.d("storeService" + jsonString);
					JSONObject jsonObject = new JSONObject(jsonString);
					// State "1" is success and "-1" an ordinary rejection; any other state and
					// unparseable replies are both treated as a server error.
					if ("1".equals(jsonObject.getString("state"))) {
						handler.sendEmptyMessage(ADD_COMPLETE);
					} else if ("-1".equals(jsonObject.getString("state"))) {
						LogUtils.d("失败");
						handler.sendEmptyMessage(ADD_FAILE);
					} else {
						LogUtils.d("失败");
						handler.sendEmptyMessage(ADD_SYSTEMERROR);
					}
				} catch (IOException e) {
					// 通知appui层
					handler.sendEmptyMessage(NET_ERROR);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(ADD_SYSTEMERROR);
				}

			}
		}).start();
	}

	/**
	 * 判断sdcard是否被挂载
	 */
	private boolean isSdcardExisting() {
		// Only the mounted state counts; a card mounted read-only does not.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public void resizeImage(Uri uri) {
		// Asks the system crop activity for a square 300 by 300 crop.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		// return-data makes the crop result carry the bitmap in the "data" extra, which
		// showResizeImage reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESIZE_REQUEST_CODE);
	}

	private void showResizeImage(Intent data) {
		Bundle extras = data.getExtras();
		LogUtils.d(String.valueOf(extras));
		if (extras != null) {
			// The bitmap from the "data" extra is compressed before it is shown and saved.
			Bitmap photo = ImageUti.compressImage((Bitmap) extras.getParcelable("data"));			//把图片用bitmap显示并进行压缩
			// If there is no bitmap, the code falls back to a filePath extra and decodes the image
			// from that path.
			if (photo == null) {
				String filePath = extras.getString("filePath");
				if (!TextUtils.isEmpty(filePath)) {
					photo = ImageUti.decodeBitmap(filePath);
				}
			}
			LogUtils.d(String.valueOf(extras.getParcelable("data")));
			// Saves into a folder derived from phoneNumber under the fixed name, so a new photo
			// overwrites the previous one.
			SaveBitmap.saveBitmap(SaveBitmap.setFilePath(phoneNumber),IMAGE_FILE_NAME, photo);
			// The path here must match the one used for saving above, because upLoadInfo uploads
			// this File.
			files.put("pic", new File(SaveBitmap.setFilePath(phoneNumber)	+ IMAGE_FILE_NAME));
			image.setImageBitmap(photo);
		}
	}

	private Uri getImageUri() {
		// Always the same file at the root of external storage, shared by the camera output and
		// its crop input.
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				IMAGE_FILE_NAME));
	}
}
