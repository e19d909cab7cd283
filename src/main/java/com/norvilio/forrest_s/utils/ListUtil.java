package com.norvilio.forrest_s.utils;

import android.util.Base64;

import com.norvilio.forrest_s.entity.ConsumptionInfo;
import com.norvilio.forrest_s.entity.StorePicSInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Calendar;
import java.util.List;

/**
 * 列表工具：图片信息列表与文本互转；交易记录按月份分组
 */
public class ListUtil {

	/** 把图片信息列表序列化成文本（Base64） */
	public static String List2String(List<StorePicSInfo> list) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(list);
		objectOutputStream.close();
		return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
	}

	/** List2String的逆操作 */
	@SuppressWarnings("unchecked")
	public static List<StorePicSInfo> String2List(String str)
			throws StreamCorruptedException, IOException, ClassNotFoundException {
		byte[] bytes;
		try {
			bytes = Base64.decode(str, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new StreamCorruptedException(e.getMessage());
		}
		ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return (List<StorePicSInfo>) objectInputStream.readObject();
		} finally {
			objectInputStream.close();
		}
	}

	/**
	 * 给每条记录填月份标题（今年的为“MM月”，往年的为“yyyy年\nMM月”），每个月份的第一条显示标题
	 */
	public static List<ConsumptionInfo> setMonth(List<ConsumptionInfo> list) {
		String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		String oldTime = "";
		for (int i = 0; i < list.size(); i++) {
			ConsumptionInfo info = list.get(i);
			String year = DateString.getYearByString(info.getTime());
			String month = DateString.getMonthByString(info.getTime());
			String showTime;
			if (DateString.isAsLongAs(currentYear, year)) {
				showTime = month + "月";
			} else {
				showTime = year + "年" + "\n" + month + "月";
			}
			info.setShowTime(showTime);
			if (!oldTime.equals(showTime)) {
				oldTime = showTime;
				info.setShow(true);
			} else {
				info.setShow(false);
			}
		}
		return list;
	}
}
