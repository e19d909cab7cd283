/*
 * Describes one grid cell as a drawable resource ID plus optional badge text shown in the
 * top-right corner.
 */
package com.norvilio.forrest_s.entity;

public class MyGridInfo {

	/**
	 * @param drawableID
	 *            添加推荐的ID,num 右上角的数字
	 */
	public MyGridInfo(int drawableID, String num) {
		this.drawableID = drawableID;
		this.num = num;
	}

	/**
	 * @param drawableID
	 *            左边图标的ID
	 */
	public MyGridInfo(int drawableID) {
		// Leaves num null, so such a cell has no corner number.
		this.drawableID = drawableID;
	}

	public MyGridInfo() {
	}

	private int drawableID;
	private String num;

	public int getDrawableID() {
		return drawableID;
	}

	public void setDrawableID(int drawableID) {
		this.drawableID = drawableID;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

}
