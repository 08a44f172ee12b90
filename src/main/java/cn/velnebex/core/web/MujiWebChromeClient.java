/*
 * Hands a web page's file-chooser request to an app-supplied OpenFileChooserCallBack. Until a
 * callback is set, WebChromeClient's default handling applies. Once one is set, the request and
 * its ValueCallback are passed on and the request is reported as taken.
 */
package cn.velnebex.core.web;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient, 把网页的文件选择请求交给OpenFileChooserCallBack处理
 */
public class MujiWebChromeClient extends WebChromeClient {

    /**
     * Null until setOpenFileChooserCallBack is called; null again if that is called with null.
     */
    private OpenFileChooserCallBack mOpenFileChooserCallBack;

    public MujiWebChromeClient() {
    }

    /**
     * 设置文件选择回调
     */
    public void setOpenFileChooserCallBack(OpenFileChooserCallBack callBack) {
        mOpenFileChooserCallBack = callBack;
    }

    /**
     * Android 5.0及以上的文件选择; 无回调时按默认处理(不选择文件)
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (mOpenFileChooserCallBack == null) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
        // Returning true tells WebView the chooser is handled. The callback must later call
        // onReceiveValue, with null on cancel, or the page gets no further choosers.
        mOpenFileChooserCallBack.showFileChooserCallBack(filePathCallback, fileChooserParams);
        return true;
    }

    /**
     * 文件选择回调
     */
    public interface OpenFileChooserCallBack {
        /**
         * 单文件选择(旧版WebView)
         */
        void openFileChooserCallBack(ValueCallback<Uri> valueCallback, String acceptType);

        /**
         * 多文件选择(Android 5.0及以上)
         */
        void showFileChooserCallBack(ValueCallback<Uri[]> uploadMsgs,
                                     WebChromeClient.FileChooserParams fileChooserParams);
    }
}
