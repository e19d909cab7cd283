/*
 * Collects a quiz advertisement (title, summary, one question with four options and a correct
 * letter, points per answer, a daily cap, a total count and up to nine cropped pictures) and
 * submits it after a payment-password check. The publish button runs pay(), whose checks post code
 * 0 to open the pay dialog. A correct password calls publish(), which screenshots the form, builds
 * and encrypts a JSON string on a worker thread, uploads it with the picture files, and posts
 * status codes through handler that match the cases of send(). Picture picking runs popup, then
 * camera or gallery, then crop, then showResizeImage, which keeps the adapter's plus tile last.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.FreeADGridAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.StorePicInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.ImageUti;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.SaveBitmap;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.AutoGridView;
import com.norvilio.forrest_s.view.PayDialog;
import com.norvilio.forrest_s.view.SelectPicPopuWindow;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答题广告发布
 */
@SuppressLint("HandlerLeak")
public class AnswerQuestion_AD_Activity extends BaseActivity {

	/**
	 * The camera writes its full photo to this fixed name. getImageUri builds the URI from it both
	 * when starting the camera and when its result arrives, so the cropper reads what the camera
	 * saved.
	 */
	private static final String IMAGE_FILE_NAME = "questionAD.jpg";
	/**
	 * These codes tell onActivityResult which step returned. IMAGE_REQUEST_CODE serves both the
	 * picture-source popup and the gallery pick, and a RESULT_OK from either crops data.getData().
	 */
	private static final int IMAGE_REQUEST_CODE = 0;// 相册请求码
	private static final int CAMERA_REQUEST_CODE = 1;// 相机请求码
	private static final int RESIZE_REQUEST_CODE = 2;// 裁剪请求码
	/**
	 * The directory for saved crops is built in onCreate under a per-phone temp folder. File names
	 * are appended to it directly, and the whole folder is deleted after a successful publish.
	 */
	private String picSavePath;// 照片保存路径
	/**
	 * Holds only the most recent crop; each adapter entry keeps its own bitmap and path.
	 */
	private Bitmap photo = null;// 切割后的图片
	private AutoGridView gridView;// grid
	/**
	 * The plus-tile image; the adapter list ends with the entry built from it, so its size is the
	 * picture count plus one.
	 */
	private Bitmap bmp;// grid加号
	private FreeADGridAdapter adapter; // adapter

	private EditText title;// 标题
	private EditText context;// 内容概述
	private EditText question;// 问题
	private EditText correct;
	private EditText answer1;
	private EditText answer2;
	private EditText answer3;
	private EditText answer4;
	private TextView countOfPoint;// 答题总消耗积分
	private EditText point;// 每题消耗
	private EditText people;// 每天人数上限
	private EditText count;// 次数
	private Button publish;// 发布
	private ProgressDialog mProgressDialog; // 进度条
	private PayDialog payDialog; // dialog框
	private ScrollView UIView;// 界面

	/**
	 * Kept in step with the point and count fields by their text watchers; the pay dialog shows
	 * their product divided by 100 as the price.
	 */
	private int poiontOfPerQuestion = 0;// 每道题积分
	private int countOfQuestion = 0;// 总次数
	
	/**
	 * Handles numbered codes: 0 pay dialog, 1 progress, 2 success, 3 server error, 4 low balance,
	 * 5 close, 6 network failure. These are the same numbers pay() and publish() post through
	 * handler.
	 */
	@Override
	@SuppressLint("NewApi")
	public void send(int key, Object object) {
		super.send(key, object);
		switch (key) {
		// 输入支付密码
		case 0:
			// Price example: 5 points per answer and a count of 40 give 5*40/100.0 = 2.0, shown as
			// ￥2.00. Dividing by 100.0 rather than 100 keeps the fractional part.
			payDialog = new PayDialog(this, R.style.ThemeTransparent, "答题广告",
					"￥" + new DecimalFormat("#0.00").format((poiontOfPerQuestion * countOfQuestion / 100.0)),
					new PayDialog.OnPayDialogListener() {

						@Override
						public void back(String password) {
							// Outcome of the password check: 1 publishes and closes; 0 keeps the
							// dialog open after a server error; -1 closes it and offers the
							// pay-password reset screen; 2 keeps it open so the user can retry.
							switch (payDialog.checkPayPassword(password)) {
							case 1:
								publish();
								payDialog.dismiss();
								break;
							case 0:
								ToastUtil.show(getApplicationContext(), "服务器内部错误");
								break;
							case -1:
								ToastUtil.show(getApplicationContext(), "没有设置支付密码");
								payDialog.dismiss();
								AlertDialog.Builder dialog = new AlertDialog.Builder(AnswerQuestion_AD_Activity.this,
										AlertDialog.THEME_HOLO_LIGHT);
								dialog.setMessage("您还没有设置支付密码，请先设置支付密码。");
								dialog.setPositiveButton("马上设置", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										startTo(PassWord_Pay_Reset_Activity.class);
									}
								});
								dialog.setNegativeButton("取消", null);
								dialog.show();
								break;
							case 2:
								ToastUtil.show(getApplicationContext(), "支付密码错误");
								break;
							}
						}
					});
			payDialog.show();
			break;
		// 显示进度条
		case 1:
			// The dialog is not cancelable, so the user cannot leave while the upload thread runs.
			// Cases 2, 3, 4 and 6 dismiss this same instance, so they rely on case 1 having run
			// first.
			mProgressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setProgress(0);
			mProgressDialog.setMessage("数据提交中，请勿关闭当前页面");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			break;
		// 发表成功
		case 2:
			mProgressDialog.dismiss();
			ToastUtil.show(getApplicationContext(), "发送成功");
			// The delay lets the success toast show before code 5 finishes the activity.
			handler.sendEmptyMessageDelayed(5, 1000);
			break;
		// 服务器异常
		case 3:
			mProgressDialog.dismiss();
			ToastUtil.show(getApplicationContext(), "服务器异常");
			break;
		// 账户余额不足
		case 4:
			mProgressDialog.dismiss();
			// Reached when the server answers with state -1; offers to open the recharge screen.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			dialog.setTitle("  ");
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setMessage("您的账户余额不足，马上充值？");
			dialog.setPositiveButton("去充值", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startTo(GoRechargeActivity.class);
				}
			});
			dialog.setNegativeButton("取消", null);
			dialog.show();
			break;
		// 关闭界面
		case 5:
			finish();
			break;
		// 发布失败
		case 6:
			mProgressDialog.dismiss();
			ToastUtil.show(getApplicationContext(), "发布失败，请检查您的网络");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_question__ad_);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		initTitleBar(0, "答题广告", -1, listener);

		picSavePath = SaveBitmap.setFilePath(phoneNumber + File.separator + "temp");
		// 初始化控件
		UIView = (ScrollView) findViewById(R.id.answer_q_view);

		title = (EditText) findViewById(R.id.answer_q_edit_title);
		context = (EditText) findViewById(R.id.answer_q_edit_context);
		context.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Rebuilds the counter as n/200 on every change, e.g. 57 characters show 57/200
				// with the number coloured. The watcher does not cut the text; it only warns on
				// each change at 200 or more.
				String html = "<font color='#606366'>" + s.length() + "</font>";
				// 拼接
				html += "<font>" + "/200" + "</font>";
				((TextView) findViewById(R.id.store_info_count)).setText(Html.fromHtml(html));
				if (s.length() >= 200) {
					ToastUtil.show(getApplicationContext(), "您输入的内容已达到字数上限！");
				}
			}
		});

		question = (EditText) findViewById(R.id.answer_q_edit_question);
		correct = (EditText) findViewById(R.id.answer_q_edit_correct);
		answer1 = (EditText) findViewById(R.id.answer_q_edit_answer1);
		answer2 = (EditText) findViewById(R.id.answer_q_edit_answer2);
		answer3 = (EditText) findViewById(R.id.answer_q_edit_answer3);
		answer4 = (EditText) findViewById(R.id.answer_q_edit_answer4);

		countOfPoint = (TextView) findViewById(R.id.answer_q_pay_money);
		point = (EditText) findViewById(R.id.answer_q_edit_point);
		point.addTextChangedListener(new TextWatcher() {// 监听输入内容（积分）

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Empty text resets the value to 0, so clearing the field zeroes the
						// total. The total shown is points times count, e.g. 5 and 40 show 200.
						if (s.length() != 0)
							poiontOfPerQuestion = Integer.valueOf(point.getText().toString().trim());
						else
							poiontOfPerQuestion = 0;
						countOfPoint.setText((poiontOfPerQuestion * countOfQuestion) + "");
					}
				});
		people = (EditText) findViewById(R.id.answer_q_edit_people);
		count = (EditText) findViewById(R.id.answer_q_edit_count);
		count.addTextChangedListener(new TextWatcher() {// 监听输入内容（总次数）

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Same rule for the count field. Both watchers recompute the product, so
						// the total is right whichever field was edited last.
						if (s.length() != 0)
							countOfQuestion = Integer.valueOf(count.getText().toString().trim());
						else
							countOfQuestion = 0;
						countOfPoint.setText((poiontOfPerQuestion * countOfQuestion) + "");
					}
				});

		publish = (Button) findViewById(R.id.answer_q_btn_publish);
		publish.setOnClickListener(listener);
		publish.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Swaps the button's look while pressed and restores it on release or cancel.
				// Returning false leaves the event unconsumed, so the click listener still runs
				// pay().
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					publish.setBackgroundResource(R.drawable.btn_yellow1);
					publish.setTextColor(Color.WHITE);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					publish.setBackgroundResource(R.drawable.btn_yellow);
					publish.setTextColor(0xFFFD9604);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					publish.setBackgroundResource(R.drawable.btn_yellow);
					publish.setTextColor(0xFFFD9604);
				}
				return false;
			}
		});
		// 初始化gridview
		gridView = (AutoGridView) findViewById(R.id.answer_q_gridview);
		adapter = new FreeADGridAdapter(this);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.store_management_bg_add);
		// Starts the list with the plus tile alone, so a size of 1 means no pictures yet.
		adapter.addData(new StorePicInfo(bmp, null));
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Size 10 is nine pictures plus the plus tile, so the limit is nine. Only a tap on
				// the last position, the plus tile, opens the picture-source popup; taps on
				// pictures do nothing.
				if (adapter.getlist().size() == 10) {
					ToastUtil.show(AnswerQuestion_AD_Activity.this, "图片数9张已满");
				} else {
					if (position == adapter.getlist().size() - 1) {
						startActivityForResult(new Intent(getApplicationContext(), SelectPicPopuWindow.class), IMAGE_REQUEST_CODE);
					}
				}

			}
		});
	}

	/**
	 * button的监听器
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shared by the title-bar back button and the publish button. Publish only validates
			// here; payment and upload follow from code 0.
			switch (v.getId()) {
			// 返回
			case R.id.titilebar_back:
				finish();
				break;
			// 支付
			case R.id.answer_q_btn_publish:
				pay();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 发表
	 */
	private void publish() {
		// The form is captured from UIView and saved as answerQuestionCut.jpg before anything is
		// sent. If saving fails, nothing is posted and no progress dialog appears. The upload
		// later reads this same name from SaveBitmap.ALBUM_PATH as the cut file.
		if (!SaveBitmap.saveBitmap("answerQuestionCut.jpg", ImageUti.getBitmapFromView(UIView))) {
			ToastUtil.show(getApplicationContext(), "截图保存失败，请检查SD卡");
			return;
		}else{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
					    // Code 1 opens the progress dialog before any work, so each later outcome
					    // code has a dialog to dismiss.
					    handler.sendEmptyMessage(1);
					    // 拼接json串，设置参数
					    String content = "--";
					    if (context.getText().length() != 0) {
						content = context.getText().toString().trim();
					    }
					    StringBuffer sBuffer = new StringBuffer();
					    // Text values pass through JSONObject.quote, so quotes and backslashes in
					    // the input keep the JSON valid. The correct answer is upper-cased. The
					    // point, people and count fields are parsed with Integer.valueOf, after
					    // pay() has checked them for empty and non-positive values.
					    sBuffer.append("{\"title\"").append(":").append(JSONObject.quote(title.getText().toString().trim())).append(",").append("\"content\"").append(":")
						    .append(JSONObject.quote(content))
						    .append(",").append("\"question\"").append(":").append(JSONObject.quote(question.getText().toString().trim())).append(",").append("\"item1\"")
						    .append(":").append(JSONObject.quote(answer1.getText().toString().trim())).append(",").append("\"item2\"").append(":")
						    .append(JSONObject.quote(answer2.getText().toString().trim())).append(",").append("\"item3\"").append(":").append(JSONObject.quote(answer3.getText().toString().trim())).append(",")
						    .append("\"item4\"").append(":").append(JSONObject.quote(answer4.getText().toString().trim())).append(",").append("\"answer\"").append(":")
						    .append(JSONObject.quote(correct.getText().toString().trim().toUpperCase())).append(",")
						    .append("\"integral\"").append(":").append(Integer.valueOf(point.getText().toString().trim())).append(",").append("\"dayCount\"")
						    .append(":").append(Integer.valueOf(people.getText().toString().trim())).append(",")
						    .append("\"storeId\"").append(":").append(Integer.valueOf(storeID)).append(",").append("\"count\"").append(":")
						    .append(Integer.valueOf(count.getText().toString().trim())).append(",")
						    .append("\"photo\"").append(":").append("\"").append("answerQuestionCut.jpg");
					    // photos
					    LogUtils.d("daole5");
					    // Closes the photo value and opens the photos array that the loop below
					    // fills.
					    sBuffer.append("\",").append("\"photos\"").append(":[");
					    // 声明待传数据
					    Map<String, Object> params = new HashMap<String, Object>();
					    // CHECKKEY goes in the plain str field, while the form itself travels
					    // encrypted in data.
					    params.put("str", CHECKKEY);
					    Map<String, File> files = new HashMap<String, File>();

					    // 读取adapter中所有图片路径（最后一项为加号）
					    if (adapter.getlist().size() - 1 != 0) {
						for (int i = 0; i < adapter.getlist().size() - 1; i++) {
						    files.put("questionPic" + (i + 1), new File(adapter.getlist().get(i).getPicPath()));
						    sBuffer.append("{").append("\"photo\"").append(":\"")
							    .append(adapter.getlist().get(i).getPicPath().substring(adapter.getlist().get(i).getPicPath().lastIndexOf("/") + 1));
						    if (i == adapter.getlist().size() - 2) {
							sBuffer.append("\"}");
						    } else {
							sBuffer.append("\"},");
						    }
						}
					    }
					    // Closes the array and the object; the finished string is encrypted by
					    // DESHelper and sent as the data parameter.
					    sBuffer.append("]}");
					    DESHelper mHelper = DESHelper.getInstense();
					    params.put("data", mHelper.encrypt(sBuffer.toString()));
					    // 传入截图文件
					    files.put("cut", new File(SaveBitmap.ALBUM_PATH + "answerQuestionCut.jpg"));
					    // 开始发送
					    String result = UploadUtil.post(ConectionURL.HTTP + ConectionURL.urlStr + ConectionURL.answerSavePath, params, files);
					    JSONObject json = new JSONObject(result);
					    // The server's state field picks the outcome: 1 deletes the temp crop
					    // folder and reports success, -1 means insufficient balance, and anything
					    // else counts as a server error.
					    if ("1".equals(json.getString("state"))) {
						// 清空
						SaveBitmap.delete(new File(picSavePath));
						handler.sendEmptyMessage(2);
					    } else if ("-1".equals(json.getString("state"))) {
						handler.sendEmptyMessage(4);
					    } else {
						handler.sendEmptyMessage(3);
					    }
					} catch (IOException e) {
					    // A network failure maps to code 6, while an unparseable reply maps to
					    // code 3, the same as a server error.
					    handler.sendEmptyMessage(6);// 网络异常
					} catch (JSONException e) {
					    handler.sendEmptyMessage(3);
					    e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * 支付
	 */
	private void pay() {
		// Checks the fields in order and stops at the first failure with a toast, usually focusing
		// that field; the four options share one message and get no focus. Only when every check
		// passes does it post code 0 to open the pay dialog.
		if (title.getText().toString().trim().length() == 0) {
			ToastUtil.show(this, "请输入标题");
			title.requestFocus();
		} else if (question.getText().toString().trim().length() == 0) {
			question.requestFocus();
			ToastUtil.show(this, "请输入问题");
		} else if (answer1.getText().toString().trim().length() == 0 || answer2.getText().toString().trim().length() == 0 || answer3.getText().toString().trim().length() == 0
				|| answer4.getText().toString().trim().length() == 0) {
			ToastUtil.show(this, "请完善选项");
		} else if (correct.getText().toString().trim().length() == 0) {
			correct.requestFocus();
			ToastUtil.show(this, "请设置正确答案");
		} else if (point.getText().toString().trim().length() == 0) {
			point.requestFocus();
			ToastUtil.show(this, "积分不能为空");
		} else if (Integer.valueOf(point.getText().toString().trim()) <= 0) {
			point.requestFocus();
			ToastUtil.show(this, "积分不能为0");
		} else if (people.getText().toString().trim().length() == 0) {
			people.requestFocus();
			ToastUtil.show(this, "请设置人数上限");
		} else if (Integer.valueOf(people.getText().toString().trim()) <= 0) {
			people.requestFocus();
			ToastUtil.show(this, "人数上限不能为0");
		} else if (count.getText().toString().trim().length() == 0 || Integer.valueOf(count.getText().toString().trim()) <= 0 || Integer.valueOf(count.getText().toString().trim()) < Integer.valueOf(people.getText().toString().trim())) {
			count.requestFocus();
			ToastUtil.show(this, "请确保总次数大于每日答题人数上限");
		} else {
			handler.sendEmptyMessage(0);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Switches on resultCode first. RESULT_OK (-1) routes by request code, while result codes
		// 1 and 2 returned from the picture-source popup start the camera or the gallery.
		switch (resultCode) {
		case RESULT_CANCELED:
			break;
		case RESULT_OK:
			switch (requestCode) {

			case IMAGE_REQUEST_CODE:
				resizeImage(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				// The camera wrote to the fixed file from getImageUri, so that same URI is
				// cropped.
				if (isSdcardExisting()) {
					resizeImage(getImageUri());
				} else {
					ToastUtil.show(getApplicationContext(), "未找到存储卡，无法存储照片！");
				}
				break;

			case RESIZE_REQUEST_CODE:
				// A missing result Intent from the cropper is ignored.
				if (data != null) {
					showResizeImage(data);
				}
				break;
			default:
				break;
			}
			break;

		// 调用相机
		case 1:
			if (isSdcardExisting()) {
				// The camera writes the full photo to getImageUri instead of returning a
				// thumbnail. This only happens when external storage is mounted.
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
				cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
			} else {
				ToastUtil.show(getApplicationContext(), "请插入sd卡");
			}
			break;
		// 调用图片
		case 2:
			// Picks from the external image store; the result returns under IMAGE_REQUEST_CODE and
			// goes to the cropper.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, IMAGE_REQUEST_CODE);
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 检查设备是否存在SDCard的工具方法
	 */
	private boolean isSdcardExisting() {
		// Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
		String state = android.os.Environment.getExternalStorageState();
		if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			// 有存储的SDCard
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 根据Uri调用系统自带的裁剪工具
	 */
	public void resizeImage(Uri uri) {
		// Asks the system crop activity for a square 300x300 crop. Setting return-data to true
		// requests the bitmap back in the result extras, which showResizeImage reads under the
		// data key.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESIZE_REQUEST_CODE);

	}

	/**
	 * 调用系统自带的裁剪工具 在这里处理切好的图片
	 * 
	 * @param data
	 */
	private void showResizeImage(Intent data) {
		// Takes the bitmap from the data extra and falls back to decoding the file named by
		// filePath. Nothing happens when the extras are null.
		Bundle extras = data.getExtras();
		String path = null;
		if (extras != null) {
			photo = extras.getParcelable("data");

			if (photo == null) {
				path = extras.getString("filePath");
				if (!TextUtils.isEmpty(path)) {
					photo = ImageUti.decodeBitmap(path);
				}
			}
			// 给加号前一张图片路径赋值
			String fileName = String.valueOf(System.currentTimeMillis()).substring(4) + "questionAD.jpg";
			String picName = picSavePath + fileName;
			SaveBitmap.saveBitmap(picSavePath, fileName, photo);
			adapter.addData(new StorePicInfo(photo, null, picName));
			// 设置加号在最后
			Collections.swap(adapter.getlist(), adapter.getlist().size() - 1, adapter.getlist().size() - 2);
			gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	private Uri getImageUri() {
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME));
	}

}
