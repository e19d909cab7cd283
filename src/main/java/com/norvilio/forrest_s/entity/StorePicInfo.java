package com.norvilio.forrest_s.entity;

import android.graphics.Bitmap;

/**
 * 店铺图片：网格中的一项（图片、标题、文件名或路径）
 */
public class StorePicInfo {

	private Bitmap pic;
	private String title;
	private String picPath;

	public StorePicInfo(Bitmap pic, String title) {
		this.pic = pic;
		this.title = title;
	}

	public StorePicInfo(Bitmap pic, String title, String picPath) {
		this.pic = pic;
		this.title = title;
		this.picPath = picPath;
	}

	public StorePicInfo(String title, String picPath) {
		this.title = title;
		this.picPath = picPath;
	}

	public Bitmap getPic() {
		return pic;
	}

	public void setPic(Bitmap pic) {
		this.pic = pic;
	}

	public String getTitle() {
		return title;
	}

	public String getPicPath() {
		return picPath;
	}
}
