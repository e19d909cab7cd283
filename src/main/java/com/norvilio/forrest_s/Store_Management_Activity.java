/*
 * Shows a store's management screen: store details and a photo grid read from preferences, a score
 * breakdown fetched from the server, and a sliding drawer listing customer reviews split into all,
 * good and bad tabs. Reviews are fetched page by page on background threads by dataRefresh, which
 * pull-to-refresh, load-more and tab clicks all trigger. Results are merged into one cached list
 * per tab on the UI thread and then reported through send, which points the adapter at the active
 * tab's list and stops the refresh indicators. Each tab keeps its own page counter, and tabState
 * decides which list and counter a request uses. Editing store info happens in another activity
 * started for a result, after which the details and photos are reloaded.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.StoreGridAdapter;
import com.norvilio.forrest_s.adapter.StoreListAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.StoreCommentInfo;
import com.norvilio.forrest_s.entity.StorePicInfo;
import com.norvilio.forrest_s.entity.StorePicSInfo;
import com.norvilio.forrest_s.net.Conection;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.ListUtil;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.SaveBitmap;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.AutoGridView;
import com.norvilio.forrest_s.view.RefreshLayout;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家管理
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class Store_Management_Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,RefreshLayout.OnLoadListener,AbsListView.OnScrollListener {
	
	
	// Photo entries decoded from the stored string in initInfo; each one becomes one grid cell.
	private List<StorePicSInfo> storeInfoList;
	AutoGridView  gridView;
	private StoreGridAdapter adapter;
	private StoreListAdapter adapterL;
	private RatingBar ratingBar;
	private String picSavePath ;
	// Page size, sent to the server as rows and used to compute totalPages.
	private int rows=5;
	// Ceiling of total/rows from the last successful review response, whichever tab made the
	// request.
	private int totalPages=1;
	// Page counters per tab: currentPage for all (tabState 2), currentPage2 for good (1),
	// currentPage3 for bad (0). A refresh resets the active tab's counter to 1, a load-more
	// pre-increments it, and a failed load-more decrements it back.
	private int currentPage=1;
	private int totalPages2=1;
	private int currentPage2=1;
	private int totalPages3=1;
	private int currentPage3=1;
	// Message codes handled by send; the worker thread in dataRefresh also posts them through
	// handler.
	private static final int REFRESH_COMPLETE = 1;
	private static final int REFRESH_FAILE = 2;
	private static final int LOAD_COMPLETE = 7;
	private static final int LOAD_FAILE = 8;
	private static final int NO_DATA = 9;
	private RefreshLayout refresh;
	// Per-tab caches of loaded reviews, so switching back to a tab reuses its pages instead of
	// refetching; onDestroy nulls them, and the UI callback in dataRefresh checks for that.
	private List<StoreCommentInfo> allList;
	private List<StoreCommentInfo> goodList;
	private List<StoreCommentInfo> badList;//用于存放所有项目,好评差评，加载的数据，方便下次使用
	private String storeInfoListStr;
	TextView textView1,textView2,textView3,textView4;
	private TextView type1,type2,type3;
	private TextView bg1,bg2,bg3;
	private TextView global,skillT,skillT2,attitudeT,attitudeT2,environmentT,environmentT2;
	private ProgressBar skillP,attitudeP,environmentP;
	// setTab receives 2 - tabState, so these state values run in the reverse order of the tab
	// indexes.
	private int tabState=2;//0差评 1好评 2全部
	private SlidingDrawer sliding ;
	private ImageView slidingImg;
	private ListView listView;
	TextView ratingPoint;
	private View header;
	// Scratch reference reused by the loop in initInfo.
	private StorePicSInfo item=null;
	// True when the list's last scroll state change was to idle.
	private boolean isIdle = true;//用于标记listview的滑动状态
	
	// Called directly from the UI-thread callback in dataRefresh. For refresh and load results it
	// points the list adapter at the cache matching the current tabState before notifying, so the
	// list always shows the tab that is active now.
	@Override
	public void send(int key, Object object) {
		super.send(key, object);
		switch (key) {
		case REFRESH_COMPLETE:
			switch (tabState) {
			case 0:
				adapterL.setList(badList);
				break;
			case 1:
				adapterL.setList(goodList);
				break;
			case 2:
				adapterL.setList(allList);
				break;
			default:
				break;
			}
			
			refresh.setRefreshing(false);

			adapterL.notifyDataSetChanged();
			ToastUtil.show(getApplicationContext(), "数据刷新成功");
			break;
		// A failed refresh leaves the adapter's list as it was and only stops the spinner.
		case REFRESH_FAILE:
			refresh.setRefreshing(false);
			ToastUtil.show(getApplicationContext(), "服务器异常，数据加载失败");
			break;
		case LOAD_COMPLETE:
			refresh.setLoading(false);
			switch (tabState) {
			case 0:
				adapterL.setList(badList);
				break;
			case 1:
				adapterL.setList(goodList);
				break;
			case 2:
				adapterL.setList(allList);
				break;
			default:
				break;
			}
			adapterL.notifyDataSetChanged();
			ToastUtil.show(getApplicationContext(), "加载数据成功");
			break;
		case LOAD_FAILE:
			refresh.setLoading(false);
			ToastUtil.show(getApplicationContext(), "没有更多的数据加载");
			break;
		// Sent when the server returns state -1 on a refresh; both indicators are stopped because
		// either could be showing.
		case NO_DATA:
			refresh.setRefreshing(false);
			refresh.setLoading(false);
			ToastUtil.show(getApplicationContext(), "暂无数据");
			break;
		// Code 10 only redraws the photo grid.
		case 10:
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	// Order matters: initView creates the views and adapters that initDate, initTab and initInfo
	// write into. Scores and counts start at zero until storeScoreQuery and the first refresh
	// answer.
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store__management_activity);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		picSavePath= SaveBitmap.setFilePath(phoneNumber+File.separator+"storePhoto");
		//账号类型为2时不显示编辑按钮
		if(getAccoutType() !=2){
			initTitleBar(0, "店铺管理", R.drawable.icon_editor, listener);
		}else{
			initTitleBar(0, "店铺管理", -1, listener);
		}
		initView();
		//初始化收到评价的界面数据
		initDate(0,0,0,0,0,0,0);
		// Both lists are still empty here, so the tabs first read 全部(0), 好评(0), 差评(0); the all-tab
		// refresh updates the counts later.
		initTab(allList.size() , goodList.size() );
		storeScoreQuery();
		// Photo list that the edit screen saves under storePhotoInfo; an empty string leaves the
		// grid empty.
		storeInfoListStr=PreferenceUtils.getPrefString(getApplicationContext(),"storePhotoInfo", "");
		initInfo(storeInfoListStr);
	}

	/**
	 * 设置TAB页的数字
	 * @param c 全部的数量
	 * @param g 好评的数量
	 */
	private void initTab(int c,int g){
		type1.setText("全部("+c+")");
		type2.setText("好评("+g+")");
		// The bad count is derived rather than fetched: a total of 12 with 9 good shows 差评(3).
		type3.setText("差评("+(c-g)+")");
		// Maps the state to an underline index: all (2) gives 0, good (1) gives 1, bad (0) gives
		// 2.
		setTab(2-tabState);
		// Click listeners are reattached on every call, each time replacing the previous listener
		// with the same one.
		LinearLayout tab1 = (LinearLayout) findViewById(R.id.tab1);
		LinearLayout tab2 = (LinearLayout) findViewById(R.id.tab2);
		LinearLayout tab3 = (LinearLayout) findViewById(R.id.tab3);
		tab1.setOnClickListener(listener);
		tab2.setOnClickListener(listener);
		tab3.setOnClickListener(listener);
	}

	/**
	 * 设置TAB标签下标线的显示
	 * @param i 选中的TAB下标
	 */
	private void setTab(int i){
		// Exactly one underline is visible; an index outside 0..2 hides all three.
		TextView[] bg = {bg1,bg2,bg3};
		for(int j = 0; j< bg.length; j++){
			if(j == i){
				bg[j].setVisibility(View.VISIBLE);
			}else{
				bg[j].setVisibility(View.INVISIBLE);
			}
		}
	}
	
	// Fills the score panel: the overall score gl goes to the header text, the rating bar and the
	// drawer header, and each category gets a value and progress pair. The rank values sr, ar and
	// er are passed on to setDate, which hides the rank text regardless of them.
	private void initDate(double gl,double sp,double sr,double ap,double ar,double ep,double er){
		// The pattern #0.0 keeps one decimal and a leading zero, so 0 shows 0.0分 and 4.36 shows
		// 4.4分.
		global.setText(new DecimalFormat("#0.0").format(gl)+"分");
		setDate(skillT,skillT2,skillP,sp,sr);
		setDate(attitudeT,attitudeT2,attitudeP,ap,ar);
		setDate(environmentT,environmentT2,environmentP,ep,er);
		ratingBar.setRating((float) gl);
		ratingPoint.setText(new DecimalFormat("#0.0").format(gl)+"分");
	}

	private void setDate(TextView valueT,TextView rankT,ProgressBar progress,double value,double rankV){
		valueT.setText(new DecimalFormat("#0.0").format(value)+"");
		rankT.setVisibility(View.INVISIBLE);
		// Progress is the score scaled by 100, so 3.5 becomes 350 and a 5-point score reaches 500.
		progress.setProgress((int)(value*100));
	}

	// Binds the views, sets up pull-to-refresh and the review drawer, and creates both adapters.
	private void initView(){
		textView1=(TextView) findViewById(R.id.store_text1);
		textView2=(TextView) findViewById(R.id.store_text2);
		textView3=(TextView) findViewById(R.id.store_text3);
		textView4=(TextView) findViewById(R.id.store_text4);
		textView1.setText(PreferenceUtils.getPrefString(getApplicationContext(),"storeName", ""));
		textView2.setText(PreferenceUtils.getPrefString(getApplicationContext(),"storeProfile", ""));
		textView3.setText(PreferenceUtils.getPrefString(getApplicationContext(),"storeTel", ""));
		textView4.setText(PreferenceUtils.getPrefString(getApplicationContext(),"storeAddress", ""));
		ratingPoint= (TextView) findViewById(R.id.store_manage_ratingbar_point);
		ratingBar=(RatingBar) findViewById(R.id.store_manage_ratingbar1);
		header=LayoutInflater.from(getApplicationContext()).inflate(R.layout.header, null);
		refresh=(RefreshLayout)findViewById(R.id.queue_refresh);
		refresh.setOnRefreshListener(this);
		refresh.setOnLoadListener(this);
		refresh.setColorSchemeColors(0xff4eb7e7, 0xff4098c0, 0x774eb7e7, 0xff4098c0);
		// Starts the first all-tab request. The lists created just below are touched only by that
		// request's runOnUiThread callback, which runs after onCreate returns, so they exist by
		// then.
		onRefresh();//程序开始时下拉刷新
		allList=new ArrayList<StoreCommentInfo>();
		goodList=new ArrayList<StoreCommentInfo>();
		badList=new ArrayList<StoreCommentInfo>();
		
		type1= (TextView) findViewById(R.id.type1);
		type2= (TextView) findViewById(R.id.type2);
		type3= (TextView) findViewById(R.id.type3);
		bg1= (TextView) findViewById(R.id.bg1);
		bg2= (TextView) findViewById(R.id.bg2);
		bg3= (TextView) findViewById(R.id.bg3);
		global= (TextView) findViewById(R.id.store_manage_global);
		attitudeT= (TextView) findViewById(R.id.store_manage_attitude_text);
		attitudeT2= (TextView) findViewById(R.id.store_manage_attitude_text2);
		skillT= (TextView) findViewById(R.id.store_manage_skill_text);
		skillT2= (TextView) findViewById(R.id.store_manage_skill_text2);
		environmentT=(TextView) findViewById(R.id.store_manage_environment_text);
		environmentT2=(TextView) findViewById(R.id.store_manage_environment_text2);
		attitudeP=(ProgressBar) findViewById(R.id.store_manage_attitude_progress);
		skillP=(ProgressBar) findViewById(R.id.store_manage_skill_progress);
		environmentP=(ProgressBar) findViewById(R.id.store_manage_environment_progress);
		slidingImg=(ImageView) findViewById(R.id.handle_img);
		
		listView=(ListView) findViewById(R.id.store_manage_listView_sliding);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The header is added before setAdapter, as older Android versions require.
		listView.addHeaderView(header);
		sliding=(SlidingDrawer) findViewById(R.id.store_manage_slidingDrawer);
		// Opening and closing the drawer only swaps the handle's arrow image.
		sliding.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			
			@Override
			public void onDrawerOpened() {
				slidingImg.setImageResource(R.drawable.btn_down);
			}
		});
		sliding.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			
			@Override
			public void onDrawerClosed() {
				slidingImg.setImageResource(R.drawable.btn_up);
				
			}
		});
		adapterL=new StoreListAdapter(this);
		adapterL.accoutType = getAccoutType();
		// allList was just created empty, so this split adds nothing now; good and bad reviews
		// arrive through their own tab requests.
		for(int i=0;i<allList.size();i++){
			if(allList.get(i).getCommentType()==1){
				goodList.add(allList.get(i));
			}else{
				badList.add(allList.get(i));
			}
		}
		adapterL.addList(allList);
		listView.setAdapter(adapterL);
		
		gridView=(AutoGridView) findViewById(R.id.store_manage_gridView);
		adapter=new StoreGridAdapter(this);
		gridView.setAdapter(adapter);
	}
	
	// Request code 1 is the edit screen opened from the title bar; result code 2 makes this screen
	// re-read the details and photos from preferences.
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1 && resultCode == 2){
			String str=PreferenceUtils.getPrefString(getApplicationContext(), "storePhotoInfo","");
			initInfo(str);
		}
	}
	
	
	// Refreshes the four store text fields from preferences and, when str is non-empty, rebuilds
	// the photo grid from the decoded list; an empty str keeps the current photos. If decoding
	// throws, the stack trace is printed and the notify and scroll-to-top steps are skipped.
	public void initInfo(String str){
		try {
			textView1.setText(PreferenceUtils.getPrefString(getApplicationContext(),"storeName", ""));
			textView2.setText(PreferenceUtils.getPrefString(getApplicationContext(),"storeProfile", ""));
			textView3.setText(PreferenceUtils.getPrefString(getApplicationContext(),"storeTel", ""));
			textView4.setText(PreferenceUtils.getPrefString(getApplicationContext(),"storeAddress", ""));
			if(!"".equals(str)){
                // Cleared first so that a reload replaces the photos instead of appending to them.
                adapter.clear();
				storeInfoList=ListUtil.String2List(str);
				for(int i=0;i<storeInfoList.size();i++){
					item=storeInfoList.get(i);
					adapter.addData(new StorePicInfo(item.getTitle(), item.getPicPath()));
				}
			}
			adapter.notifyDataSetChanged();
			ScrollView scrollView=(ScrollView) findViewById(R.id.store_scrollView);
    		// Returns to the top after the grid's content may have changed.
    		scrollView.smoothScrollTo(0, 0);
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Drops references and clears the review caches; the null allList tells late dataRefresh
	// callbacks that the screen is gone.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		storeInfoList=null;
		gridView=null;
		adapter=null;
		adapterL=null;
		allList.clear();
		goodList.clear();
		badList.clear();
		allList=null;
		goodList=null;
		badList=null;
		
	}

	// Shared by the title bar buttons and the three tabs.
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.titlebar_image_right:
				Intent intent = new Intent();
				intent.setClass(Store_Management_Activity.this, Store_Infomation_Management_Activity.class);
				startActivityForResult(intent, 1);
				break;
			case R.id.tab1://tab项的点击变化操作
				// Clicking the active tab does nothing. Otherwise the state switches first, so
				// dataRefresh captures the new tab. An empty cache shows a blank list while page 1
				// is fetched, and a filled cache is shown at once without a request.
				if(tabState != 2){
					tabState = 2;
					setTab(0);
					if(allList.size()==0){
						adapterL.clear();
						adapterL.notifyDataSetChanged();
						dataRefresh(1);
					}else{
						adapterL.setList(allList);
						adapterL.notifyDataSetChanged();
					}
					// Scrolls back to the header for the new list.
					listView.setSelection(0);
				}
				break;
			case R.id.tab2:
				// Same flow for good reviews, with underline index 1.
				if(tabState != 1){
					tabState = 1;
					setTab(1);
					if(goodList.size()==0){
						adapterL.clear();
						adapterL.notifyDataSetChanged();
						dataRefresh(1);
					}else{
						adapterL.setList(goodList);
						adapterL.notifyDataSetChanged();
					}
					listView.setSelection(0);
				}
				break;
			case R.id.tab3:
				// Same flow for bad reviews; tabState 0 maps to underline index 2.
				if(tabState != 0){
					tabState = 0;
					setTab(2);
					if(badList.size()==0){
						adapterL.clear();
						adapterL.notifyDataSetChanged();
						dataRefresh(1);
					}else{
						adapterL.setList(badList);
						adapterL.notifyDataSetChanged();
					}
					listView.setSelection(0);
				}
				break;
			default:
				break;
			}
		}
	};
	

	/**
	 * 查询商家评分
	 */
	private void storeScoreQuery(){
		 // The network call runs off the UI thread; JSON values are read and views are updated
		 // inside runOnUiThread.
		 new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						String urlString = ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.storeScoreQueryPath;
						List<NameValuePair> params = new ArrayList<NameValuePair>();				
						// The store id from preferences and CHECKKEY are the only parameters.
						params.add(new BasicNameValuePair("ids", PreferenceUtils.getPrefString(getApplicationContext(), "storeID", "")));
						params.add(new BasicNameValuePair("str",CHECKKEY));
						final String str = Conection.httpJson(urlString, params);
						LogUtils.d(str);
						// A null response ends silently and leaves the zero scores set in
						// onCreate.
						if (str == null) {
							return;
						}
						final JSONObject json =new JSONObject(str);
						if("1".equals(json.getString("state"))){
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									try {
										// Only the overall score and the three category values are
										// used; the rank arguments are 0.
										initDate(json.getDouble("score"),json.getDouble("skill"),0,json.getDouble("attitude"),0,json.getDouble("surroundings"),0);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}else if("0".equals(json.getString("state"))){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtil.show(getApplicationContext(), "网络异常，店铺评分获取失败");
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
	}
	

	// type 1 reloads page 1 of the active tab and replaces its cache; type 2 requests the next
	// page and appends it. Request building and JSON parsing run on a new thread, and the caches
	// change only inside runOnUiThread.
	private void dataRefresh(final int type) {//1下拉刷新，2上拉加载

		
		new Thread(new Runnable() {
			private String urlString;
			// Copying tabState here means a tab click during the request cannot send the results
			// into the wrong list or page counter.
			private final int tabState = Store_Management_Activity.this.tabState;//本次请求所属的TAB

			@Override
			public void run() {
				
				Map<String, Object> params=new HashMap<String, Object>();
				params.put("ids", PreferenceUtils.getPrefString(getApplicationContext(), "storeID", ""));
				params.put("type", 1);
				params.put("rows", rows);
				// mType tells the server which subset to return: 0 bad, 1 good, 2 all.
				params.put("mType", tabState+"");
				if(type==1){
					params.put("page", 1);//数据刷新，每次都从第一页刷新起！
					switch (tabState) {
					case 0:
						currentPage3=1;
						params.put("page", 1);
						break;
					case 1:
						currentPage2=1;
						params.put("page", 1);
						break;
					case 2:
						currentPage=1;
						params.put("page", 1);
						break;
					default:
						break;
					}
				}else{
					// Load-more pre-increments the tab's counter: after pages 1 and 2 are loaded,
					// currentPage becomes 3 and page 3 is requested.
					switch (tabState) {
					case 0:
						params.put("page", ++currentPage3);
						break;
					case 1:
						params.put("page", ++currentPage2);
						break;
					case 2:
						params.put("page", ++currentPage);
						break;
					default:
						break;
					}
				}
				LogUtils.d(tabState+"tabState");
	        	urlString = ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.storeEvaluateQueryPath;
				params.put("str", CHECKKEY);
				try {
					String str = UploadUtil.post(urlString, params, null);
					final JSONObject json=new JSONObject(str);
					LogUtils.d(111+str);
					if(json.getString("state").equals("1")){
						LogUtils.d(tabState+"  tabState");
						// The tab counts are refreshed only from all-tab responses.
						if(tabState== 2){
							LogUtils.d(tabState+"  tabState");
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										LogUtils.d(json.getInt("total")+"  total   "+json.getInt("goodTotal")+"  goodTotal");
										initTab(json.getInt("total"), json.getInt("goodTotal"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								};
							});
						}
						// Ceiling division: a total of 12 with rows 5 gives 12/5+1 = 3 pages, and
						// a total of 10 gives 2.
						if(json.getInt("total")%rows==0){
							totalPages=json.getInt("total")/rows;
						}else{
							totalPages=json.getInt("total")/rows+1;
						}
						
						final List<StoreCommentInfo> got=new ArrayList<StoreCommentInfo>();
						// The rows field is decrypted with DESHelper before it is parsed as a JSON
						// array.
						JSONArray jary = new JSONArray(DESHelper.getInstense().decrypt(json.getString("rows")));
						LogUtils.d(DESHelper.getInstense().decrypt(json.getString("rows")));
						for (int i = 0; i < jary.length(); i++) {
							StoreCommentInfo storeCommentInfo=new StoreCommentInfo();
							JSONObject j = jary.getJSONObject(i);
							storeCommentInfo.setAttitude(j.getString("attitude"));
							storeCommentInfo.setSkill(j.getString("skill"));
							storeCommentInfo.setEnvironment(j.getString("surroundings"));
							storeCommentInfo.setID(j.getString("id"));
							storeCommentInfo.setUserID(j.getString("customerId"));
							storeCommentInfo.setUserName(j.getString("name"));
							storeCommentInfo.setTime(j.getString("times"));
							storeCommentInfo.setUserImgName(j.getString("photo"));
							// An empty feedback array means no reply; otherwise only the first
							// feedback's context is kept as the reply.
							if("[]".equals(j.getString("estFeedBack"))){
								storeCommentInfo.setReplied(false);
							}else{
								JSONArray jary2=new JSONArray(j.getString("estFeedBack"));
								JSONObject reply=jary2.getJSONObject(0);
								storeCommentInfo.setReply(reply.getString("context"));
								storeCommentInfo.setReplied(true);
							}
							storeCommentInfo.setContent(j.getString("service"));
							got.add(storeCommentInfo);
						}
						// Parsed on the worker thread into got, then merged on the UI thread so
						// the cached lists change only there.
						runOnUiThread(new Runnable() {
							public void run() {
								if(allList==null){
									return;//界面已关闭
								}
								// A refresh clears only the requesting tab's cache before adding,
								// so the other tabs keep their pages.
								if(type==1){
									switch (tabState) {
									case 0:
										badList.clear();
										break;
									case 1:
										goodList.clear();
										break;
									case 2:
										allList.clear();
										break;
									default:
										break;
									}
								}
								switch (tabState) {
								case 0:
									badList.addAll(got);
									break;
								case 1:
									goodList.addAll(got);
									break;
								case 2:
									allList.addAll(got);
									break;
								default:
									break;
								}
								if(type==1){
									// send is called directly because this callback already runs
									// on the UI thread.
									send(REFRESH_COMPLETE, null);
								}else{
									send(LOAD_COMPLETE, null);
								}
							}
						});
					}else if("-1".equals(json.getString("state")) && type==1){
						handler.sendEmptyMessage(NO_DATA);
					}else{
						if(type==1){
							handler.sendEmptyMessage(REFRESH_FAILE);
						}else{
							//加载失败时回退当前TAB的页码
							switch (tabState) {
							case 0:
								--currentPage3;
								break;
							case 1:
								--currentPage2;
								break;
							case 2:
								--currentPage;
								break;
							default:
								break;
							}
							handler.sendEmptyMessage(LOAD_FAILE);
						}
						
					}
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					if(type==1){
						handler.sendEmptyMessage(REFRESH_FAILE);
					}else{
						switch (tabState) {
						case 0:
							--currentPage3;
							break;
						case 1:
							--currentPage2;
							break;
						case 2:
							--currentPage;
							break;
						default:
							break;
						}
						handler.sendEmptyMessage(LOAD_FAILE);
					}
				}
			}
		}).start();
	}

	@Override
	public void onLoad() {
		dataRefresh(2);
	}

	@Override
	public void onRefresh() {
		dataRefresh(1);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//停止滑动时刷新适配器
			isIdle = true;
			if(adapterL != null) {
				adapterL.notifyDataSetChanged();
			}
		} else {
			isIdle = false;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
}
