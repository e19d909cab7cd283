/*
 * Grid adapter that shows each MyGridInfo's drawable and its num text, inflating item_ad_grid only
 * when no recycled view is given.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.entity.MyGridInfo;

import java.util.ArrayList;

/**
 * 广告页的功能格子：图标和名称（MyGridInfo的num）
 */
public class ADAutoGridAdpter extends MyBaseAdapter<MyGridInfo> {

	public ADAutoGridAdpter(Context context, ArrayList<MyGridInfo> lists) {
		super(context, lists);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused as they are; both the image and the text are overwritten every
		// time, so no content from an earlier item remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_ad_grid, parent, false);
		}
		MyGridInfo info = getItem(position);
		((ImageView) convertView.findViewById(R.id.item_ad_grid_img)).setImageResource(info.getDrawableID());
		((TextView) convertView.findViewById(R.id.item_ad_grid_text)).setText(info.getNum());
		return convertView;
	}
}
