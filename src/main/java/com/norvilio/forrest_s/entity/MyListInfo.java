package com.norvilio.forrest_s.entity;

/**
 * “我的”页列表项：图标与文字
 */
public class MyListInfo {
	private int drawableID;
	private String text;

	public MyListInfo(int drawableID, String text) {
		this.drawableID = drawableID;
		this.text = text;
	}

	public int getDrawableID() {
		return drawableID;
	}

	public String getText() {
		return text;
	}
}
