/*
 * Holder of three display strings with no setters. count is stored but has no getter in this
 * class.
 */
package com.norvilio.forrest_s.entity;

/**
 * 广告记录统计格子：数量、总数、说明
 */
public class ADRecordInfo {

	/***当前数量*/
	private String currentNum;
	/***总数*/
	private String count;
	/***说明*/
	private String detail;

	public ADRecordInfo(String currentNum, String count, String detail) {
		this.currentNum = currentNum;
		this.count = count;
		this.detail = detail;
	}

	public String getCurrentNum() {
		return currentNum;
	}

	public String getDetail() {
		return detail;
	}
}
