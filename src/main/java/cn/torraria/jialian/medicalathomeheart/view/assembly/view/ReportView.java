/*
 * Container that hosts a WebView. setFileID configures the view and loads a fixed page from the
 * app's server, so it must be called after onBinderView has bound m_webview.
 */
package cn.torraria.jialian.medicalathomeheart.view.assembly.view;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.velnebex.core.web.MujiWebChromeClient;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.view.assembly.base.AbsContainer;

public class ReportView extends AbsContainer {

    WebView m_webview;

    public ReportView(Context context) {
        super(context);
    }

    @Override
    public int setLayoutResource() {
        return R.layout.container_report;
    }

    @Override
    public void onBinderView() {
        m_webview = (WebView)findViewById(R.id.web_view);
    }

    /**
     * Each call applies the settings again, installs a new chrome client and reloads the page.
     */
    public void setFileID(String sid) {
        WebSettings webSettings = m_webview.getSettings(); //获得设置对象
        // 让WebView支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 设置webView支持文件视图
        webSettings.setAllowFileAccess(true);
        // 支持放大，缩小
        webSettings.setBuiltInZoomControls(true);
        // Uses a cached copy of a resource whenever one exists, even an expired one, and falls
        // back to the network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //设置缓存
        webSettings.setDomStorageEnabled(true);//开启 DOM storage API 功能

        MujiWebChromeClient webChromeClient = new MujiWebChromeClient();
        m_webview.setWebChromeClient(webChromeClient);
        m_webview.loadUrl("https://heartapp.example/sysex/index.php?m=app&c=my&a=contact");
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onAccountInfoUpdate() {

    }
}
