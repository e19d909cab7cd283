/*
 * Lists the store's transactions page by page, with pull-to-refresh and load-more. onRefresh and
 * onLoad both go through dataRefresh, which sets the page number on the main thread and then runs
 * the query on a worker thread. The worker decrypts and parses the returned rows into
 * ConsumptionInfo objects and posts a result code with the page to handler. send reacts to those
 * codes: a refresh replaces lists, a load appends to it, and failures roll currentPage back so
 * that the same page is asked for again. Tapping a row opens ConsumptionInfomationActivity with
 * that record.
 */
package com.norvilio.forrest_s;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvilio.forrest_s.adapter.ConsumptionRecordAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.ConsumptionInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.ListUtil;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.RefreshLayout;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易记录界面
 */
public class Consumption_Record_Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,RefreshLayout.OnLoadListener{
	/**
	 * These are message codes, and REFRESH_COMPLETE and LOAD_COMPLETE also serve as the type
	 * argument of dataRefresh, which tells a refresh from a load.
	 */
	private static final int REFRESH_COMPLETE = 1; //刷新数据完成
	private static final int REFRESH_FAILE = 2; //刷新失败
	
	private static final int LOAD_COMPLETE = 7; //加载完成
	private static final int LOAD_FAILE = 8; //加载失败
	private static final int NO_DATA = 9; //无数据
	private static final int NET_ERROR = 10; //无网络
	
	private View header; //head布局	
	private RefreshLayout refresh; //更新数据	
	private ListView listView; // 交易记录列表	
	private ArrayList<ConsumptionInfo> lists; //数据列表
	private ConsumptionRecordAdapter adapter; //适配器
	
	private int rows=5,totalPages=1,currentPage=1; //每页数据条数，总页码，当前页码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consumption__record_);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
				
		initTitleBar(0,"交易记录",-1,listener);
		
		header=LayoutInflater.from(getApplicationContext()).inflate(R.layout.header,null);
		
		refresh=(RefreshLayout) findViewById(R.id.queue_refresh);
		refresh.setOnRefreshListener(this);
		refresh.setOnLoadListener(this);
		refresh.setColorSchemeColors(0xff4eb7e7,0xff4098c0,0x774eb7e7,0xff4098c0);
		
		listView=(ListView) findViewById(R.id.consumption_record_listView);
		listView.addHeaderView(header);
		
		lists=new ArrayList<ConsumptionInfo>();		
		adapter=new ConsumptionRecordAdapter(this);		
		
		// Starts the first query for page 1; the worker thread returns at once and its rows arrive
		// later through send.
		onRefresh();
		adapter.addList(ListUtil.setMonth(lists));		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,int index,
					long id) {
				Intent intent = new Intent();
				intent.setClass(Consumption_Record_Activity.this, ConsumptionInfomationActivity.class);
				Bundle bundle = new Bundle();
				//列表有头部布局，位置需减1
				bundle.putSerializable("consumptionInfo",adapter.getItem(index-1));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	@Override
	public void send(int what,Object obj){
		super.send(what, obj);
	 	switch(what){
		 case REFRESH_COMPLETE:
			 lists.clear();
			 lists.addAll((ArrayList<ConsumptionInfo>) obj);
		     // The adapter list is rebuilt through ListUtil.setMonth after every change, so month
		     // grouping covers all rows loaded so far, not just the new page.
		     adapter.setList(ListUtil.setMonth(lists));
			 refresh.setRefreshing(false);
			 adapter.notifyDataSetChanged();
			 ToastUtil.show(getApplicationContext(), "数据刷新成功");
		 break;
		 
		 case REFRESH_FAILE:
		 	 refresh.setRefreshing(false);
			 ToastUtil.show(getApplicationContext(), "服务器异常，数据加载失败");
		 break;
		 
		 case LOAD_COMPLETE:
			 refresh.setLoading(false);
			 lists.addAll((ArrayList<ConsumptionInfo>) obj);
			 adapter.setList(ListUtil.setMonth(lists));
			 adapter.notifyDataSetChanged();
			 ToastUtil.show(getApplicationContext(), "加载数据成功");	 
		 break;
		 
		 case LOAD_FAILE:
			 // Undoes the increment made in dataRefresh so that the next pull-up requests the same
			 // page number again.
			 --currentPage;
			 refresh.setLoading(false);
			 ToastUtil.show(getApplicationContext(), "没有更多的数据加载");
		 break;
		 
		 case NO_DATA:
			 refresh.setRefreshing(false);
			 refresh.setLoading(false);
			 ToastUtil.show(getApplicationContext(), "暂无数据");
		 break;
		 
		 case NET_ERROR:
			 // A refresh has already reset currentPage to 1, so only a failed load is rolled back.
			 if(!obj.equals(REFRESH_COMPLETE))
				 --currentPage;
			 refresh.setRefreshing(false);
			 refresh.setLoading(false);
			 ToastUtil.show(getApplicationContext(), "网络异常");
		 break;
	 	} 
	}
	
	private View.OnClickListener listener=new View.OnClickListener() {
		public void onClick(View v) {
				switch(v.getId()){
				  case R.id.titilebar_back:finish();
				  break;
				}	
			}
		};
		
	@Override
	public void onLoad() {
		dataRefresh(LOAD_COMPLETE);				
	}
	@Override
	public void onRefresh() {
        dataRefresh(REFRESH_COMPLETE);		
	}
	
	
	
	private void dataRefresh(final int type){
		 // A refresh sets currentPage to 1, while a load bumps it, for example from 2 to 3; the
		 // worker sends the final copy pageNo.
		 final int pageNo=(type==REFRESH_COMPLETE)?(currentPage=1):++currentPage; //页码只在主线程中改动
		 new Thread(new Runnable() {
			 private String urlString;
		   public void run() {
		     Map<String,Object> data=new HashMap<String, Object>();
		    								
			 //店铺ID
			 data.put("storeIds", PreferenceUtils.getPrefString(getApplicationContext(), "storeID", ""));  
			 
			 data.put("rows", rows);  //查询记录数
			 data.put("page", pageNo);  //查询记录页码
			 //服务器端URL路径 
			 urlString=ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.consumptionRecordQueryPath;			 
		     data.put("str", CHECKKEY);
		    
		     JSONObject jsonObject;
				try {					 				 		 
					String result= UploadUtil.post(urlString, data,null);					
					jsonObject=new JSONObject(result);
					LogUtils.d(result);
					// A state of "1" means rows were found, "-1" means there were none, and
					// anything else is handled as a server failure.
					if(jsonObject.getString("state").equals("1")){//查询成功
						
				     // Ceiling division: total 12 with rows 5 gives 12%5=2, so 12/5+1=3 pages,
				     // while total 10 gives exactly 2.
				     if(jsonObject.getInt("total")%rows==0){
				    	 totalPages=jsonObject.getInt("total")/rows;
				     }else{
				    	 totalPages=(jsonObject.getInt("total")/rows)+1;
				     }
							
						ArrayList<ConsumptionInfo> page=new ArrayList<ConsumptionInfo>();//本页数据，主线程中并入lists
						
						//rows的 Json 格式数据 
					    JSONArray jsonArray = new JSONArray(DESHelper.getInstense().decrypt(jsonObject.getString("rows")));
					    LogUtils.d(DESHelper.getInstense().decrypt(jsonObject.getString("rows")));					  
					    for (int i = 0; i < jsonArray.length(); i++) {
					    	ConsumptionInfo consumptionInfo=new ConsumptionInfo();
			            	JSONObject indexJson = jsonArray.getJSONObject(i);
			            	consumptionInfo.setOrderID(indexJson.getString("number")); //订单号
			            	consumptionInfo.setUserID(indexJson.getString("customerId")); //用户ID
			            	consumptionInfo.setTime(indexJson.getString("times")); //交易时间
			            	// Spending rows show the consumed item and get a leading "-". Other
			            	// rows are income from a customer: they show "用户 " plus the phone and
			            	// keep the photo name for the avatar.
			            	if("支出".equals(indexJson.getString("type"))){			            		
			            	   consumptionInfo.setConsumptionItems(indexJson.getString("context"));//消费项目		            	 		            	 		            	 		            	   
		            	   //交易金额
			            	DecimalFormat df=new DecimalFormat("#0.00");
		            	   // pont is divided by 100 and added to money, so pont 250 and money 3.5
		            	   // give 2.5+3.5, formatted with "#0.00" as "-6.00".
		            	   consumptionInfo.setMoney("-"+df.format(indexJson.getDouble("pont") / 100+indexJson.getDouble("money")));
			            	}else{
			            		consumptionInfo.setConsumptionItems("用户 "+indexJson.getString("phone"));
			            		consumptionInfo.setUsrImgName(indexJson.getString("photo"));			            				            		
			            	DecimalFormat df=new DecimalFormat("#0.00");
			            	   consumptionInfo.setMoney(df.format(indexJson.getDouble("pont") / 100+indexJson.getDouble("money")));
			            	}
		            	   consumptionInfo.setPaymentMethod("在线支付"); //付款方式
		            	   page.add(consumptionInfo);
		            	}
					   
					    // The page is posted under the code that matches the request, so send
					    // knows whether to replace the list or append to it.
					    if(type==REFRESH_COMPLETE)
					      handler.obtainMessage(REFRESH_COMPLETE, page).sendToTarget();
					    else
						  handler.obtainMessage(LOAD_COMPLETE, page).sendToTarget();
				        
					}else if(("-1").equals(jsonObject.getString("state"))){//查询不到数据
						if(type==REFRESH_COMPLETE)//如果是刷新
							handler.sendEmptyMessage(NO_DATA);
						else
							handler.sendEmptyMessage(LOAD_FAILE);		
					}else{
						if(type==REFRESH_COMPLETE)
							handler.sendEmptyMessage(REFRESH_FAILE);
						else{
							handler.sendEmptyMessage(LOAD_FAILE);	
						}
					}
				} catch (IOException e) {
					// The request type goes along so that send can decide whether to roll
					// currentPage back.
					handler.obtainMessage(NET_ERROR, type).sendToTarget();
					e.printStackTrace();
				} catch (JSONException e) {
					// A reply that fails to parse is handled like a server failure for its request
					// type.
					if(type==REFRESH_COMPLETE)
						handler.sendEmptyMessage(REFRESH_FAILE);
					else
						handler.sendEmptyMessage(LOAD_FAILE);
					e.printStackTrace();
				}																		
		   }
		 }).start();
	}
}
