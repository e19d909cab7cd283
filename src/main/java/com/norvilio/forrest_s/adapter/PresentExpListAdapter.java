/*
 * Lists consumption gift records: each row shows the item text, a formatted time and the amount,
 * plus a month header when the record is flagged to start a month group. The ViewHolder tags
 * itself onto the view in its constructor, so new and recycled rows both read it back through
 * getTag.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.entity.ConsumptionInfo;
import com.norvilio.forrest_s.utils.DateString;

/**
 * @Description 消费赠送记录列表适配器
 * @ClassName PresentExpListAdapter
 */
public class PresentExpListAdapter extends MyBaseAdapter<ConsumptionInfo> {

	public PresentExpListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_present_exp_listview,
					null);
			holder = new ViewHolder(convertView);
		}
		// Works for both paths because the ViewHolder constructor has already set the tag on a
		// freshly inflated view.
		holder = (ViewHolder) convertView.getTag();
		ConsumptionInfo info = getItem(position);
		// The header is hidden explicitly on the other branch, since a recycled row may still be
		// showing one.
		if (getItem(position).isShow()) {
			holder.month.setVisibility(View.VISIBLE);
			holder.month.setText(info.getShowTime());
		} else {
			holder.month.setVisibility(View.GONE);
		}
		holder.userNumber.setText(info.getConsumptionItems());
		// The raw time string is reformatted by DateString before display.
		holder.time.setText(DateString.getMDHMByString(info.getTime()));
		holder.point.setText(info.getMoney());
		return convertView;
	}

	class ViewHolder {

		/** 月份 显示的时间 */
		TextView month;

		/** 用户号码（该用户进行消费操作的用户的号码） */
		TextView userNumber;

		/** 该记录创建的时间 */
		TextView time;

		/** 赠送的积分 */
		TextView point;

		public ViewHolder(View convertView) {
			month = (TextView) convertView.findViewById(R.id.presentExp_item_month);
			userNumber = (TextView) convertView
					.findViewById(R.id.presentExp_item_userNumber);
			time = (TextView) convertView.findViewById(R.id.presentExp_item_time);
			point = (TextView) convertView.findViewById(R.id.presentExp_item_point);
			convertView.setTag(this);
		}
	}
}
