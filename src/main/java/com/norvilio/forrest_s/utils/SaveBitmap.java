package com.norvilio.forrest_s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norvilio.forrest_s.base.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片的本地保存：应用的图片文件夹 ALBUM_PATH 及其下的子文件夹
 */
public class SaveBitmap {

	/** 应用的图片文件夹，以分隔符结尾 */
	public static final String ALBUM_PATH = albumPath();

	private static String albumPath() {
		File dir = null;
		Context context = MyApplication.getInstance();
		if (context != null) {
			dir = context.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = new File(System.getProperty("java.io.tmpdir"), "forrest_s");
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/** ALBUM_PATH下的子文件夹（不存在则创建），以分隔符结尾 */
	public static String setFilePath(String path) {
		File dir = new File(ALBUM_PATH + path);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/** 把图片存到 ALBUM_PATH 下 */
	public static boolean saveBitmap(String fileName, Bitmap bitmap) {
		return saveBitmap(ALBUM_PATH, fileName, bitmap);
	}

	/** 把图片存到 path（以分隔符结尾）下；.png 存为PNG，其余存为JPEG */
	public static boolean saveBitmap(String path, String fileName, Bitmap bitmap) {
		if (bitmap == null || fileName == null) {
			return false;
		}
		File dir = new File(path);
		dir.mkdirs();
		File file = new File(dir, fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png")
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			boolean ok = bitmap.compress(format, 100, out);
			out.flush();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** path下是否已有这张图片 */
	public static boolean isAdd(String path, String fileName) {
		return fileName != null && new File(path, fileName).isFile();
	}

	/** 读出path下的图片 */
	public static Bitmap addBitmap(String path, String fileName) {
		return BitmapFactory.decodeFile(new File(path, fileName).getAbsolutePath());
	}

	/** 删除文件或整个文件夹 */
	public static void delete(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		file.delete();
	}
}
