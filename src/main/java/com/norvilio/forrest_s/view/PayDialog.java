/*
 * Shows a payment-password dialog with the payment type and amount, a hidden edit field and a
 * six-cell grid of dots that mirrors how many characters are typed. Each text change stores the
 * length in passWordLenth, refreshes the grid, and once six or more characters are present passes
 * the text to the listener. checkPayPassword posts the encrypted password with the stored store id
 * to the server on a new thread and returns the reply's state code. The caller's thread waits on
 * the volatile isReturn flag, so state and isReturn are the fields shared between the two threads.
 */
package com.norvilio.forrest_s.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.R;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayDialog extends Dialog {
	private OnPayDialogListener payDialogListener;
	public EditText editText;
	private PayAdapter adapter;
	private Context context;
	private String typeS;
	private String moneyS;
	GridView gridView;
	/**
	 * Set by the request thread once a reply or failure has been handled; volatile so the waiting
	 * loop sees the write.
	 */
	private volatile boolean isReturn = false;
	private int passWordLenth = 0;
	/**
	 * Holds the last state code; a reply that fails to parse as JSON leaves the previous value in
	 * place.
	 */
	private volatile int state = 10;
	public PayDialog(Context context, int theme,String typeS,String moneyS,OnPayDialogListener payDialogListener) {
		super(context, theme);
		this.context = context;
		this.typeS = typeS;
		this.moneyS = moneyS;
		this.payDialogListener = payDialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_pay);
		TextView type = (TextView) findViewById(R.id.pay_type);
		type.setText(typeS);
		TextView money = (TextView) findViewById(R.id.pay_money);
		money.setText(moneyS);
		editText = (EditText) findViewById(R.id.pay_edit);
		adapter = new PayAdapter();
		gridView = (GridView) findViewById(R.id.pay_grid);
		gridView.setAdapter(adapter);
		ImageView cancle = (ImageView) findViewById(R.id.pay_cancle);
		cancle.setOnClickListener(clickListener);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Read by PayAdapter.getView to decide how many dots to show, so it must be
				// updated before notifyDataSetChanged.
				passWordLenth = editText.getText().length();
				adapter.notifyDataSetChanged();
				// Runs on every change while the length is six or more, so typing a seventh
				// character calls back again with all seven.
				if (passWordLenth >= 6) {
					payDialogListener.back(editText.getText().toString());
				}
			}
		});
		// After a 500 ms delay, toggles the soft keyboard and gives the edit field focus.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) editText
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				editText.requestFocus();
			}
		}, 500);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PayDialog.this.dismiss();
		}
	};

	public int checkPayPassword(final String password) {
			// Reset before the thread starts so a flag left true by an earlier call does not end
			// the wait at once.
			isReturn = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("storeIds",
								PreferenceUtils.getPrefString(context,
										"storeID", ""));
						params.put("pays",DESHelper.getInstense().encrypt(password));
						params.put("str","+XK89H2d9dJqqmffUsUmeTulKOZOV4SOzgpre0ZPthQFXzvIO5347g==");
						String str = UploadUtil.post(ConectionURL.HTTP
								+ ConectionURL.urlStr + ConectionURL.payCheckPath, params, null);
						JSONObject jsonObject = new JSONObject(str);
						state = Integer.valueOf(jsonObject.getString("state"));
						isReturn = true;
					} catch (IOException e) {
						// A network failure is reported to the caller as state 3.
						state = 3;
						isReturn = true;
						e.printStackTrace();
					} catch (JSONException e) {
						isReturn = true;
						e.printStackTrace();
					}
				}
			}).start();
		// Block until the request thread has stored a result
		while (!isReturn) {

		}
		return state;
	}

	public interface OnPayDialogListener {
		void back(String password);
	}

	private class PayAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Always six cells, one per expected password character.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call.
			View view = LayoutInflater.from(context).inflate(R.layout.item_pay_grid, null);
			TextView point = (TextView) view.findViewById(R.id.pay_point);
			// Cells before the typed length show their dot; with 2 characters typed, positions 0
			// and 1 are visible and 2 to 5 are INVISIBLE, which keeps their space in the grid.
			if (position < passWordLenth) {
				point.setVisibility(View.VISIBLE);
			} else {
				point.setVisibility(View.INVISIBLE);
			}
			return view;
		}
	}
}
