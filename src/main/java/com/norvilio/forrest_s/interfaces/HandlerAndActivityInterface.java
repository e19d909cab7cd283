package com.norvilio.forrest_s.interfaces;

/**
 * 向主线程发送消息的接口
 * 
 */
public interface HandlerAndActivityInterface {

	/**
	 * 向主线程发送消息方法
	 * 
	 * @param what
	 *            消息ID
	 * @param obj
	 *            消息携带的数据
	 */
	public void send(int what, Object obj);
}
