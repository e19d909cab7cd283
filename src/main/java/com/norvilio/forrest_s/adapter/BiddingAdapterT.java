/*
 * Binds tab rows whose items are String arrays: element 0 is the title and element 1 is the end
 * time. The row at selectPosition shows its background view and white text and line. All other
 * rows hide the background and use grey text with a light grey line.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvilio.forrest_s.R;

/**
 * 竞价广告系统
 */
public class BiddingAdapterT extends MyBaseAdapter<String[]> {

	/**
	 * Index of the highlighted tab. It defaults to the first row, and the change shows on the next
	 * getView call.
	 */
	public int selectPosition = 0;

	public BiddingAdapterT(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating with the parent but without attaching lets the row use the parent's layout
			// parameters, since the ListView attaches the row itself.
			convertView = inflater.inflate(R.layout.item_bidding_tab_listview,
					parent, false);

			viewHolder.backgroud = (TextView) convertView
					.findViewById(R.id.bidding_tab_bg);

			viewHolder.title = (TextView) convertView
					.findViewById(R.id.bidding_tab_type);

			viewHolder.line = (TextView) convertView
					.findViewById(R.id.bidding_tab_line);

			viewHolder.endTime = (TextView) convertView
					.findViewById(R.id.bidding_tab_time);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Both branches set all four styles, so a recycled row drops the previous row's highlight.
		if (position == selectPosition) {
			viewHolder.backgroud.setVisibility(View.VISIBLE);

			viewHolder.title.setTextColor(Color.WHITE);

			viewHolder.endTime.setTextColor(Color.WHITE);

			viewHolder.line.setBackgroundColor(Color.WHITE);
		} else {
			viewHolder.backgroud.setVisibility(View.INVISIBLE);

			viewHolder.title.setTextColor(0xff666666);

			viewHolder.endTime.setTextColor(0xff666666);

			viewHolder.line.setBackgroundColor(0xffdcdcdc);
		}
		
		viewHolder.title.setText(getItem(position)[0]);
		viewHolder.endTime.setText(getItem(position)[1]);
		return convertView;
	}

	private class ViewHolder {
		TextView backgroud;
		TextView title;
		TextView endTime;
		TextView line;
	}

}
