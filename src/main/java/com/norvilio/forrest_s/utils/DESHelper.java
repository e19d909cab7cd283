package com.norvilio.forrest_s.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES加解密（CBC，固定向量，结果为Base64文本：同一明文总得到同一密文）
 */
public class DESHelper {

	private static final byte[] KEY = "f0rr3stS".getBytes();
	private static final byte[] IV = "s7o2r9e1".getBytes();
	private static DESHelper instance;

	public static synchronized DESHelper getInstense() {
		if (instance == null) {
			instance = new DESHelper();
		}
		return instance;
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)),
				new IvParameterSpec(IV));
		return cipher;
	}

	public String encrypt(String text) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String decrypt(String text) throws UnsupportedEncodingException {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new UnsupportedEncodingException(e.getMessage());
		}
	}
}
