/*
 * Binds store service entries to list rows and deletes entries through the server. The public
 * isEditable flag, read on every bind, decides whether rows show a delete button and accept point
 * edits. Accepted point edits are written into the entry, and their row positions are collected in
 * updateInfos. A delete posts from a background thread. A server state of "1" hands the item to
 * the handler, which removes it and shifts the recorded positions.
 */
package com.norvilio.forrest_s.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.StoreServiceInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.AsynImageLoader;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreServiceAdapter extends MyBaseAdapter<StoreServiceInfo> {
	public boolean isEditable;
	/**
	 * Created without a Looper, so it runs on the thread that builds the adapter. Code 1 removes the
	 * deleted item (the message's object) and refreshes the list; code 2 shows the network-error toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				int removed = lists.indexOf(msg.obj);
				// the recorded edits of the rows below move up with their rows
				for (int i = updateInfos.size() - 1; i >= 0 && removed != -1; i--) {
					if (updateInfos.get(i) == removed) {
						updateInfos.remove(i);
					} else if (updateInfos.get(i) > removed) {
						updateInfos.set(i, updateInfos.get(i) - 1);
					}
				}
				lists.remove(msg.obj);
				notifyDataSetChanged();
			}
			if (msg.what == 2) {
				ToastUtil.show(context, "网络异常");
			}
		};
	};
	/**
	 * Positions of rows whose point edit was accepted; the same position can appear more than once
	 * when a row is edited repeatedly.
	 */
	public ArrayList<Integer> updateInfos = new ArrayList<Integer>();

	public StoreServiceAdapter(Context context) {
		super(context);
	}

	AsynImageLoader asynImageLoader = AsynImageLoader.getInstance();

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.item_store_service_listview, null);
			// the holder attaches itself to the view as its tag
			new ViewHolder(convertView);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final StoreServiceInfo item = getItem(position);
		holder.serviceItem.setText(item.getServiceItems());
		// Type "1" is labelled car wash service; every other value, null included, is labelled
		// non-car-wash service.
		if ("1".equals(item.getServiceType())) {
			holder.serviceType.setText("洗车服务");
		} else {
			holder.serviceType.setText("非洗车服务");
		}
		// the watcher of the row's earlier bind goes, so only this item's edits are recorded
		holder.point.removeTextChangedListener(holder.watcher);
		// The text is set while no watcher is attached, so filling the row doesn't count as an
		// edit.
		holder.point.setText(item.getServicePoint());
		// The image path is the image base URL, "/items/", the static store ID restored in
		// BaseActivity.onCreate and the image name; a placeholder shows until it loads.
		asynImageLoader.showImageAsyn(holder.image, ConectionURL.HTTP
				+ ConectionURL.imageLoadUrlStr + "/items/" + BaseActivity.storeID + "/"
				+ item.getServiceImgName(), R.drawable.qr_codecenter);
		if (isEditable) {
			holder.cancel.setVisibility(View.VISIBLE);
			holder.cancel.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					LogUtils.d(position + "");
					// The item leaves the list only after the server confirms; this refresh just
					// redraws the current list.
					deleteInfo(item, item.getServiceID());
					notifyDataSetChanged();
				}
			});
			holder.point.setEnabled(true);
			holder.point.setBackgroundResource(R.drawable.frame_eidit);
		} else {
			holder.cancel.setVisibility(View.GONE);
			holder.point.setEnabled(false);
			holder.point.setBackgroundColor(Color.TRANSPARENT);
		}
		holder.watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				LogUtils.d(s.toString() + "position" + position);
				// An edit is kept only when it differs from the stored point, is non-empty and
				// parses to a positive integer: with "10" stored, typing "15" stores "15" and
				// records the position, while "0" leaves both unchanged.
				if (!item.getServicePoint().equals(s.toString())) {
					if (s.length() > 0&& Integer.valueOf(holder.point.getText().toString().trim()) > 0) {
						item.setServicePoint(holder.point.getText().toString()
								.trim());
						updateInfos.add(position);
					}
				}
			}
		};
		holder.point.addTextChangedListener(holder.watcher);
		return convertView;
	}

	private void deleteInfo(final StoreServiceInfo item, final int id) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				// The service ID goes as "ids", together with the fixed key from BaseActivity as
				// "str".
				params.put("ids", id);
				params.put("str", BaseActivity.CHECKKEY);
				try {
					String result = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.storeServiceDeletePath, params, null);
					JSONObject json = new JSONObject(result);
					// Any other state, or a reply that isn't JSON, leaves the list as it is; only
					// an IOException reports a network error.
					if ("1".equals(json.getString("state"))) {
						handler.obtainMessage(1, item).sendToTarget();
					}
				} catch (IOException e) {
					handler.sendEmptyMessage(2);
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	class ViewHolder {
		TextView serviceItem, serviceType;
		ImageView image;
		ImageView cancel;
		EditText point;
		TextWatcher watcher;

		public ViewHolder(View view) {
			serviceItem = (TextView) view
					.findViewById(R.id.store_service_list_item);
			serviceType = (TextView) view
					.findViewById(R.id.store_service_list_type);
			image = (ImageView) view.findViewById(R.id.store_service_list_image);
			cancel = (ImageView) view
					.findViewById(R.id.store_service_list_cancel);
			point = (EditText) view.findViewById(R.id.store_service_list_edit);
			view.setTag(this);
		}
	}
}
