/*
 * A title bar made by inflating R.layout.titlebar into this RelativeLayout, with a back image, a
 * title text and a right image. The constructor looks up the three views only outside the layout
 * editor, so in edit mode the methods that use those fields would meet null references.
 * initTitleBar sets up all three at once: -1 hides an image, 0 keeps the layout's own image, and
 * any other value is a drawable resource id. Both images share one click listener.
 */
package com.norvilio.forrest_s.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvilio.forrest_s.R;

/**
 * 实现标题栏
 */
public class TitleBarView extends RelativeLayout{
	private ImageView titlebar_back;
	private TextView title_name;
	private ImageView titlebar_right;

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.titlebar, this); 
		if(!isInEditMode())
		{
			titlebar_back=(ImageView) findViewById(R.id.titilebar_back);
			title_name=(TextView) findViewById(R.id.title_name);
			titlebar_right=(ImageView) findViewById(R.id.titlebar_image_right);
		}
	}


	/**
	 * 设置Title的文字
	 * @param title 显示的文字
	 */
	public void setTitle(String title)
	{
		title_name.setText(title);
	}
	/**
	 * 初始化标题栏
	 * @param imageLeftID 左边
	 * @param titleName 标题文字
	 * @param imageRightID 右边
	 * @param titleBarEvents 监听
	 */
	public void initTitleBar(int imageLeftID,String titleName,int imageRightID,OnClickListener titleBarEvents){
		//如果为-1 则不显示
		if(imageLeftID==-1){
			titlebar_back.setVisibility(View.GONE);	
		}else if(imageLeftID==0){
			titlebar_back.setVisibility(View.VISIBLE);
			titlebar_back.setOnClickListener(titleBarEvents);
		}else{
			titlebar_back.setVisibility(View.VISIBLE);
			titlebar_back.setImageResource(imageLeftID);
			titlebar_back.setOnClickListener(titleBarEvents);
			
		}
		//如果为null 则不显示
		if(titleName==null){
			// A null title is made INVISIBLE, so it still takes up space, unlike the images, which
			// use GONE.
			title_name.setVisibility(View.INVISIBLE);
		}else{
			title_name.setText(titleName);
			}
		
		//如果为-1 则不显示
		if(imageRightID==-1){
			titlebar_right.setVisibility(View.GONE);
		}else if(imageRightID==0){
			titlebar_right.setVisibility(View.VISIBLE);
			titlebar_right.setOnClickListener(titleBarEvents);
		}else{
			titlebar_right.setVisibility(View.VISIBLE);
			titlebar_right.setImageResource(imageRightID);
			titlebar_right.setOnClickListener(titleBarEvents);
			}
	}
	/**
	 * 设置Titlebar背景
	 */
	public void setBackground(int backgroundID){
		// Looks up the inner titlebar_bg view on each call, so the background goes on the inflated
		// child rather than on this container.
		RelativeLayout titlebar_bg =(RelativeLayout) findViewById(R.id.titlebar_bg);
		titlebar_bg.setBackgroundResource(backgroundID);
		}
	
	/**
	 * 设置Titlebar背景颜色
	 */
	@Override
	public void setBackgroundColor(int color){
		RelativeLayout titlebar_bg =(RelativeLayout) findViewById(R.id.titlebar_bg);
		titlebar_bg.setBackgroundColor(color);
		}
	/***
	 *设置上面右边的图片   
	 */
	public void setImageRight(int imgID){
		// Looks the right image up again by id instead of using the field set in the constructor.
		ImageView titlebar_image_right = (ImageView)findViewById(R.id.titlebar_image_right);
		titlebar_image_right.setImageResource(imgID);
	}

}
