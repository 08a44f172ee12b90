/*
 * Implements a password-reset screen that follows the same captcha and SMS-code flow as
 * registration, then posts the phone, code and new password. The screen closes on a status of 1;
 * otherwise it shows the server's message. Click handlers copy the view contents into the m*
 * fields, which RunReset and SendSMS read, and the captcha id from the last refresh is what the
 * SMS request sends.
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velnebex.core.utils.toast.ToastUtil;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;

import com.bumptech.glide.Glide;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity
{
    /**
     * Starts this screen for a result. No setResult is called here, so the caller gets
     * RESULT_CANCELED even after a successful reset.
     */
    public static void startActivity(Activity activity, int requestCode)
    {
        Intent intent = new Intent(activity,ResetPasswordActivity.class);
        activity.startActivityForResult(intent,requestCode);
    }

    private Button btnReset;
    private Button btnSendSMS;
    private EditText edPhone;
    private EditText edVerifycode;
    private EditText edPassword;
    private EditText edRePassword;
    private EditText edCaptcha;
    private ImageView imgCaptcha;
    private TextView tvCancel;

    private String mPhone;
    private String mVerifyCode;
    private String mPassword;
    private String mRePassword;
    private String mCaptcha;
    /**
     * Holds the id of the captcha image currently shown, regenerated on each refresh and sent with
     * the SMS request.
     */
    private String mCaptchaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_resetpassword);

        initController();
        setControllerListener();

        RefreshCaptcha();
    }

    protected void initController() {
        // The view ids are the same names the registration screen uses, so this layout must define
        // them all.
        btnReset = findViewById(R.id.btn_register);
        btnSendSMS = findViewById(R.id.button_register_phone);
        edPhone = findViewById(R.id.edit_register_phone);
        edVerifycode = findViewById(R.id.edit_register_verifycode);
        edPassword = findViewById(R.id.edit_register_password);
        edRePassword = findViewById(R.id.edit_register_repassword);
        tvCancel = findViewById(R.id.tv_cancel);

        edCaptcha = findViewById(R.id.edit_register_captcha);
        imgCaptcha = findViewById(R.id.img_register_captcha);
    }

    protected void setControllerListener() {
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhone = edPhone.getText().toString();
                mVerifyCode = edVerifycode.getText().toString();
                mPassword = edPassword.getText().toString();
                mRePassword = edRePassword.getText().toString();
                // Matching passwords are the only local check; this screen has no agreement
                // checkbox.
                if(!mPassword.equals(mRePassword)) {
                    ToastUtil.show(ResetPasswordActivity.this, "两次输入的密码不一致");
                    return;
                }

                RunReset();
            }
        });
        btnSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhone = edPhone.getText().toString();
                mCaptcha = edCaptcha.getText().toString();
                SendSMS();
            }
        });
        // Clears the typed captcha, because the new image comes with a new id.
        imgCaptcha.setOnClickListener(v -> {
            edCaptcha.setText("");
            RefreshCaptcha();
        });
    }

    private void RefreshCaptcha() {
        // Each refresh generates a new UUID, appends it as the id parameter and loads that image
        // into imgCaptcha.
        mCaptchaId = UUID.randomUUID().toString();
        String mCaptchaUrl = "https://service.example/sysex2/captcha?id=" + mCaptchaId;
        Glide.with(this)
                .load(mCaptchaUrl)
                .into(imgCaptcha);
    }

    private void RunReset() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("account", mPhone);
            // The name field carries the phone number, and type and sex are the same constants the
            // signup sends.
            jsonObject.put("name", mPhone);
            jsonObject.put("type", 1);
            jsonObject.put("sex", 0);
            jsonObject.put("passwd", mPassword);
            jsonObject.put("verifycode", mVerifyCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtil.requestNoProgress(this,
                "index.php?m=user&c=index&a=s_reset&p=json",
                jsonObject, new RequestUtil.IRequestListener() {
            @Override
            public void success(JSONObject jsonObject) {
                try {
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");
                    // Status 1 closes the screen without a success toast; any other status shows
                    // the server's message. A missing key throws, and the exception is swallowed.
                    if(status == 1) {
                        finish();
                    } else {
                        ToastUtil.show(ResetPasswordActivity.this, message);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void error(String paramErrorMessage) {
                ToastUtil.show(ResetPasswordActivity.this, paramErrorMessage);
            }
        });
    }

    private void SendSMS() {
        // An anonymous Runnable is used here, so the request below needs
        // ResetPasswordActivity.this; a plain this would refer to the Runnable.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("captchaId", mCaptchaId);
                        jsonObject.put("captcha", mCaptcha);
                        jsonObject.put("phone", mPhone);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    RequestUtil.requestNoProgress(ResetPasswordActivity.this,
                            "index.php?m=wechat&c=interfaces&a=getVerCode&p=json",
                            jsonObject, new RequestUtil.IRequestListener() {
                                @Override
                                public void success(JSONObject jsonObject) {
                                    try {
                                        int status = jsonObject.getInt("status");
                                        String message = jsonObject.getString("message");
                                        // Both branches show the same message, so status only
                                        // matters in that a missing status key throws and nothing
                                        // is shown.
                                        if(status == 1) {
                                            ToastUtil.show(ResetPasswordActivity.this,
                                                    message);
                                        } else {
                                            ToastUtil.show(ResetPasswordActivity.this,
                                                    message);
                                        }
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void error(String paramErrorMessage) {
                                    ToastUtil.show(ResetPasswordActivity.this, paramErrorMessage);
                                    // After an error a new captcha id and image are loaded; the
                                    // typed captcha text is not cleared.
                                    RefreshCaptcha();
                                }
                            });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
}
