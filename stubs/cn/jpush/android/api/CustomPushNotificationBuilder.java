/*
 * Stand-in for the push SDK's CustomPushNotificationBuilder (cn.jpush.android.api), which can't be
 * had: the custom layout and icons of push notifications, as the app sets them.
 */
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder {
	public int statusBarDrawable;
	public int layoutIconDrawable;
	public int notificationDefaults;

	final int layout;
	final int iconId;
	final int titleId;
	final int textId;

	/**
	 * Only stores the ids; the SDK builds notifications from them.
	 */
	public CustomPushNotificationBuilder(Context context, int layout, int iconId, int titleId, int textId) {
		this.layout = layout;
		this.iconId = iconId;
		this.titleId = titleId;
		this.textId = textId;
	}
}
