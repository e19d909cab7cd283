/*
 * Runs a bidding screen for eight fixed ad pages. Tab labels and end times come from the cached
 * "BiddingIssue" preference. Choosing a tab starts currentPageQuery on a worker thread; it asks
 * isCurrentBidable for the bid id, fetches and decrypts that page's bid rows, builds a
 * BiddingTabInfo and hands it to mHandler so setView runs on the UI thread. A bid goes through
 * showBidding (range and floor checks), then a PayDialog password check, then bidding() on a
 * worker thread, whose server state codes come back to mHandler as message codes. isInTime,
 * currentMoney and cPage are written by worker threads and read on the UI thread.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.BiddingAdapterL;
import com.norvilio.forrest_s.adapter.BiddingAdapterT;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.BiddingListInfo;
import com.norvilio.forrest_s.entity.BiddingTabInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.DateString;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.HorizontalListView;
import com.norvilio.forrest_s.view.PayDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class BiddingADActivity extends BaseActivity implements
		GestureDetector.OnGestureListener {
	private ImageView state;
	private HorizontalListView listViewT;
	private HorizontalListView listViewL;
	private BiddingAdapterL adapterL;
	private BiddingAdapterT adapterT;
	private TextView rules;
	private Button bidsNow;
	private TextView currentOffer;
	private TextView bidsNumber;
	private TextView priceRange;
	private ProgressDialog mProgressDialog;
	private PayDialog payDialog;
	// One-based page number of the selected tab. mHandler reuses it to reload the same page after
	// a bid succeeds.
	private int cPage = 1;
	// Holds the bid id from isCurrentBidable, or -1 when the page cannot be bid on.
	// currentPageQuery also forces it to -1 once a row reaches 500. The bid button checks it, and
	// bidding() sends it as bidId.
	private int isInTime;
	// The top row's money divided by 100, or 0 when there are no rows or the query failed.
	// showBidding requires a new bid to be strictly above it.
	private int currentMoney;
	// Built while the activity is constructed on the main thread, so handleMessage runs on the UI
	// thread. Worker threads use the message codes below to change views.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Code 1 is always the first message bidding() sends, so cases 2, 3, 4, 7, 8 and 9
				// can dismiss this dialog.
				mProgressDialog = new ProgressDialog(BiddingADActivity.this,
						ProgressDialog.THEME_HOLO_LIGHT);
				mProgressDialog.setProgress(0);
				mProgressDialog.setMessage("数据提交中，请勿关闭当前页面");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				break;
			case 2:
				mProgressDialog.dismiss();
				// Reloads the selected page so the new top offer and bidder count show up.
				currentPageQuery(cPage);
				ToastUtil.show(getApplicationContext(), "发送成功");
				break;
			case 3:
				ToastUtil.show(getApplicationContext(), "服务器异常");
				mProgressDialog.dismiss();
				break;
			case 4:
				mProgressDialog.dismiss();
				// Code 4 is sent when the bid server returns state "2"; the positive button opens
				// GoRechargeActivity.
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						BiddingADActivity.this,
						ProgressDialog.THEME_HOLO_LIGHT);
				dialog.setTitle("  ");
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setMessage("您的账户余额不足，马上充值？");
				dialog.setPositiveButton("去充值", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startTo(GoRechargeActivity.class);
					}
				});
				dialog.setNegativeButton("取消", null);
				dialog.show();
				break;
			case 5:
				finish();
				break;
			case 6:
				// Code 6 carries a BiddingTabInfo that currentPageQuery built off the UI thread.
				setView((BiddingTabInfo) msg.obj);
				break;
			case 7:
				mProgressDialog.dismiss();
				ToastUtil.show(getApplicationContext(), "出价异常，竞价失败");
				break;
			case 8:
				mProgressDialog.dismiss();
				// arg1 is the server's one-based page, so subtracting 1 gives the tab index. For
				// example, page 3 reads item 2, whose element [0] is the label "首页第三页".
				ToastUtil.show(
						getApplicationContext(),
						"您已在"
								+ ((String[]) adapterT.getItem(msg.arg1 - 1))[0]
								+ "参与竞拍，请勿重复竞拍");
				break;
			case 9:
				mProgressDialog.dismiss();
				ToastUtil.show(getApplicationContext(), "竞价失败，请检查您的网络");
				break;
			case 10:
				// Code 10 carries the amount string that showBidding validated. The dialog shows
				// it with two decimals, so "150" becomes "￥150.00", while bidding() receives the
				// raw string.
				final String payMoney = msg.obj.toString();
				payDialog = new PayDialog(BiddingADActivity.this,
						R.style.ThemeTransparent, "竞价广告", "￥"
								+ new DecimalFormat("#0.00").format(Double
										.valueOf(msg.obj.toString())),
						new PayDialog.OnPayDialogListener() {
							@Override
							public void back(String password) {
								// For checkPayPassword, 1 places the bid and closes the dialog. 0
								// and 2 show an error and leave the dialog open for another try.
								// -1 closes it and offers PassWord_Pay_Reset_Activity.
								switch (payDialog.checkPayPassword(password)) {
								case 0:
									ToastUtil.show(getApplicationContext(),
											"服务器内部错误");
									break;
								case 1:
									bidding(payMoney);
									payDialog.dismiss();
									break;
								case 2:
									ToastUtil.show(getApplicationContext(),
											"密码错误");
									break;
								case -1:
									ToastUtil.show(getApplicationContext(),
											"没有设置支付密码");
									payDialog.dismiss();
									AlertDialog.Builder dialog = new AlertDialog.Builder(
											BiddingADActivity.this,
											ProgressDialog.THEME_HOLO_LIGHT);
									dialog.setMessage("您还没有设置支付密码，请先设置支付密码。");
									dialog.setPositiveButton("马上设置",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													startTo(PassWord_Pay_Reset_Activity.class);
												}
											});
									dialog.setNegativeButton("取消", null);
									dialog.show();
									break;
								default:
									break;
								}
							}
						});
				payDialog.show();
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.biddingAD_back:
				finish();
				break;
			case R.id.bidding_bidsNow:
				// isInTime is -1 when the page is outside its bidding window, is not open, or
				// already reached 500.
				if (isInTime == -1) {
					ToastUtil.show(getApplicationContext(), "当前广告位不能竞价");
				} else {
					showBidding();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bidding_ad);
		adapterL = new BiddingAdapterL(BiddingADActivity.this);
		adapterT = new BiddingAdapterT(BiddingADActivity.this);
		initTab();
		initView();
	}

	// Shows a non-cancelable input dialog whose own cancel and confirm text views close it.
	private void showBidding() {
		View layout = LayoutInflater.from(this).inflate(
				R.layout.dialog_bidding, null);
		final EditText moneyE = (EditText) layout
				.findViewById(R.id.dialog_biddin_money);
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setView(layout);
		builder.setCancelable(false);
		final Dialog dialog = builder.show();
		TextView cancle = (TextView) layout
				.findViewById(R.id.dialog_biddin_cancle);
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView sure = (TextView) layout.findViewById(R.id.dialog_biddin_sure);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String money = moneyE.getText().toString().trim();
				if (money.length() != 0) {
					// Only whole amounts from 100 to 500 inclusive pass, matching the "100~500"
					// range shown on every tab.
					if (Integer.valueOf(money) > 500
							|| Integer.valueOf(money) < 100) {
						ToastUtil.show(getApplicationContext(), "请按价格区间出价");
					} else {
						// The bid must be strictly higher: with currentMoney 200, entering 200 is
						// rejected and 201 is accepted.
						if (Integer.valueOf(money) <= currentMoney) {
							ToastUtil.show(getApplicationContext(),
									"你的出价必须高于当前出价");
						} else {
							// The amount goes to mHandler as code 10, which opens the pay-password
							// dialog. This dialog is dismissed first.
							Message msg = new Message();
							msg.what = 10;
							msg.obj = money;
							mHandler.sendMessage(msg);
							dialog.dismiss();
						}
					}
				} else {
					ToastUtil.show(getApplicationContext(), "请输入竞拍价格");
				}

			}
		});
		// Waits 500 ms so the dialog is on screen before the soft keyboard is forced open for the
		// amount field.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) moneyE
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,
						InputMethodManager.SHOW_FORCED);
				moneyE.requestFocus();
			}
		}, 500);
	}

	// Called only on the UI thread through code 6. Every text comes from the BiddingTabInfo as
	// given.
	public void setView(BiddingTabInfo item) {
		currentOffer.setText("￥" + item.getCurrentOffer());
		bidsNumber.setText(item.getBidsNumber() + "人出价");
		priceRange.setText(item.getPriceRange());
		// State 0 hides the stamp, 1 shows the attending stamp, and any other value (2 when a bid
		// reached 500) shows the ended stamp.
		if (item.getState() == 0) {
			state.setVisibility(View.GONE);
		} else if (item.getState() == 1) {
			state.setImageResource(R.drawable.biddingad_yinzhang_attend);
			state.setVisibility(View.VISIBLE);
		} else {
			state.setImageResource(R.drawable.biddingad_yinzhang_end);
			state.setVisibility(View.VISIBLE);
		}
		adapterL.setList(item.getBiddingListInfos());
		// Scrolls back to the first bid so a page switch never leaves the old scroll position.
		listViewL.setSelection(0);
		adapterL.notifyDataSetChanged();
	}

	private void initView() {
		setActionBarColor(0x7000000);
		ImageView back = (ImageView) findViewById(R.id.biddingAD_back);
		back.setOnClickListener(listener);
		rules = (TextView) findViewById(R.id.bidding_rules);
		String html = "<p>1、您所出的价格不得低于低价或高于价格上限；<br>2、当出价达到价格上限或时间达到拍卖截止日时，拍卖结束；<br>3、拍卖结束后，广告归价高者所得；<br>4、当您出价后，系统将自动从您的账户内转出相应四五金额到您的竞拍账户中；<br>5、如果您想要买断当前页面，请联系客服；<br>6、若竞拍成功，系统过自动扣除您竞拍账户内的金额；若竞拍失败，系统将把您竞拍账户内的金额转回至您的账户内；</p>";
		rules.setText(Html.fromHtml(html));
		bidsNow = (Button) findViewById(R.id.bidding_bidsNow);
		bidsNow.setOnClickListener(listener);
		// Swaps the button's text color and background while pressed and restores them on up or
		// cancel. Returning false lets the click listener still fire.
		bidsNow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					bidsNow.setTextColor(Color.WHITE);
					bidsNow.setBackgroundResource(R.drawable.btn_publishactived);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					bidsNow.setBackgroundResource(R.drawable.btn_publish);
					bidsNow.setTextColor(getResources().getColor(
							R.color.nomal_yellow));
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					bidsNow.setBackgroundResource(R.drawable.btn_publish);
					bidsNow.setTextColor(getResources().getColor(
							R.color.nomal_yellow));
				}
				return false;
			}
		});

		currentOffer = (TextView) findViewById(R.id.bidding_currentlyOffer_text);
		bidsNumber = (TextView) findViewById(R.id.bidding_bidsNumber_text);
		priceRange = (TextView) findViewById(R.id.bidding_priceRange_text);
		state = (ImageView) findViewById(R.id.bidding_state);
		listViewT = (HorizontalListView) findViewById(R.id.biddingAD_listView);
		listViewL = (HorizontalListView) findViewById(R.id.biddingAD_listView_list);
		// Stops the enclosing ScrollView from taking touches, so horizontal drags reach the bid
		// list.
		listViewL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				ScrollView sv = (ScrollView) findViewById(R.id.bidding_sv);
				sv.requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		listViewL.setAdapter(adapterL);
		listViewT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tab positions are zero-based and pages are one-based, so position 0 queries page
				// 1. cPage is saved for the refresh after a bid.
				cPage = position + 1;
				adapterT.selectPosition = position;
				adapterT.notifyDataSetChanged();
				currentPageQuery(position + 1);
			}
		});
		listViewT.setAdapter(adapterT);
		// Loads page 1 at start, matching cPage's initial value.
		currentPageQuery(1);
	}

	// The gesture callbacks do nothing and return false.
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	// Runs network and parsing on a new thread each call. If a result arrives, it is delivered
	// only through code 6.
	private void currentPageQuery(final int page) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BiddingListInfo> biddingInfos = new ArrayList<BiddingListInfo>();
				try {
					// Must run before the request, because its id becomes the bidId parameter, and
					// -1 skips the network call.
					isInTime = isCurrentBidable(page);
					if (isInTime == -1) {
						// A placeholder tab with offer 0, no rows and state 0 shows when the page
						// cannot be bid on.
						BiddingTabInfo biddingTab = new BiddingTabInfo();
						biddingTab.setCurrentOffer("0");
						biddingTab.setBidsNumber("0");
						biddingTab.setPriceRange("100~500");
						biddingTab.setBiddingListInfos(biddingInfos);
						biddingTab.setState(0);
						Message msg = new Message();
						msg.what = 6;
						msg.obj = biddingTab;
						mHandler.sendMessage(msg);
					} else {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("bidId", isInTime);
						LogUtils.d("BiddingIssue"
								+ PreferenceUtils.getPrefString(
										getApplicationContext(),
										"BiddingIssue", ""));
						String result = UploadUtil.post(ConectionURL.HTTP
								+ ConectionURL.urlStr
								+ ConectionURL.biddingCurrentQueryPath, params,
								null);

						JSONObject json = new JSONObject(result);
						LogUtils.d("bidding" + result);
						// Reset first, so a failed state or an empty row array leaves the floor at
						// 0.
						currentMoney = 0;
						if ("1".equals(json.getString("state"))) {
							// "rows" holds a JSON array string encrypted with DESHelper, which
							// must be decrypted before parsing.
							JSONArray array = new JSONArray(DESHelper
									.getInstense().decrypt(
											json.getString("rows")));
							LogUtils.d("rows"
									+ DESHelper.getInstense().decrypt(
											json.getString("rows")));
							BiddingTabInfo biddingTab = new BiddingTabInfo();
							for (int i = 0; i < array.length(); i++) {
								BiddingListInfo bidInfo = new BiddingListInfo();
								JSONObject item = array.getJSONObject(i);
								// Row 0 is the current top offer, and money is stored at 100 times
								// the shown amount. For example, money 25000 gives currentMoney
								// 250 and shows "250". The bidder count is the row count.
								if (i == 0) {
									currentMoney = (item.getInt("money") / 100);
									biddingTab.setCurrentOffer((item
											.getInt("money") / 100)
											+ "");
									biddingTab.setBidsNumber(""
											+ array.length());
									biddingTab.setPriceRange("100~500");
									// The top row gets bids state 1 if it reached 500 and 2
									// otherwise. Every later row gets 3.
									if ((item.getDouble("money") / 100.0) >= 500.0) {
										bidInfo.setBidsState(1);
									} else {
										bidInfo.setBidsState(2);
									}
								} else {
									bidInfo.setBidsState(3);
								}
								// The tab becomes 1 when any row's storeId matches
								// BaseActivity.storeID, unless it is already 2. If row 0 is
								// someone else's, the state starts at 0. For example, rows (other,
								// mine) give 0 and then 1.
								if (biddingTab.getState() != 2 && BaseActivity.storeID.equals(item
										.getString("storeId"))) {
									biddingTab.setState(1);
								} else if (i == 0) {
									biddingTab.setState(0);
								}
								// A row at 500 or more closes the page: the bid button is blocked
								// and the state is set to 2, which later rows can no longer
								// change.
								if ((item.getDouble("money") / 100.0) >= 500.0) {
									isInTime = -1;
									biddingTab.setState(2);
								}
								bidInfo.setOffer((item.getInt("money") / 100)
										+ "");
								bidInfo.setUserName(item.getString("storeName"));
								bidInfo.setUserID(item.getString("storeId"));
								biddingInfos.add(bidInfo);
							}
							biddingTab.setBiddingListInfos(biddingInfos);
							Message msg = new Message();
							msg.what = 6;
							msg.obj = biddingTab;
							mHandler.sendMessage(msg);
						} else {
							BiddingTabInfo biddingTab = new BiddingTabInfo();
							biddingTab.setCurrentOffer("0");
							biddingTab.setBidsNumber("0");
							biddingTab.setPriceRange("100~500");
							biddingTab.setBiddingListInfos(biddingInfos);
							biddingTab.setState(0);
							Message msg = new Message();
							msg.what = 6;
							msg.obj = biddingTab;
							mHandler.sendMessage(msg);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 竞价
	 */
	private void bidding(final String money) {
		// Sends the bid on a new thread. Every path ends with exactly one mHandler code, which
		// dismisses the progress dialog.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mHandler.sendEmptyMessage(1);
					Map<String, Object> params = new HashMap<String, Object>();
					// The store id is read from the "storeID" preference, while currentPageQuery
					// compares rows against BaseActivity.storeID.
					params.put("storeIds", PreferenceUtils.getPrefString(
							getApplicationContext(), "storeID", ""));
					params.put("bidId", isInTime);
					// The amount is sent encrypted, as the string entered in showBidding.
					params.put("moneys", DESHelper.getInstense().encrypt(money));
					String result = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr + ConectionURL.biddingPath,
							params, null);
					JSONObject json = new JSONObject(result);
					LogUtils.d("bidding+++" + result);
					// Server states map to handler codes: "1" to 2 (success and refresh), "2" to 4
					// (balance), "-1" to 7, "3" to 8 with the page, and anything else to 3.
					if ("1".equals(json.getString("state"))) {
						mHandler.sendEmptyMessage(2);
					} else if ("2".equals(json.getString("state"))) {
						mHandler.sendEmptyMessage(4);
					} else if ("-1".equals(json.getString("state"))) {
						mHandler.sendEmptyMessage(7);
					} else if ("3".equals(json.getString("state"))) {
						Message msg = new Message();
						msg.what = 8;
						msg.arg1 = json.getInt("page");
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(3);
					}
				} catch (IOException e) {
					mHandler.sendEmptyMessage(9);
					e.printStackTrace();
				} catch (JSONException e) {
					mHandler.sendEmptyMessage(3);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 判断当前页面是否可竞拍
	 */
	private int isCurrentBidable(int page) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(PreferenceUtils.getPrefString(
					getApplicationContext(), "BiddingIssue", ""));
			JSONArray array;

			array = new JSONArray(DESHelper.getInstense().decrypt(
					jsonObject.getString("message")));
			String nowTime = jsonObject.getString("times");
			long times = DateString.getDate(nowTime);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// Pages are compared as strings, so page 3 matches only "3".
				if (object.getString("page").equals(page + "")) {
					if ("1".equals(object.getString("is_bad"))) {
						String endTime = object.getString("hiden");
						long endTimeMills = DateString.getDate(endTime);
						long oneDay = (long) 1000 * 60 * 60 * 24;
						// bidding is open from 7 days to 2 days before the end time
						if (endTimeMills <= (times + 7 * oneDay)
								&& endTimeMills >= (times + 2 * oneDay)) {
							return object.getInt("id");
						} else {
							return -1;
						}
					} else {
						return -1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return -1;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// Reached when no entry has the requested page number.
		return -1;
	}

	/**
	 * 初始化竞价tab
	 */
	private void initTab() {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(PreferenceUtils.getPrefString(
					getApplicationContext(), "BiddingIssue", ""));
			JSONArray array = new JSONArray(DESHelper.getInstense().decrypt(
					jsonObject.getString("message")));
			// There are always eight slots. If the array has fewer entries, the later tabs get a
			// null end time.
			String[] endTimes = new String[8];
			for (int i = 0; i < array.length(); i++) {
				endTimes[i] = array.getJSONObject(i).getString("hiden");
			}
				// The first four entries label the home pages and the next four the surprise
				// pages. Tab position plus one is the page number sent to currentPageQuery.
				adapterT.addData(new String[] { "首页第一页", endTimes[0] });
				adapterT.addData(new String[] { "首页第二页", endTimes[1] });
				adapterT.addData(new String[] { "首页第三页", endTimes[2] });
				adapterT.addData(new String[] { "首页第四页", endTimes[3] });
				adapterT.addData(new String[] { "惊喜第一页", endTimes[4] });
				adapterT.addData(new String[] { "惊喜第二页", endTimes[5] });
				adapterT.addData(new String[] { "惊喜第三页", endTimes[6] });
				adapterT.addData(new String[] { "惊喜第四页", endTimes[7] });
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
}
