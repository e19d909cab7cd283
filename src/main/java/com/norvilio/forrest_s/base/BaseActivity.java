/*
 * Base screen that, on creation, gets the notification manager and restores the phone number and
 * store ID from preferences by decrypting them into static fields. It also adds itself to a shared
 * list of open screens, creates a HandlerUtils that routes messages to send, tints the status bar
 * orange and registers a connectivity receiver. onDestroy removes the list entry and unregisters
 * the receiver. Notifications are built by initNotify and reused by the show methods, so
 * initNotify must run first. The title bar helpers need the layout to contain titleBarView1.
 */
package com.norvilio.forrest_s.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.interfaces.HandlerAndActivityInterface;
import com.norvilio.forrest_s.net.NetState;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.TitleBarView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

@SuppressLint("NewApi")
/**
 * BaseActivity类
 */
public class BaseActivity extends Activity implements
		HandlerAndActivityInterface {
	protected HandlerUtils handler;
	/**
	 * Every instance is added in onCreate and removed in onDestroy, which lets finishAll close all
	 * open screens.
	 */
	private static ArrayList<Activity> activities = new ArrayList<Activity>();
	/**
	 * Message code that send turns into a toast of the message object's text.
	 */
	public static final int TOASTKEY = 1000;
	public static final String CHECKKEY = "+XK89H2d9dJqqmffUsUmeTulKOZOV4SOzgpre0ZPthQFXzvIO5347g==";
	public static final double POINTPERCENTAGE = 100d;	
	public static String phoneNumber;//电话号
	/**
	 * Static, so values restored by one screen are seen by all of them; each keeps its old value
	 * when its stored preference is empty.
	 */
	public static String storeID;
	public static void finishAll() {
		for (int i = 0; i < activities.size(); i++) {
			activities.get(i).finish();
		}
	}

	public NetState receiver;

	SystemBarTintManager tintManager;

	/**
	 * Builds a vibrating notification with the app logo whose tap target is an empty intent; the
	 * later show calls replace only its title, text and ticker.
	 */
	public void initNotify(String title, String content, String ticker) {
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(title).setContentText(content)
				.setContentIntent(getDefalutIntent(Notification.FLAG_AUTO_CANCEL))
				.setTicker(ticker).setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_DEFAULT).setOngoing(false)
				.setDefaults(Notification.DEFAULT_VIBRATE).setSmallIcon(R.drawable.startlogo);
	}

	public void showNotify(String title, String content, String ticker, int voice) {
		mBuilder.setContentTitle(title).setContentText(content).setTicker(ticker);
		// The fixed notifyId of 100 makes each notification replace the previous one; a voice of
		// -1 means no sound.
		mNotificationManager.notify(notifyId, mBuilder.build());
		if (voice != -1) {
			playSound(voice);
		}
	}

	public void showIntentActivityNotify(String title, String content,
			String ticker, int voice, Class<?> cls) {

		mBuilder.setAutoCancel(true).setContentTitle(title)
				.setContentText(content).setTicker(ticker);

		Intent resultIntent = new Intent(this, cls);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for the same target
		// screen, and SINGLE_TOP reuses that screen when it is already on top.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(notifyId, mBuilder.build());
		if (voice != -1) {
			playSound(voice);
		}
	}

	public void playSound(int id) {
		String uriStr = "android.resource://" + this.getPackageName() + "/" + id;
		Uri uri = Uri.parse(uriStr);
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
		ringtone.play();
	}

	public NotificationCompat.Builder mBuilder;
	public NotificationManager mNotificationManager;
	public int notifyId = 100;

	private void initService() {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	//取消该通知
	public void clearNotify(int notifyId) {
		// The parameter hides the field, so any id can be cancelled, not only the current
		// notifyId.
		mNotificationManager.cancel(notifyId);
	}

	public void clearAllNotify() {
		mNotificationManager.cancelAll();
	}

	public PendingIntent getDefalutIntent(int flags) {
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, new Intent(), flags);
		return pendingIntent;
	}
	/*
	 * Add receiver to detect signal
	 */
	public void startNetStateReceiver() {
		// The receiver is created once and reused. After registering, it is called directly with a
		// null intent so the current network state is handled straight away, not only on the next
		// change.
		if (receiver == null) {
			receiver = new NetState();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, filter);
		receiver.onReceive(this, null);
	}

	/*
	 * get account type.
	 */
	public int getAccoutType() {
		// Returns 0 when no account type has been stored.
		int accountType = PreferenceUtils.getPrefInt(getApplicationContext(),"accountType", 0);
		return accountType;
	}

	@SuppressWarnings("static-access")
	private void setTranslucentStatus() {
		// The translucent status flag is applied only from KitKat on. The tint manager is created
		// either way, and setActionBarColor relies on that.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}

		tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.orange);
	}

	public void setActionBarColor(int color) {
		tintManager.setStatusBarTintColor(color);
	}

	public void setTite(String titleName) {
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBarView1);
		titleBarView.setTitle(titleName);
	}

	public void initTitleBar(int imageLeftID, String titleName, int imageRightID, View.OnClickListener listener) {
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBarView1);
		titleBarView.initTitleBar(imageLeftID, titleName, imageRightID, listener);
	}

	public void initTitleBar(int imageLeftID, String titleName, int imageRightID, int backgroundID, View.OnClickListener listener) {
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBarView1);
		titleBarView.setBackground(backgroundID);
		titleBarView.initTitleBar(imageLeftID, titleName, imageRightID, listener);
	}
	
	public void setImageRight(int imgID) {
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBarView1);
		titleBarView.setImageRight(imgID);
	}

	public void setTitleBarColor(int color) {
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBarView1);
		titleBarView.setBackgroundColor(color);
	}

	public void startTo(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	public void initHandler() {
		if (handler == null) {
			handler = new HandlerUtils(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager is fetched first so the notification helpers work from any later step.
		initService();
		// Stored values are encrypted. Only non-empty entries are decrypted, and a failed decode
		// leaves the previous static value.
		if(!"".equals(PreferenceUtils.getPrefString(getApplicationContext(), "userName", ""))){
			try {
				phoneNumber = DESHelper.getInstense().decrypt(PreferenceUtils.getPrefString(getApplicationContext(), "userName", ""));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if(!"".equals(PreferenceUtils.getPrefString(getApplicationContext(), "storeID", ""))){
			try {
				storeID = DESHelper.getInstense().decrypt(PreferenceUtils.getPrefString(getApplicationContext(), "storeID", ""));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		activities.add(this);
		initHandler();
		setTranslucentStatus();
		// This registration pairs with the unregisterReceiver call in onDestroy.
		startNetStateReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		activities.remove(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void send(int key, final Object object) {
		// runOnUiThread lets HandlerUtils or any background thread ask for a toast; keys other
		// than TOASTKEY are ignored.
		switch (key) {
		case TOASTKEY:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastUtil.show(getApplicationContext(), object.toString());
				}
			});

			break;
		default:
			break;
		}

	}

}
