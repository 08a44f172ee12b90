/*
 * Login screen: the account and password, typed in or prefilled from the last saved account, are
 * sent through HttpUtils only when the agreement checkbox is ticked. The shared loginResponse
 * listener stores the user on success, saves the credentials through AccountDao, loads the record
 * store, starts UploadService, opens IndexActivity and closes this screen. On first run, a WebView
 * agreement dialog must be accepted; accepting clears the "isFirstRun" flag in the "config"
 * preferences, and rejecting closes the app.
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.velnebex.core.utils.toast.ToastUtil;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.activity.base.SimpleActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.PrivacyWebPageActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.UserAgreementWebPageActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.config.SharedPreferencesUtils;
import cn.torraria.jialian.medicalathomeheart.config.WebViewClientConfig;
import cn.torraria.jialian.medicalathomeheart.config.bean.AccountInfo;
import cn.torraria.jialian.medicalathomeheart.db.AccountDao;
import cn.torraria.jialian.medicalathomeheart.http.HttpUtils;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;
import cn.torraria.jialian.medicalathomeheart.http.request.LoginRequest;
import cn.torraria.jialian.medicalathomeheart.http.response.LoginResponse;
import cn.torraria.jialian.medicalathomeheart.service.UploadService;

import com.google.gson.Gson;

import org.json.JSONObject;

public class LoginActivity extends SimpleActivity {

    private EditText edAccount;
    private EditText edPassword;
    private CheckBox checkBox;

    /**
     * Set on each login click and by autoLoginCheck; the success callback stores these values, not
     * the current text of the fields.
     */
    private String account, password;

    /**
     * Created in initDao before autoLoginCheck reads the last account and before any login success
     * inserts one.
     */
    private AccountDao accountDao = null;
    private AlertDialog dialog;


    public static void startActivity(Activity activity, boolean isAutoLogin) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("autoLogin", isAutoLogin);
        activity.startActivity(intent);
    }
    /**
     * The dialog field is assigned before show, so both button lambdas can dismiss it. Agree
     * writes isFirstRun as false, so the dialog does not appear on later launches. Reject calls
     * finishAffinity without writing the flag, so the dialog appears again next time. A touch
     * outside the dialog does not close it.
     */
    private void showWebViewDialog() {
        // 创建 WebView
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_webview, null);
        WebView webView = view.findViewById(R.id.webView);

        // 设置 WebView 的内容
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        String url = "https://health-portal.example/sysex/index.php?m=app&c=agreement&a=hide";
        webView.setWebViewClient(new WebViewClientConfig());
        webView.loadUrl(url);

        // 创建 AlertDialog
        Button agree = view.findViewById(R.id.agree);
        agree.setOnClickListener(v -> {
            getSharedPreferences("config", MODE_PRIVATE).edit().putBoolean("isFirstRun", false).apply();
            dialog.dismiss();
        });
        Button reject = view.findViewById(R.id.reject);
        reject.setOnClickListener(v -> {
            dialog.dismiss();
            finishAffinity();
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        // 显示 AlertDialog
        dialog.show();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_login);
        // The order matters: bindController must assign the EditText fields before autoLoginCheck
        // writes into them.
        disableDoubleClickToClose();
        initDao();
        bindController();

        // The default is true, so a launch without the extra also prefills the fields;
        // autoLoginCheck only fills them and never submits.
        if (getIntent().getBooleanExtra("autoLogin", true)) {
            autoLoginCheck();
        }
        // 如果是第一次运行，显示 WebView Dialog
        if (getSharedPreferences("config", MODE_PRIVATE).getBoolean("isFirstRun", true)) {
            showWebViewDialog();
        }
    }

    private void initDao() {
        accountDao = new AccountDao(this);
    }

    private void bindController() {
        edAccount = findViewById(R.id.edit_login_username);
        edPassword = findViewById(R.id.edit_login_pwd);
        checkBox = findViewById(R.id.rb_privacy_agreement);

        findViewById(R.id.btn_login).setOnClickListener(view -> {

            // No request is sent until the agreement checkbox is ticked; the user sees a toast
            // instead.
            if (!checkBox.isChecked()) {
                ToastUtil.show(this, "登录前请先阅读并同意用户协议");
                return;
            }
            account = edAccount.getText().toString();
            password = edPassword.getText().toString();
            HttpUtils.getInstance().request(this, new LoginRequest(account, password), loginResponse);
        });
    }

    /**
     * Created when the activity is constructed and reused for every login attempt, so it always
     * reads the latest values of account and password.
     */
    private final RequestUtil.IRequestListener loginResponse = new RequestUtil.IRequestListener() {
        @Override
        public void success(JSONObject object) {
            String string = object.toString();
            Gson gson = new Gson();
            LoginResponse loginResponse = gson.fromJson(string, LoginResponse.class);
            // The user from the parsed reply goes to BaseApplication, and the raw JSON goes to
            // shared preferences; ConfigFile.Account is set before DBRecords().load() runs.
            BaseApplication.updateAccountInfo(loginResponse.getUser());
            SharedPreferencesUtils.putAccountInfo2sp(LoginActivity.this, string);
            AccountInfo info = new AccountInfo();
            info.account = account;
            info.passwd = password;
            info.userName = loginResponse.getUser().getName();
            ConfigFile.Account = account;
            accountDao.insert(info);
            BaseApplication.DBRecords().load();
            startService(new Intent(LoginActivity.this, UploadService.class));
            // false keeps IndexActivity from showing its first-login dialog, and finish removes
            // this screen so Back does not return to it.
            IndexActivity.startActivity(LoginActivity.this, false);
            finish();
        }

        @Override
        public void error(String msg) {
            // The server or network message is shown with a "登录：" prefix, and the user stays on
            // this screen to retry.
            ToastUtil.show(LoginActivity.this, "登录：" + msg);
        }
    };

    // 隐私政策
    public void goPrivacyPage(View view) {
        PrivacyWebPageActivity.startActivity(this);
    }

    // 用户协议
    public void goUserAgreementPage(View view) {
        UserAgreementWebPageActivity.startActivity(this);
    }

    private void autoLoginCheck() {
        // With no saved account this returns and leaves both fields empty.
        AccountInfo info = accountDao.getLastLoginAccount();
        if (info != null) {
            this.account = info.account;
            this.password = info.passwd;
        } else {
            return;
        }
        edAccount.setText(this.account);
        edPassword.setText(this.password);
    }

    public void OnRegClick(View view) {
        RegisterActivity.startActivity(this, 0);
    }

    public void OnResetClick(View view) {
        ResetPasswordActivity.startActivity(this, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 with RESULT_OK shows a toast, and code 1 with RESULT_OK closes this
        // screen; any other code or result does nothing.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    ToastUtil.show(this, "注册成功应答回执！！");
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }


    }
}
