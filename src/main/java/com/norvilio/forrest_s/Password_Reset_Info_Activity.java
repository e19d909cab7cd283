/*
 * Collects an old password and a new password typed twice, posts them to the server and passes the
 * result to Password_Reset_Msg_Activity. The "passInfo" extra read in onCreate relabels the screen
 * for login reset (1), payment reset (2, six-digit dialer input) or recovery (3, old-password
 * field hidden). Each field's TextWatcher sets one of three flags and calls setBtnView, which
 * turns on the reset button only when all three flags hold. resetPassword checks that the two new
 * entries match, then runs the request on a background thread and turns the returned state into a
 * message code.
 */
package com.norvilio.forrest_s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置登录密码、重置支付密码和找回密码页面
 */
public class Password_Reset_Info_Activity extends BaseActivity {

    TextView textView1,textView2,wrong,reset_btn;
    EditText editText1,editText2,editText3;
    Intent intent;
    /**
     * Mode taken from the launching intent; it is 0 when the extra is absent, which matches no
     * case, so the labels keep their layout values.
     */
    int passInfo;

    /**
     * Each flag is true while its field holds at least six characters, and setBtnView needs all
     * three.
     */
    boolean isClickable = false;//判断第一个edittext
    boolean isClickable2 = false;//判断第二个edittext
    boolean isClickable3 = false;//判断第三个edittext

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password__reset__info_);
        setActionBarColor(getResources().getColor(R.color.nomal_yellow));

        intent = getIntent();
        // Must run before the switch below, because the switch sets text on the views that
        // initView looks up.
        initView();
        passInfo = intent.getIntExtra("passInfo",0);
        switch (passInfo){
            case 1:
                initTitleBar(0,"重置登录密码",-1,listener);
                textView1.setText("请输入旧登录密码");
                textView2.setText("请输入新登录密码");
                break;
            case 2:
                initTitleBar(0,"重置支付密码",-1,listener);
                textView1.setText("请输入旧支付密码");
                textView2.setText("请输入新支付密码");
                editText2.setHint("  限制6位数字");
                editText2.setTextSize(14);

                // In payment mode the hint is cleared and the text size is raised to 16 while the
                // field has focus. Both are restored only if the field loses focus while empty, so
                // typed digits keep the larger size.
                editText2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if ( hasFocus ) {
                            // 此处为得到焦点时的处理内容
                            editText2.setTextSize(16);
                            editText2.setHint("");
                        } else {
                            // 此处为失去焦点时的处理内容
                            if (editText2.getText().length() == 0) {
                                editText2.setHint("  限制6位数字");
                                editText2.setTextSize(14);
                            }
                        }
                    }
                });
                // Payment passwords are capped at six characters and typed with the dialer key
                // set. Together with the six-character minimum in the watchers, the button turns
                // on only at exactly six digits.
                editText1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                editText2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                editText3.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                editText1.setKeyListener(DialerKeyListener.getInstance());
                editText2.setKeyListener(DialerKeyListener.getInstance());
                editText3.setKeyListener(DialerKeyListener.getInstance());
                break;
            case 3:
                initTitleBar(0,"找回密码",-1,listener);
                textView1.setVisibility(View.GONE);
                editText1.setVisibility(View.GONE);
                // 旧密码输入框已隐藏，不参与按钮可用判断
                isClickable = true;
                textView2.setText("请输入新登录密码");
                break;
        }
    }
    /**
     * One listener serves both the title bar back button and the reset button. setBtnView attaches
     * it to the reset button only once every field qualifies.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.titilebar_back:
                    finish();
                    break;
                case R.id.password_reset_btn:
                    resetPassword();
                    break;
            }
        }
    };

    public void initView(){
        textView1 = (TextView) findViewById(R.id.password_reset_text1);
        textView2 = (TextView) findViewById(R.id.password_reset_text2);
        wrong = (TextView) findViewById(R.id.password_reset_wrong);
        reset_btn = (TextView) findViewById(R.id.password_reset_btn);

        editText1 = (EditText) findViewById(R.id.password_reset_edit1);
        editText2 = (EditText) findViewById(R.id.password_reset_edit2);
        editText3 = (EditText) findViewById(R.id.password_reset_edit3);


        // On any edit, each watcher hides the error text, recomputes its flag from the current
        // length and refreshes the button. For example, typing a fifth character leaves the flag
        // false, and the sixth sets it true.
        editText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                wrong.setVisibility(View.INVISIBLE);
                if (s.length() >= 6) {
                    isClickable = true;
                }else {
                    isClickable = false;
                }
                setBtnView();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                wrong.setVisibility(View.INVISIBLE);
                if (s.length() >= 6){
                    isClickable2 = true;
                }else {
                    isClickable2 = false;
                }
                setBtnView();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                wrong.setVisibility(View.INVISIBLE);
                if (s.length() >= 6){
                    isClickable3 = true;
                }else {
                    isClickable3 = false;
                }
                setBtnView();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Called after every edit. Enabling sets the listener again and shows the active background;
     * disabling switches back to the inactive background.
     */
    private void setBtnView(){
        if (isClickable && isClickable2 && isClickable3){
            reset_btn.setOnClickListener(listener);
            reset_btn.setBackgroundResource(R.drawable.password_btn_mactive);
        }else {
            reset_btn.setClickable(false);
            reset_btn.setBackgroundResource(R.drawable.password_btn_m);
        }
    }

    private void resetPassword(){
        // Compares the second and third fields untrimmed, so a trailing space makes them differ; a
        // mismatch shows the error and sends nothing.
        if (!editText3.getText().toString().equals(editText2.getText().toString())){
            wrong.setText("两次输入的密码不一致，请重新输入");
            wrong.setVisibility(View.VISIBLE);
        }else {
            // The request runs off the main thread because UploadUtil.post blocks until the server
            // answers.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String,Object> m = new HashMap<String,Object>();
                        // The store id comes from preferences and is an empty string if it was
                        // never saved.
                        m.put("storeIds",PreferenceUtils.getPrefString(getApplicationContext(),"storeID",""));
                        // Both passwords are trimmed and passed through DESHelper's encrypt before
                        // posting. The new password is read from the confirmation field, which has
                        // just been checked against the second field.
                        m.put("pwds",DESHelper.getInstense().encrypt(editText1.getText().toString().trim()));
                        m.put("passwords",DESHelper.getInstense().encrypt(editText3.getText().toString().trim()));
                        m.put("str",CHECKKEY);

                        String result = UploadUtil.post(ConectionURL.HTTP + ConectionURL.urlStr + ConectionURL.passwordResetPath,m,null);

                        // The response must be JSON with a "state" string. A malformed body or a
                        // missing key throws JSONException and leads to the generic-error result
                        // below.
                        JSONObject jsonObject = new JSONObject(result);
                        String state = jsonObject.getString("state");
                        LogUtils.d(result);
                        // State "1" clears the saved "passWord" and sends code 1, "-1" sends code
                        // 2, and any other value sends code 0. Every outcome resets "checkword" to
                        // "-1".
                        if ("1".equals(state)){
                            PreferenceUtils.setPrefString(getApplicationContext(),"checkword","-1");
                            PreferenceUtils.setPrefString(getApplicationContext(),"passWord","");
                            Intent intent = new Intent(Password_Reset_Info_Activity.this,Password_Reset_Msg_Activity.class);
                            intent.putExtra("passwordMsg",1);
                            startActivity(intent);
                        }else if ("-1".equals(state)){
                            PreferenceUtils.setPrefString(getApplicationContext(),"checkword","-1");
                            Intent intent = new Intent(Password_Reset_Info_Activity.this,Password_Reset_Msg_Activity.class);
                            intent.putExtra("passwordMsg",2);
                            startActivity(intent);
                        }else {
                            PreferenceUtils.setPrefString(getApplicationContext(),"checkword","-1");
                            Intent intent = new Intent(Password_Reset_Info_Activity.this,Password_Reset_Msg_Activity.class);
                            intent.putExtra("passwordMsg",0);
                            startActivity(intent);
                        }
                    } catch (IOException e) {
                        // A network failure shows a toast through send and stays on this screen. A
                        // JSON failure instead opens the result screen with code 0.
                        send(TOASTKEY,"网络异常");
                        e.printStackTrace();
                    } catch (JSONException e) {
                        startActivity(new Intent(Password_Reset_Info_Activity.this,Password_Reset_Msg_Activity.class).putExtra("passwordMsg",0));
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
