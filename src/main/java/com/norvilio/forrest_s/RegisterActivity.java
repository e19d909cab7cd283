/*
 * Collects a shop's registration form and submits it with four cropped photos as one upload. The
 * form holds the phone number, SMS code, store details, owner name and ID number, industry, a
 * three-level area and the device coordinates. getProvince fetches area lists on worker threads,
 * and mHandler hands them to the spinner adapters; picking one level fetches the next. Each photo
 * tap records a target ImageView and file name, then runs picker, camera or gallery, and crop, and
 * showResizeImage stores the result in files. register runs off the UI thread and reports back
 * through messages whose codes match the keys of send.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.norvilio.forrest_s.adapter.SpinerAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.SpinerInfo;
import com.norvilio.forrest_s.net.Conection;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.DESUtil;
import com.norvilio.forrest_s.utils.ImageUti;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.SaveBitmap;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.SelectPicPopuWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class RegisterActivity extends BaseActivity {
    private EditText phoneNumber, checkwordE, storeName, storeAddress, name, idNumber;
    private ImageView storePhoto, storeCharter, idCardFront, idCardBack, currentImage;
    private TextView checkwordT, userAgreement;
    private Spinner spinner1, spinner2, spinner3;
    private CheckBox context, checkBox1, checkBox2, checkBox;
    private Button register;
    /**
     * 验证码倒计时
     */
    private int timeS;
    // Backing lists for the province, city and district spinners. They are refilled on worker
    // threads inside getProvince and only handed to the adapters in mHandler.
    private List<SpinerInfo> spinerInfos1, spinerInfos2, spinerInfos3;
    private SpinerAdapter spinerAdapter1, spinerAdapter2, spinerAdapter3;
    private String errorMsg; // 注册提交时错误提示
    private ProgressDialog mProgressDialog; // 等待提示框
    private DESUtil desUtil;
    // Maps a photo file name to its saved file. Re-cropping the same photo replaces its entry
    // rather than adding one, so register can demand exactly four entries.
    private Map<String, File> files;
    // One Message shared by the click listener and register; each click builds a fresh one with
    // what = 3, so register's non-field errors go out as plain toasts by keeping that default.
    private Message msg;

    private final int IMAGE_REQUEST_CODE = 0;
    private final int CAMERA_REQUEST_CODE = 1;
    private final int RESIZE_REQUEST_CODE = 2;
    // Name of the photo being captured, set before the picker opens. It serves as the camera
    // output file, the files key and the saved file name, so it must not change between capture
    // and crop.
    private String IMAGE_FILE_NAME = "header.jpg";// 当前选择图片的文件名

    // These four names also go into the submitted JSON, so the server can match each field to the
    // uploaded file with the same key.
    private String STORE_PHOTO_NAME = "storePhoto.jpg";
    private String STORE_CHARTER_NAME = "storeCharter.jpg";
    private String IDCARD_FRONT_NAME = "idcardFront.jpg";
    private String IDCARD_BACK_NAME = "idcardBack.jpg";

    /**
     * 选择地区
     */
    private String area1, area2, area3;

    // Mirrors the agreement checkbox; register refuses to submit while it is false.
    private boolean isAgree = false; // 是否同意用户使用协议
    // "1" or "0" from the two industry checkboxes; the empty start value means nothing was chosen,
    // and register rejects it.
    private String industry = ""; // 所属行业
    /**
     * 定位
     */
    public LocationClient mLocationClient = null;
    // Receives location fixes and writes them into x and y.
    public MyLocationListenner myListener = new MyLocationListenner();
    // Longitude in x and latitude in y; both stay 0 until the first fix arrives, and register
    // sends whatever they hold at submit time.
    private double x = 0;
    private double y = 0;

    /**
     * 第一次加载province该值为true
     */
    private boolean isSelect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The form is built before location starts, so fixes can accumulate while the user fills
        // it in.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        initLocation();
    }

    @SuppressLint("NewApi")
    private void initView() {
        // The shared click listener is also given to the title bar, whose back button is handled
        // by the titilebar_back case.
        initTitleBar(0, "注册", -1, listener);
        setActionBarColor(getResources().getColor(R.color.nomal_yellow));
        // desUtil encrypts the phone number and the request payloads sent to the server.
        desUtil = new DESUtil();
        files = new HashMap<String, File>();
        TextView registerNotify = (TextView) findViewById(R.id.register_notify);
        // Html.fromHtml renders the leading warning in red and the rest in the default colour.
        String notify = "<font color='#fa6350'>注意：</font>"
                + "<font>此界面将会获取您的位置信息，为准确的建立您与客户的联系，需要您的店铺准确的位置信息，我们将根据您注册时的所在地点确定您的店铺位置，如您在注册时不在您的店铺内，请在注册后在您的店铺现场更新您的店铺地址坐标，以便于您的客户准确的找到您的店铺</font>";
        registerNotify.setText(Html.fromHtml(notify));

        phoneNumber = (EditText) findViewById(R.id.register_edit_phonenumber);
        checkwordE = (EditText) findViewById(R.id.register_edit_checkword);
        storeName = (EditText) findViewById(R.id.register_edit_storeName);
        storeAddress = (EditText) findViewById(R.id.register_edit_storeAddress);
        name = (EditText) findViewById(R.id.register_edit_name);
        idNumber = (EditText) findViewById(R.id.register_edit_IDNumber);

        storePhoto = (ImageView) findViewById(R.id.register_img_storePhoto);
        storePhoto.setOnClickListener(listener);
        storeCharter = (ImageView) findViewById(R.id.register_img_storeCharter);
        storeCharter.setOnClickListener(listener);
        idCardFront = (ImageView) findViewById(R.id.register_img_IDCarFront);
        idCardFront.setOnClickListener(listener);
        idCardBack = (ImageView) findViewById(R.id.register_img_IDCarBack);
        idCardBack.setOnClickListener(listener);

        checkwordT = (TextView) findViewById(R.id.register_text_checkword);
        checkwordT.setOnClickListener(listener);
        userAgreement = (TextView) findViewById(R.id.register_text_userAgreement);

        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner2 = (Spinner) findViewById(R.id.spinner2);
        spinner3 = (Spinner) findViewById(R.id.spinner3);
        spinerInfos1 = new ArrayList<SpinerInfo>();
        spinerInfos2 = new ArrayList<SpinerInfo>();
        spinerInfos3 = new ArrayList<SpinerInfo>();
        spinerAdapter1 = new SpinerAdapter(this);
        spinerAdapter2 = new SpinerAdapter(this);
        spinerAdapter3 = new SpinerAdapter(this);
        spinner1.setAdapter(spinerAdapter1);
        spinner2.setAdapter(spinerAdapter2);
        spinner3.setAdapter(spinerAdapter3);

        // Starts the province, city, district chain; the empty code is ignored because level 1
        // sends only CHECKKEY.
        getProvince(1, "");

        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Records the province name for the address, then loads that province's cities;
                // when they arrive, mHandler selects the first city and loads its districts.
                area1 = spinerAdapter1.getItem(position).getName();
                getProvince(2, spinerAdapter1.getItem(position).getCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Records the city name and loads the districts for that city's code.
                area2 = spinerAdapter2.getItem(position).getName();
                getProvince(3, spinerAdapter2.getItem(position).getCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The district is the last level, so only its name is kept.
                area3 = spinerAdapter3.getItem(position).getName();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        context = (CheckBox) findViewById(R.id.register_context);
        // Toggles the agreement text between a 4-line preview and effectively full length (1000
        // lines), and relabels the checkbox to match.
        context.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    context.setText("收起");
                    userAgreement.setMaxLines(1000);
                } else {
                    context.setText("全文");
                    userAgreement.setMaxLines(4);
                }
            }
        });

        checkBox1 = (CheckBox) findViewById(R.id.register_checkBox1);
        checkBox2 = (CheckBox) findViewById(R.id.register_checkBox2);
        checkBox = (CheckBox) findViewById(R.id.register_checkBox);
        // checkBox1 and checkBox2 behave as a radio pair: a click forces the clicked box on and
        // the other off, so clicking an already-checked box leaves it checked.
        checkBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox1.setChecked(true);
                checkBox2.setChecked(false);
                industry = "1";
            }
        });
        checkBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox1.setChecked(false);
                checkBox2.setChecked(true);
                industry = "0";
            }
        });
        // isAgree simply follows the agreement checkbox state.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    isAgree = true;
                else
                    isAgree = false;
            }
        });

        register = (Button) findViewById(R.id.register_btn);
        // The register button goes through the shared listener, which starts register on a worker
        // thread.
        register.setOnClickListener(listener);

        // 设置用户使用协议
        String userAgreementStr = "<p>"
                + "1、"
                + "服务条款的确认和接纳"
                + "本"
                + "APP"
                + "的各项内容和服务的所有权归本公司拥有。用户在接受本服务之前，请务必仔细阅读本条款。用户使用服务，或通过完成注册程序，表示用户接受所有服务条款。<br>"
                + "2、"
                + "用户同意："
                + "<br>" + "(1) "
                + "提供及时、详尽及准确的个人资料。<br>" + "(2) "
                + "不断更新注册资料、符合及时、详尽、准确的要求。如果用户提供的资料不准确，本网站有结束服务的权利。<br>" + "本"
                + "APP"
                + "将不公开用户的姓名、地址、电子邮箱、帐号和电话号码等信息（请阅隐私保护条款）。<br>" + "用户在本"
                + "APP"
                + "的任何行为必须遵循："
                + "<br>"
                + "(1) "
                + "传输资料时必须符合中国有关法规。<br>"
                + "(2) "
                + "使用信息服务不作非法用途和不道德行为。<br>"
                + "(3) "
                + "不干扰或混乱网络服务。<br>"
                + "(4) "
                + "遵守所有使用服务的网络协议、规定、程序和惯例。用户的行为准则是以因特网法规，政策、程序和惯例为根据的。<br>"
                + "3、"
                + "服务条款的修改"
                + "本"
                + "APP"
                + "有权在必要时修改条款，将会在页面公布。<br>"
                + "如果不接受所改动的内容，用户可以主动取消自己的会员资格。如果您不取消自己的会员资格，则视为接受服务条款的变动。<br>"
                + "4、 "
                + "用户的帐号、密码和安全性"
                + "一旦成功注册成为会员，您将有一个密码和用户名。用户将对用户名和密码的安全负全部责任。另外，每个用户都要对以其用户名进行的所有活动和事件负全责。您可以随时改变您的密码。用户若发现任何非法使用用户帐号或存在安全漏洞的情况，请立即通告本公司。<br>"
                + "5、"
                + "拒绝提供担保"
                + "用户明确同意使用本公司服务，由用户个人承担风险。本"
                + "APP"
                + "不担保服务一定满足用户的要求，也不担保服务不会中断，对服务的及时性、安全性、出错发生都不作担保。用户理解并接受：任何通过服务取得的信息资料的可靠性有用性取决于用户自己的判断，用户自己承担所有风险和责任。<br>"
                + "6、"
                + "有限责任"
                + "本"
                + "APP"
                + "对任何由于使用服务引发的直接、间接、偶然及继起的损害不负责任。<br>"
                + "这些损害可能来自（包括但不限于）：不正当使用服务，或传送的信息不符合规定等。<br>"
                + "7、" + "对用户信息的存储和限制" + "本" + "APP"
                + "不对用户发布信息的删除或储存失败负责，本公司有判定用户的行为是否符合服务条款的要求和精神的保留权利。如果用户违背了服务条款的规定，有中断对其提供服务的权利。<br>"
                + "8、"
                + "结束服务"
                + "本"
                + "APP"
                + "可随时根据实际情况中断一项或多项服务，不需对任何个人或第三方负责或知会。同时用户若反对任何服务条款的建议或对后来的条款修改有异议，或对服务不满，用户可以行使如下权利：<br>"
                + "(1) "
                + "不再使用本公司的服务。<br>"
                + "(2) "
                + "通知本公司停止对该用户的服务。<br>"
                + "9、" + "信息内容的所有权" + "本公司的信息内容包括：文字、软件、声音、相片、录象、图表；以及其它信息，所有这些内容受版权、商标、标签和其它财产所有权法律的保护。<br>"
                + "用户只能在授权下才能使用这些内容，而不能擅自复制、再造这些内容、或创造与内容有关的派生产品。"
                + "9、"
                + "隐私保护条款"
                + "本网站及"
                + "APP"
                + "将严格保守用户的个人隐私，承诺未经过您的同意不将您的个人信息任意披露。但在以下情形下，我们将无法再提供您前述保证而披露您的相关信息。这些情形包括但不限于：<br>"
                + "* 为了您的交易顺利完成，我们不得不把您的某些信息，如您的姓名、联系电话、e-mail等提供给相关服务方，以便于他们及时与您取得联系，提供服务。<br>"
                + "* 当您在本网站的行为违反的服务条款，或可能损害他人权益或导致他人遭受损害，只要我们相信披露您的个人资料是为了辨识、联络或采取法律行动所必要的行动时。<br>"
                + "* 法律法规所规定的必须披露或公开的个人信息。<br>"
                + "* 当司法机关或其它有权机关依法执行公务，要求提供特定个人资料时，我们必须给予必要的配合。<br>"
                + "10、" + "适用法律" + "上述条款将适用中华人民共和国的法律，所有的争端将诉诸于本网所在地的人民法院。<br>"
                + "如发生服务条款与中华人民共和国法律相抵触时，则这些条款将完全按法律规定重新解释，而其它条款则依旧保持约束力。"
                + "</p>";
        // The agreement is plain HTML with <br> breaks, rendered into the collapsible TextView.
        userAgreement.setText(Html.fromHtml(userAgreementStr));
    }

    /**
     * 提交结果对话框
     *
     * @param errorType -1、0、2、3
     */
    private void showDialog(boolean isSuccess, int errorType) {
        // On success the dialog cannot be cancelled and its only button finishes the activity. On
        // failure errorType picks the message: 2 and 3 match server states, 0 means a server
        // error, and -1 covers network failure, bad JSON and unknown states. Any other code leaves
        // the message empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        if (isSuccess) {
            builder.setCancelable(false);
            builder.setIcon(R.drawable.password_icon_right);
            builder.setTitle("注册成功");
            builder.setMessage("您的注册信息已提交系统审核，审核通过后会有短信提醒，并会给您提供一个初始密码，请注意查收并及时修改您的密码，谢谢!");
            builder.setPositiveButton("返回登录界面",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            builder.setIcon(R.drawable.password_iconfont_cuowu);
            builder.setTitle("注册失败");
            switch (errorType) {
                case -1:
                    builder.setMessage("请您检查您的网络或重新注册，如果多次尝试仍不能注册，请联系客服。");
                    break;
                case 0:
                    builder.setMessage("服务器异常，请稍后再试。");
                    break;
                case 2:
                    builder.setMessage("手机号码有误，请核对您的手机号。");
                    break;
                case 3:
                    builder.setMessage("验证码错误或已失效，请重新获取验证码。");
                    break;
                default:
                    break;
            }
            builder.setPositiveButton("确定", null);
        }
        builder.show();
    }

    @Override
    public void send(int key, Object object) {
        // Applies UI updates keyed by the what codes this class posts: 1 and 2 drive the
        // countdown, 3 shows a toast, 4 marks a field error, 5 shows the result, 6 shows the
        // progress dialog and 7 shows a toast from any thread.
        switch (key) {
            case 1:
                // Shows the seconds left and disables the code button while the countdown runs.
                checkwordT.setText(timeS + "秒后重发");
                checkwordT.setTextColor(Color.WHITE);
                checkwordT.setClickable(false);
                checkwordT.setBackgroundResource(R.drawable.forget_btn_yanzheng1);
                break;
            case 2:
                // Countdown finished: restores the colour and background and re-enables the code
                // button for a resend.
                checkwordT.setTextColor(0xff4db6e6);
                checkwordT.setClickable(true);
                checkwordT.setText("重发验证码");
                checkwordT.setBackgroundResource(R.drawable.forget_btn_yanzheng);
                break;
            case 3:
                // Reads the text from the shared msg field, not from the object parameter, so it
                // shows whatever register last put in msg.obj.
                ToastUtil.show(getApplication(), msg.obj.toString());
                break;
            case 4:
                // errorMsg is set just before the message is posted, and msg.obj carries the
                // EditText that failed.
                setError((EditText) msg.obj, errorMsg);
                break;
            case 5:
                // Closes the dialog opened by case 6; msg.obj is the success flag and msg.arg1 the
                // error type for showDialog.
                mProgressDialog.dismiss();
                showDialog((Boolean) msg.obj, msg.arg1);
                break;
            case 6:
                // Non-cancelable, so the user cannot leave the blocking dialog while the upload is
                // running.
                mProgressDialog = new ProgressDialog(this,
                        ProgressDialog.THEME_HOLO_LIGHT);
                mProgressDialog.setProgress(0);
                mProgressDialog.setMessage("数据提交中，请勿关闭当前页面");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                break;
            case 7:
                // Wrapped in runOnUiThread because the code-request thread and getProvince call
                // send(7, ...) directly from worker threads.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(getApplicationContext(), object.toString());
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 点击事件监听器
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @SuppressLint("InlinedApi")
        @Override
        public void onClick(View v) {
            Intent intent;
            // A fresh message with the default what = 3 is prepared on every click, before
            // register can fill it.
            msg = new Message();
            msg.what = 3;
            switch (v.getId()) {
                case R.id.titilebar_back:
                    finish();
                    break;
                case R.id.register_text_checkword:
                    // Requesting a code needs exactly 11 characters in the phone field; otherwise
                    // it only shows a toast.
                    if (phoneNumber.getText().length() != 11) {
                        ToastUtil.show(getApplication(), "请确认您的手机号码");
                        break;
                    }

                    // The network call must run off the UI thread; the countdown is started first,
                    // so it runs whatever the request returns.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Timer timer = new Timer(); // 倒计时
                                timeS = 60;
                                // The timer fires at once and then every 1000 ms. Each tick
                                // decrements and posts 1, so the label reads 59, 58 … 0; the 61st
                                // tick sees 0, posts 2 and cancels.
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (timeS == 0) {
                                            handler.sendEmptyMessage(2);
                                            timer.cancel();
                                        } else {
                                            timeS--;
                                            handler.sendEmptyMessage(1);
                                        }
                                    }
                                }, 0, 1000);
                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                // The phone number goes out encrypted with desUtil, together with
                                // the CHECKKEY value.
                                params.add(new BasicNameValuePair("data",
                                        desUtil.encrypt(phoneNumber.getText()
                                                .toString().trim())));
                                params.add(new BasicNameValuePair("str",
                                        CHECKKEY));
                                String urlStr = ConectionURL.HTTP
                                        + ConectionURL.urlStr
                                        + ConectionURL.registerCheckPath;
                                String str = Conection.httpJson(urlStr, params);
                                // A null response is treated like a send failure and reported with
                                // a toast.
                                if (str == null) {
                                    send(7, "验证码发送失败...");
                                    return;
                                }
                                JSONObject yanzheng = new JSONObject(str);
                                String state = yanzheng.getString("state");
                                System.out.println(state);
                                // State "1" stores the returned message as registercheckword, the
                                // value register later compares with the DESHelper encryption of
                                // the code the user typed.
                                if ("1".equals(state)) {
                                    String checkword = yanzheng.getString("message");
                                    PreferenceUtils.setPrefString(
                                            getApplicationContext(),
                                            "registercheckword", checkword);
                                } else if ("2".equals(state)) {
                                    // States "2", "0" and "-1" only show a toast; the countdown
                                    // keeps running in every case.
                                    send(7, "该手机号已注册！！！");
                                } else if ("0".equals(state)) {
                                    send(7, "服务器繁忙");
                                } else if ("-1".equals(state)) {
                                    send(7, "验证码发送失败...");
                                }
                            } catch (JSONException e) {
                                // A malformed response is only logged, and the user sees nothing.
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;

                case R.id.register_img_storePhoto:
                    // Each photo case records the file name and ImageView before opening the
                    // picker, because onActivityResult and showResizeImage route the crop through
                    // these fields.
                    IMAGE_FILE_NAME = STORE_PHOTO_NAME;
                    currentImage = storePhoto;
                    intent = new Intent(getApplication(),
                            SelectPicPopuWindow.class);
                    startActivityForResult(intent, IMAGE_REQUEST_CODE);
                    break;
                case R.id.register_img_storeCharter:
                    IMAGE_FILE_NAME = STORE_CHARTER_NAME;
                    currentImage = storeCharter;
                    intent = new Intent(getApplication(),
                            SelectPicPopuWindow.class);
                    startActivityForResult(intent, IMAGE_REQUEST_CODE);
                    break;
                case R.id.register_img_IDCarFront:
                    IMAGE_FILE_NAME = IDCARD_FRONT_NAME;
                    currentImage = idCardFront;
                    intent = new Intent(getApplication(),
                            SelectPicPopuWindow.class);
                    startActivityForResult(intent, IMAGE_REQUEST_CODE);
                    break;
                case R.id.register_img_IDCarBack:
                    IMAGE_FILE_NAME = IDCARD_BACK_NAME;
                    currentImage = idCardBack;
                    intent = new Intent(getApplication(),
                            SelectPicPopuWindow.class);
                    startActivityForResult(intent, IMAGE_REQUEST_CODE);
                    break;
                case R.id.register_btn:
                    // register does network I/O, so it runs on a new thread and touches the UI
                    // only through handler messages.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            register();
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 注册
     */
    private void register() {
        // Checks run in order and only the first failure is reported. Field errors use what = 4
        // with the EditText in msg.obj; the other failures keep what = 3 from the click and show a
        // toast.
        if (!(phoneNumber.getText().length() >= 11)) {
            msg.what = 4;
            msg.obj = phoneNumber;
            errorMsg = "请确认您的手机号码";
            handler.sendMessage(msg);
        } else if (!(checkwordE.getText().length() >= 6)
                || !PreferenceUtils.getPrefString(getApplicationContext(), "registercheckword", "-1").equals(DESHelper.getInstense().encrypt(checkwordE.getText().toString().trim()))) {
            msg.what = 4;
            msg.obj = checkwordE;
            errorMsg = "请确认您的验证码";
            handler.sendMessage(msg);
        } else if (!(storeName.getText().length() > 0)) {
            msg.what = 4;
            msg.obj = storeName;
            errorMsg = "店铺名称不能为空";
            handler.sendMessage(msg);
        } else if (!(storeAddress.getText().length() > 0)) {
            msg.what = 4;
            msg.obj = storeAddress;
            errorMsg = "店铺地址不能为空";
            handler.sendMessage(msg);
        } else if (!(name.getText().length() > 0)) {
            msg.what = 4;
            msg.obj = name;
            errorMsg = "负责人姓名不能为空";
            handler.sendMessage(msg);
        } else if (!(idNumber.getText().length() > 0)) {
            msg.what = 4;
            msg.obj = idNumber;
            errorMsg = "负责人证件号码不能为空";
            handler.sendMessage(msg);
        } else if (!isAgree) {
            msg.obj = "请接受用户使用协议";
            handler.sendMessage(msg);
        } else if (files.size() != 4) {
            msg.obj = "当前照片" + files.size() + "张，请完善照片信息!!!";
            handler.sendMessage(msg);
        } else if ("-1".equals(industry) || "".equals(industry)) {
            msg.obj = "请选择店铺行业";
            handler.sendMessage(msg);
        } else {
            // Opens the progress dialog through message 6 before the upload starts.
            handler.sendEmptyMessage(6);
            StringBuffer buffer = new StringBuffer();
            // The payload's address joins the three area names, saddress is the typed street
            // address, and x and y are printed as doubles (0.0 before any fix). The photo fields
            // carry the same file names used as keys in files.
            buffer.append("{\"storeName\":\"").append(storeName.getText().toString().trim()).append("\",\"address\":\"")
                    .append(area1 + area2 + area3).append("\",\"saddress\":\"").append(storeAddress.getText().toString().trim())
                    .append("\",\"industry\":\"").append(industry).append("\",\"photo\":\"").append(STORE_PHOTO_NAME).append("\",\"person\":\"")
                    .append(name.getText().toString().trim()).append("\",\"x\":\"").append(x).append("\",\"y\":\"").append(y)
                    .append("\",\"charter\":\"").append(STORE_CHARTER_NAME).append("\",\"idCard\":\"")
                    .append(idNumber.getText().toString().trim()).append("\",\"photo1\":\"").append(IDCARD_FRONT_NAME).append("\",\"photo2\":\"")
                    .append(IDCARD_BACK_NAME).append("\"}");
            Map<String, Object> params = new HashMap<String, Object>();
            // Phone number, SMS code and the JSON payload are each encrypted with desUtil; str
            // carries CHECKKEY.
            params.put("phones", desUtil.encrypt(phoneNumber.getText().toString().trim()));
            params.put("yzms", desUtil.encrypt(checkwordE.getText().toString().trim()));
            params.put("data", desUtil.encrypt(buffer.toString()));
            params.put("str", CHECKKEY);
            try {
                // Posts the parameters and the four files in one request and parses the reply's
                // state.
                String str = UploadUtil.post(ConectionURL.HTTP
                        + ConectionURL.urlStr
                        + ConectionURL.registerPath, params, files);
                JSONObject responseInfo = new JSONObject(str);
                String stateStr = responseInfo.getString("state");
                System.out.println(responseInfo);
                if ("1".equals(stateStr)) {
                    // On success the stored code is reset to "-1", so the same code cannot pass
                    // the check again.
                    PreferenceUtils.setPrefString(getApplicationContext(), "registercheckword", "-1");
                    msg.what = 5;
                    msg.obj = true;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                } else if ("2".equals(stateStr)) {
                    msg.what = 5;
                    msg.obj = false;
                    msg.arg1 = 2;
                    handler.sendMessage(msg);
                } else if ("3".equals(stateStr)) {
                    msg.what = 5;
                    msg.obj = false;
                    msg.arg1 = 3;
                    handler.sendMessage(msg);
                } else if ("0".equals(stateStr)) {
                    msg.what = 5;
                    msg.obj = false;
                    msg.arg1 = 0;
                    handler.sendMessage(msg);
                } else {
                    msg.what = 5;
                    msg.obj = false;
                    msg.arg1 = -1;
                    handler.sendMessage(msg);
                }
            } catch (IOException e1) {
                // I/O and JSON failures are reported the same way as an unknown state, as error
                // type -1.
                msg.what = 5;
                msg.obj = false;
                msg.arg1 = -1;
                handler.sendMessage(msg);
                e1.printStackTrace();
            } catch (JSONException e) {
                msg.what = 5;
                msg.obj = false;
                msg.arg1 = -1;
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

    private void setError(EditText e, String ms) {
        // Shows the message in red as the field's error and moves focus there so the user sees it.
        e.setError(Html.fromHtml("<font color='red'>" + ms + "</font>"));
        e.requestFocus();
    }

    /**
     * 处理选择照片、拍照和裁剪的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The first switch acts on the picker's reply, whatever the request code: TAKE_PHOTO
        // starts the camera writing to getImageUri, and PICK_PHOTO opens a content chooser under
        // IMAGE_REQUEST_CODE.
        switch (resultCode) {
            case SelectPicPopuWindow.TAKE_PHOTO:
                if (isSdcardExisting()) {
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    startActivityForResult(intent, CAMERA_REQUEST_CODE);
                } else {
                    ToastUtil.show(getApplication(), "请插入sd卡");
                }
                break;
            case SelectPicPopuWindow.PICK_PHOTO:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, IMAGE_REQUEST_CODE);
                break;
        }

        // Cancelled or failed results stop here, after the picker reply has been handled.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Gallery results are cropped from their content Uri and camera results from the file at
        // getImageUri; a crop result is saved and shown.
        switch (requestCode) {
            case IMAGE_REQUEST_CODE:
                resizeImage(data.getData());
                break;
            case CAMERA_REQUEST_CODE:
                if (isSdcardExisting()) {
                    resizeImage(getImageUri());
                } else {
                    ToastUtil.show(getApplication(), "未找到存储卡，无法存储照片！");
                }
                break;
            case RESIZE_REQUEST_CODE:
                if (data != null) {
                    showResizeImage(data);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 检查sd卡是否存在
     */
    private boolean isSdcardExisting() {
        final String state = Environment.getExternalStorageState();
        // Only a fully mounted card counts; a read-only mount returns false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * 调用系统裁剪函数
     */
    public void resizeImage(Uri uri) {
        // Asks for a 1:1 crop scaled to 300×300. return-data is true, so the bitmap comes back in
        // the "data" extra that showResizeImage reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESIZE_REQUEST_CODE);
    }

    /**
     * 接受裁剪图片
     */
    private void showResizeImage(Intent data) {
        // The file is registered in files even when the extras are missing, under the path
        // SaveBitmap.ALBUM_PATH plus the current name.
        files.put(IMAGE_FILE_NAME, new File(SaveBitmap.ALBUM_PATH
                + IMAGE_FILE_NAME));
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            // The ImageView shows a compressed copy, while the uncompressed crop is saved under
            // the same name as the files entry.
            currentImage.setImageBitmap(ImageUti.compressImage(photo));
            // 保存图片
            SaveBitmap.saveBitmap(IMAGE_FILE_NAME, photo);
        }
    }

    private Uri getImageUri() {
        // Camera output goes to the external storage root under the current name; the crop after a
        // camera shot reads the same Uri back.
        return Uri.fromFile(new File(Environment
                .getExternalStorageDirectory(), IMAGE_FILE_NAME));
    }

    /**
     * 定位
     */
    private void initLocation() {
        // The listener is registered and the options are set before start, so the first fix is
        // delivered to myListener with these settings.
        mLocationClient = new LocationClient(this); // 声明LocationClient类
        mLocationClient.registerLocationListener(myListener); // 注册监听函数
        setLocationOption();
        mLocationClient.start();
        // An immediate request is made only when start succeeded; otherwise it is just logged.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.requestLocation();
            Toast.makeText(this, "正在定位...", Toast.LENGTH_LONG).show();
        } else
            Log.d("msg", "locClient is null or not started");
    }

    private void setLocationOption() {
        LocationClientOption option = new LocationClientOption();
        // GPS on, high-accuracy mode and gcj02 coordinates; a 30000 ms scan span gives a new fix
        // about every 30 seconds while the activity lives.
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");
        int span = 30000;
        option.setScanSpan(span);
        // Address lookup is requested, though the listener keeps only latitude and longitude.
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);

    }

    // Each fix overwrites x and y, so register sends the latest position; a null location keeps
    // the previous values.
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                y = location.getLatitude();
                x = location.getLongitude();
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    @Override
    public void onDestroy() {
        // Stops the location client so it no longer updates x and y after the activity is gone.
        mLocationClient.stop();
        super.onDestroy();
    }

    /**
     * 获取省市区的json数据
     *
     * @param type:1省，2市，3区
     * @param code：code编号
     */
    private void getProvince(final int type, final String code) {
        // type picks the endpoint and the parameter: 1 sends CHECKKEY to provincePath, 2 sends
        // provinceCode to cityPath, and 3 sends cityCode to areaPath.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlStr = null;
                    String str = null;
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    switch (type) {
                        case 1:
                            params.add(new BasicNameValuePair("str",
                                    CHECKKEY));
                            urlStr = ConectionURL.provincePath;
                            break;
                        case 2:
                            params.add(new BasicNameValuePair("provinceCode",
                                    code));
                            urlStr = ConectionURL.cityPath;
                            break;
                        case 3:
                            params.add(new BasicNameValuePair("cityCode",
                                    code));
                            urlStr = ConectionURL.areaPath;
                            break;
                    }
                    str = Conection.httpJson(ConectionURL.HTTP
                            + ConectionURL.urlStr + urlStr, params);
                    // A null response is ignored, leaving that level's list as it was.
                    if (str != null) {
                        LogUtils.d(str);
                        JSONObject json = new JSONObject(str);
                        // State "1" clears that level's list and refills it from the message array
                        // of {code, name} items, then posts type to mHandler to refresh the
                        // matching spinner.
                        if ("1".equals(json.getString("state"))) {
                            switch (type) {
                                case 1:
                                    spinerInfos1.clear();
                                    break;
                                case 2:
                                    spinerInfos2.clear();
                                    break;
                                case 3:
                                    spinerInfos3.clear();
                                    break;
                            }
                            JSONArray jsonArray = new JSONArray(json
                                    .getString("message"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                SpinerInfo spinerInfo = new SpinerInfo();
                                JSONObject item = new JSONObject(jsonArray.get(i)
                                        .toString());
                                spinerInfo.setCode(item.getString("code"));
                                spinerInfo.setName(item.getString("name"));
                                switch (type) {
                                    case 1:
                                        spinerInfos1.add(spinerInfo);
                                        break;
                                    case 2:
                                        spinerInfos2.add(spinerInfo);
                                        break;
                                    case 3:
                                        spinerInfos3.add(spinerInfo);
                                        break;
                                }
                            }
                            mHandler.sendEmptyMessage(type);
                        } else if ("-1".equals(json.getString("state"))) {
                            switch (type) {
                                case 2:
                                    spinerInfos2.clear();
                                    break;
                                case 3:
                                    spinerInfos3.clear();
                                    break;
                            }
                            mHandler.sendEmptyMessage(4);
                        } else if ("0".equals(json.getString("state"))) {
                            // State "0" shows a toast for province and city loads only; district
                            // failures stay silent.
                            if (type != 3)
                                send(7, "连接异常，请检查网络" + type);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Runs on the main thread and is the only place the lists reach the adapters, so worker
    // threads never touch the spinners.
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    spinerAdapter1.setList(spinerInfos1);
                    spinerAdapter1.notifyDataSetChanged();
                    // On the first province load only, the spinner selects index 17; this fires
                    // spinner1's listener and so loads that province's cities. isSelect stays
                    // false afterwards, so later reloads keep the user's choice.
                    if (isSelect) {
                        // 改变默认选择的省份
                        spinner1.setSelection(17, true);
                        isSelect = false;
                        spinerAdapter1.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    // Selects the first city and loads its districts straight away, so the
                    // district list follows a province change even when spinner2's position is
                    // unchanged.
                    if (spinerInfos2 != null) {
                        spinerAdapter2.setList(spinerInfos2);
                        spinner2.setSelection(0, true);
                        getProvince(3, spinerInfos2.get(0).getCode());
                    } else {
                        spinerInfos3.clear();
                        spinerAdapter3.setList(spinerInfos3);
                        spinerAdapter3.notifyDataSetChanged();
                    }
                    spinerAdapter2.notifyDataSetChanged();
                    break;
                case 3:
                    spinerAdapter3.setList(spinerInfos3);
                    spinerAdapter3.notifyDataSetChanged();
                    break;
                case 4:
                    // Empty levels set their area names to "", so the submitted address leaves out
                    // levels that have no data.
                    if (spinerInfos2.isEmpty()) {
                        area2 = "";
                        area3 = "";
                    }
                    if (spinerInfos3.isEmpty()) {
                        area3 = "";
                    }
                    spinerAdapter2.setList(spinerInfos2);
                    spinerAdapter2.notifyDataSetChanged();
                    spinerAdapter3.clear();
                    spinerAdapter3.notifyDataSetChanged();
                    break;
            }
        }
    };
}
