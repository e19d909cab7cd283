/*
 * Shows store comments with an avatar, name, time, content, three rating texts and any store
 * reply. When accoutType is 1 and a comment has no reply yet, a reply button opens an input
 * dialog, and storeReplay sends the encrypted comment id and text on a worker thread. Results come
 * back through ahandler: on success the reply is written into the comment and the list redraws, so
 * the row shows the reply and loses its button; on failure a toast appears.
 */
package com.norvilio.forrest_s.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.StoreCommentInfo;
import com.norvilio.forrest_s.net.Conection;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.AsynImageLoader;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.ScreenUtils;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName StoreListAdapter
 */
public class StoreListAdapter extends MyBaseAdapter<StoreCommentInfo> {

	/** 账号类型，1为商家 */
	public int accoutType;

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the adapter, and
	 * posts from storeReplay run there. Its handleMessage is empty because only post is used.
	 * Building the adapter on a thread without a Looper throws.
	 */
	Handler ahandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
	};
	/**
	 * Taken from AsynImageLoader.getInstance, unlike the grid adapters, which each create their
	 * own loader.
	 */
	private AsynImageLoader asynImageLoader;

	public StoreListAdapter(Context context) {
		super(context);
		asynImageLoader = AsynImageLoader.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_store_m_listview, null);
			holder = new ViewHolder(convertView);
		}

		holder = (ViewHolder) convertView.getTag();

		final StoreCommentInfo item = getItem(position);
		holder.userName.setText(item.getUserName());
		holder.time.setText(item.getTime());
		holder.content.setText(item.getContent());

		// Resets to the default avatar first so a recycled row does not show the previous user's
		// picture while the new one loads.
		holder.userImg.setImageResource(R.drawable.my_bg_user_y);
		// The avatar path is the image base, "/customer/", the user id and the image name, with
		// the default avatar as fallback.
		asynImageLoader.showImageAsyn(holder.userImg, ConectionURL.HTTP
				+ ConectionURL.imageLoadUrlStr + "/customer/"
				+ item.getUserID() + "/" + item.getUserImgName(),
				R.drawable.my_bg_user_y);
		// Only a null reply hides the line; an empty string still shows the "回复：" prefix.
		if (item.getReply() != null) {
			holder.reply.setText("回复：" + item.getReply());
			holder.reply.setVisibility(View.VISIBLE);
		} else {
			holder.reply.setVisibility(View.GONE);
		}
		holder.skill.setText(item.getSkill());
		holder.attitude.setText(item.getAttitude());
		holder.environment.setText(item.getEnvironment());
		// The button appears only for account type 1 on comments without a reply, and is hidden
		// otherwise so recycled rows lose it.
		if (accoutType == 1 && !item.isReplied()) { // 商家行为 且 评论没有回复
			holder.replyBtn.setVisibility(View.VISIBLE);
			// item is final, so the click still refers to this row's comment after scrolling.
			holder.replyBtn.setOnClickListener(new View.OnClickListener() {

				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					final EditText et = new EditText(context);
					et.setBackgroundColor(Color.TRANSPARENT);
					et.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
					// Limits the field's height to 400dp converted to pixels, and the filter
					// limits the text to 100 characters.
					et.setMaxHeight(ScreenUtils.dip2px(context, 400));
					et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							100) });
					// Not cancelable, so only the two buttons close it. The dialog also closes
					// after the positive click, so after an empty reply the user must open it
					// again.
					new AlertDialog.Builder(context,
							AlertDialog.THEME_HOLO_LIGHT).setTitle("请输入回复内容")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setView(et).setCancelable(false)
							.setPositiveButton("回复", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String input = et.getText().toString();
									// Empty text is refused with a toast; text made only of spaces
									// still goes through.
									if (input.equals("")) {
										ToastUtil.show(context, "回复内容不能为空！");
									} else {
										// Sends this comment's id and passes the same item object,
										// which is updated on success.
										storeReplay(input, item.getID(), item);
									}
								}
							}).setNegativeButton("取消", null).show();
				}
			});
		} else {
			holder.replyBtn.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * 
	 * @Description 联网 评论回复
	 * @MethodName storeReplay
	 * @param data
	 *            String 回复内容
	 * @param ids
	 *            String 回复id
	 * @param storeCommentInfo
	 */
	private void storeReplay(final String data, final String ids,
			final StoreCommentInfo storeCommentInfo) {
		// Network work runs off the UI thread, and every UI change below is posted to ahandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String urlString = ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.storeReplyPath;
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The id and the reply text are both encrypted by DESHelper; the check key is
					// sent unchanged.
					params.add(new BasicNameValuePair("ids", DESHelper
							.getInstense().encrypt(ids)));
					params.add(new BasicNameValuePair("data", DESHelper
							.getInstense().encrypt(data)));
					params.add(new BasicNameValuePair("str",
							BaseActivity.CHECKKEY));
					String response = Conection.httpJson(urlString, params);
					LogUtils.d(response);
					// A null response is treated as state "0", so it shows the failure toast.
					if (response == null) {
						response = "{state:\"0\"}";
					}
					JSONObject json = new JSONObject(response);
					// State "1" means success; any value other than "1" or "0" does nothing.
					if ("1".equals(json.getString("state"))) { // 回复成功

						ahandler.post(new Runnable() {

							@Override
							public void run() {
								// Setting the reply and the replied flag makes the next getView
								// show the reply text and hide the button.
								storeCommentInfo.setReply(data);
								storeCommentInfo.setReplied(true);
								StoreListAdapter.this.notifyDataSetChanged();
							}
						});
					} else if ("0".equals(json.getString("state"))) { // 回复失败
						ahandler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtil.show(context, "网络异常，回复失败");
							}
						});
					}
				} catch (JSONException e) {
					// A response that cannot be parsed or has no state field also ends here and
					// shows the failure toast.
					e.printStackTrace();
					ahandler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(context, "网络异常，回复失败");
						}
					});
				}
			}
		}).start();
	}

	

	/**
	 * Holds the row's views; the constructor finds them and tags itself onto the row.
	 */
	class ViewHolder {
		/** 用户头像 */
		ImageView userImg;

		/** 用户名 */
		TextView userName;

		/** 评论时间 */
		TextView time;

		/** 评论内容 */
		TextView content;

		/** 商家回复 */
		TextView reply;

		/** 服务技能 */
		TextView skill;

		/** 服务态度 */
		TextView attitude;

		/** 工作环境 */
		TextView environment;

		/** 回复 */
		TextView replyBtn;

		public ViewHolder(View convertView) {
			userImg = (ImageView) convertView
					.findViewById(R.id.item_store_m_img);
			userName = (TextView) convertView
					.findViewById(R.id.item_store_m_username);
			time = (TextView) convertView.findViewById(R.id.item_store_m_time);
			content = (TextView) convertView
					.findViewById(R.id.item_store_m_content);
			reply = (TextView) convertView
					.findViewById(R.id.item_store_m_reply);
			skill = (TextView) convertView
					.findViewById(R.id.item_store_m_skill);
			attitude = (TextView) convertView
					.findViewById(R.id.item_store_m_attitude);
			environment = (TextView) convertView
					.findViewById(R.id.item_store_m_environment);
			replyBtn = (TextView) convertView
					.findViewById(R.id.item_store_m_reply_btn);
			convertView.setTag(this);
		}
	}
}
