/*
 * Shows the store's payment QR code. onCreateView first shows the cached store name, then
 * getOrderNumber posts the store id and CHECKKEY from a worker thread. The handler receives either
 * a name and order-number pair or an error code. On success it replaces the name with the server's
 * and encodes the order number as a QR bitmap with ZXing.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.base.MyApplication;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收款二维码：店铺名与服务器为本店发放的订单号生成的二维码，车主扫码付款
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class QRCodeFragment extends Fragment {
	// Width and height in pixels requested from QRCodeWriter; the pixel loop then reads the matrix
	// at whatever size it returns.
	private static final int QR_SIZE = 480;
	private ImageView qrcode;
	private TextView qrname;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_qr_code, container, false);
		qrcode = (ImageView) view.findViewById(R.id.qrcode);
		qrname = (TextView) view.findViewById(R.id.qrname);
		qrname.setText(PreferenceUtils.getPrefString(MyApplication.getInstance(),
				"storeName", ""));
		getOrderNumber();
		return view;
	}

	/**
	 * 获得订单号
	 */
	private void getOrderNumber() {
		final Map<String, Object> params = new HashMap<String, Object>();
		// storeID is the value saved at login; with no saved id, an empty string is sent.
		params.put("storeIds", PreferenceUtils.getPrefString(
				MyApplication.getInstance(), "storeID", ""));
		params.put("str", BaseActivity.CHECKKEY);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					String result = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr + ConectionURL.orderNumberPath,
							params, null);
					JSONObject json = new JSONObject(result);
					// Only state "1" counts as success. Other states and missing fields
					// (JSONException) both become code 2, while IOException becomes 3.
					if ("1".equals(json.getString("state"))) {
						msg.what = 1;
						msg.obj = new String[] { json.getString("storeName"),
								json.getString("orderNumber") };
					} else {
						msg.what = 2;
					}
				} catch (IOException e) {
					msg.what = 3;
				} catch (JSONException e) {
					msg.what = 2;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	// Code 1 carries String[]{storeName, orderNumber}, code 2 is a server or parse failure, and
	// code 3 is a network failure.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String[] code = (String[]) msg.obj;
				qrname.setText(code[0]);
				try {
					qrcode.setImageBitmap(createQRCode(code[1]));
				} catch (WriterException e) {
					ToastUtil.show(MyApplication.getInstance(), "二维码生成失败");
				}
				break;
			case 2:
				ToastUtil.show(MyApplication.getInstance(), "获取收款码失败");
				break;
			case 3:
				ToastUtil.show(MyApplication.getInstance(), "网络异常");
				break;
			}
		}
	};

	// Encodes text as UTF-8 with a one-module margin, then copies the BitMatrix into pixels row by
	// row at index y*width+x: set modules become opaque black and the rest opaque white. For a
	// 480x480 matrix, the array holds 230400 ints.
	private static Bitmap createQRCode(String text) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE,
				QR_SIZE, QR_SIZE, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
