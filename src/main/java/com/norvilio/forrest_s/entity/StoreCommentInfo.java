package com.norvilio.forrest_s.entity;

/**
 * 店铺收到的一条评价
 */
public class StoreCommentInfo {

	/***评价ID*/
	private String ID;
	/***评价用户ID*/
	private String userID;
	/***评价用户名*/
	private String userName;
	/***用户头像名称*/
	private String userImgName;
	/***评价时间*/
	private String time;
	/***评价内容*/
	private String content;
	/***服务技能*/
	private String skill;
	/***服务态度*/
	private String attitude;
	/***工作环境*/
	private String environment;
	/***商家回复*/
	private String reply;
	/***是否已回复*/
	private boolean replied;
	/***评价类型，1为好评*/
	private int commentType;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserImgName() {
		return userImgName;
	}

	public void setUserImgName(String userImgName) {
		this.userImgName = userImgName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSkill() {
		return skill;
	}

	public void setSkill(String skill) {
		this.skill = skill;
	}

	public String getAttitude() {
		return attitude;
	}

	public void setAttitude(String attitude) {
		this.attitude = attitude;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public boolean isReplied() {
		return replied;
	}

	public void setReplied(boolean replied) {
		this.replied = replied;
	}

	public int getCommentType() {
		return commentType;
	}
}
