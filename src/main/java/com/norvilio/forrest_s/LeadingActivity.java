/*
 * Shows a four-image intro pager on first launch and, once the last page is reached, counts down
 * and opens the login screen. A preference flag records that the intro has been seen, and when
 * that flag is false the activity starts StartActivity at once. A Timer thread drives the
 * countdown and passes each tick to mHandler, which updates the skip text on the main thread. The
 * activity finishes itself whenever it is paused or stopped.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.norvilio.forrest_s.adapter.MyViewPagerAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class LeadingActivity extends BaseActivity {
	boolean isFirstStart = true;

	private ViewPager viewPager;
	private MyViewPagerAdapter adapter;
	private TextView skip;
	private Timer timer;
	int time = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag defaults to true, so a fresh install shows the intro. It is cleared only when
		// the countdown finishes.
		isFirstStart = PreferenceUtils.getPrefBoolean(getApplicationContext(),
				"leadingIsFirstStart", true);
		Log.d("vivi", isFirstStart+"");
		if (!isFirstStart) {
			startActivity(new Intent(LeadingActivity.this, StartActivity.class));
		}
		setActionBarColor(0);
		setContentView(R.layout.activity_leading);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		skip = (TextView) findViewById(R.id.skip);
		adapter = new MyViewPagerAdapter(LeadingActivity.this);
		viewPager.setAdapter(adapter);
		ImageView im1 = new ImageView(this);
		im1.setScaleType(ImageView.ScaleType.FIT_XY);
		im1.setImageResource(R.drawable.leading1);
		adapter.addView(im1);
		ImageView im2 = new ImageView(this);
		im2.setScaleType(ImageView.ScaleType.FIT_XY);
		im2.setImageResource(R.drawable.leading2);
		adapter.addView(im2);
		ImageView im3 = new ImageView(this);
		im3.setScaleType(ImageView.ScaleType.FIT_XY);
		im3.setImageResource(R.drawable.leading3);
		adapter.addView(im3);
		ImageView im4 = new ImageView(this);
		im4.setScaleType(ImageView.ScaleType.FIT_XY);
		im4.setImageResource(R.drawable.leading4);
		adapter.addView(im4);
		adapter.notifyDataSetChanged();
		timer = new Timer();
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				LogUtils.d(position + "");
				// Index 3 is the fourth and last image. The visibility check stops the countdown
				// from being scheduled a second time when the user swipes away and comes back.
				if (position == 3 && skip.getVisibility() != View.VISIBLE) {
					skip.setVisibility(View.VISIBLE);
					// The first tick comes after 1 s and the rest every second. With time starting
					// at 3, ticks one to three send message 1 and count down to 0. Tick four
					// cancels the timer and sends message 2, so login opens about four seconds
					// after the last page is reached.
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							if (time == 0) {
								timer.cancel();
								mHandler.sendEmptyMessage(2);
							} else {
								mHandler.sendEmptyMessage(1);
								time--;
							}

						}
					}, 1000, 1000);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// time is read when the main thread handles the message. That can happen after the
				// timer thread has already decremented it.
				skip.setText(time + "秒后进入应用 >");
				break;
			case 2:
				// Clearing the flag here makes later launches skip the intro.
				PreferenceUtils.setPrefBoolean(getApplicationContext(), "leadingIsFirstStart", false);
				startActivity(new Intent(LeadingActivity.this,LoginActivity.class));
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		// Because finish runs on every pause, starting StartActivity or LoginActivity, or leaving
		// the app, ends this screen rather than leaving it on the back stack.
		finish();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}

	@Override
	protected void onDestroy() {
		// timer is always created in onCreate, and cancelling a Timer that is already cancelled is
		// allowed, so this also runs cleanly after the countdown has ended.
		timer.cancel();
		super.onDestroy();
	}


}
