/*
 * Serializable bean for one cash coupon: the amounts, the issued and remaining share counts, the
 * expiry flag, and the start and end times kept as strings. cashId can be set but cannot be read
 * back through this class. Money values are doubles, and counts are ints that start at 0 until
 * set.
 */
package com.norvilio.forrest_s.entity;

import java.io.Serializable;

/**
 * 代金券
 */
public class CashCouponInfo implements Serializable {

	/**
	 * An explicit serialVersionUID stops Java serialization from deriving one from the class
	 * shape, so adding or removing members alone does not change the stream id.
	 */
	private static final long serialVersionUID = 1L;

	/***代金券ID*/
	private String cashId;
	/***说明*/
	private String content;
	/***满多少金额可用*/
	private double targetMoney;
	/***优惠金额*/
	private double discountMoney;
	/***是否已过期*/
	private boolean expires;
	/***剩余份数*/
	private int remain;
	/***发放份数*/
	private int countNum;
	/***开始时间*/
	private String startTime;
	/***结束时间*/
	private String endTime;

	public void setCashId(String cashId) {
		this.cashId = cashId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public double getTargetMoney() {
		return targetMoney;
	}

	public void setTargetMoney(double targetMoney) {
		this.targetMoney = targetMoney;
	}

	public double getDiscountMoney() {
		return discountMoney;
	}

	public void setDiscountMoney(double discountMoney) {
		this.discountMoney = discountMoney;
	}

	public boolean isExpires() {
		return expires;
	}

	public void setExpires(boolean expires) {
		this.expires = expires;
	}

	public int getRemain() {
		return remain;
	}

	public void setRemain(int remain) {
		this.remain = remain;
	}

	public int getCountNum() {
		return countNum;
	}

	public void setCountNum(int countNum) {
		this.countNum = countNum;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
