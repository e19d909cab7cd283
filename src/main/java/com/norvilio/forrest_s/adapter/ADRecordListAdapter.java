/*
 * Renders ad records as a timeline list. Each row shows an optional month header, the ad type, day
 * and time, and a check box that is ticked only for checkedPosition. adType maps the type string
 * to an icon, an outline caption and either a detail text or a detail image loaded asynchronously
 * from a type-specific server path. The caption prefix is kept in the field outLineString, which
 * adType writes before building the caption text.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.ADTimeLineInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.AsynImageLoader;
import com.norvilio.forrest_s.utils.DateString;

@SuppressWarnings("static-access")
public class ADRecordListAdapter extends MyBaseAdapter<ADTimeLineInfo> {

	/**
	 * Caption prefix written by adType for the row being bound. Because it is a field, its value
	 * persists from one getView call to the next.
	 */
	private String outLineString = "";
	/**
	 * Index of the ticked row. The default of -1 matches no position, so no box is ticked.
	 */
	public int checkedPosition = -1;
	private AsynImageLoader asynImageLoader = null;

	public ADRecordListAdapter(Context context) {
		super(context);
		asynImageLoader = AsynImageLoader.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_adrecord_listview,
					null);
			new ViewHolder(convertView);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		initMonth(position, holder);

		// 初始化广告类型
		holder.adType.setText(getItem(position).getType());

		// 初始化具体投放样式及图片,赋值
		adType(position, holder);

		holder.day.setText(DateString.getDayByString(getItem(position).getTime())
				+ "日");
		holder.hourOmin.setText(DateString.getHMByString(getItem(position)
				.getTime()));
		// Both branches set the check state because a recycled row would otherwise keep the
		// previous row's tick.
		if (position == checkedPosition) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
		return convertView;
	}

	/*
	 * 初始化月份显示
	 */
	private void initMonth(int position, ViewHolder holder) {
		// 初始化月
		if (lists.get(position).isShow()) {
			holder.month.setText(lists.get(position).getShowTime());
			holder.month.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the header's space, so rows with and without a
			// month stay aligned.
			holder.month.setVisibility(View.INVISIBLE);
		}
	}

	/*
	 * 初始化具体投放
	 */
	private void adType(int position, ViewHolder holder) {
		String adType = getItem(position).getType();

		// 图片资源id
		int imgId = R.drawable.ad_btn_accord;
		// 红包广告
		if ("红包广告".equals(adType)) {
			outLineString = "送出红包至【";
			imgId = R.drawable.ad_btn_hongbao1;

			// Only red-packet rows show the detail as text. All other types hide the text and show
			// the detail image instead.
			holder.detailImg.setVisibility(View.INVISIBLE);
			holder.detail.setText(getItem(position).getDetail());
			holder.detail.setVisibility(View.VISIBLE);
		} else {
			holder.detailImg.setVisibility(View.VISIBLE);
			holder.detail.setVisibility(View.INVISIBLE);
		}
		// 免费广告
		if ("免费广告".equals(adType)) {
			outLineString = "发布免费广告【";
			imgId = R.drawable.ad_btn_free2;
			// The image path is HTTP + imageLoadUrlStr + "/advertising/" + storeID + "/" + detail,
			// with my_bg_user_y as the placeholder.
			asynImageLoader
					.showImageAsyn(
							holder.detailImg,
							ConectionURL.HTTP + ConectionURL.imageLoadUrlStr
									+ "/advertising/" + BaseActivity.storeID
									+ "/" + getItem(position).getDetail(),
							R.drawable.my_bg_user_y);		
		}
		// 竞价广告
		if ("竞价广告".equals(adType)) {
			outLineString = "参与竞价并获得广告位【";
			imgId = R.drawable.ad_btn_jingjia3;

			asynImageLoader.showImageAsyn(
					holder.detailImg,
					ConectionURL.HTTP + ConectionURL.imageLoadUrlStr
							+ "/bidAd/" + BaseActivity.storeID + "/"
							+ getItem(position).getDetail(),
					R.drawable.my_bg_user_y);

			// The outline value has the form "N/suffix", where N from 1 to 8 picks a label. For
			// example, "3/abc" gives the prefix, then the third label, then "abc】".
			String[] strArray = { "首页第一页", "首页第二页", "首页第三页", "首页第四页", "惊喜第一页",
					"惊喜第二页", "惊喜第三页", "惊喜第四页" };

			String outline = getItem(position).getOutline();
			holder.outline
					.setText(outLineString
							+ strArray[Integer.valueOf(outline.split("/")[0]) - 1]
							+ outline.split("/")[1] + "】");
		} else {
			holder.outline.setText(outLineString
					+ getItem(position).getOutline() + "】");
		}
		// 答题广告
		if ("答题广告".equals(adType)) {
			outLineString = "发布答题广告【";
			imgId = R.drawable.ad_btn_dati4;

			asynImageLoader
					.showImageAsyn(
							holder.detailImg,
							ConectionURL.HTTP + ConectionURL.imageLoadUrlStr
									+ "/question/" + BaseActivity.storeID
									+ "/"
									+ getItem(position).getDetail(),
							R.drawable.my_bg_user_y);

			holder.outline.setText(outLineString
					+ getItem(position).getOutline() + "】");
		}

		holder.adImg.setImageResource(imgId);

	}

	class ViewHolder {
		TextView month;
		TextView day;
		TextView hourOmin;
		TextView adType;
		TextView outline;
		TextView detail;
		ImageView adImg;
		ImageView detailImg;
		CheckBox checkBox;

		public ViewHolder(View v) {
			month = (TextView) v.findViewById(R.id.timeline_month);
			day = (TextView) v.findViewById(R.id.timeline_day);
			hourOmin = (TextView) v.findViewById(R.id.timeline_hourOmin);
			adType = (TextView) v.findViewById(R.id.timeline_adType);
			outline = (TextView) v.findViewById(R.id.timeline_outline);
			detail = (TextView) v.findViewById(R.id.timeline_detail_text);
			adImg = (ImageView) v.findViewById(R.id.timeline_adImg);
			detailImg = (ImageView) v.findViewById(R.id.timeline_detail_img);
			checkBox = (CheckBox) v.findViewById(R.id.timeline_checkBox);
			v.setTag(this);
		}
	}
}
