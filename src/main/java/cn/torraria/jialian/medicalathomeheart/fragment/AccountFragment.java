/*
 * Builds the account screen, which shows the signed-in user's name, avatar and note, the installed
 * version, and entries leading to account web pages and settings. On bind it wires each menu
 * entry, fills the header from the base fragment's account info, and asks the server for the
 * latest version. That reply may rewrite the version label and store a download URL, which a tap
 * on the label then opens. Logout and account deletion both need a network connection. On
 * confirmation they clear the stored account, the per-account history file and the current
 * account, then return to the login screen.
 */
package cn.torraria.jialian.medicalathomeheart.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.core.http.response.BaseResponseMsg;
import cn.velnebex.core.utils.toast.ToastUtil;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.activity.HeartRateSetting;
import cn.torraria.jialian.medicalathomeheart.activity.LoginActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.AccountAboutWebActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.AccountBalanceWebActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.AccountCenterWebActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.AccountCopyrightWebActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.AccountSosWebActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.db.AccountDao;
import cn.torraria.jialian.medicalathomeheart.fragment.base.BaseFragment;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;
import cn.torraria.jialian.medicalathomeheart.http.request.LogoffRequest;
import cn.torraria.jialian.medicalathomeheart.http.response.LoginResponse;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends BaseFragment {

    private CircleImageView imgHeadIcon = null;
    private TextView tvAccountName = null;
    private TextView tvNote = null;
    private TextView tvVersion = null;

    /**
     * Both version strings start equal, so until the server reports a different version a tap on
     * the version label only shows the up-to-date toast; if the package lookup fails they stay
     * empty and equal.
     */
    private String m_currentVersion = ""; //当前版本
    private String m_newVersion = ""; //最新版本
    /**
     * Download link from the version reply; it stays empty unless a status 1 reply supplies it.
     */
    private String m_newVersionURL = "";

    @Override
    public int setLayoutResource() {
        return R.layout.frag_account;
    }

    @Override
    public void onBinderView() {

        imgHeadIcon = (CircleImageView) findViewById(R.id.img_head);
        tvAccountName = (TextView) findViewById(R.id.tv_account_name);
        tvNote = (TextView) findViewById(R.id.tv_note);
        tvVersion = (TextView) findViewById(R.id.tv_setting_version);

        // Package info is read through the activity's base context; a failed lookup only prints
        // the stack trace and leaves the label unchanged.
        Context mContext = getActivity().getBaseContext();
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
            m_currentVersion = info.versionName.trim();
            m_newVersion = info.versionName.trim();
            tvVersion.setText(MessageFormat.format("软件版本：{0}", info.versionName.trim()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.tv_personal).setOnClickListener(v -> {
            AccountCenterWebActivity.startActivity(getActivity());
        });

        findViewById(R.id.tv_balance).setOnClickListener(v -> {
            AccountBalanceWebActivity.startActivity(getActivity());
        });

        findViewById(R.id.tv_sos).setOnClickListener(v -> {
            AccountSosWebActivity.startActivity(getActivity());
        });

        findViewById(R.id.tv_rate_signal_setting).setOnClickListener(v -> {
            HeartRateSetting.startActivity(getActivity());
        });

        findViewById(R.id.tv_setting_copyright).setOnClickListener(v -> {
            AccountCopyrightWebActivity.startActivity(getActivity());
        });

        findViewById(R.id.tv_setting_about).setOnClickListener(v -> {
            AccountAboutWebActivity.startActivity(getActivity());
        });

        tvVersion.setOnClickListener( v -> {

            // Equal strings mean either that no newer version was reported or that the reply has
            // not arrived yet; otherwise the browser chooser opens the stored download URL.
            if(m_currentVersion.equals(m_newVersion)){
                ToastUtil.show(getContext(),"已经是最新版本");
            } else {
                AccountFragment.openBrowser(getContext(), m_newVersionURL);
            }
        });

        findViewById(R.id.tv_logout).setOnClickListener(v -> {
            showLogoutDialog();
        });

        findViewById(R.id.tv_logoff).setOnClickListener(v -> {
            showLogoffDialog();
        });


        // The header is filled first, then the asynchronous version check starts; its reply
        // rewrites tvVersion, which is bound above.
        reloadAccountInfo();
        GetNewVersion();
    }

    @Override
    public void onAccountInfoUpdate() {
        // Re-reads the account so the header follows updates announced through the base fragment.
        reloadAccountInfo();
    }

    private void reloadAccountInfo(){
        LoginResponse.UserBean tmpBean = getAccountInfo();
        // With no account info the header views keep whatever they showed before.
        if(tmpBean == null){
            return;
        }
        tvAccountName.setText(tmpBean.getName());
        // The avatar address joins the server base and the user's icon path with a slash, e.g.
        // icon "u/1.png" becomes base + "/u/1.png".
        String iconUrl = MessageFormat.format("{0}/{1}", "https://app-server.example/sysex", tmpBean.getIcon());
        Glide.with(getActivity()).load(iconUrl).into(imgHeadIcon);

        tvNote.setText(tmpBean.getComment());
    }

    /**
     * Shows a dialog with the number as its message; the dial button starts a direct call only
     * when the number is non-empty, and cancel just dismisses.
     */
    private void showTelDialog(String title, final String tel){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(tel);
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });

        builder.setPositiveButton("拨号", (dialog, which) -> {
            if(!tel.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
            }
        });

        builder.create().show();
    }

    private void showLogoutDialog(){
        // isConnect comes from BaseFragment; without a connection the dialog is not shown at all.
        if(!isConnect){
            ToastUtil.show(getContext(), "无网络连接，请联网后重试。");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("确认退出");
        builder.setMessage("是否退出此账号");
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });

        builder.setPositiveButton("退出", (dialog, which) -> {
            // Clears the in-memory account and resets the history list counter before removing
            // local history.
            BaseApplication.clearAccountInfo();
            ConfigFile.LastHisList = 0;

            // The history file name embeds ConfigFile.Account, e.g. account "abc" gives
            // heart/records_abc.json, so the account may be emptied only after this path is built.
            String hisPath = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/records_%s.json", ConfigFile.Account);
            File hisFile = new File(hisPath);
            if(hisFile.exists()){
                hisFile.delete();
            }
            ConfigFile.Account = "";

            // Opens login with false, then finishes the host activity, which removes it from the
            // back stack.
            LoginActivity.startActivity(getActivity(), false);

            getActivity().finish();
        });

        builder.create().show();
    }

    /**
     * Asks for confirmation of permanent account deletion; only the server's answer decides
     * whether local data is wiped.
     */
    private void showLogoffDialog(){
        if(!isConnect){
            ToastUtil.show(getContext(), "无网络连接，请联网后重试。");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("确认注销账号");
        builder.setMessage("您正在申请注销账号。注销后，将无法恢复您的账号及其中的所有数据，包括但不限于：\n1. 个人信息\n2. 历史记录\n请您确认已知悉并同意注销账号的后果。");
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });

        builder.setPositiveButton("确认注销", (dialog, which) -> {

            try {
                LogoffRequest logoffRequest = new LogoffRequest();
                RequestUtil.request(getActivity(), logoffRequest, new RequestUtil.IRequestListener() {
                    @Override
                    public void success(JSONObject object) {
                        BaseResponseMsg response = new Gson().fromJson(object.toString(), BaseResponseMsg.class);
                        // Result 0 counts as success: the local account row is deleted first, then
                        // the same cleanup as logout runs, with the history path again built
                        // before Account is emptied.
                        if (response.getResult() == 0) {
                            AccountDao dao = new AccountDao(getContext());
                            dao.delete(ConfigFile.Account);
                            BaseApplication.clearAccountInfo();
                            ConfigFile.LastHisList = 0;
                            String hisPath = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/records_%s.json", ConfigFile.Account);
                            File hisFile = new File(hisPath);
                            if(hisFile.exists()){
                                hisFile.delete();
                            }
                            ConfigFile.Account = "";
                            LoginActivity.startActivity(getActivity(), false);

                            getActivity().finish();
                        }else {
                            // Any other result leaves everything in place and shows the server's
                            // message.
                            ToastUtil.show(getActivity(), response.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        ToastUtil.show(getActivity(), message);
                    }
                });
            } catch (JSONException e) {
                // A JSONException from building or sending the request escapes as an unchecked
                // exception.
                throw new RuntimeException(e);
            }

        });

        builder.create().show();
    }

    /**
     * Shows a browser chooser for the URL when at least one activity can handle ACTION_VIEW for
     * it; otherwise it only shows a toast asking the user to install a browser.
     */
    public static void openBrowser(Context context, String url){
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
            ComponentName defaultBrowserResolveInfo = browserIntent.resolveActivity(context.getPackageManager());
            context.startActivity(Intent.createChooser(browserIntent, "请选择浏览器"));
        } else {
            Toast.makeText(context.getApplicationContext(), "请下载浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the client type to the version endpoint without a progress indicator; errors are
     * ignored, leaving the label and stored URL untouched.
     */
    private void GetNewVersion(){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("client", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestUtil.requestNoProgress(getActivity(), "index.php?m=app&c=apk&a=version&p=json", jsObj,new RequestUtil.IRequestListener() {
            @Override
            public void success(JSONObject object) {
                try {
                    int result = object.getInt("status");
                    Log.e("doUploadFile", object.toString());
                    // Only status 1 counts as a valid reply; a missing field throws JSONException,
                    // which the catch below only prints.
                    if(result == 1) {


                        m_newVersion = object.getString("version");
                        m_newVersionURL = object.getString("url");

                        // Example: installed "1.2" and reply "1.3" change the label to show both
                        // versions with a download hint, and the next tap opens the URL; an equal
                        // version leaves the label as it was.
                        if(!m_currentVersion.equals(m_newVersion)){
                            tvVersion.setText(MessageFormat.format("当前版本：{0} 最新版本：{1} 点击下载", m_currentVersion, m_newVersion));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String message) {

            }
        });
    }
}
