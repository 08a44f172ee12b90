/*
 * Shows the signed-in user's history page in an embedded WebView, with the user id taken from the
 * base fragment's account info at bind time. Links inside the page open in a separate WebActivity
 * titled as history, and the view itself loads with the default cache policy.
 */
package cn.torraria.jialian.medicalathomeheart.fragment;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.velnebex.core.web.MujiWebChromeClient;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.activity.WebActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.fragment.base.BaseFragment;
import cn.torraria.jialian.medicalathomeheart.http.response.LoginResponse;

public class HisRecord2Fragment extends BaseFragment {

    @Override
    public int setLayoutResource() {
        return R.layout.frag_history2;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * accountBean and curUserId are refreshed together; curUserId falls back to "0" when no
     * account is available.
     */
    private LoginResponse.UserBean accountBean = null;
    private String curUserId = "0";

    private void reloadAccountInfo(){
        LoginResponse.UserBean tmpBean = getAccountInfo();
        accountBean = tmpBean;
        if(tmpBean != null){
            curUserId = tmpBean.getSid();
        } else {
            curUserId = "0";
        }
    }

    @Override
    public void onBinderView() {
        // Must run before the URL is built, because the path embeds curUserId; e.g. sid "42" gives
        // usersid=42, and no account gives usersid=0.
        reloadAccountInfo();

        String path = "index.php?m=app&c=history&a=user&usersid=" + curUserId;
        String url = "https://app-server.example/sysex/" + path;
        WebView wbHistory = findViewById(R.id.web_view);

        // Cookies are synced for the exact URL before it is loaded.
        BaseApplication.syncCookie(getActivity(), url);
        WebSettings settings = wbHistory.getSettings();
        // 设置支持js
        settings.setJavaScriptEnabled(true);
        // 支持文件操作
        settings.setAllowFileAccess(true);
        // 支持缩放
        settings.setSupportZoom(true);
        // 启用内置缩放
        settings.setBuiltInZoomControls(true);
        // 隐藏原生的缩放控件
        settings.setDisplayZoomControls(false);
        // 支持缩放

        settings.setBuiltInZoomControls(true);
        // 缓存未过期时使用缓存，否则从网络加载
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        //设置对JavaScript对话框的监听
        wbHistory.setWebChromeClient(new MujiWebChromeClient());
        //设置与Web页面的交互回调
        wbHistory.setWebViewClient(new WebViewClient(){
            // Returning true keeps the history page in place and shows the link's target in
            // WebActivity instead.
            @Override // 加载网页跳转至另一个Activity显示
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Activity mActivity = getActivity();
                Intent intent = new Intent(mActivity, WebActivity.class);
                intent.putExtra("title", "历史记录");
                intent.putExtra("url", url);
                mActivity.startActivity(intent);
                return true;
            }
        });
        wbHistory.loadUrl(url);
    }

    @Override
    public void onAccountInfoUpdate() {

    }
}
