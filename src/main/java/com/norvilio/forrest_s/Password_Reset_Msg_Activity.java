/*
 * Shows the outcome of a password reset, selected by the "passwordMsg" extra, and leaves after two
 * seconds through a Timer. Code 0 means a system error, 2 a wrong old password, and both simply
 * finish back to the previous screen. Code 1 means a successful change; it calls finishAll and
 * then opens LoginActivity through startTo.
 */
package com.norvilio.forrest_s;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Password_Reset_Msg_Activity extends BaseActivity {

    private ImageView imageView;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarColor(0xFF6F6F6F);
        setContentView(R.layout.activity_password__reset__msg_);

        imageView = (ImageView) findViewById(R.id.password_reset_msg_img);
        textView = (TextView) findViewById(R.id.password_reset_msg_text);

        // A single Timer is used for this screen, and each task cancels it before leaving, so no
        // further tasks are kept scheduled.
        final Timer timer = new Timer();

        // Defaults to 3 when the extra is missing, which falls into the default branch.
        int msg = getIntent().getIntExtra("passwordMsg",3);
        switch (msg) {
            case 0://给用户提示
                imageView.setImageResource(R.drawable.password_iconfont_cuowu);
                textView.setText("系统错误，请您稍后再试");
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        finish();
                    }
                }, 2000);
                break;
            case 1://跳转到登录界面
                imageView.setImageResource(R.drawable.password_icon_right);
                textView.setText("您的登录密码已成功更改");
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        finishAll();
                        startTo(LoginActivity.class);
                    }
                }, 2000);
                break;
            case 2://旧密码错误，回退
                imageView.setImageResource(R.drawable.password_iconfont_cuowu);
                textView.setText("旧登录密码错误，请您稍后再试");
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        finish();
                    }
                }, 2000);
                break;
            default:
                // Any other code, including the default 3, cancels the unused timer. The screen is
                // then left with no icon or text set and no automatic close.
                timer.cancel();
                return;
        }
    }
}
