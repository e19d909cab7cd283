package com.norvilio.forrest_s.swipemenu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单：按加入的顺序从左到右排列的菜单项
 */
public class SwipeMenu {

	final Context context;
	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	SwipeMenu(Context context) {
		this.context = context;
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
