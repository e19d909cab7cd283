/*
 * Shows a fixed six-point explanation of how red packets are sent, with each point in its own
 * TextView, and closes when the button is pressed.
 */
package com.norvilio.forrest_s;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;

/**
 * 红包发放说明
 */
public class ExplainActivity extends BaseActivity {
	TextView textView1,textView2,textView3,textView4,textView5,textView6;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar color is set before setContentView and is given 0 rather than a resource
		// color.
		setActionBarColor(0);
		setContentView(R.layout.activity_explain);
		textView1=(TextView)this.findViewById(R.id.explain_text1);
		textView2=(TextView)this.findViewById(R.id.explain_text2);
		textView3=(TextView)this.findViewById(R.id.explain_text3);
		textView4=(TextView)this.findViewById(R.id.explain_text4);
		textView5=(TextView)this.findViewById(R.id.explain_text5);
		textView6=(TextView)this.findViewById(R.id.explain_text6);
		// Each string is passed through Html.fromHtml; its font tags carry no attributes, so the
		// text keeps the TextView's own style.
		textView1.setText(Html.fromHtml("<font>1、发给我的客户：红包将发给在您店铺注册的客户；</font>"));
		textView2.setText(Html.fromHtml("<font>2、发给附近的客户：红包将发给您店铺地址附近的所有客户，不包括您现有的客户；</font>"));
		textView3.setText(Html.fromHtml("<font>3、发给区域内客户：红包将发给您所在县市区域内的所有客户，不包括您现有的客户；</font>"));
		textView4.setText(Html.fromHtml("<font>4、用户领取红包后即可获得相应的代金券，代金券使用规则请到代金券规则设置中进行管理；</font>"));
		textView5.setText(Html.fromHtml("<font>5、客户打开您的红包时，即可看到您的文字广告；</font>"));
		
		textView6.setText(Html.fromHtml("<font>6、除第1条外，使用第2、3条的功能时，您需要支付一定的使用费。</font>"));
		
		
		Button button = (Button)findViewById(R.id.explain_btn);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This only finishes the current activity, which returns to whichever screen
				// opened it.
				finish();
			}
		});
	}
	
}
