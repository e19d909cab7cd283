// Stand-in for the payment provider's SDK (the recharge payment). It takes no money and reaches no
// provider: every payment answers "not paid". Only a test's own call, answerNextPaymentPaidForTest(),
// makes the next payment answer "paid".
package pay;

import android.os.Handler;
import android.os.Looper;

public class PaymentClient {

	/** the payment went through */
	public static final int RESULT_PAID = 0;
	/** the payment did not go through */
	public static final int RESULT_NOT_PAID = -1;

	public static final String CHANNEL_WECHAT = "wechat";
	public static final String CHANNEL_ALIPAY = "alipay";

	/** The provider's answer, on the main thread. */
	public interface PayCallback {
		void onPayResult(int result);
	}

	private static volatile boolean nextPaid = false;

	/** For tests only: the next payment answers RESULT_PAID (once). */
	public static void answerNextPaymentPaidForTest() {
		nextPaid = true;
	}

	/** Pays amount (yuan) through channel for account; the answer comes to callback. */
	public static void pay(String channel, String account, String amount, final PayCallback callback) {
		final int result = nextPaid ? RESULT_PAID : RESULT_NOT_PAID;
		nextPaid = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onPayResult(result);
			}
		});
	}
}
