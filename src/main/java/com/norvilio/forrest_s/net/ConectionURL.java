/*
 * Holds the server base addresses and the relative request paths of every backend call as public
 * static strings. The scheme is kept apart in HTTP, and the two bases carry host, port and context
 * but no scheme. Each path starts with a slash, so a full address is the scheme, a base and a path
 * joined in that order. None of the fields is final, so any code can repoint them at run time, and
 * everything is fixed once when the class first loads.
 */
package com.norvilio.forrest_s.net;

/**
 * Only the two base fields react to forrest.server. The paths below stay the same whatever server
 * is chosen.
 */
public class ConectionURL {
	/**标头*/
	public static String HTTP = "http://";
	
	/***后台正式服务器 */
	public static String urlStr = "203.0.113.1:8080/Forrest_H";
	
	/***服务器上存放图片的地址*/
	public static String imageLoadUrlStr = "203.0.113.1:8080/album";

	/***系统属性forrest.server（主机:端口）指向另一台服务器*/
	static {
		// Java runs static initializers in source order, so this block sees the default bases
		// already assigned and its override wins. Moving it above those two fields would let their
		// defaults overwrite it.
		String server = System.getProperty("forrest.server");
		// With the property unset, the defaults stay. Set to, for example, myhost:9000, the bases
		// become myhost:9000/Forrest_H and myhost:9000/album, keeping the same context paths and
		// changing only host and port.
		if (server != null) {
			// The property value should carry no scheme and no trailing slash. HTTP already holds
			// the scheme, and a trailing slash would give a double slash before Forrest_H.
			urlStr = server + "/Forrest_H";
			// Both bases come from the same property, so API calls and album images always move to
			// the new server together. This property can't redirect one without the other.
			imageLoadUrlStr = server + "/album";
		}
	}
	/**注册登陆*/
	/***登陆*/
	public static String loginPath = "/storelogin/login.do";
	/***检验手机号是否可以注册*/
	public static String registerCheckPath = "/storelogin/sendSMS.do";
	/***注册*/
	public static String registerPath = "/storelogin/regist.do";
	/**排队相关接口*/
	/***取号*/
	public static String queueSavePath = "/line/save.do";
	/***查询线下排队*/
	public static String queueQueryPath = "/line/find.do";
	/***查询线上排队*/
	public static String queueQueryNetPath = "/order/getOrder.do";
	/***修改线下排队状态*/
	public static String queueUpdatePath = "/line/update.do";
	/***修改线上排队状态*/
	public static String queueUpdateNetPath = "/order/updateOrder.do";
	
	/**答疑相关接口*/
	/***查询答疑列表*/
	public static String answerQueryPath = "/question/find.do";
	/***查询单个答疑*/
	public static String answerQueryOnePath = "/question/single.do";
	/***保存答疑*/
	public static String answerSavePath = "/question/save.do";
	
	/**免费广告相关接口*/
	/***查询广告列表*/
	public static String freeADQueryPath = "/advert/find.do";
	/***查询单个广告*/
	public static String freeADQueryOnePath = "/advert/single.do";
	/***保存广告*/
	public static String freeADSavePath = "/advert/save.do";
	
	/**红包相关接口*/
	/***查询广告对应是否存在红包*/
	public static String redIsSavePath = "/red/isSave.do";
	/***保存红包*/
	public static String redSavePath = "/red/save.do";
	/***查询红包*/
	public static String redQueryPath = "/red/find.do";
	
	/**店铺信息接口*/
	/***查询店铺信息*/
	public static String storeQueryPath = "/st/findstore.do";
	/***修改店铺信息*/
	public static String storeInfoUpdatePath = "/st/updateStore.do";
	/***修改店铺头像*/
	public static String storeHeaderUpdatePath = "/st/updatePhoto.do";
	
	/**评论*/
	/***获取分数*/
	public static String storeScoreQueryPath = "/est/getSum.do";
	/***回复评论*/
	public static String storeReplyPath = "/est/feedback.do";
	/***评论列表*/
	public static String storeEvaluateQueryPath = "/est/rows.do";
	
	/**活动模块*/
	/***查询活动列表*/
	public static String CashCouponQueryPath = "/favorable/find.do";
	/***查询单个活动*/
	public static String CashCouponQueryOnePath = "/favorable/single.do";
	/***保存活动*/
	public static String CashCouponSavePath = "/favorable/save.do";
	
	/***抢单模块*/
	/***抢单*/
	public static String grabPath = "/order/grab.do";
	/***查询抢单列表*/
	public static String grabQueryPath = "/order/findOrder.do";
	
	/**服务信息*/
	/***保存服务*/
	public static String storeServiceSavePath = "/items/save.do";
	/***查询服务*/
	public static String storeServiceQueryPath = "/items/find.do";
	/***删除服务*/
	public static String storeServiceDeletePath = "/items/del.do";
	/***修改服务*/
	public static String storeServiceUpdatePath = "/items/update.do";
	
	/**金钱模块*/
	/***查询资金*/
	public static String storeBalancePath = "/st/updateMoney.do";
	/***申请结算*/
	public static String paySavePath = "/pay/save.do";
	/***校验支付密码*/
	public static String payCheckPath = "/pay/validate.do";
	/***获取支付验证码*/
	public static String payGetChckwordPath = "/pay/sendSMS.do";
	
	/**密码模块*/
	/***重置密码*/
	public static String passwordResetPath = "/storelogin/updatePwd.do";
	/***发送忘记密码短信*/
	public static String forgetChckwordPath = "/storelogin/sms.do";
	/***忘记重置密码*/
	public static String forgetResetPath = "/storelogin/forgetPwd.do";

	/**核销模块*/
	/***服务、商品核销*/
	public static String serviceOrderQueryPath = "/io/findAll.do";
	/***查询消费记录*/
	public static String consumptionRecordQueryPath = "/spl/find.do";
	/***查询赠送体验券*/
	public static String presentExpQueryPath = "/give/find.do";
	/***保存赠送体验券*/
	public static String presentExpPath = "/give/save.do";

	/**竞价*/
	/***查询广告列表*/
	public static String biddingQueryPath = "/bid/find.do";
	/***查询当前竞价广告页面*/
	public static String biddingCurrentQueryPath = "/bid/finds.do";
	/***判断能否竞价*/
	public static String biddingIsBiddablePath = "/bid/isBidAd.do";
	/***竞价*/
	public static String biddingPath = "/bid/bidAd.do";
	/***保存广告*/
	public static String biddingADSavePath = "/bid/save.do";
	/***查询竞价是否成功*/
	public static String biddingIsSuccessPath = "/bid/isBidAdSuccess.do";
	/***查询九宫格对应数量*/
	public static String biddingCountPath = "/bid/count.do";
	
	/**支付*/
	/***获得订单号*/
	public static String orderNumberPath = "/qrc/dh.do";
	/***结算*/
	public static String settelmentPath = "/balance/save.do";
	/***扫码支付验证店铺*/
	public static String payStoreCheckPath = "/qrc/affirm.do";
	/***再次验证店铺*/
	public static String payStoreCheckPath2 = "/qrc/confing.do";
	
	/**投诉建议*/
	/***保存投诉建议*/
	public static String complaintAndAdvicePath = "/idea/save.do";
	
	/***版本管理*/
	/***查询是否有更新*/
	public static String versionCheckPath = "/vu/isUpdate.do";
	/***下载新版本*/
	public static String versionDownloadPath = "/vu/download.do";
	
	/**地址相关接口*/
	/***省份*/
	public static String provincePath = "/province/find.do";
	/***市*/
	public static String cityPath = "/city/find.do";
	/***区*/
	public static String areaPath = "/area/find.do";
	/***根据地址更新经度纬度*/
	public static String updateLocationPath = "/st/updateXY.do";
	
	/**收益接口*/
	public static String revenuePath = "/adtc/find.do";
	/**收益分页查询*/
	public static String revenue2Path = "/adtc/rows.do";

	/**确认洗车*/
	public static String carWashConfirmPath = "/order/confirmZdxc.do";
}
