package com.norvilio.forrest_s.entity;

/**
 * 首页底部菜单项：图标与文字
 */
public class HomeGridInfo {
	private int drawableID;
	private String text;

	public HomeGridInfo(int drawableID, String text) {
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
