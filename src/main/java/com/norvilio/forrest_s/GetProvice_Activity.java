/*
 * Lets the user pick a region through three linked spinners and then asks the server whether
 * bidding may start there. Each level's items are fetched on a worker thread by getProvince,
 * stored in the shared spinerInfos lists and handed to the matching adapter by mHandler, whose
 * message code equals the level. Choosing an item in one spinner fetches the next level, so
 * selections cascade from level 1 down to level 3. Confirm joins the chosen names, and setTabMsg
 * posts them encrypted; on success it saves the reply and opens BiddingADActivity.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.SpinerAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.base.MyApplication;
import com.norvilio.forrest_s.entity.SpinerInfo;
import com.norvilio.forrest_s.net.Conection;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.io.IOException;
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
 * 选择地区，检查该地区是否允许开展竞价
 */
@SuppressLint("HandlerLeak")
public class GetProvice_Activity extends BaseActivity{

	private TextView cancel,confirm;
	private Spinner spinner1,spinner2,spinner3;
	//地区字符串
	private String area1;
	/**
	 * area2 and area3 stay null while their level has no selection, and the confirm handler relies
	 * on those nulls to shorten the address.
	 */
	private String area2;
	private String area3;
	//第一个下拉列表初次加载时自动选中默认项，true可以加载
	private boolean isSelect = true;
	//判断地区是否可用
	private boolean isAble;
	/**
	 * Filled on a worker thread by getProvince and read by mHandler on the main thread; each is
	 * cleared before a successful reply is added, so it holds only the latest list for its level.
	 */
	private List<SpinerInfo>spinerInfos1;
	private List<SpinerInfo>spinerInfos2;
	private List<SpinerInfo>spinerInfos3;
	
	private SpinerAdapter spinerAdapter1;
	private SpinerAdapter spinerAdapter2;
	private SpinerAdapter spinerAdapter3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarColor(0);
		setContentView(R.layout.dialog_provice);
		cancel = (TextView)findViewById(R.id.dialog_getprovince_cancle);
		confirm = (TextView)findViewById(R.id.dialog_getprovince_confirm);
		cancel.setOnClickListener(listener);
		confirm.setOnClickListener(listener);
		spinner1= (Spinner)findViewById(R.id.spinner1);
		spinner2= (Spinner)findViewById(R.id.spinner2);
		spinner3= (Spinner)findViewById(R.id.spinner3);
		//初始化适配器
		spinerInfos1 = new ArrayList<SpinerInfo>();
		spinerInfos2 = new ArrayList<SpinerInfo>();
		spinerInfos3 = new ArrayList<SpinerInfo>();
		spinerAdapter1 = new SpinerAdapter(this);
		spinerAdapter2 = new SpinerAdapter(this);
		spinerAdapter3 = new SpinerAdapter(this);
		spinner1.setAdapter(spinerAdapter1);
		spinner2.setAdapter(spinerAdapter2);
		spinner3.setAdapter(spinerAdapter3);
		// Loads level 1; the first handling of the reply picks a default item, which fires
		// spinner1's listener and starts the cascade through the listeners below.
		getProvince(1, "");
		
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Records the province name and fetches that province's cities by its code.
				area1 = spinerAdapter1.getItem(position).getName();
				getProvince(2,spinerAdapter1.getItem(position).getCode());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				area1 = null;
			}

        });

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				area2 = spinerAdapter2.getItem(position).getName();
				getProvince(3, spinerAdapter2.getItem(position).getCode());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				area2 = null;
			}

        });
        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				area3 = spinerAdapter3.getItem(position).getName();
				// Only a level-3 selection enables confirm; without one, confirm shows a notice
				// and closes the screen.
				isAble = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				area3 = null;
				isAble = false;
			}

        });
	}
	
	private View.OnClickListener listener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_getprovince_cancle:
				finish();
				break;
			case R.id.dialog_getprovince_confirm:
				if (isAble) {
					// Builds the address from whichever levels are set, e.g. area1 "X", area2 "Y",
					// area3 null gives "XY"; without the checks below, Java concatenation would
					// append the text "null".
					String address = area1+area2+area3;
					if (area2 == null) {
						address = area1;
					}else if (area3 == null) {
						address = area1+area2;
					}
					setTabMsg(address);
				}else {
					ToastUtil.show(getApplicationContext(), "当前地区暂不支持此项功能，您可以联系客服哦");
					finish();
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * type selects the request: 1 sends CHECKKEY to the province path, 2 sends a province code to
	 * the city path, 3 sends a city code to the area path. State "1" refills that level's list and
	 * posts message type; "-1" empties level 2 or 3 and posts 4; "0" reports a connection error
	 * for levels 1 and 2 only. A null result does nothing.
	 */
	private void getProvince(final int type ,final String code){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String urlString = null;
				try {
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					switch (type) {
					case 1:
						list.add(new BasicNameValuePair("str", CHECKKEY));
						urlString = ConectionURL.provincePath;
						break;
					case 2:
						list.add(new BasicNameValuePair("provinceCode", code));
						urlString = ConectionURL.cityPath;
						break;
					case 3:
						list.add(new BasicNameValuePair("cityCode", code));
						urlString = ConectionURL.areaPath;
						break;
					default:
						break;
					}
					String result = Conection.httpJson(ConectionURL.HTTP+ConectionURL.urlStr+urlString, list);
					if (result != null) {
						LogUtils.d(result);
						JSONObject json = new JSONObject(result);
						if ("1".equals(json.getString("state"))){
							switch (type) {
							case 1:
								spinerInfos1.clear();
								break;
							case 2:
								spinerInfos2.clear();
								break;
							case 3:
								spinerInfos3.clear();
								break;
							default:
								break;
							}
							// The "message" field is read as a string and parsed again as an array
							// whose items each carry a "code" and a "name".
							JSONArray array = new JSONArray(json.getString("message"));
							for (int i = 0; i < array.length();i++) {
								SpinerInfo spinerInfo = new SpinerInfo();
								JSONObject item = new JSONObject(array.get(i).toString());
								spinerInfo.setCode(item.getString("code"));
								spinerInfo.setName(item.getString("name"));
								switch (type) {
								case 1:
									spinerInfos1.add(spinerInfo);
									break;
								case 2:
									spinerInfos2.add(spinerInfo);
									break;
								case 3:
									spinerInfos3.add(spinerInfo);
									break;
								default:
									break;
								}
							}
							mHandler.sendEmptyMessage(type);
						}else if ("-1".equals(json.getString("state"))) {
							switch (type) {
							case 2:
								spinerInfos2.clear();
								break;
							case 3:
								spinerInfos3.clear();
								break;
							default:
								break;
							}
							mHandler.sendEmptyMessage(4);
						}else if ("0".equals(json.getString("state"))) {
							if (type != 3) {
								send(7, "连接异常，请检查网络"+type);
							}
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	/**
	 * Created with the activity, so it runs on the main thread; all adapter and spinner updates go
	 * through here after the worker threads have filled the lists.
	 */
	Handler mHandler = new Handler(){
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				spinerAdapter1.setList(spinerInfos1);
				spinerAdapter1.notifyDataSetChanged();
				// Only on the first level-1 load is index 17 selected, which triggers spinner1's
				// listener and so the level-2 request.
				if (isSelect) {
					spinner1.setSelection(17, true);
					isSelect = false;
					spinerAdapter1.notifyDataSetChanged();
				}
				break;
			case 2:
				if (spinerInfos2 != null) {
					spinerAdapter2.setList(spinerInfos2);
					// Selects the first city and requests its areas right away, so level 3 is
					// refreshed whenever the level-2 list arrives.
					spinner2.setSelection(0, true);
					getProvince(3, spinerInfos2.get(0).getCode());
				}else {
					spinerInfos3.clear();
					spinerAdapter3.setList(spinerInfos3);
					spinerAdapter3.notifyDataSetChanged();
				}
				spinerAdapter2.notifyDataSetChanged();
				break;
			case 3:
				spinerAdapter3.setList(spinerInfos3);
				spinerAdapter3.notifyDataSetChanged();
				break;
			// Sent when the server returns state "-1": level 2 is reset to its current list and
			// level 3 is emptied, so no areas from an earlier choice remain.
			case 4:      
				if (spinerInfos2 == null) {
					area2 = null;
					area3 = null;
				}
				if (spinerInfos3 == null) {
					area3 = null;
				}
				spinerAdapter2.setList(spinerInfos2);
				spinerAdapter2.notifyDataSetChanged();
				spinerAdapter3.clear();
				spinerAdapter3.notifyDataSetChanged();
				break;
			case 5:
				// Shown when the server refuses the chosen region.
				AlertDialog.Builder builder = new AlertDialog.Builder(GetProvice_Activity.this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setMessage("你当前的地区暂不支持此功能");
				builder.setPositiveButton("确定", null);
				builder.show();
				break;
			case 6:
				ToastUtil.show(MyApplication.getInstance(), "网络连接异常");
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 是否允许开展竞价
	 * @param area
	 */
	private void setTabMsg(final String area){
		// Runs the check off the main thread; the area text is encrypted by DESHelper and posted
		// as the "area" parameter.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, Object>params = new HashMap<String, Object>();
				params.put("area", DESHelper.getInstense().encrypt(area));
				try {
					String result = UploadUtil.post(ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.biddingIsBiddablePath, params, null);
					JSONObject json = new JSONObject(result);
					LogUtils.d(result);
					if ("1".equals(json.getString("state"))) {
						/**可以发布竞价*/
						PreferenceUtils.setPrefString(GetProvice_Activity.this, "BiddingIssue", result);
						Intent intent = new Intent(GetProvice_Activity.this, BiddingADActivity.class);
						intent.putExtra("areas", area);
						GetProvice_Activity.this.startActivity(intent);
						finish();
					}else {
						// Any other state shows the refusal dialog; an IOException instead shows a
						// network toast through message 6, and a JSONException is only printed.
						mHandler.sendEmptyMessage(5);
					}
				} catch (IOException e) {
					mHandler.sendEmptyMessage(6);
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
}
