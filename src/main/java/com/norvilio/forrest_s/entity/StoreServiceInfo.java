/*
 * Holds one store service: item text, type, point text, an optional image bitmap and image name,
 * and a numeric ID. One constructor takes only the ID and point, and the others take item, type
 * and point with or without the bitmap. All fields are mutable through setters, and nothing is
 * validated.
 */
package com.norvilio.forrest_s.entity;

import android.graphics.Bitmap;

public class StoreServiceInfo {

	/**serviceItems*/
	private String serviceItems;
	/***serviceType*/
	private String serviceType;
	/***serviceImg*/
	private Bitmap serviceImg;
	/***servicePoint*/
	private String servicePoint;
	/***服务ID*/
	private int serviceID;
	/***服务图片名称*/
	private String serviceImgName;

	public StoreServiceInfo(int serviceID, String servicePoint) {
		// Only the ID and point are set, and items, type, image and image name stay null.
		this.serviceID = serviceID;
		this.servicePoint = servicePoint;
	}

	public StoreServiceInfo(String serviceItems, String serviceType,
			String servicePoint, Bitmap serviceImg) {
		this.serviceItems = serviceItems;
		this.serviceType = serviceType;
		this.servicePoint = servicePoint;
		// Keeps the caller's Bitmap object itself, so recycling that bitmap elsewhere affects this
		// entry too.
		this.serviceImg = serviceImg;
	}

	public StoreServiceInfo(String serviceItems, String serviceType,
			String servicePoint) {
		// serviceID stays 0 here, which can't be told apart from a real ID of 0.
		this.serviceItems = serviceItems;
		this.serviceType = serviceType;
		this.servicePoint = servicePoint;
	}

	public StoreServiceInfo() {
	}

	public String getServiceItems() {
		return serviceItems;
	}

	public void setServiceItems(String serviceItems) {
		this.serviceItems = serviceItems;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getServicePoint() {
		return servicePoint;
	}

	public void setServicePoint(String servicePoint) {
		this.servicePoint = servicePoint;
	}

	public Bitmap getServiceImg() {
		return serviceImg;
	}

	public void setServiceImg(Bitmap serviceImg) {
		this.serviceImg = serviceImg;
	}

	public int getServiceID() {
		return serviceID;
	}

	public void setServiceID(int serviceID) {
		this.serviceID = serviceID;
	}

	/**
	 * @return 服务图片名称
	 */
	public String getServiceImgName() {
		return serviceImgName;
	}

	/**
	 * @param serviceImgName 服务图片名称
	 */
	public void setServiceImgName(String serviceImgName) {
		this.serviceImgName = serviceImgName;
	}

}
