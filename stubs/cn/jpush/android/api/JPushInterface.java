/*
 * Stand-in for the push SDK's JPushInterface (cn.jpush.android.api), which can't be had: only the
 * members the app calls. It keeps no connection to a push service; a push reaches the app as the
 * broadcast the SDK would send to the app's receiver.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	/** The action of the broadcast sent when the user opens a push notification. */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	/** The action of the broadcast that brings a custom message to the app's receiver. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	/** In that broadcast: the message's text. */
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	/** In that broadcast: the message's extras, the text of a JSON object. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	/**
	 * Empty here, unlike the SDK, whose init starts its push service.
	 */
	public static void init(Context context) {
	}

	/** Binds the alias the server sends to; the callback gets 0 (success) with the alias. */
	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		// The SDK answers later, from its server; this calls back at once, always 0.
		if (callback != null) {
			callback.gotResult(0, newAlias, null);
		}
	}

	public static void resumePush(Context context) {
	}

	public static void stopPush(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setPushNotificationBuilder(Integer id, CustomPushNotificationBuilder builder) {
	}
}
