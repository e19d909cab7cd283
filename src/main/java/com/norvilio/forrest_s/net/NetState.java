/*
 * Listens for connectivity broadcasts and, when neither mobile data nor Wi-Fi is connected, shows
 * an alert asking the user to check the network. The isShow flag links showDialog and
 * dismissDialog, so repeated broadcasts during one outage don't stack alerts.
 */
package com.norvilio.forrest_s.net;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 检测网络的广播
 * 
 */

public class NetState extends BroadcastReceiver {

	/***ab*/
	public AlertDialog.Builder ab;
	/***isShow*/
	private boolean isShow;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);// 获取网络连接请求
		NetworkInfo mobNetInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);// 获取移动网络连接状态
		NetworkInfo wifiNetInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);// 获取wifi网络状态
		// A null NetworkInfo counts as disconnected, so a device without a mobile radio is judged
		// on Wi-Fi alone.
		if ((mobNetInfo == null || !mobNetInfo.isConnected())
				&& (wifiNetInfo == null || !wifiNetInfo.isConnected())) {// 当所有网络都不连接
			// The builder is created once and reused, tied to the context of the first broadcast
			// that needed it.
			if (null == ab) {
				ab = new AlertDialog.Builder(context);
			}
			ab.setMessage("网络连接断开，请检查网络");
			ab.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(dialog);
						}
					});
			showDialog(ab);
		}
	}

	public void showDialog(AlertDialog.Builder builder) {
		if (!isShow) {
			builder.show();
		}
		isShow = true;
	}
	
	public void dismissDialog(DialogInterface dialog) {
		if (isShow) {
			dialog.dismiss();
		}
		isShow = false;
	}
}
