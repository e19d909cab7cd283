/*
 * Fills grid cells from ADRecordInfo records with each record's current number and detail text.
 * Cells 0 to 3 get a fixed colour on their unuse label. The cell whose position equals
 * selectePosition is drawn as selected, and the change shows on the next getView call.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.entity.ADRecordInfo;

public class ADRecordGridAdapter extends MyBaseAdapter<ADRecordInfo>{
	/**
	 * Position of the highlighted cell. The underline drawables cover only positions 0 to 3, so a
	 * value that matches a cell must lie in that range.
	 */
	public int selectePosition = 5;
	
	public ADRecordGridAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_adrecord_grid, null);
			// The ViewHolder constructor stores itself as the view's tag, so the new object need
			// not be kept and getTag below returns it.
			new ViewHolder(convertView);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		ADRecordInfo info = lists.get(position);
		
		holder.currentNum.setText(info.getCurrentNum());
		holder.detail.setText(info.getDetail());
		
		switch (position) {
		case 0:
			holder.unuse.setBackgroundColor(0xfff6614d);
			break;
		case 1:
			holder.unuse.setBackgroundColor(0xff26c0b8);
			break;
		case 2:
			holder.unuse.setBackgroundColor(0xff1283be);
			break;
		case 3:
			holder.unuse.setBackgroundColor(0xff9667e3);
		}
		
		// The selected cell is transparent, hides its unuse label and shows the underline. Every
		// other cell gets the reverse, so a recycled view never keeps the previous row's selected
		// look.
		if (selectePosition == position) {
			holder.bg.setBackgroundColor(Color.TRANSPARENT);
			holder.unuse.setVisibility(View.INVISIBLE);
			// The drawable is chosen by position: position 2, for example, uses ad_bg_choose3.
			holder.underLine.setBackgroundResource(new int[] { R.drawable.ad_bg_choose1, R.drawable.ad_bg_choose2,
					R.drawable.ad_bg_choose3, R.drawable.ad_bg_choose4 }[position]);
			holder.underLine.setVisibility(View.VISIBLE);
		}else {
			holder.bg.setBackgroundColor(Color.WHITE);
			holder.unuse.setVisibility(View.VISIBLE);
			holder.underLine.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		LinearLayout bg;
		TextView currentNum;
		TextView count;
		TextView detail;
		TextView unuse;
		ImageView underLine;
		
		public ViewHolder(View v) {
			bg = (LinearLayout) v.findViewById(R.id.ad_record_bg);
			currentNum = (TextView) v.findViewById(R.id.ad_record_grid_currentNum);
			count = (TextView) v.findViewById(R.id.ad_record_grid_count);
			detail = (TextView) v.findViewById(R.id.ad_record_grid_detail);
			unuse = (TextView) v.findViewById(R.id.ad_record_grid_unuse);
			underLine = (ImageView) v.findViewById(R.id.ad_record_grid_img);
			v.setTag(this);
		}
	}

}
