/*
 * Carries the data of one bidding tab: ad type, end time, current top offer, bidder and onlooker
 * counts, price range, a state code and, optionally, the list of BiddingListInfo bid rows. Every
 * value except the state is kept as text, and nothing here parses or checks them. The two
 * constructors differ only in whether the bid list is supplied.
 */
package com.norvilio.forrest_s.entity;

import java.util.List;

/**
 * 竞价TabInfo
 * 
 */
public class BiddingTabInfo {
	/***type*/
	private String type;
	/***endTime*/
	private String endTime;
	/***currentOffer*/
	private String currentOffer;
	/***bidsNumber*/
	private String bidsNumber;
	/***onLooksNumber*/
	private String onLooksNumber;
	/***priceRange*/
	private String priceRange;
	/***状态,：0出价信息，1当前广告 2历史广告*/
	private int state;
	/***出价信息列表*/
	private List<BiddingListInfo> biddingListInfos;

	/**
	 * Every field stays null and state stays 0, which the state coding reads as the
	 * bid-information view.
	 */
	public BiddingTabInfo() {
	}

	/**
	 * 竞价时使用
	 * @param type 类型,endTime 结束时间,currentOffer 当前最高出价,bidsNumber 出价人数
	 * ,onLooksNumber 围观人数,priceRange 出价范围
	 * ,state 状态：0出价信息，1当前广告 2历史广告
	 * 
	 */
	public BiddingTabInfo(String type, String endTime, String currentOffer,
			String bidsNumber, String onLooksNumber, String priceRange,
			int state) {
		// This constructor never sets biddingListInfos, so getBiddingListInfos returns null until
		// setBiddingListInfos is called.
		this.type = type;
		this.endTime = endTime;
		this.currentOffer = currentOffer;
		this.bidsNumber = bidsNumber;
		this.onLooksNumber = onLooksNumber;
		this.priceRange = priceRange;
		this.state = state;
	}

	/**
	 *@param type 类型,endTime 结束时间,currentOffer 当前最高出价,bidsNumber 出价人数
	 * ,onLooksNumber 围观人数,priceRange 出价范围
	 * ,state 状态：0出价信息，1当前广告 2历史广告
	 * , biddingListInfos 出价信息列表
	 */
	public BiddingTabInfo(String type, String endTime, String currentOffer,
			String bidsNumber, String onLooksNumber, String priceRange,
			int state,List<BiddingListInfo> biddingListInfos) {
		this.type = type;
		this.endTime = endTime;
		this.currentOffer = currentOffer;
		this.bidsNumber = bidsNumber;
		this.onLooksNumber = onLooksNumber;
		this.priceRange = priceRange;
		this.state = state;
		// The list is stored by reference, not copied, so later changes the caller makes to it
		// show up through getBiddingListInfos, and the reverse.
		this.biddingListInfos = biddingListInfos;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getCurrentOffer() {
		return currentOffer;
	}

	public void setCurrentOffer(String currentOffer) {
		this.currentOffer = currentOffer;
	}

	public String getBidsNumber() {
		return bidsNumber;
	}

	public void setBidsNumber(String bidsNumber) {
		this.bidsNumber = bidsNumber;
	}

	public String getOnLooksNumber() {
		return onLooksNumber;
	}

	public void setOnLooksNumber(String onLooksNumber) {
		this.onLooksNumber = onLooksNumber;
	}

	public String getPriceRange() {
		return priceRange;
	}

	public void setPriceRange(String priceRange) {
		this.priceRange = priceRange;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Returns the same list object held in the field, or null when none was given.
	 */
	public List<BiddingListInfo> getBiddingListInfos() {
		return biddingListInfos;
	}

	public void setBiddingListInfos(List<BiddingListInfo> biddingListInfos) {
		this.biddingListInfos = biddingListInfos;
	}
}
