/*
 * A WebView that turns on JavaScript and DOM storage and installs a MujiWebChromeClient. All three
 * constructors run the same init, so views built from a layout or from code behave alike.
 * setOpenFileChooserCallBack passes the callback on to that client.
 */
package cn.velnebex.core.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 开启JavaScript和DOM存储, 并使用MujiWebChromeClient的WebView
 */
public class MujiWebView extends WebView {

    private MujiWebChromeClient mWebChromeClient;

    public MujiWebView(Context context) {
        super(context);
        init();
    }

    public MujiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MujiWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebChromeClient = new MujiWebChromeClient();
        setWebChromeClient(mWebChromeClient);
    }

    /**
     * 设置文件选择回调
     */
    public void setOpenFileChooserCallBack(MujiWebChromeClient.OpenFileChooserCallBack callBack) {
        // Forwards to the client created in init. If other code later calls setWebChromeClient, a
        // callback set here no longer reaches the page.
        mWebChromeClient.setOpenFileChooserCallBack(callBack);
    }
}
