/*
 * Spinner adapter for region lists. Closed and drop-down rows both bind the SpinerInfo name into
 * the platform text1 layouts, and item ids come from the region code.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvilio.forrest_s.entity.SpinerInfo;

/**
 * 下拉框（省、市、区）的适配器，显示每项的名称
 */
public class SpinerAdapter extends MyBaseAdapter<SpinerInfo> {

	public SpinerAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	/** 以地区代码为id：换了列表时，下拉框选中的位置不变也会通知选中了新的一项 */
	@Override
	public long getItemId(int position) {
		// For example, code "1001" gives id 1001. The code must be all digits, or parseLong throws
		// NumberFormatException.
		return Long.parseLong(getItem(position).getCode());
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Shared by both row kinds; only the layout differs, and a recycled view is reused without
	 * checking which layout it came from.
	 */
	private View bind(int position, View convertView, ViewGroup parent, int layout) {
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getName());
		return convertView;
	}
}
