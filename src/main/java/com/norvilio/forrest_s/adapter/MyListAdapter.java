/*
 * Binds each profile menu row to a text and an icon taken from MyListInfo, reusing row views
 * through a tagged ViewHolder so view lookups happen only on inflate.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.BadgeView;
import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.entity.MyListInfo;

import java.util.ArrayList;

/**
 * @Description 我的（用户个人主页）listview适配器
 * @ClassName MyListAdapter
 */
public class MyListAdapter extends MyBaseAdapter<MyListInfo> {

	public MyListAdapter(Context context, ArrayList<MyListInfo> lists) {
		super(context,lists);
	}


	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		
		ViewHolder holder;
		
		// New rows are inflated and get a holder tagged onto them; recycled rows get the holder
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_my_listview, null);
			holder.text=(TextView) convertView.findViewById(R.id.my_text);
			holder.image=(ImageView) convertView.findViewById(R.id.my_img1);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		// The icon is applied as the view background from the item's drawable resource id, not as
		// the image source.
		holder.image.setBackgroundResource(lists.get(position).getDrawableID());
		holder.text.setText(lists.get(position).getText());
		
		
		
		return convertView;
	}
	
	
	class ViewHolder {
		TextView text;
		ImageView image;
		BadgeView badge;
	}

}
