package com.norvilio.forrest_s.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 新版本下载：询问、带进度下载、保存后打开安装
 */
public class DownloadeManager {

	private final Context context;
	private final String apkName;
	private final String url;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AlertDialog downloadDialog;
	private ProgressBar progress;
	private TextView currentText;
	private TextView percentText;
	private TextView totalText;

	public DownloadeManager(Context context, String apkName, String url) {
		this.context = context;
		this.apkName = apkName;
		this.url = url;
	}

	public void checkUpdateInfo(String message) {
		new AlertDialog.Builder(context).setTitle("软件版本更新").setMessage(message)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.progress, null);
		progress = (ProgressBar) view.findViewById(R.id.progress);
		currentText = (TextView) view.findViewById(R.id.updateCurrentTextView);
		percentText = (TextView) view.findViewById(R.id.updatePercentTextView);
		totalText = (TextView) view.findViewById(R.id.updateTotalTextView);
		downloadDialog = new AlertDialog.Builder(context).setTitle("软件版本更新").setView(view)
				.setCancelable(false).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
	}

	private void download() {
		File apk = new File(context.getExternalFilesDir(null), apkName);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			final int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int count = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
				final int current = count;
				handler.post(new Runnable() {
					@Override
					public void run() {
						showProgress(current, total);
					}
				});
			}
			out.close();
			in.close();
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloadDialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					context.startActivity(intent);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloadDialog.dismiss();
					ToastUtil.show(context, "下载失败");
				}
			});
		}
	}

	private void showProgress(int current, int total) {
		int percent = total > 0 ? (int) (current * 100L / total) : 0;
		progress.setProgress(percent);
		percentText.setText(percent + "%");
		currentText.setText(current / 1024 + "KB");
		totalText.setText(total / 1024 + "KB");
	}
}
