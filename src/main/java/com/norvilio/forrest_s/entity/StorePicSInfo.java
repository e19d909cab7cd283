package com.norvilio.forrest_s.entity;

import java.io.Serializable;

/**
 * 店铺图片的可序列化信息（标题、文件名），由ListUtil存成文本
 */
public class StorePicSInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String picPath;

	public StorePicSInfo() {
	}

	public StorePicSInfo(String title, String picPath) {
		this.title = title;
		this.picPath = picPath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
}
