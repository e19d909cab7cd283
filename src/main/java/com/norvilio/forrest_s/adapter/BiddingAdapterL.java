/*
 * Binds bid entries into list rows showing the bidder's name, offer and store icon. The icon is
 * fetched asynchronously from a path built from the user ID. getBidsState selects one of three
 * display states, which decide the state label text and the visibility of the state image and the
 * front overlay.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.entity.BiddingListInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.AsynImageLoader;

public class BiddingAdapterL extends MyBaseAdapter<BiddingListInfo>{

	/**
	 * Loader from AsynImageLoader.getInstance(), used for every row's icon.
	 */
	AsynImageLoader asynImageLoader = AsynImageLoader.getInstance();
	
	public BiddingAdapterL(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_bidding_list_listview, null);
			new ViewHolder(convertView);
		}
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		BiddingListInfo info = getItem(position);
		
		holder.userName.setText(info.getUserName());
		holder.userOffer.setText(info.getOffer());
		
		// For user ID 42, the URL ends in "/store/42/store_icon_42.png". login_pic_user is shown
		// until the image loads.
		asynImageLoader.showImageAsyn(holder.userImg, ConectionURL.HTTP + ConectionURL.imageLoadUrlStr + "/store/" + info.getUserID() + "/store_icon_" + info.getUserID() + ".png", R.drawable.login_pic_user);
		
		// State 1 shows the success label and state image. State 2 shows the leading label with
		// the state image hidden. Any other value hides both and shows the front overlay instead.
		if (info.getBidsState() == 1) {
			holder.state.setText("竞拍成功");
			holder.state.setVisibility(View.VISIBLE);
			
			holder.stateImg.setVisibility(View.VISIBLE);
			
			holder.userImgFront.setVisibility(View.GONE);
		}else {
			// Hidden first, so that only the branch for states other than 1 and 2 makes the
			// overlay visible again.
			holder.userImgFront.setVisibility(View.GONE);
			
			if (info.getBidsState() == 2) {
				holder.state.setText("暂时领先");
				holder.state.setVisibility(View.VISIBLE);
				
				holder.userImgFront.setVisibility(View.GONE);
				
				holder.stateImg.setVisibility(View.INVISIBLE);
			}
			else {
				holder.stateImg.setVisibility(View.INVISIBLE);
				
				holder.userImgFront.setVisibility(View.VISIBLE);
				
				holder.state.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
	
	class ViewHolder {
		ImageView userImg;
		ImageView userImgFront;
		ImageView stateImg;
		TextView userName;
		TextView userOffer;
		TextView state;
		
		public ViewHolder(View v) {
			userImg = (ImageView) v.findViewById(R.id.bidding_list_userImg);
			userImgFront = (ImageView) v.findViewById(R.id.bidding_list_userImgFront);
			stateImg = (ImageView) v.findViewById(R.id.bidding_list_stateImg);
			userName = (TextView) v.findViewById(R.id.bidding_list_userName);
			userOffer = (TextView) v.findViewById(R.id.bidding_list_userOffer);
			state = (TextView) v.findViewById(R.id.bidding_list_state);
			v.setTag(this);
		}
	}
}
