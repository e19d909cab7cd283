/*
 * Shows store pictures in a grid with a title under each. For every cell it first asks SaveBitmap
 * whether the picture is in the local store photo folder and decodes it from there. Otherwise
 * AsynImageLoader loads it from the server store path for the current phone number, with a
 * placeholder drawable, and is passed the folder and file name.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.StorePicInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.AsynImageLoader;
import com.norvilio.forrest_s.utils.SaveBitmap;

import java.io.File;

/**
 * @ClassName StoreGridAdapter
 */
public class StoreGridAdapter extends MyBaseAdapter<StorePicInfo> {
	
	AsynImageLoader imageLoader = new AsynImageLoader();
	/**
	 * Built once when the adapter is created, from the phone number BaseActivity holds at that
	 * moment.
	 */
	String picSavePath = SaveBitmap.setFilePath(BaseActivity.phoneNumber+File.separator+"storePhoto");
	
	public StoreGridAdapter(Context context) {
		super(context);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.store_griditem, null);
			holder = new ViewHolder(convertView);
		}
		holder = (ViewHolder) convertView.getTag();
		StorePicInfo storeInfo = getItem(position);
		// Null and empty titles both clear the text, so a recycled cell drops its old title.
		if (storeInfo.getTitle() != null &&storeInfo.getTitle().length()>0) {
				holder.title.setText(getItem(position).getTitle());
		} else {
			holder.title.setText("");
		}
		if(SaveBitmap.isAdd(picSavePath,storeInfo.getPicPath())){
			holder.pic.setImageBitmap(SaveBitmap.addBitmap(picSavePath,storeInfo.getPicPath()));
		}else{		
			// The URL is the HTTP prefix, then the image base path, "/store/", the phone number
			// and the file name.
			imageLoader.showImageAsyn(holder.pic,
					ConectionURL.HTTP+ConectionURL.imageLoadUrlStr+"/store/"+BaseActivity.phoneNumber+"/"+storeInfo.getPicPath(),
					R.drawable.qr_codewhite,picSavePath,storeInfo.getPicPath());
		}
		return convertView;
	}

	
	
	private class ViewHolder {
		/** 图片对应标题 */
		TextView title;

		/** 图片 */
		ImageView pic;
		
		private ViewHolder(View convertView) {
			title = (TextView) convertView.findViewById(R.id.store1_pic_title);
			pic = (ImageView) convertView.findViewById(R.id.imageView1);
			convertView.setTag(this);
		}
	}

}
