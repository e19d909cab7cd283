/*
 * Holds one bid row for display: a bidder's avatar bitmap, name, offer text and a numeric state,
 * plus an optional user ID. Instances are plain mutable holders, and BiddingTabInfo keeps a list
 * of them as its bid information.
 */
package com.norvilio.forrest_s.entity;

import android.graphics.Bitmap;

/**
 * 出价信息
 * 
 */
public class BiddingListInfo {

	/***userImage*/
	private Bitmap userImage;
	/***userName*/
	private String userName;
	/***offer*/
	private String offer;
	/***bidsState*/
	private int bidsState;
	
	/**
	 * No constructor fills this, so it stays null until setUserID is called.
	 */
	private String userID;

	public BiddingListInfo() {
	}

	/**
	 * @param userImage
	 *            用户头像,userName 用户名字,offer 出价,bidsState 状态
	 */
	public BiddingListInfo(Bitmap userImage, String userName, String offer,int bidsState) {
		this.userImage = userImage;
		this.userName = userName;
		this.offer = offer;
		this.bidsState = bidsState;
	}

	/**
	 * @param userName
	 *            用户名字,offer 出价,bidsState 状态
	 */
	public BiddingListInfo(String userName, String offer,int bidsState) {
		// Leaves userImage null, so anything showing the avatar must handle a missing bitmap.
		this.userName = userName;
		this.offer = offer;
		this.bidsState = bidsState;
	}

	public Bitmap getUserImage() {
		return userImage;
	}

	public void setUserImage(Bitmap userImage) {
		this.userImage = userImage;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOffer() {
		return offer;
	}

	public void setOffer(String offer) {
		this.offer = offer;
	}

	public int getBidsState() {
		return bidsState;
	}

	public void setBidsState(int bidsState) {
		this.bidsState = bidsState;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

}
