/*
 * A plain TextView subclass that adds no behaviour beyond its constructor.
 */
package com.norvilio.forrest_s;

import android.content.Context;
import android.widget.TextView;

/**
 * 角标（列表项上的数字提示）
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
	}
}
