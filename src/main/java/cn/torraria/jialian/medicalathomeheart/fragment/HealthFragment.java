/*
 * Shows the server's article page in an embedded WebView with JavaScript, DOM storage, zoom and
 * cache-first loading, and opens each link the page navigates to in a separate WebActivity titled
 * for viewing.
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

public class HealthFragment extends BaseFragment {

    @Override
    public int setLayoutResource() {
        return R.layout.frag_health;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onBinderView() {

        String path = "index.php?m=app&c=article&a=index";
        // The tick parameter appends the current time in milliseconds, so each bind requests a
        // different URL.
        String url = "https://app-server.example/sysex/" + path + "&tick=" + String.valueOf(System.currentTimeMillis());
        WebView wbHealth = (WebView) findViewById(R.id.web_view);

        // Cookie sync for this URL runs before loadUrl below, so the first page request goes out
        // after it.
        BaseApplication.syncCookie(getActivity(), url);
        WebSettings settings = wbHealth.getSettings();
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
        // 本地缓存
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // DOM storage lets the page use localStorage and sessionStorage inside this WebView.
        settings.setDomStorageEnabled(true);
        //设置对JavaScript对话框的监听
        wbHealth.setWebChromeClient(new MujiWebChromeClient());
        //设置与Web页面的交互回调
        wbHealth.setWebViewClient(new WebViewClient(){
            // Returning true keeps the embedded view on the article page, while the target URL is
            // handed to WebActivity with the title "查看".
            @Override // 加载网页跳转至另一个Activity显示
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Activity mActivity = getActivity();
                Intent intent = new Intent(mActivity, WebActivity.class);
                intent.putExtra("title", "查看");
                intent.putExtra("url", url);
                mActivity.startActivity(intent);
                return true;
            }
        });
        wbHealth.loadUrl(url);
    }

    @Override
    public void onAccountInfoUpdate() {

    }
}
