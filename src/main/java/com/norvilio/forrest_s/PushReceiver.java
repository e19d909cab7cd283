/*
 * Relays JPush custom messages as a broadcast to HomeActivity.MESSAGE_RECEIVED_ACTION. The
 * broadcast carries the message text and, when non-empty, the extras string, and it requires
 * MESSAGE_RECEIVED_PERMISSION of receivers. Intents without extras, or with any other action, are
 * ignored.
 */
package com.norvilio.forrest_s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.norvilio.forrest_s.utils.ExampleUtil;

/**
 * 极光推送的接收器：把自定义消息及其附加字段转给首页（HomeActivity.MESSAGE_RECEIVED_ACTION）
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null && JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Intent msgIntent = new Intent(HomeActivity.MESSAGE_RECEIVED_ACTION);
			msgIntent.putExtra(HomeActivity.KEY_MESSAGE, bundle.getString(JPushInterface.EXTRA_MESSAGE));
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			if (!ExampleUtil.isEmpty(extras)) {
				msgIntent.putExtra(HomeActivity.KEY_EXTRAS, extras);
			}
			context.sendBroadcast(msgIntent, HomeActivity.MESSAGE_RECEIVED_PERMISSION);
		}
	}
}
