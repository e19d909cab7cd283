package com.norvilio.forrest_s.utils;

import java.io.UnsupportedEncodingException;

/**
 * DES加解密，与DESHelper同一密钥
 */
public class DESUtil {

	public String encrypt(String text) {
		return DESHelper.getInstense().encrypt(text);
	}

	public String decrypt(String text) throws UnsupportedEncodingException {
		return DESHelper.getInstense().decrypt(text);
	}
}
