/*
 * Container that embeds a WebView, configures it while the superclass constructor binds views, and
 * then loads the fixed data-analysis page from the server. Callers can load other pages through
 * loadUrl. Account updates do nothing here.
 */
package cn.torraria.jialian.medicalathomeheart.view.assembly.view;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.velnebex.core.web.MujiWebChromeClient;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.view.assembly.base.AbsContainer;

public class AnalysisWebView extends AbsContainer {

    private WebView webView ;

    public AnalysisWebView(Context context) {
        super(context);
        // webView is non-null here because onBinderView assigned it during super(context).
        webView.loadUrl("https://health-portal.example/sysex/index.php?m=app&c=data&a=index");

    }

    @Override
    public void onAccountInfoUpdate() {

    }

    @Override
    public int setLayoutResource() {
        return R.layout.container_analysis_web;
    }

    @Override
    public void onBinderView() {
        webView = findViewById(R.id.web_analysis);

        // 获取WebSettings的对象
        WebSettings settings = webView.getSettings() ;
        // 支持JavaScript
        settings.setJavaScriptEnabled(true);
        // 设置是否允许WebView使用File协议
        settings.setAllowFileAccess(true);
        // 支持缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);



        // LOAD_CACHE_ELSE_NETWORK below uses any cached copy, even an expired one, and goes to the
        // network only when no copy exists.
        settings.setBuiltInZoomControls(true);
        // 优先使用缓存
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 启用DOM Storage
        settings.setDomStorageEnabled(true);

        MujiWebChromeClient webChromeClient = new MujiWebChromeClient();
        webView.setWebChromeClient(webChromeClient);
    }

    @Override
    public View getView() {
        return this;
    }

    public void loadUrl(String url){

        webView.loadUrl(url);
    }
}
