/*
 * Bottom menu adapter in which each cell shows a HomeGridInfo icon and text, and selectPosition
 * decides which cell's text gets the highlight colour.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.entity.HomeGridInfo;

/**
 * 首页底部菜单适配器，选中项高亮
 */
public class HomeGridAdapter extends MyBaseAdapter<HomeGridInfo> {

	/**
	 * Public so the owner can change it. A new value only shows after the cells are bound again
	 * through getView.
	 */
	public int selectPosition = 0;

	public HomeGridAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// ViewHolder caches the two child views on the tag, so recycled cells skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_home_grid, parent, false);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.text = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.image.setImageResource(getItem(position).getDrawableID());
		holder.text.setText(getItem(position).getText());
		// The selected cell gets one text colour and every other cell gets the other.
		holder.text.setTextColor(position == selectPosition ? 0xffffb400 : 0xff666666);
		return convertView;
	}

	private class ViewHolder {
		ImageView image;
		TextView text;
	}
}
