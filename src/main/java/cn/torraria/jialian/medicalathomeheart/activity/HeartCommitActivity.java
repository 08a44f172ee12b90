/*
 * Loads a web page for editing the record whose fileid arrives in the intent, then hands off to
 * HisPreviewActivity once the page's save() script has run. setupContentView reads the fileid that
 * initController puts into the URL, so it has to run first. The title bar's right-hand text button
 * is the only way forward from this screen.
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.velnebex.core.web.MujiWebChromeClient;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.activity.base.BaseTitleBarActivity;

public class HeartCommitActivity extends BaseTitleBarActivity {

    private WebView webView = null;

    private String m_fileid = null;

    @Override
    protected void setupContentView() {
        appendContentView(R.layout.activity_survey_commit, false,
                "信息填写", false, true);

        m_fileid = getIntent().getStringExtra("fileid");
        setRightText("确定");
        showRightTextView(v -> {
            // evaluateJavascript must be called on the UI thread. Its callback runs after save()
            // finishes, whatever the script returns, and only then are the preview opened with the
            // same fileid and this screen closed.
            runOnUiThread(() -> {
                webView.evaluateJavascript("javascript:save()", value -> {
                    Intent intent = new Intent(HeartCommitActivity.this, HisPreviewActivity.class);
                    intent.putExtra("fileid", m_fileid);
                    startActivity(intent);
                    finish();
                });
            });
        });
    }

    @Override
    protected void initController() {
        webView = (WebView)findViewById(R.id.web_view);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDomStorageEnabled(true);         //设置适应Html5的一些方法


        MujiWebChromeClient webChromeClient = new MujiWebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        // Returning the default result keeps link navigation inside this WebView instead of
        // handing it to another app.
        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        };

        webView.setWebViewClient(webViewClient);
        // The current time in milliseconds makes the URL different on each load, so
        // LOAD_CACHE_ELSE_NETWORK cannot serve a cached copy of the page.
        webView.loadUrl("https://survey-server.example/sysex/index.php?m=app&c=data&a=edit&from=survey&fileid=" + m_fileid + "&updatetime=" + System.currentTimeMillis());
    }

    @Override
    protected void setControllerListener() {

    }
}
