/*
 * Shows one transaction passed in by the record list and picks one of two layouts by the sign of
 * its amount. onCreate reads the ConsumptionInfo from the intent extra "consumptionInfo" and fills
 * the order number, time and payment method. It then hides one of two sections: a positive amount
 * shows the customer section with an avatar loaded asynchronously and a yellow "+" amount, while
 * zero or a negative amount shows the item text with the amount in blue.
 */
package com.norvilio.forrest_s;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.ConsumptionInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.AsynImageLoader;
import com.norvilio.forrest_s.utils.ToastUtil;

/**
 * 交易详情信息界面
 */
public class ConsumptionInfomationActivity extends BaseActivity {
  
	private TextView money,orderID,time,method; //交易金额、交易号、交易时间、付款方式
	private AsynImageLoader asynImageLoader;
	private ImageView userImg;//用户图像
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.activity_consumption_infomation);		
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		initTitleBar(0,"交易详情",-1,new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(v.getId()==R.id.titilebar_back){//返回
					finish();
				}
			}
		});	
		
		// Requires the extra put under "consumptionInfo" by the list's item click; without it the
		// object is null and the setText calls below throw.
		ConsumptionInfo consumptionInfo=(ConsumptionInfo) getIntent().getSerializableExtra("consumptionInfo");
		
		money=(TextView) findViewById(R.id.consumption_record_info_money);
		orderID=(TextView) findViewById(R.id.consumption_record_info_orderID);
		time=(TextView) findViewById(R.id.consumption_record_info_time);
		method=(TextView) findViewById(R.id.consumption_record_info_method);
		
		orderID.setText(consumptionInfo.getOrderID());
		time.setText(consumptionInfo.getTime());		
		method.setText(consumptionInfo.getPaymentMethod());
		
		LinearLayout layout1=(LinearLayout)findViewById(R.id.consumption_record_info_layout1);
		RelativeLayout layout2=(RelativeLayout) findViewById(R.id.consumption_record_info_layout2);
		
		// The list stores spending as "-6.00" and income as "6.00", so the sign of the parsed
		// value picks the layout; "0.00" falls to the else branch, and a non-numeric string throws
		// NumberFormatException.
		if(Double.valueOf(consumptionInfo.getMoney())>0){
			layout1.setVisibility(View.GONE);
			
			asynImageLoader = AsynImageLoader.getInstance();
	        userImg=(ImageView) findViewById(R.id.consumption_record_info_layout2_userImg);//用户头像
			// The avatar URL is built from the customer ID and the photo name, as
			// ".../customer/<userID>/<photo>".
			asynImageLoader.showImageAsyn(userImg,ConectionURL.HTTP+ConectionURL.imageLoadUrlStr+"/customer/"+consumptionInfo.getUserID()+"/"+consumptionInfo.getUsrImgName(),R.drawable.my_bg_user_y);
			
			TextView from=(TextView) findViewById(R.id.consumption_record_info_layout2_from);
			from.setText(consumptionInfo.getConsumptionItems());
			String userNumber= consumptionInfo.getConsumptionItems().substring(2);
			ToastUtil.show(getApplicationContext(), userNumber);
			
			money.setTextColor(getResources().getColor(R.color.nomal_yellow));
			// Income text carries no sign of its own, so "+" is added here; the else branch shows
			// the stored "-" as it is.
			money.setText("+"+consumptionInfo.getMoney());
			
		}else{
			layout2.setVisibility(View.GONE);
			TextView from=(TextView) findViewById(R.id.consumption_record_info_layout1_text);
			from.setText(consumptionInfo.getConsumptionItems());
			
			money.setTextColor(getResources().getColor(R.color.nomal_blue));
			money.setText(consumptionInfo.getMoney());
		}

	}
	
}
