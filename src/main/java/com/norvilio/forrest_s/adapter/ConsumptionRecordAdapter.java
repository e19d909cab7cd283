/*
 * Binds ConsumptionInfo records into list rows. Each row shows an optional month header, an income
 * or expense caption, a formatted time, an order number and the amount. The sign of the amount
 * picks the caption and text colour.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.entity.ConsumptionInfo;
import com.norvilio.forrest_s.utils.DateString;

public class ConsumptionRecordAdapter extends MyBaseAdapter<ConsumptionInfo>{

	public ConsumptionRecordAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_consunption_record_listview, null);
			new ViewHolder(convertView);
		}
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		ConsumptionInfo info = getItem(position);
		
		// GONE removes the header's space entirely, so rows without a month sit directly under the
		// previous row.
		if (getItem(position).isShow()) {
			holder.month.setVisibility(View.VISIBLE);
			holder.month.setText(info.getShowTime());
		}else {
			holder.month.setVisibility(View.GONE);
		}
		
		String typeText = null;
		// The money string must parse as a number, or Double.valueOf throws. "12.5" is shown
		// orange as "+12.5", while "0" or "-3" takes the expense branch and is shown blue as
		// given.
		if (Double.valueOf(info.getMoney()) > 0) {
			typeText = "您有一笔交易收入...";
			holder.money.setTextColor(0xfffe9803);
			holder.money.setText("+" + info.getMoney());
		}
		else {
			holder.money.setTextColor(0xff4eb7e7);
			typeText = "您有一笔交易支出...";
			holder.money.setText(info.getMoney());
		}
		holder.type.setText(typeText);
		holder.time.setText(DateString.getMDHMByString(info.getTime()));
		holder.orderID.setText("订单编号：" + info.getOrderID());
		
		
		
		return convertView;
	}
	
	class ViewHolder {
		TextView month;
		TextView type;
		TextView time;
		TextView orderID;
		TextView money;
		
		public ViewHolder(View v) {
			month = (TextView) v.findViewById(R.id.consumption_record_item_month);
			type = (TextView) v.findViewById(R.id.consumption_record_item_type);
			time = (TextView) v.findViewById(R.id.consumption_record_item_time);
			orderID = (TextView) v.findViewById(R.id.consumption_record_item_orderid);
			money = (TextView) v.findViewById(R.id.consumption_record_item_money);
			v.setTag(this);
		}
	}
}
