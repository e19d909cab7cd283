/*
 * Lets a store give points to another account by phone number and shows the store's past gifts in
 * a list with pull-to-refresh and load-more. The button checks the inputs and opens a pay-password
 * dialog. A correct password starts presentExp, which posts the gift on a worker thread. History
 * pages come from dataRefresh, also on a worker thread, which serves both onRefresh (page 1,
 * replacing the list) and onLoad (next page, appended). Worker threads post numeric codes to
 * handler instead of touching views, and send switches on those same codes to update dialogs, the
 * list and the spinners.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.norvilio.forrest_s.adapter.PresentExpListAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.ConsumptionInfo;
import com.norvilio.forrest_s.net.Conection;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.ListUtil;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.PayDialog;
import com.norvilio.forrest_s.view.RefreshLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

public class PresentExpActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

    private EditText account,point;
    private Button btn;
    /**
     * Codes 11, 12 and 17 to 20 are posted by dataRefresh. The bare numbers 1 to 6 and 10 used in
     * send are posted by presentExp and by the button.
     */
    private static final int REFRESH_COMPLETE=11;
    private RefreshLayout refresh;
    private ListView listView;
    private PresentExpListAdapter adapter;
    private List<ConsumptionInfo> list;
    private View header;
    private ProgressDialog mProgressDialog;
    private PayDialog payDialog;
    private static final int REFRESH_FAILE=12;
    private static final int LOAD_COMPLETE=17;
    private static final int LOAD_FAILE=18;
    private static final int NO_DATA=19;
    private static final int NET_ERROR=20;
 /**
  * rows is the page size sent with each query. currentPage is the last page requested; it is moved
  * forward before a load and moved back when that load fails.
  */
 private int rows=5,totalPages=1,currentPage=1;
    @SuppressLint({ "InlinedApi", "NewApi" })
	@Override
    public void send(int key,Object object)
    {
        super.send(key,object);
        // Each key matches a code posted to handler in this class. object is read only for the two
        // list-result codes, where it carries the parsed page.
        switch (key) {
            case 1:

                // presentExp posts code 1 before its request. The dialog cannot be cancelled, and
                // codes 2, 3, 4 and 6 each dismiss it.
                mProgressDialog=new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
                mProgressDialog.setProgress(0);
                mProgressDialog.setMessage("数据提交中，请勿关闭当前页面");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                break;
            case 2:
                mProgressDialog.dismiss();
                ToastUtil.show(getApplicationContext(), "发送成功");
                // Reloads the history after a gift, as a pull-down refresh does.
                onRefresh();
                break;
            case 3:
                ToastUtil.show(getApplicationContext(), "服务器异常");
                mProgressDialog.dismiss();
                break;
            case 4:
                mProgressDialog.dismiss();
                // Code 4 follows a gift answered with state -1. The positive button opens the
                // recharge screen and the negative one only closes the dialog.
                AlertDialog.Builder dialog=new AlertDialog.Builder(this,ProgressDialog.THEME_HOLO_LIGHT);
                dialog.setTitle("  ");
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setMessage("您的账户余额不足，马上充值？");
                dialog.setPositiveButton("去充值", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startTo(GoRechargeActivity.class);
                    }
                });
                dialog.setNegativeButton("取消",null);
                dialog.show();
                break;

            case 6:
                ToastUtil.show(getApplicationContext(), "您赠送账户异常，积分赠送失败");
                mProgressDialog.dismiss();
                break;
            case 10:
                // The button posts code 10 after validation. The amount shown is the points
                // divided by ten with two decimals, so 25 points shows as ￥2.50.
                payDialog=new PayDialog(this,R.style.ThemeTransparent,"赠送积分","￥"+new DecimalFormat("#0.00").format(Double.parseDouble(point.getText().toString().trim())/10).toString(),new PayDialog.OnPayDialogListener() {
                    @Override
                    public void back(String code) {
                        // 000, 001 and 002 are octal literals equal to 0, 1 and 2. Only result 1
                        // sends the gift. On 0 and 2 the dialog stays open so the password can be
                        // entered again.
                        switch (payDialog.checkPayPassword(code)) {
                            case 000:
                                ToastUtil.show(getApplicationContext(), "服务器内部错误");
                                break;
                            case 001:
                                presentExp();
                                payDialog.dismiss();
                                break;
                            case 002:
                                ToastUtil.show(getApplicationContext(), "密码错误");
                                break;
                            // -1 closes the pay dialog and offers to open the pay-password setup
                            // screen.
                            case -1:
                                ToastUtil.show(getApplicationContext(), "没有设置支付密码");
                                payDialog.dismiss();
                                AlertDialog.Builder dialog=new AlertDialog.Builder(PresentExpActivity.this,ProgressDialog.THEME_HOLO_LIGHT);
                                dialog.setMessage("您还没有设置支付密码，请先设置支付密码。");
                                dialog.setPositiveButton("马上设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startTo(PassWord_Pay_Reset_Activity.class);
                                    }
                                });
                                dialog.setNegativeButton("取消",null);
                                dialog.show();
                                break;
                        }
                    }
                });
                payDialog.show();
                break;
            case REFRESH_COMPLETE:
                // A successful refresh replaces the items with page 1. The adapter gets the result
                // of ListUtil.setMonth(list), while list stays the collection that later loads
                // append to.
                list.clear();
                list.addAll((List<ConsumptionInfo>) object);
                adapter.setList(ListUtil.setMonth(list));
                refresh.setRefreshing(false);
                adapter.notifyDataSetChanged();
                ToastUtil.show(getApplicationContext(),"数据刷新成功");
                break;
            case REFRESH_FAILE:
                refresh.setRefreshing(false);
                ToastUtil.show(getApplicationContext(),"服务器异常，数据加载失败");
                break;
            case LOAD_COMPLETE:
                refresh.setLoading(false);
                // A load appends the next page to the existing items and runs setMonth over the
                // whole list again.
                list.addAll((List<ConsumptionInfo>) object);
                adapter.setList(ListUtil.setMonth(list));
                adapter.notifyDataSetChanged();
                ToastUtil.show(getApplicationContext(),"加载数据成功");
                break;
            case LOAD_FAILE:
                refresh.setLoading(false);
                ToastUtil.show(getApplicationContext(),"没有更多的数据加载");
                break;
            // NO_DATA and NET_ERROR stop both spinners because either a refresh or a load can post
            // them.
            case NO_DATA:
                refresh.setRefreshing(false);
                refresh.setLoading(false);
                ToastUtil.show(getApplicationContext(),"暂无数据");
                break;
            case NET_ERROR:
                refresh.setRefreshing(false);
                refresh.setLoading(false);
                ToastUtil.show(getApplicationContext(),"暂无数据");
                break;
        }
    }
    private View.OnClickListener listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            //返回
                case R.id.titilebar_back:
                    finish();
                    break;
                case R.id.presentExp_btn:
                    // The pay dialog opens only when the account has at least 11 characters and
                    // the points are a positive integer. Otherwise a toast is shown and no request
                    // is made.
                    if (account.length() >= 11) {
                        if (point.length() > 0 && Integer.valueOf(point.getText().toString().trim()) > 0) {
                            handler.sendEmptyMessage(10);
                        } else {
                            ToastUtil.show(getApplicationContext(), "赠送积分不能为0");
                        }
                    } else {
                        ToastUtil.show(getApplicationContext(), "请确认您要赠送的账户");
                    }
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_present_exp);
        initTitleBar(0, "赠送积分", -1, listener);
        setActionBarColor(getResources().getColor(R.color.nomal_yellow));
        account= (EditText) findViewById(R.id.presentExp_account);
        point= (EditText) findViewById(R.id.presentExp_point);
        btn= (Button) findViewById(R.id.presentExp_btn);

        btn.setOnClickListener(listener);
        // The header is added before setAdapter because ListView on older platform versions
        // rejects headers added after an adapter is set.
        header= LayoutInflater.from(getApplicationContext()).inflate(R.layout.header,null);
        refresh= (RefreshLayout) findViewById(R.id.queue_refresh);
        refresh.setOnRefreshListener(this);
        refresh.setOnLoadListener(this);
        refresh.setColorSchemeColors(-11618329, -12543808, 2001647591, -12543808);
        listView= (ListView) findViewById(R.id.presentExp_listView);
        listView.addHeaderView(header);
        adapter=new PresentExpListAdapter(this);
        // list starts empty and is handed to the adapter; send fills it later from the worker
        // results.
        list=new ArrayList<>();
        adapter.addList(list);
        listView.setAdapter(adapter);
        // Loads the first page as soon as the screen is built.
        onRefresh();
    }
    /**
     * type 1 refreshes from page 1, and any other value loads the next page. The query runs on a
     * new thread and reports back only through handler codes.
     */
    private void dataRefresh(final int type)
    {
        new Thread(new Runnable() {
            private String urlString;
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("ids",
                        PreferenceUtils.getPrefString(
                                getApplicationContext(), "storeID", ""));
                params.put("rows",rows);
                if (type == 1) {
                    params.put("page", 1);
                    currentPage = 1;
                } else
                    params.put("page", ++currentPage);
                urlString= ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.presentExpQueryPath;
                params.put("str", CHECKKEY);
                try {
                    String str = UploadUtil.post(urlString, params, null);
                    JSONObject json;
                    json = new JSONObject(str);
                    LogUtils.d(str);
                    if (json.getString("state").equals("1")) {
                        // The page count is the total divided by rows, rounded up. With total 12
                        // and rows 5, 12 % 5 = 2, so 12 / 5 + 1 = 3 pages; a total of 10 gives
                        // exactly 2.
                        if (json.getInt("total") % rows==0) {
                            totalPages = json.getInt("total") / rows;
                        }else
                            totalPages=json.getInt("total")/rows+1;
                        // The page is gathered here and put into the list on the main thread,
                        // and a refresh replaces the list only then, so a failed refresh keeps
                        // the old items.
                        List<ConsumptionInfo> page = new ArrayList<>();
                        // The rows field holds a string that is decrypted and then parsed as a
                        // JSON array. Each element maps times, phone and pont onto one
                        // ConsumptionInfo.
                        JSONArray array = new JSONArray(DESHelper
                                .getInstense().decrypt(
                                        json.getString("rows")));
                        LogUtils.d(DESHelper.getInstense().decrypt(
                                json.getString("rows")));
                        for (int i = 0; i < array.length(); i++) {
                            ConsumptionInfo consumptionInfo=new ConsumptionInfo();
                            JSONObject item = array.getJSONObject(i);
                            consumptionInfo.setTime(item.getString("times"));
                            consumptionInfo.setConsumptionItems(item.getString("phone"));
                            consumptionInfo.setMoney(item.getString("pont"));
                            page.add(consumptionInfo);
                        }

                        if (type == 1)
                            handler.obtainMessage(REFRESH_COMPLETE, page).sendToTarget();
                        else
                            handler.obtainMessage(LOAD_COMPLETE, page).sendToTarget();
                    }else
                    {
                        // State -1 leads to NO_DATA on a refresh and to LOAD_FAILE on a load,
                        // which shows as no more data. Any other state other than 1 is treated as
                        // a server failure.
                        if ("-1".equals(json.getString("state"))) {
                            if (type == 1)
                                handler.sendEmptyMessage(NO_DATA);
                            else {
                                --currentPage;
                                handler.sendEmptyMessage(LOAD_FAILE);
                            }
                        } else {
                            if (type == 1)
                                handler.sendEmptyMessage(REFRESH_FAILE);
                            else {
                                --currentPage;
                                handler.sendEmptyMessage(LOAD_FAILE);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A network failure posts NET_ERROR for both kinds of request, so both show
                    // the same message.
                    if (type != 1)
                        --currentPage;
                    handler.sendEmptyMessage(NET_ERROR);
                    e.printStackTrace();
                } catch (JSONException e) {
                    if (type == 1)
                        handler.sendEmptyMessage(REFRESH_FAILE);
                    else {
                        --currentPage;
                        handler.sendEmptyMessage(LOAD_FAILE);
                    }
                    e.printStackTrace();
                }
            }
        }).start();

    }
    /**
     * Sends the gift on a worker thread. The pay dialog calls it only after the password check
     * returns 1.
     */
    public void presentExp()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Shows the blocking progress dialog before any network work starts.
                    handler.sendEmptyMessage(1);
                    String urlString=ConectionURL.HTTP+ConectionURL.urlStr+ ConectionURL.presentExpPath;
                    StringBuffer sBuffer=new StringBuffer();
                    // The body is built by string concatenation. phone is the trimmed account
                    // text, pont is the point count as an integer, and storeId is the stored store
                    // ID, decrypted and parsed as an integer. For example, 50 points gives
                    // "pont":50 unquoted, while phone stays quoted.
                    sBuffer.append("{\"phone\":\""+account.getText().toString().trim()
                            +"\",\"pont\":"+Integer.valueOf(point.getText().toString().trim())+
                            ",\"storeId\":"+ Integer.parseInt(DESHelper.getInstense().decrypt(PreferenceUtils.getPrefString(getApplicationContext(), "storeID", "")))
                            +"}");
                    List<NameValuePair> params=new ArrayList<NameValuePair>();
                    // The whole body is encrypted into the single data parameter, and CHECKKEY is
                    // sent as str.
                    params.add(new BasicNameValuePair("data", DESHelper.getInstense().encrypt(sBuffer.toString())));
                    params.add(new BasicNameValuePair("str", CHECKKEY));
                    String str= Conection.httpJson(urlString, params);
                    // A null response is handled like a server error (code 3), which also
                    // dismisses the progress dialog.
                    if (str == null) {
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    JSONObject json=new JSONObject(str);
                    LogUtils.d(json.getString("state"));
                    // State 1 is success (code 2), -1 is insufficient balance (code 4), and 2 is a
                    // problem with the receiving account (code 6). Any other state gives code 3.
                    if ("1".equals(json.getString("state")))
                        handler.sendEmptyMessage(2);
                    else if ("-1".equals(json.getString("state"))) {
                        handler.sendEmptyMessage(4);
                    }
                    else if ("2".equals(json.getString("state"))) {
                        handler.sendEmptyMessage(6);
                    }
                    else
                        handler.sendEmptyMessage(3);
                } catch (JSONException e) {
                    handler.sendEmptyMessage(3);
                    e.printStackTrace();
                }catch (NumberFormatException e) {
                    handler.sendEmptyMessage(3);
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    handler.sendEmptyMessage(3);
                    e.printStackTrace();
                }
            }
        }).start();
    }
    @Override
    public void onLoad() {
        // Load-more callback: fetches the page after currentPage and appends it.
        dataRefresh(2);
    }

    @Override
    public void onRefresh() {
        // Pull-down callback, also run from onCreate.
        dataRefresh(1);
    }
}
