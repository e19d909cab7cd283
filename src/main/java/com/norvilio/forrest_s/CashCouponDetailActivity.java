/*
 * Shows one coupon's details, read from the CashCouponInfo passed in the intent extra "cashInfo",
 * in a red-themed screen whose back arrow finishes it.
 */
package com.norvilio.forrest_s;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.CashCouponInfo;

/**
 * 代金券的详情页
 */
public class CashCouponDetailActivity extends BaseActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_coupon_detail);
		initTitleBar(0, "代金券详情", -1, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.titilebar_back:
					finish();
					break;
				}
			}
		});
		setActionBarColor(getResources().getColor(R.color.nomal_red));
		setTitleBarColor(getResources().getColor(R.color.nomal_red));
		// Used without a null check, so the starting activity must put a CashCouponInfo under
		// "cashInfo".
		CashCouponInfo cashInfo=(CashCouponInfo) getIntent().getSerializableExtra("cashInfo");
			
		TextView discount=(TextView) findViewById(R.id.cash_coupon_detail_discountMoney);
		// The (int) cast shows amounts in whole units only.
		discount.setText((int) cashInfo.getDiscountMoney()+"元代金券");
		TextView target=(TextView) findViewById(R.id.cash_coupon_detail_targetMoney);
		target.setText((int) cashInfo.getTargetMoney()+"");
		TextView time=(TextView) findViewById(R.id.cash_coupon_detail_time);
		time.setText(cashInfo.getStartTime()+"~\n"+cashInfo.getEndTime());
		TextView content=(TextView) findViewById(R.id.cash_coupon_detail_content);
		content.setText(cashInfo.getContent());
		TextView  remain= (TextView) findViewById(R.id.cash_coupon_detail_remain);
		// Shown as remaining over total copies, for example "3/10份".
		remain.setText(cashInfo.getRemain()+"/"+cashInfo.getCountNum()+"份");
		
		
	
	}
}
