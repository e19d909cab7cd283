/*
 * Static help screen that describes each kind of advertising a store can use. onCreate gives each
 * of the six text views a coloured HTML title followed by a plain description, rendered with
 * Html.fromHtml, and the button at the bottom closes the screen.
 */
package com.norvilio.forrest_s;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;

/**
 * Holds only view references, all set once in onCreate; no data is loaded or saved.
 */
public class AD_Explain_Activity extends BaseActivity {

    TextView textView1;
    TextView textView2;
    TextView textView3;
    TextView textView4;
    TextView textView5;
    TextView textView6;
    Button btn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarColor(0);
        setContentView(R.layout.activity_ad__explain_);
        textView1 = (TextView) findViewById(R.id.ad_text1);
        textView2 = (TextView) findViewById(R.id.ad_text2);
        textView3 = (TextView) findViewById(R.id.ad_text3);
        textView4 = (TextView) findViewById(R.id.ad_text4);
        textView5 = (TextView) findViewById(R.id.ad_text5);
        textView6 = (TextView) findViewById(R.id.ad_text6);

        // Each entry joins a title in a font tag carrying a colour with an uncoloured description
        // that starts with a full-width colon, giving one styled string per text view.
        String title1 = "<font color='#fa6350'>红包广告</font>";
        String desc1 = "<font>：用户领取您所发红包的同时观看您的文字广告，红包的使用规则由您自行确定。</font>";
        String text1 = title1+ desc1;
        String title2 = "<font color='#29bab3'>免费广告</font>";
        String desc2 = "<font>：您可以每隔一段时间免费发布一次广告，广告将展示在用户App的划算页面。</font>";
        String text2 = title2+ desc2;
        String title3 = "<font color='#117ab1'>竞价广告</font>";
        String desc3 = "<font>：您可以竞拍购买车主App内的部分轮播图广告，若想买断广告，请联系本公司的工作人员。</font>";
        String text3  = title3 + desc3;
        String title4 = "<font color='#9b6aea'>答题广告</font>";
        String desc4 = "<font>：您可编辑一篇图文并茂的文章，并针对您最希望客户了解的文章关键内容设置一道选择题，使用积分奖励来吸引用户阅读文章并答题。</font>";
        String text4 = title4+ desc4;
        String title5 = "<font color='#5AB6DA'>代金券规则</font>";
        String desc5 = "<font>：您可以通过发放代金券来吸引用户消费，代金券的使用规则由您自行确定，例如消费满100元可用10元现金券。</font>";
        String text5 = title5 + desc5;
        String title6 = "<font color='#34B97F'>广告历史记录</font>";
        String desc6 = "<font>：用来查看广告的相关发布记录。</font>";
        String text6 = title6 +desc6;
        // Html.fromHtml turns the font colour attributes into coloured spans, so only the titles
        // appear in colour.
        textView1.setText(Html.fromHtml(text1));
        textView2.setText(Html.fromHtml(text2));
        textView3.setText(Html.fromHtml(text3));
        textView4.setText(Html.fromHtml(text4));
        textView5.setText(Html.fromHtml(text5));
        textView6.setText(Html.fromHtml(text6));

        btn= (Button) findViewById(R.id.explain_btn);
        // The button only finishes the activity, which returns the user to the screen that opened
        // it.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
