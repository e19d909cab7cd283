package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norvilio.forrest_s.net.ConectionURL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The start screens, log-in, the home screen and its account jobs (issue 8). */
public class StartAndHomeTest extends ScreenTest {

	/** The text of the QR code an ImageView shows. */
	private static String qrText(ImageView image) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	@Test
	public void scanCodeShowsTheStoresPaymentCode() throws Exception {
		logIn("1");
		final ScanCodeActivity activity = Robolectric.setupActivity(ScanCodeActivity.class);
		final ImageView code = (ImageView) activity.findViewById(R.id.qrcode);
		waitFor(() -> code.getDrawable() != null);
		assertEquals("清泉洗车店", ((TextView) activity.findViewById(R.id.qrname)).getText().toString());
		JSONObject order = backend.list("orderNumbers").getJSONObject(0);
		assertEquals("1", order.getString("storeId"));
		assertEquals(order.getString("orderNumber"), qrText(code));

		String server = ConectionURL.urlStr;
		ConectionURL.urlStr = "127.0.0.1:1/Forrest_H";
		try {
			Robolectric.setupActivity(ScanCodeActivity.class);
			waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			ConectionURL.urlStr = server;
		}
	}

	@Test
	public void queueExplanationClosesByItself() throws Exception {
		final QueuExplainActivity activity = Robolectric.setupActivity(QueuExplainActivity.class);
		assertTrue(activity.findViewById(R.id.queue_explain_gif).isShown());
		waitFor(() -> activity.isFinishing());
	}
}
