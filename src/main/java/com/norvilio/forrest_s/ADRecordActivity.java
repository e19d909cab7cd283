/*
 * Shows a store's advertising history: a grid of four category count tiles above a month-grouped
 * timeline list of that category's ads. Tapping a tile resets the month grouping, stores the tab
 * index and reloads page 1 for that category. Pull-to-refresh reloads page 1 and load-more fetches
 * the next page. Both run dataRefresh on a worker thread, which posts an integer result code
 * through handler; send applies those codes to the adapters and refresh indicators. setTabMsg
 * separately fetches the four counts once at startup.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.ADRecordGridAdapter;
import com.norvilio.forrest_s.adapter.ADRecordListAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.ADRecordInfo;
import com.norvilio.forrest_s.entity.ADTimeLineInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.AsynImageLoader;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.DateString;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.RefreshLayout;
import com.norvilio.forrest_s.view.ZoomImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both refresh callbacks so the RefreshLayout drives dataRefresh for the tab held in
 * currentState.
 */
@SuppressLint("NewApi")
public class ADRecordActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,RefreshLayout.OnLoadListener{

	private TextView title;
	private GridView gridView;
	private ListView listView;
	private View header;
	
	private RefreshLayout refresh;
	/**
	 * Result codes posted by the worker threads and dispatched in send; REFRESH_COMPLETE and
	 * LOAD_COMPLETE also serve as the flag telling dataRefresh whether to reload page 1 or fetch
	 * the next page.
	 */
	private static final int REFRESH_COMPLETE = 1; 
	private static final int REFRESH_FAILE = 2; 
	private static final int LOAD_COMPLETE = 7; 
	private static final int LOAD_FAILE = 8; 
	private static final int NO_DATA = 9; 
	private static final int NET_ERROR = 10; 
	/**
	 * Title texts indexed by tab position, read by activityState when a tile is chosen.
	 */
	ArrayList<String> lists;
	private ArrayList<ADRecordInfo> listG;
	/**
	 * Backing list for the timeline adapter: cleared on a successful refresh and appended to on
	 * load-more, so it holds every page loaded since the last refresh.
	 */
	private ArrayList<ADTimeLineInfo> listL;
	private ArrayList<ADTimeLineInfo> timeLineInfos;
	private ADRecordGridAdapter adapterG;
	private ADRecordListAdapter adapterL;
	private String urlString;
	
	/**
	 * Page size sent to the server and used to compute totalPages.
	 */
	private int rows = 5;
	private int totalPages = 1;
	private int currentPage = 1;
	/**
	 * oldTime keeps the label of the last entry that showed a month header, and it carries over
	 * between setMonth calls. It is cleared only when a grid tile is tapped, so a new category
	 * starts its grouping from scratch.
	 */
	private String showTime = "";
	private String oldTime = "";
	private String currentYear;
	/**
	 * Calendar fixed to GMT+8; only its year is read, to decide whether a list entry needs the
	 * year in its label.
	 */
	private Calendar c;
	/**
	 * Index of the selected category tab (0 to 3), reused by onRefresh and onLoad.
	 */
	private int currentState = 0;
	
	public View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
				case R.id.ad_record_back:
	                    ADRecordActivity.this.finish();
	                break;
				}
		}
	};
	
	@Override
	public void send(int command, Object obj) {
		super.send(command, obj);
		switch (command) {
		case REFRESH_COMPLETE:
			adapterL.setList(setMonth(listL));
			refresh.setRefreshing(false);
			adapterL.notifyDataSetChanged();
			// toast提示用户刷新结束
			ToastUtil.show(getApplicationContext(), "数据刷新成功");
			break;

		case REFRESH_FAILE:
			refresh.setRefreshing(false);
			// toast提示用户刷新失败
			ToastUtil.show(getApplicationContext(), "服务器异常，数据加载失败");
			break;
			
		case LOAD_COMPLETE:
			// 隐藏加载条
			refresh.setLoading(false);
			// UI显示加载结果
			adapterL.setList(setMonth(listL));
			adapterL.notifyDataSetChanged();
			// toast提示用户加载完成
			ToastUtil.show(getApplicationContext(), "加载数据成功");
			break;
			
		case LOAD_FAILE:
			// toast提示用户加载失败
			refresh.setLoading(false);
			ToastUtil.show(getApplicationContext(), "没有更多的数据加载");
			break;
		case NO_DATA:
			refresh.setRefreshing(false);
			refresh.setLoading(false);
			// toast提示用户暂无数据
			ToastUtil.show(getApplicationContext(), "暂无数据");
			adapterL.clear();
			adapterL.notifyDataSetChanged();
			break;
		// Posted by setTabMsg after it has replaced the grid's counts.
		case 11:
			// 统计信息已更新
			adapterG.notifyDataSetChanged();
			break;
		case NET_ERROR:
			refresh.setRefreshing(false);
			refresh.setLoading(false);
			// toast提示用户连接异常
			ToastUtil.show(getApplicationContext(), "连接异常");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adrecord);
		setActionBarColor(this.getResources().getColor(R.color.nomal_yellow));
		
		// currentYear must be set before any setMonth call, since the labels compare each entry's
		// year against it.
		c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		currentYear = String.valueOf(c.get(Calendar.YEAR));
		
		
		ImageView back = (ImageView) findViewById(R.id.ad_record_back);
		title = (TextView) findViewById(R.id.ad_record_title);
		timeLineInfos = new ArrayList<ADTimeLineInfo>();
		title.setText("红包广告");
		lists = new ArrayList<String>();
		lists.add("红包广告");
		lists.add("免费广告");
		lists.add("竞价广告");
		lists.add("答题广告");
		lists.add("所有广告");
		
		back.setOnClickListener(listener);
		title.setOnClickListener(listener);
		
		// Inflated header added to the list; it takes list position 0, which shifts every data row
		// by one in the item click handler.
		header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.header, null);
		
		refresh = (RefreshLayout) findViewById(R.id.queue_refresh);
		refresh.setOnRefreshListener(this);// 设置下拉刷新监听器
		refresh.setOnLoadListener(this);
		refresh.setColorSchemeColors(0xff4eb7e7,0xff4098c0,0x774eb7e7,0xff4098c0);// 设置下拉刷新进度条颜色
		
		gridView = (GridView) findViewById(R.id.ad_record_gird);
		listView = (ListView) findViewById(R.id.ad_record_list);
		listView.addHeaderView(header);//添加头布局
		
		listG = new ArrayList<ADRecordInfo>();
		listL = new ArrayList<ADTimeLineInfo>();
		
		//适配
		listG.add(new ADRecordInfo("0","","红包广告数"));
		listG.add(new ADRecordInfo("0","","免费发布数"));
		listG.add(new ADRecordInfo("0","","竞拍广告数"));
		listG.add(new ADRecordInfo("0","","答题广告数"));
		adapterG = new ADRecordGridAdapter(ADRecordActivity.this);
		adapterG.addList(listG);
		gridView.setAdapter(adapterG);
		
		//监听
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				oldTime = "";
				currentState = position;
				activityState(position);
			}
		});
		
		listL.addAll(timeLineInfos);
		
		adapterL = new ADRecordListAdapter(ADRecordActivity.this);
		adapterL.addList(listL);
		setMonth(listL);
		listView.setAdapter(adapterL);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the header, so only positions 1 to getCount() map to adapter rows
				// at position-1.
				if (position < 1 || position > adapterL.getCount()) {
					return;
				}
				// Highlights the tapped row; activityState clears this with -1 whenever the
				// category changes.
				adapterL.checkedPosition = position-1;
				adapterL.notifyDataSetChanged();
				// Red-envelope rows only get the highlight. Other rows build an image URL from the
				// base image path, a category folder, storeID and the row's detail (the photo name
				// stored by dataRefresh).
				if (!"红包广告".equals(adapterL.getItem(position-1).getType())) {
					final ZoomImageView imageView = new ZoomImageView(ADRecordActivity.this.getApplicationContext(), null);
					String adType = adapterL.getItem(position-1).getType();
					boolean isShow = true;
					AsynImageLoader asynImageLoader = AsynImageLoader.getInstance();
					if (adType == "免费广告") {
						if (asynImageLoader.loadImageAsyn(ConectionURL.HTTP+ConectionURL.imageLoadUrlStr + "/advertising/"
								+ storeID + "/" + adapterL.getItem(position-1).getDetail(), null) == null) {
							isShow = false;
						}else {
							imageView.setImage(
									asynImageLoader.loadImageAsyn(ConectionURL.HTTP+ConectionURL.imageLoadUrlStr + "/advertising/"
											+ storeID + "/" + adapterL.getItem(position-1).getDetail(), null));
						}
					}
					if (adType == "竞价广告") {
						if (asynImageLoader.loadImageAsyn(ConectionURL.HTTP+ConectionURL.imageLoadUrlStr + "/bidAd/"
								+ storeID + "/" + adapterL.getItem(position-1).getDetail(), null) == null) {
							isShow = false;
						}else {
							imageView.setImage(
									asynImageLoader.loadImageAsyn(ConectionURL.HTTP+ConectionURL.imageLoadUrlStr + "/bidAd/"
											+ storeID + "/" + adapterL.getItem(position-1).getDetail(), null));
						}
					}
					if(adType == "答题广告"){
						if (asynImageLoader.loadImageAsyn(ConectionURL.HTTP+ConectionURL.imageLoadUrlStr + "/question/"
								+ storeID + "/" + adapterL.getItem(position-1).getDetail(), null) == null) {
							isShow = false;
						}else {
							imageView.setImage(
									asynImageLoader.loadImageAsyn(ConectionURL.HTTP+ConectionURL.imageLoadUrlStr + "/question/"
											+ storeID + "/" + adapterL.getItem(position-1).getDetail(), null));
						}
					}
					AlertDialog.Builder dialog = new AlertDialog.Builder(ADRecordActivity.this, AlertDialog.THEME_HOLO_LIGHT);
					dialog.setView(imageView);
					dialog.setPositiveButton("确定", null);
					// isShow becomes false when the loader returns no image for the URL, and the
					// user is then told the image is still loading instead of getting an empty
					// dialog.
					if (isShow) {
						dialog.show();
					} else {
						ToastUtil.show(ADRecordActivity.this.getApplicationContext(), "图片正在加载中...");
					}
				}
			}
			
		});
		// Loads the first tab's timeline and fetches the tile counts at startup.
		activityState(0);
		setTabMsg();
	}
	
	
	/**
	 * Marks, in place, which entries start a new month group and returns the same list. Entries in
	 * the current year get a label like "3月"; older ones get the year, a newline, then the month.
	 * For example, two consecutive entries from month 3 of the current year: the first differs
	 * from oldTime, so it gets "3月" with show true, and the second matches, so it gets show false.
	 */
	private List<ADTimeLineInfo> setMonth(List<ADTimeLineInfo> list) {
		for (int i = 0; i < list.size(); i++) {
			String timeStr = list.get(i).getTime();
			LogUtils.d(timeStr);
			String mYear = DateString.getYearByString(timeStr);
			String mMonth = DateString.getMonthByString(timeStr);
			// 判断年份月份是不是一样
			//在同一年
			if (DateString.isAsLongAs(currentYear, mYear)) {
				showTime = mMonth + "月";

			} else if (!DateString.isAsLongAs(currentYear, mYear)) {

				showTime = mYear + "年" + "\n" + mMonth + "月";
			}
			
			if (!oldTime.equals(showTime)) {
					oldTime = showTime;
					list.get(i).setShowTime(showTime);
					list.get(i).setShow(true);
				}else {
					list.get(i).setShow(false);

				}
			
		}
		return list;

	}
	
	//状态切换
	public void activityState(int position){
		adapterL.checkedPosition = -1;//取消黄色框
		dataRefresh(REFRESH_COMPLETE,position);
		adapterG.selectePosition = position;
		title.setText(lists.get(position));
		adapterG.notifyDataSetChanged();//颜色
	}

	@Override
	public void onLoad() {
		dataRefresh(LOAD_COMPLETE,currentState);
	}

	@Override
	public void onRefresh() {
		dataRefresh(REFRESH_COMPLETE,currentState);	
	}
	
	/**
	 * Worker that posts the request for the chosen category and fills listL. The state index picks
	 * both the query path and the type name stamped on each entry.
	 */
	private void dataRefresh(final int flag,final int state) {
		new Thread(new Runnable() {
			public void run() {
				String stateName = null;
				switch (state) {
				case 0:
					stateName = "红包广告";
					urlString = ConectionURL.redQueryPath;
					break;
				case 1:
					stateName = "免费广告";
					urlString = ConectionURL.freeADQueryPath;
					break;
				case 2:
					stateName = "竞价广告";
					urlString = ConectionURL.biddingQueryPath;
					break;
				case 3:
					stateName = "答题广告";
					urlString = ConectionURL.answerQueryPath;
					break;
				}
				LogUtils.d(urlString);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("storeIds",
						PreferenceUtils.getPrefString(getApplicationContext(), "storeID", ""));
				//每页的数目
				params.put("rows", rows);
				//第几页
				if (flag == REFRESH_COMPLETE) {
					params.put("page", 1);
					currentPage = 1;
				}else{
					params.put("page", currentPage+1);
					currentPage = currentPage+1;
				}
				//安全秘钥
				params.put("str", CHECKKEY);
				try {
					String str = UploadUtil.post(ConectionURL.HTTP+ConectionURL.urlStr+urlString, params,null);
					JSONObject json = new JSONObject(str);
					LogUtils.d(str);
					// A state of "1" means success, "-1" means no records, and any other value is
					// treated as a server failure.
					if (json.getString("state").equals("1")) {
						// Rounds up to whole pages, for example a total of 12 with rows 5 gives
						// 12/5 + 1 = 3 pages.
						if (json.getInt("total")%rows == 0) {
							totalPages = json.getInt("total")/rows;
						} else {
							totalPages = json.getInt("total")/rows + 1;
						}
						
						if (flag == REFRESH_COMPLETE) {
							// Cleared only after a successful response, so a failed refresh leaves
							// the old entries on screen.
							listL.clear();
						}
								
						// The rows field arrives as a DES-encrypted string that decrypts to the
						// JSON array of records.
						JSONArray array = new JSONArray(DESHelper.getInstense().decrypt(json.getString("rows")));// 从服务器获取解密数组
						LogUtils.d(DESHelper.getInstense().decrypt(json.getString("rows")));
						for (int i = 0; i < array.length(); i++) {
							ADTimeLineInfo timeLine = new ADTimeLineInfo();
							JSONObject object = array.getJSONObject(i);
							timeLine.setType(stateName);
							
							// Each category uses different JSON keys. Red envelopes keep a summary
							// text as the detail, while the others keep the photo name that the
							// item click later turns into an image URL.
							switch (state) {
							case 0:
								timeLine.setTime(object.getString("time"));
								timeLine.setOutline(object.getString("area"));
								// The issued count adds the remaining and claimed numbers, for
								// example num 3 and userNum 2 give "共发放5份" with "已领取2份".
								timeLine.setDetail("共发放" + (object.getInt("num")+object.getInt("userNum")) + "份\n共"
										+ object.getString("sum_money") + "积分\n已领取"  + object.getInt("userNum")  + "份");
								break;
							case 1:
								timeLine.setTime(object.getString("times"));
								timeLine.setOutline(object.getString("title"));
								timeLine.setDetail(object.getString("photo"));
								break;
							case 2:
								timeLine.setTime(object.getString("times"));
								timeLine.setOutline(object.getString("page")+"/"+ object.getString("areas"));
								timeLine.setDetail(object.getString("photo"));
								break;
							case 3:
								timeLine.setTime(object.getString("times"));
								timeLine.setOutline(object.getString("title"));
								timeLine.setDetail(object.getString("photo"));
								break;
							}
							listL.add(timeLine);// 数组加进去
						}
						if (flag == REFRESH_COMPLETE) {
							handler.sendEmptyMessage(REFRESH_COMPLETE);
						}else{
							handler.sendEmptyMessage(LOAD_COMPLETE);
						}
					} else if ("-1".equals(json.getString("state"))){
						// 没有数据
						if (flag == REFRESH_COMPLETE) {
							handler.sendEmptyMessage(NO_DATA);
						} else {
							// 当前页码-1
							currentPage--;
							handler.sendEmptyMessage(LOAD_FAILE);
						}

					}else{   
							if(flag == REFRESH_COMPLETE) {
								handler.sendEmptyMessage(REFRESH_FAILE);
							} else {
									//当前页码-1
								currentPage--; 
								handler.sendEmptyMessage(LOAD_FAILE);
							}
							 
					}
				} catch (IOException e) {
					// A network failure undoes the page step for load-more and stops both refresh
					// indicators through NET_ERROR.
					if (flag != REFRESH_COMPLETE) {
						currentPage--;
					}
					handler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
				} catch (JSONException e) {
					if (flag == REFRESH_COMPLETE) {
						handler.sendEmptyMessage(REFRESH_FAILE);
					} else {
						currentPage--;
						handler.sendEmptyMessage(LOAD_FAILE);
					}
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	//获取统计信息
	private void setTabMsg() {		
		new Thread(new Runnable() {
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("storeIds",PreferenceUtils.getPrefString(getApplicationContext(),"storeID", ""));
				params.put("str", CHECKKEY);
				try {
					String str = UploadUtil.post(ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.biddingCountPath, params, null);
					JSONObject json = new JSONObject(str);
					LogUtils.d(str);
						listG.clear();
						listG.add(new ADRecordInfo(json.getString("red_count"),"","红包广告数"));
						listG.add(new ADRecordInfo(json.getString("adv_count"),"","免费发布数"));
						listG.add(new ADRecordInfo(json.getString("bid_count"),"","竞拍广告数"));
						listG.add(new ADRecordInfo(json.getString("qu_count"),"","答题广告数"));
						adapterG.setList(listG);
						handler.sendEmptyMessage(11);
				} catch (IOException e) {
					handler.sendEmptyMessage(NET_ERROR);
					e.printStackTrace();
					} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}
	
}
