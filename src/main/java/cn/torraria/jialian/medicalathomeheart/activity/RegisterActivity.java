/*
 * Implements a registration screen that collects a name, phone, SMS code and a password typed
 * twice, then posts a signup request. When the signup returns status 1, it logs in with the same
 * phone and password, stores the account, starts the upload service and opens the index screen. A
 * captcha image is fetched under a random id, and the SMS request sends that id together with the
 * typed captcha text. Input values are copied from the views into the m* fields only inside click
 * handlers, and RunReg, doLogin and SendSMS read those copies.
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velnebex.core.utils.toast.ToastUtil;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.activity.my.PrivacyWebPageActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.UserAgreementWebPageActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.config.SharedPreferencesUtils;
import cn.torraria.jialian.medicalathomeheart.config.bean.AccountInfo;
import cn.torraria.jialian.medicalathomeheart.db.AccountDao;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;
import cn.torraria.jialian.medicalathomeheart.http.request.LoginRequest;
import cn.torraria.jialian.medicalathomeheart.http.response.LoginResponse;
import cn.torraria.jialian.medicalathomeheart.service.UploadService;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity
{

    /**
     * Starts this screen for a result, so the caller's onActivityResult receives requestCode.
     * Nothing here calls setResult, so the caller gets RESULT_CANCELED both when the user cancels
     * and when registration completes.
     */
    public static void startActivity(Activity activity, int requestCode)
    {
        Intent intent = new Intent(activity,RegisterActivity.class);
        activity.startActivityForResult(intent,requestCode);
    }

    private Button btnRegister;
    private Button btnSendSMS;
    private EditText edName;
    private EditText edPhone;
    private EditText edVerifyCode;
    private EditText edPassword;
    private EditText edRePassword;
    private EditText edCaptcha;
    private ImageView imgCaptcha;
    private TextView tvCancel;
    private CheckBox rbPrivacyAgreement;

    /**
     * These hold snapshots of the input fields taken when a button is clicked; the request methods
     * read these copies, not the views.
     */
    private String mPhone;
    private String mName;
    private String mVerifyCode;
    private String mPassword;
    private String mRePassword;
    private String mCaptcha;
    /**
     * Holds the id of the captcha image currently shown. It is replaced on every refresh and sent
     * with the SMS request, so it must always match the image the user is reading.
     */
    private String mCaptchaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_register_pro);

        // initController must run before the listeners are set and before RefreshCaptcha, because
        // both use the views it looks up.
        initController();
        setControllerListener();

        RefreshCaptcha();
    }

    protected void initController() {
        btnRegister = findViewById(R.id.btn_register);
        btnSendSMS = findViewById(R.id.button_register_phone);
        edName = findViewById(R.id.edit_register_name);
        edPhone = findViewById(R.id.edit_register_phone);
        edVerifyCode = findViewById(R.id.edit_register_verifycode);
        edPassword = findViewById(R.id.edit_register_password);
        edRePassword = findViewById(R.id.edit_register_repassword);
        tvCancel = findViewById(R.id.tv_cancel);
        rbPrivacyAgreement = findViewById(R.id.rb_privacy_agreement);

        edCaptcha = findViewById(R.id.edit_register_captcha);
        imgCaptcha = findViewById(R.id.img_register_captcha);
    }

    protected void setControllerListener() {
        tvCancel.setOnClickListener(v -> finish());

        // The password match is checked first, then the agreement checkbox; either failure shows a
        // toast and returns before any network call. Empty fields pass both checks (two empty
        // passwords are equal), so rejecting them is left to the server.
        btnRegister.setOnClickListener(v -> {
            mName = edName.getText().toString();
            mPhone = edPhone.getText().toString();
            mVerifyCode = edVerifyCode.getText().toString();
            mPassword = edPassword.getText().toString();
            mRePassword = edRePassword.getText().toString();
            if(!mRePassword.equals(mPassword)) {
                ToastUtil.show(RegisterActivity.this, "两次输入的密码不一致");
                return;
            }

            if(!rbPrivacyAgreement.isChecked()) {
                ToastUtil.show(RegisterActivity.this, "注册前请先阅读并同意用户协议");
                return;
            }

            RunReg();
        });
        // Only the phone and captcha text are read here; the captcha id comes from the last
        // refresh.
        btnSendSMS.setOnClickListener(v -> {
            mPhone = edPhone.getText().toString();
            mCaptcha = edCaptcha.getText().toString();
            SendSMS();
        });
        // The typed text is cleared because it would not match the new image and id.
        imgCaptcha.setOnClickListener(v -> {
            edCaptcha.setText("");
            RefreshCaptcha();
        });
    }

    private void RefreshCaptcha() {
        // Each refresh puts a fresh UUID into the id query parameter, and Glide loads the image
        // from that URL into imgCaptcha.
        mCaptchaId = UUID.randomUUID().toString();
        String mCaptchaUrl = "https://service.example/sysex2/captcha?id=" + mCaptchaId;
        Glide.with(this)
                .load(mCaptchaUrl)
                .into(imgCaptcha);
    }

    /**
     * Both page openers take the clicked View, as click callbacks do, and ignore it.
     */
    public void goPrivacyPage(View view) {
        PrivacyWebPageActivity.startActivity(this);
    }

    public void goUserAgreementPage(View view) {
        UserAgreementWebPageActivity.startActivity(this);
    }

    private void RunReg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("account", mPhone);
            jsonObject.put("name", mName);
            // type 1 and sex 0 are fixed values sent with every signup, whatever the user enters.
            jsonObject.put("type", 1);
            jsonObject.put("sex", 0);
            jsonObject.put("passwd", mPassword);
            jsonObject.put("verifycode", mVerifyCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtil.requestNoProgress(this,
                "index.php?m=user&c=index&a=s_add&p=json",
                jsonObject, new RequestUtil.IRequestListener() {
            @Override
            public void success(JSONObject jsonObject) {
                try {
                    // Only status 1 goes on to the automatic login; any other status shows the
                    // server's message. A missing status or message key throws, and the empty
                    // catch drops it, so the user sees nothing.
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");
                    if (status == 1) {
                        doLogin();
                    } else {
                        ToastUtil.show(RegisterActivity.this, message);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void error(String paramErrorMessage) {
                ToastUtil.show(RegisterActivity.this, paramErrorMessage);
            }
        });
    }

    /**
     * Logs in with the phone and password just registered, so it must only run after a signup
     * status of 1.
     */
    private void doLogin() {
        try {
            LoginRequest loginRequest = new LoginRequest(mPhone, mPassword);
            RequestUtil.request(this, loginRequest, new RequestUtil.IRequestListener() {
                @Override
                public void success(JSONObject jsonObject) {
                    String json = jsonObject.toString();
                    // The whole response is parsed with Gson; res.getUser() is read both for the
                    // application's account info and for the stored user name.
                    LoginResponse res = new Gson().fromJson(json, LoginResponse.class);
                    BaseApplication.updateAccountInfo(res.getUser());
                    //保存账号信息
                    SharedPreferencesUtils.putAccountInfo2sp(RegisterActivity.this, json);
                    // The stored row holds the phone as account, the typed password and the name
                    // returned by the server.
                    AccountInfo accountInfo = new AccountInfo();
                    accountInfo.account = mPhone;
                    accountInfo.passwd = mPassword;
                    accountInfo.userName = res.getUser().getName();

                    // Sets the global account to the phone number before the record load and the
                    // upload service below run.
                    ConfigFile.Account = mPhone;

                    AccountDao accountDao = new AccountDao(RegisterActivity.this);
                    accountDao.insert(accountInfo);

                    // This load runs after the account row is inserted and ConfigFile.Account is
                    // set.
                    BaseApplication.DBRecords().load();

                    //启动数据上传服务
                    RegisterActivity.this.startService(new Intent(RegisterActivity.this, UploadService.class));
                    // 前往首页
                    IndexActivity.startActivity(RegisterActivity.this, true);
                    // Finishing after the index screen opens removes this screen from the back
                    // stack.
                    RegisterActivity.this.finish();
                }

                @Override
                public void error(String paramErrorMessage) {
                    ToastUtil.show(RegisterActivity.this, paramErrorMessage);
                }
            });
        } catch (JSONException e) {
            // Only a JSONException from building or sending the login request lands here; it is
            // printed and no toast is shown.
            e.printStackTrace();
        }
    }

    private void SendSMS() {
        // Builds and sends the SMS request on a new thread, which reads mCaptchaId, mCaptcha and
        // mPhone when it runs.
        new Thread(()-> {
            try {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("captchaId", mCaptchaId);
                    jsonObject.put("captcha", mCaptcha);
                    jsonObject.put("phone", mPhone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Inside the lambda, this still refers to the activity.
                RequestUtil.requestNoProgress(this,
                        "index.php?m=wechat&c=interfaces&a=getVerCode&p=json",
                        jsonObject, new RequestUtil.IRequestListener() {
                            @Override
                            public void success(JSONObject jsonObject) {
                                try {
                                    // The server's message is shown for every status, success or
                                    // failure.
                                    String message = jsonObject.getString("message");
                                    ToastUtil.show(RegisterActivity.this, message);
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void error(String paramErrorMessage) {
                                ToastUtil.show(RegisterActivity.this, paramErrorMessage);
                                // After an error a new captcha is loaded, but unlike a tap on the
                                // image, the typed captcha text is left in place.
                                RefreshCaptcha();
                            }
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
    }
}
