package com.norvilio.forrest_s.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 异步加载网络图片：在后台下载，内存里缓存，并在本地存一份
 */
public class AsynImageLoader {

	private static AsynImageLoader instance;

	/** 网络图片在本地的缓存文件夹 */
	private static final String CACHE_DIR = "imageCache";

	private static final ExecutorService executor = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "AsynImageLoader");
					thread.setDaemon(true);
					return thread;
				}
			});

	private final Map<String, Bitmap> caches = new HashMap<String, Bitmap>();

	public static synchronized AsynImageLoader getInstance() {
		if (instance == null) {
			instance = new AsynImageLoader();
		}
		return instance;
	}

	/** 图片加载完成的回调（在主线程调用） */
	public interface ImageCallback {
		void loadImage(String path, Bitmap bitmap);
	}

	/** 显示网络图片，加载完成前显示默认图片 */
	public void showImageAsyn(ImageView imageView, String url, int resId) {
		showImageAsyn(imageView, url, resId, null, null);
	}

	/** 显示网络图片，并把它另存为 saveDir + fileName */
	public void showImageAsyn(final ImageView imageView, String url, final int resId,
			String saveDir, String fileName) {
		imageView.setTag(url);
		Bitmap bitmap = load(url, saveDir, fileName, new ImageCallback() {
			@Override
			public void loadImage(String path, Bitmap bitmap) {
				if (path.equals(imageView.getTag()) && bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(resId);
		}
	}

	/**
	 * 已缓存（内存或本地）时直接返回图片；否则返回null，并在后台加载，加载完成后调用callback（可为null）
	 */
	public Bitmap loadImageAsyn(String url, ImageCallback callback) {
		return load(url, null, null, callback);
	}

	/** 删除该图片的缓存（内存和本地） */
	public void deletePic(String url) {
		synchronized (caches) {
			caches.remove(url);
		}
		cacheFile(url).delete();
	}

	private Bitmap load(final String url, final String saveDir, final String fileName,
			final ImageCallback callback) {
		synchronized (caches) {
			Bitmap bitmap = caches.get(url);
			if (bitmap != null) {
				return bitmap;
			}
		}
		File cached = cacheFile(url);
		if (cached.isFile()) {
			Bitmap bitmap = BitmapFactory.decodeFile(cached.getAbsolutePath());
			if (bitmap != null) {
				synchronized (caches) {
					caches.put(url, bitmap);
				}
				if (saveDir != null && fileName != null && !SaveBitmap.isAdd(saveDir, fileName)) {
					SaveBitmap.saveBitmap(saveDir, fileName, bitmap);
				}
				return bitmap;
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap != null) {
					synchronized (caches) {
						caches.put(url, bitmap);
					}
					SaveBitmap.saveBitmap(SaveBitmap.setFilePath(CACHE_DIR),
							cacheFile(url).getName(), bitmap);
					if (saveDir != null && fileName != null) {
						SaveBitmap.saveBitmap(saveDir, fileName, bitmap);
					}
				}
				if (callback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.loadImage(url, bitmap);
						}
					});
				}
			}
		});
		return null;
	}

	private static File cacheFile(String url) {
		return new File(SaveBitmap.setFilePath(CACHE_DIR),
				Integer.toHexString(url.hashCode()) + "_" + url.length() + ".png");
	}

	private static Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LogUtils.d("image load failed: " + url);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
