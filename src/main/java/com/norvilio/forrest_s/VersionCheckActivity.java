/*
 * Shows the installed version and, on request, asks the server whether a newer one exists.
 * getVersion joins versionName and versionCode with "AABB", and callers split the two apart again.
 * versionCheck posts the name and code on a worker thread. mHandler then shows a timeout toast,
 * starts the DownloadeManager update prompt, or shows an "already latest" dialog.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.DownloadeManager;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @ClassName: VersionCheckActivity
 * @Description: 版本更新
 */
@SuppressLint({ "HandlerLeak", "InlinedApi", "NewApi" })
public class VersionCheckActivity extends BaseActivity {
	private TextView check;
	private TextView current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version_check);
		initTitleBar(0, "版本更新", -1, listener);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		current = (TextView) findViewById(R.id.current_version);
		// Shows only the versionName part, e.g. "1.2AABB5" gives "当前版本：V1.2".
		current.setText("当前版本：V" + getVersion().split("AABB")[0]);
		check = (TextView) findViewById(R.id.refresh_check);
		check.setOnClickListener(listener);

	}

	/**
	 * 监听：检查更新、返回
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.refresh_check:
				versionCheck(getVersion());
				break;
			case R.id.titilebar_back:
				finish();
				break;
			}
		}
	};

	// Sends type "1" with the name and code split out of the combined string; the request runs off
	// the main thread.
	private void versionCheck(final String version) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("type", "1");
				params.put("version", version.split("AABB")[0]);
				params.put("code", version.split("AABB")[1]);
				try {
					String str = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.versionCheckPath, params, null);
					JSONObject json = new JSONObject(str);
					// Only states "1" and "-1" send a message; any other state shows nothing.
					if ("1".equals(json.getString("state"))) {
						Message message = new Message();
						message.what = 2;
						message.obj = json.getString("version");
						mHandler.sendMessage(message);

					}
					if ("-1".equals(json.getString("state"))) {
						mHandler.sendEmptyMessage(3);
					}
				} catch (IOException e) {
					mHandler.sendEmptyMessage(1);
					e.printStackTrace();
				} catch (JSONException e) {
					mHandler.sendEmptyMessage(1);
					e.printStackTrace();
				}
			}
		}).start();
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ToastUtil.show(getApplicationContext(), "连接超时");
				break;
			case 2:
				// Downloads with the same type=1 used for the check.
				DownloadeManager downLoadeManager = new DownloadeManager(
						VersionCheckActivity.this, "forrest_s.apk",
						ConectionURL.HTTP + ConectionURL.urlStr + ConectionURL.versionDownloadPath + "?type=1");
				downLoadeManager
						.checkUpdateInfo("应用程序有新版本，是否更新？");
				break;
			case 3:
				AlertDialog dialog = new AlertDialog.Builder(
						VersionCheckActivity.this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle("软件升级")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("当前已是最新版本")
						.setCancelable(false)
						.setNegativeButton("确定", null).create();
				dialog.show();
				break;

			}
		}

	};

	// E.g. versionName "1.2" and versionCode 5 give "1.2AABB5"; any exception gives "0".
	private String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName + "AABB" + info.versionCode;
			return version;
		} catch (Exception e) {
			return "0";
		}
	}
}
