/*
 * Lets the user page through store pictures and edit each title. The list arrives serialized in
 * storeInfoListStr, the pager starts at selectPosition, and the EditText always shows the title at
 * currentPosition. Switching pages writes the text back into the old item before moving. The save
 * button writes once more, serializes the whole list into storePicInfo and returns it with result
 * code 5. Each page tries a locally saved file first, then falls back to an asynchronous load that
 * is given the same local folder and name.
 */
package com.norvilio.forrest_s;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.StorePicSInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.AsynImageLoader;
import com.norvilio.forrest_s.utils.ImageUti;
import com.norvilio.forrest_s.utils.ListUtil;
import com.norvilio.forrest_s.utils.SaveBitmap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 店铺图片信息：翻看店铺图片并编辑每张图片的标题，保存后以结果码5返回编辑后的图片列表
 */
public class Store_PicInfo_Activity extends BaseActivity {

	/***返回的结果码*/
	private static final int RESULT_PIC_INFO = 5;

	private ViewPager viewPager;
	private EditText editText;
	private List<StorePicSInfo> picInfoList;
	private int currentPosition;
	private String picSavePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_pic_info);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		initTitleBar(0, "图片信息", R.drawable.icon_save, listener);
		// Folder for this account's store photos; picture names are later appended to this string
		// directly, with no separator added.
		picSavePath = SaveBitmap.setFilePath(phoneNumber + File.separator + "storePhoto");
		try {
			picInfoList = ListUtil.String2List(getIntent().getStringExtra("storeInfoListStr"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// A missing or unreadable extra leaves the list empty: the pager has no pages and the
		// title box is never filled.
		if (picInfoList == null) {
			picInfoList = new ArrayList<StorePicSInfo>();
		}
		currentPosition = getIntent().getIntExtra("selectPosition", 0);
		editText = (EditText) findViewById(R.id.store_picinfo_edittext);
		viewPager = (ViewPager) findViewById(R.id.store_pic_viewpager);
		viewPager.setAdapter(new PicPagerAdapter());
		// Set before the listener is added, so the initial position does not trigger saveTitle;
		// showTitle fills the box for it by hand.
		viewPager.setCurrentItem(currentPosition);
		showTitle();
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Order matters: the text still belongs to the old page, so it is saved before
				// currentPosition moves and the new title is loaded.
				saveTitle();
				currentPosition = position;
				showTitle();
			}
		});
	}

	/**
	 * 显示当前图片的标题
	 */
	private void showTitle() {
		// Guards against a selectPosition beyond the list; a null title shows as an empty box.
		if (currentPosition < picInfoList.size()) {
			String title = picInfoList.get(currentPosition).getTitle();
			editText.setText(title == null ? "" : title);
		}
	}

	/**
	 * 把输入的标题存入当前图片，为空时不设标题
	 */
	private void saveTitle() {
		if (currentPosition < picInfoList.size()) {
			// Trimming means whitespace-only input is also stored as null.
			String title = editText.getText().toString().trim();
			picInfoList.get(currentPosition).setTitle(TextUtils.isEmpty(title) ? null : title);
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				// Back closes without calling setResult, so edits are not returned.
				finish();
				break;
			case R.id.titlebar_image_right:
				// Saves the visible page first, because until now only page changes have stored
				// edits. If serialization fails, no result is set but the activity still closes.
				saveTitle();
				try {
					Intent intent = new Intent();
					intent.putExtra("storePicInfo", ListUtil.List2String(picInfoList));
					setResult(RESULT_PIC_INFO, intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 每页一张店铺图片：先取本地保存的图片，没有时从服务器加载
	 */
	private class PicPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return picInfoList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(Store_PicInfo_Activity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Items without picPath get a blank page.
			String picPath = picInfoList.get(position).getPicPath();
			if (picPath != null) {
				// The local copy comes first. Only when decoding returns null is the image
				// requested from imageLoadUrlStr + /store/<phoneNumber>/<picPath>, with
				// R.drawable.qr_codewhite and the local folder and name also passed to the loader.
				Bitmap bitmap = ImageUti.decodeBitmap(picSavePath + picPath);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					AsynImageLoader.getInstance().showImageAsyn(imageView,
							ConectionURL.HTTP + ConectionURL.imageLoadUrlStr + "/store/" + phoneNumber + "/" + picPath,
							R.drawable.qr_codewhite, picSavePath, picPath);
				}
			}
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
