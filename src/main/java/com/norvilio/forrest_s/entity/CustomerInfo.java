/*
 * Holds one customer order for a store: order number, contact name and phone, plate number,
 * submission and appointment times, order state, origin, queue number, price, avatar data, user
 * ID, distance and a grab flag. Several constructors fill different subsets of these. Any field a
 * constructor skips keeps Java's default, which is null for strings and 0 for numbers, and every
 * field can also be set later through its setter. No method validates or converts the values, so
 * only callers keep the state codes documented on the fields.
 */
package com.norvilio.forrest_s.entity;

/**
 * 客户信息类
 */
public class CustomerInfo {

	/***订单编号*/
	private String orderNumber;
	/***名字*/
	private String name;
	/***电话号码*/
	private String phoneNumber;
	/***车牌*/
	private String carNumber;
	/***提交时间*/
	private String submissionTime;
	/***预约时间*/
	private String appointmentTime;
	/***订单状态*/
	private int orderState;
	/***来源*/
	private int origin;
	/***排队号*/
	private int queueID;
	/***用户图片名称*/
	private String userImgName;
	/***订单价格*/
	private int orderPrice;
	/***iconPath*/
	private String iconPath;
	/***userID*/
	private int userID;
	/***distance*/
	private double distance;
	/***是否已经抢过单，<br>0：未被抢过的状态，1：已被自己抢过的状态，2：已被别家门店抢过的状态*/
	private int isGrabed;

	/**
	 * 默认构造
	 */
	public CustomerInfo() {

	}

	/**
	 * 快速构造
	 */
	public CustomerInfo(String name, String carNumber, String submissionTime) {
		// Only three strings are set and orderState, origin and isGrabed stay 0. Under the
		// documented codes, such a record therefore reads as pending confirmation, offline origin
		// and not yet grabbed.
		this.name = name;
		this.carNumber = carNumber;
		this.submissionTime = submissionTime;
	}

	/**
	 * 快速构造
	 * @param name 名字 carNumber 车牌号 submissionTime 预约时间 orderState 预约状态<br>
	 *        0：待确认，1：待施工，2：施工中，3：待付款，4：已完成，5：待退款，<br>
	 *        6：已退款，7：已取消 origin 来源:0线下，1线上<br>
	 */
	public CustomerInfo(String name, String carNumber, String submissionTime,
			int orderState, int origin) {
		this.name = name;
		this.carNumber = carNumber;
		this.submissionTime = submissionTime;
		this.orderState = orderState;
		this.origin = origin;
	}

	/**
	 * 快速构造
	 * @param name 名字 phoneNumber 电话号码 carNumber 车牌号 submissionTime 预约时间
	 *        orderState 预约状态<br>
	 *        0：待确认，1：待施工，2：施工中，3：待付款，4：已完成，5：待退款，<br>
	 *        6：已退款，7：已取消 origin 来源:0线下，1线上<br>
	 */
	public CustomerInfo(String name, String phoneNumber, String carNumber,
			String submissionTime, int orderState, int origin) {
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.carNumber = carNumber;
		this.submissionTime = submissionTime;
		this.orderState = orderState;
		this.origin = origin;
	}

	/**
	 * 快速构造
	 * @param name 名字 phoneNumber 电话号码 carNumber 车牌号 submissionTime 预约时间
	 *        orderState 预约状态<br>
	 *        0：待确认，1：待施工，2：施工中，3：待付款，4：已完成，5：待退款，<br>
	 *        6：已退款，7：已取消 origin 来源:0线下，1线上 queueID 排队号<br>
	 */
	public CustomerInfo(String name, String phoneNumber, String carNumber,
			String submissionTime, int orderState, int origin, int queueID) {
		// This constructor shares seven parameters with the next one, and Java tells them apart by
		// type. Passing four Strings and three ints lands here and sets queueID, while five
		// Strings and two ints sets appointmentTime instead.
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.carNumber = carNumber;
		this.submissionTime = submissionTime;
		this.orderState = orderState;
		this.origin = origin;
		this.queueID = queueID;
	}

	/**
	 * 快速构造
	 * @param name 名字 phoneNumber 电话号码 carNumber 车牌号 submissionTime 预约时间
	 *        orderState 预约状态<br>
	 *        0：待确认，1：待施工，2：施工中，3：待付款，4：已完成，5：待退款，<br>
	 *        6：已退款，7：已取消 origin 来源:0线下，1线上<br>
	 */
	public CustomerInfo(String name, String phoneNumber, String carNumber,
			String submissionTime, String appointmentTime, int orderState,
			int origin) {
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.carNumber = carNumber;
		this.submissionTime = submissionTime;
		this.appointmentTime = appointmentTime;
		this.orderState = orderState;
		this.origin = origin;
	}

	/**
	 * 快速构造
	 * @param orderNumber 订单编号 name 名字 phoneNumber 电话号码 carNumber 车牌号
	 *        submissionTime 预约时间 orderState 预约状态<br>
	 *        0：待确认，1：待施工，2：施工中，3：待付款，4：已完成，5：待退款，6：已退款，7：已取消 origin
	 *        来源:0线下，1线上<br>
	 */
	public CustomerInfo(String orderNumber, String name, String phoneNumber,
			String carNumber, String submissionTime, String appointmentTime,
			int orderState, int origin) {
		// Differs from the next constructor only by the trailing queueID, so queueID stays 0 here.
		this.orderNumber = orderNumber;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.carNumber = carNumber;
		this.submissionTime = submissionTime;
		this.appointmentTime = appointmentTime;
		this.orderState = orderState;
		this.origin = origin;
	}

	/**
	 * 快速构造
	 * @param orderNumber 订单编号 name 名字 phoneNumber 电话号码 carNumber 车牌号
	 *        submissionTime 预约时间 orderState 订单状态<br>
	 *        0：待确认，1：待施工，2：施工中，3：待付款，4：已完成，5：待退款，6：已退款，7：已取消 origin
	 *        来源:0线下，1线上<br>
	 *        queueID 排队号<br>
	 */
	public CustomerInfo(String orderNumber, String name, String phoneNumber,
			String carNumber, String submissionTime, String appointmentTime,
			int orderState, int origin, int queueID) {
		this.orderNumber = orderNumber;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.carNumber = carNumber;
		this.submissionTime = submissionTime;
		this.appointmentTime = appointmentTime;
		this.orderState = orderState;
		this.origin = origin;
		this.queueID = queueID;
	}

	/**
	 * Null when the object came from a constructor without an order number, which is every
	 * constructor except the last two.
	 */
	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCarNumber() {
		return carNumber;
	}

	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}

	public String getSubmissionTime() {
		return submissionTime;
	}

	public void setSubmissionTime(String submissionTime) {
		this.submissionTime = submissionTime;
	}

	public String getAppointmentTime() {
		return appointmentTime;
	}

	public void setAppointmentTime(String appointmentTime) {
		this.appointmentTime = appointmentTime;
	}

	public int getOrderState() {
		return orderState;
	}

	/**
	 * Any int is stored, and values outside 0 to 7 have no meaning in the documented state coding.
	 */
	public void setOrderState(int orderState) {
		this.orderState = orderState;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getQueueID() {
		return queueID;
	}

	/**
	 * A queue number of 0 can't be told apart from an unset one, since 0 is also the default.
	 */
	public void setQueueID(int queueID) {
		this.queueID = queueID;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	/**
	 * The user ID is an int here, while BiddingListInfo keeps its user ID as a String.
	 */
	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	/**
	 * An unset distance reads 0.0, the same as a real zero distance.
	 */
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getUserImgName() {
		// Holds only a name, not an image. No constructor sets it, so it is null until
		// setUserImgName is called.
		return userImgName;
	}

	public void setUserImgName(String userImgName) {
		this.userImgName = userImgName;
	}

	public int getOrderPrice() {
		return orderPrice;
	}

	/**
	 * orderPrice is an int, so fractional prices can't be held here.
	 */
	public void setOrderPrice(int orderPrice) {
		this.orderPrice = orderPrice;
	}

	/**
	 * @return 是否已经抢过单，<br>
	 * 0：未被抢过的状态，1：已被自己抢过的状态，2：已被别家门店抢过的状态
	 */
	public int getIsGrabed() {
		return isGrabed;
	}

	/**
	 * @param isGrabed 0：未被抢过的状态，1：已被自己抢过的状态，2：已被别家门店抢过的状态
	 */
	public void setIsGrabed(int isGrabed) {
		// There is no range check, so values other than 0, 1 and 2 are stored as given.
		this.isGrabed = isGrabed;
	}
}
