/*
 * Shows a grid of chosen pictures, each cell drawing the StorePicInfo bitmap with a delete icon
 * beside it. The last cell never gets a delete icon. Tapping the icon opens a confirm dialog, and
 * confirming removes the entry at that cell's position from the shared list and refreshes the
 * grid.
 */
package com.norvilio.forrest_s.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.entity.StorePicInfo;

/**
 * @Description 部分商家群发信息图片展示
 * @ClassName FreeADGridAdapter
 */
public class FreeADGridAdapter extends MyBaseAdapter<StorePicInfo> {

	public FreeADGridAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.free_ad_griditem, null);
		}
		ImageView pic = (ImageView) convertView.findViewById(R.id.imageView1);
		ImageView cancle = (ImageView) convertView
				.findViewById(R.id.imageView2);
		
			// The list's final entry keeps the delete icon hidden; with 3 entries, only positions
			// 0 and 1 show it. Visibility is set on both branches because a recycled cell keeps
			// whatever state it had.
			if (lists.size() == position + 1) { // 最后一项不显示删除按钮
				cancle.setVisibility(View.GONE);
			} else {
				cancle.setVisibility(View.VISIBLE);
			}
			// A cell whose bitmap is null keeps whatever image the inflated or recycled view
			// already shows.
			if (getItem(position).getPic() != null) {
				pic.setImageBitmap(getItem(position).getPic());
			}
			// The listener is replaced on every bind so a recycled cell removes its current
			// position, not an old one.
			cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog(position);
				}
			});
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
						dialog.dismiss();
						
						// Removes by the index captured when the cell was bound; notifying
						// afterwards rebinds every cell so positions and the hidden last icon
						// follow the new size.
						lists.remove(position);
						FreeADGridAdapter.this.notifyDataSetChanged();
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

	
}
