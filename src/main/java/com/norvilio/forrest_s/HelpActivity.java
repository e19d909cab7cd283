/*
 * Shows a static help page: a title bar whose back button closes the screen, and a text view
 * filled with a fixed set of questions and answers.
 */
package com.norvilio.forrest_s;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;

public class HelpActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		initTitleBar(0, "帮助", -1,
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HelpActivity.this.finish();
					}
				});
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		TextView help = (TextView) findViewById(R.id.help);
		// The text is HTML so that Html.fromHtml turns each br tag into a line break in the styled
		// result.
		help.setText(Html
				.fromHtml("<p>1、你可以使用App做什么？<br>你可以使用App进行现场排队管理，查看车主预约的信息，"
						+ "向车主发布广告内容或者为车主提供在线购买洗车的服务。<br>2、如何抢单？<br>你可以进入抢单界面，查看附近车主发出的洗车需求，进行抢单。"
						+ "<br>3、如何发布广告？<br>进入App广告界面，有多种广告供你发布。<br>4、如何添加店内服务？"
						+ "<br>你可以进入App的个人中心，选择添加店内服务或者商品，方便用户查看购买。"
						+ "<br>5、App支持员工账户登录吗？<br>不同的用户类型登录到App会显示不同的内容，"
						+ "App支持店内下属员工的账号登录。</p>"));
	}

}
