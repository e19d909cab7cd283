/*
 * Handler that forwards each message's code and object to the send method of the
 * HandlerAndActivityInterface given at construction.
 */
package com.norvilio.forrest_s.base;

import android.os.Handler;
import android.os.Message;

import com.norvilio.forrest_s.interfaces.HandlerAndActivityInterface;

/**
 * HandlerUtils.java类
 */
public class HandlerUtils extends Handler{
	
	private HandlerAndActivityInterface hai; 
	
	public HandlerUtils(HandlerAndActivityInterface hai){
		this.hai = hai;
	}
	
	@Override
	public void handleMessage(Message msg) {
		hai.send(msg.what, msg.obj);
	}
	
}
