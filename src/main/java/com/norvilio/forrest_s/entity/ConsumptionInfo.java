/*
 * Serializable bean for one transaction row. Every value, including money and time, is kept as a
 * string exactly as it was set. show flags the first row of a month, and showTime holds that
 * month's heading.
 */
package com.norvilio.forrest_s.entity;

import java.io.Serializable;

/**
 * 一条交易记录（消费、积分、赠送）
 */
public class ConsumptionInfo implements Serializable {

	/**
	 * An explicit serialVersionUID keeps the serialized form's id fixed rather than derived from
	 * the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private String orderID;
	private String userID;
	private String time;
	private String consumptionItems;
	/**
	 * Held as text, so any sum or comparison must parse it first.
	 */
	private String money;
	private String usrImgName;
	private String paymentMethod;
	/** 月份标题，ListUtil.setMonth填写 */
	private String showTime;
	/** 是否是该月份的第一条（显示月份标题） */
	private boolean show;

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getConsumptionItems() {
		return consumptionItems;
	}

	public void setConsumptionItems(String consumptionItems) {
		this.consumptionItems = consumptionItems;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getUsrImgName() {
		return usrImgName;
	}

	public void setUsrImgName(String usrImgName) {
		this.usrImgName = usrImgName;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}
}
