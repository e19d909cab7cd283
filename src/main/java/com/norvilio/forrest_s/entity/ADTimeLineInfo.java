/*
 * Mutable bean for one ad timeline row. showTime holds a month heading that whoever builds the
 * list fills in, and show marks the row that displays it.
 */
package com.norvilio.forrest_s.entity;

/**
 * 广告记录时间轴的一条
 */
public class ADTimeLineInfo {

	/***广告类型*/
	private String type;
	/***投放时间*/
	private String time;
	/***投放概要*/
	private String outline;
	/***详情：红包为文字，其余为图片名*/
	private String detail;
	/***月份标题*/
	private String showTime;
	/***是否显示月份标题*/
	private boolean show;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getOutline() {
		return outline;
	}

	public void setOutline(String outline) {
		this.outline = outline;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	/**
	 * Defaults to false, so a heading appears only when the builder sets it.
	 */
	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}
}
