/*
 * Backs the store picture editing grid: at most nine visible cells, each with a picture, a title
 * and a delete icon, where the final list entry acts as the add slot. Pictures come from the local
 * store photo folder when they decode, and from the server through AsynImageLoader otherwise.
 * Deleting asks for confirmation in dialog, then removes by position and redraws. The layout logic
 * treats the last entry as the add slot whatever it holds.
 */
package com.norvilio.forrest_s.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.StorePicInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.AsynImageLoader;
import com.norvilio.forrest_s.utils.ImageUti;
import com.norvilio.forrest_s.utils.SaveBitmap;

import java.io.File;

/**
 * @ClassName StoreInfoGridAdapter
 */
public class StoreInfoGridAdapter extends MyBaseAdapter<StorePicInfo> {
	
	AsynImageLoader imageLoader = new AsynImageLoader();
	String picSavePath = SaveBitmap.setFilePath(BaseActivity.phoneNumber+File.separator+"storePhoto");

	public StoreInfoGridAdapter(Context context) {
		super(context);
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.store_info_griditem, null);
			holder = new ViewHolder(convertView);
		}
		holder=(ViewHolder) convertView.getTag();
		
		// The last entry never shows a title or a delete icon, whatever its contents.
		if (lists.size() == position + 1) { // 最后一项隐藏标题和删除按钮
			holder.title.setVisibility(View.GONE);
			holder.cancle.setVisibility(View.GONE);
			
		} else {
			holder.title.setVisibility(View.VISIBLE);
			holder.cancle.setVisibility(View.VISIBLE);
		}
		// Cells at position 9 and later are hidden, so at most nine show; with 11 entries,
		// positions 9 and 10 are gone.
		if(position>=9){
			convertView.setVisibility(View.GONE);
		} else {
			convertView.setVisibility(View.VISIBLE);
		}
		// With fewer than ten entries, the last one gets the add drawable and skips the title,
		// picture and listener work. With ten or more it is bound as a normal picture, though at
		// position 9 or later it is hidden anyway.
		if (lists.size()<10 && position == lists.size() - 1) {
			holder.pic.setImageResource(R.drawable.store_management_bg_add);
		}else {
			if (getItem(position).getTitle() != null) {
				holder.title.setText(getItem(position).getTitle());
			} else {
				holder.title.setText("");
			}
			
			if(getItem(position).getPicPath()!=null){
				// Decodes from the same folder as picSavePath and stores the result, possibly
				// null, on the item through setPic.
				Bitmap b=ImageUti.decodeBitmap(SaveBitmap.setFilePath(BaseActivity.phoneNumber+File.separator+"storePhoto")+getItem(position).getPicPath());
				getItem(position).setPic(b);
				if (b!=null) {
					holder.pic.setImageBitmap(b);
				}else {
					// When the local decode returns null, the picture is requested from the server
					// store path with a placeholder drawable.
					imageLoader.showImageAsyn(holder.pic, 
							ConectionURL.HTTP+ConectionURL.imageLoadUrlStr+"/store/"+BaseActivity.phoneNumber+"/"+getItem(position).getPicPath(),
							R.drawable.qr_codewhite,picSavePath,getItem(position).getPicPath());
					
				}
			} else {
				// Entries without a file name show only the placeholder.
				holder.pic.setImageResource(R.drawable.qr_codewhite);
			}
			
 
			// The listener is set on every bind so a recycled cell deletes its current position.
			holder.cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog(position);
				}
			});
		}
		return convertView;
	}
	

	
	protected void dialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("确认移除已添加图片吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Removes by the position captured at bind time, then rebinds so the add
						// slot and the hiding rules follow the new size.
						lists.remove(position);
						dialog.dismiss();
						notifyDataSetChanged();
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
		
		
	}
	
	class ViewHolder {
		
		/** 图片对应标题 */
		TextView title;

		/** 图片 */
		ImageView pic;
		
		ImageView cancle;
		
		public ViewHolder(View convertView) {
			title = (TextView) convertView.findViewById(R.id.store_pic_title);
			pic = (ImageView) convertView.findViewById(R.id.imageView1);
			cancle=(ImageView) convertView.findViewById(R.id.imageView2);
			convertView.setTag(this);
		}
	}

}
