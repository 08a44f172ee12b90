/*
 * Shows one saved heart recording, chosen by the "fileid" intent extra, in two views at once: a
 * HeartPreviewView that imports and plays the record from the local record store, and a WebView
 * that loads the server's report page for the same id. Links tapped in the page go to a browser
 * chooser, to WebActivity with a title, or load in place. The delete button asks for confirmation,
 * then delFile sends the delete request on a worker thread, removes the local record, and reports
 * back through m_handler with message code 2, whose arg1 of 1 closes the screen.
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.velnebex.core.web.MujiWebChromeClient;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;
import cn.torraria.jialian.medicalathomeheart.view.heart.HeartPreviewView;

import org.json.JSONException;
import org.json.JSONObject;

public class HisPreviewActivity extends Activity {
    private HeartPreviewView heartPreviewView = null;
    /**
     * Read once in onCreate and shared by the report URL, the preview import and the delete
     * request; if the extra is absent this is null, and string concatenation puts the text "null"
     * into the URL.
     */
    private String m_fileid = null;
    /**
     * Created with the no-argument constructor in onCreate, so it is bound to the main thread's
     * looper; delete callbacks run on another thread and must post here to show toasts or finish
     * the activity.
     */
    Handler m_handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_his_rate_detail);
        this.m_fileid = getIntent().getStringExtra("fileid");
        this.heartPreviewView = findViewById(R.id.history_detail);
        this.heartPreviewView.setVisibility(View.VISIBLE);
        WebView webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); //可用JS
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        // LOAD_CACHE_ELSE_NETWORK reuses any cached copy of a URL, so the updatetime value from
        // currentTimeMillis below makes each opening's URL different, and the report is fetched
        // again each time the screen opens.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        String pdfReportUrl = "https://health-portal.example/sysex/index.php?m=app&c=data&a=index&from=his&fileid="
                + this.m_fileid + "&updatetime=" + System.currentTimeMillis();
        // Runs before the WebView is set up and loaded, so whatever it prepares for this URL is in
        // place when the first request goes out.
        BaseApplication.syncCookie(HisPreviewActivity.this, pdfReportUrl);
        //设置WebChromeClient类
        webView.setWebChromeClient(new MujiWebChromeClient());
        //设置WebViewClient类
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.loadData("网络连接失败 ,请检查网络", "text/html; charset=UTF-8", null);//这里写入你自定义的错误页面
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The first matching rule wins, and returning true stops the WebView from also
                // loading the URL; for example a link containing "m=file&c=report&a=template"
                // opens the browser chooser and leaves this page where it was.
                if (url.contains("m=file&c=report&a=template")) {
                    openBrowser(HisPreviewActivity.this, url);
                    return true;
                }
                if (url.contains("index.php?m=app&c=report&a=test")) {
                    Intent intent = new Intent(HisPreviewActivity.this, WebActivity.class);
                    intent.putExtra(WebActivity.INTENT_TITLE, "查看报告");
                    intent.putExtra(WebActivity.INTENT_URL, url);
                    startActivity(intent);
                    return true;
                }
                if (url.startsWith("https://patient-mini.consult.example") || url.startsWith("https://postpay")) {
                    Intent intent = new Intent(HisPreviewActivity.this, WebActivity.class);
                    intent.putExtra(WebActivity.INTENT_TITLE, "问诊");
                    intent.putExtra(WebActivity.INTENT_URL, url);
                    startActivity(intent);
                    return true;
                }

                view.loadUrl(url);
                return false;
            }
        });
        webView.loadUrl(pdfReportUrl);//加载链接

        // Only the "是" button runs delFile; "否" has a null listener, so the dialog just closes and
        // nothing is sent.
        findViewById(R.id.txt_del).setOnClickListener(v -> {
            new AlertDialog.Builder(HisPreviewActivity.this).setTitle("确认")
                    .setMessage("确定删除数据吗？")
                    .setPositiveButton("是", (dialog, which) -> {
                        dialog.dismiss();
                        delFile(m_fileid);
                    }).setNegativeButton("否", null).show();
        });
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only code 2 is handled; arg1 of 1 means the server confirmed the delete, so the
                // message is shown and the screen closes, while 0 shows the message and keeps the
                // screen open.
                if (msg.what == 2) {
                    int ret = msg.arg1;
                    String text = (String)msg.obj;
                    cn.velnebex.core.utils.toast.ToastUtil.show(HisPreviewActivity.this, text);
                    if (ret == 1) {
                        finish(); //关闭当前页面
                    }
                }
            }
        };
        // The store handle and the play and pause listeners are all set before importDataFromFile
        // is called as the last step of onCreate.
        heartPreviewView.setDBHandle(BaseApplication.DBRecords());
        heartPreviewView.setPlayClickListener(view -> {
            heartPreviewView.PlayResume();
        });
        heartPreviewView.setPauseClickListener(view -> {
            heartPreviewView.PlayPause();
        });
        heartPreviewView.importDataFromFile(this.m_fileid);
    }

    /**
     * 智能跳转第三方浏览器
     */
    public static void openBrowser(Context context, final String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri data = Uri.parse(url);
        intent.setData(data);
        // resolveActivity returns null when no installed app handles ACTION_VIEW for this URI; in
        // that case a toast is shown instead of calling startActivity, which would throw
        // ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            intent.resolveActivity(context.getPackageManager());
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            Toast.makeText(context.getApplicationContext(), "请下载浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the request body {"fileid": m_fileid} and calls RequestUtil from the new thread; any
     * exception thrown while setting up the request is only printed, and no message reaches the
     * handler.
     */
    private void delFile(final String fileId) {
        Thread thread = new Thread(() -> {
            try {
                JSONObject param = new JSONObject();
                try {
                    param.put("fileid", this.m_fileid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String api = "index.php?m=file&c=index&a=s_delbyid&p=json";
                RequestUtil.requestNoProgress(this, api, param, new RequestUtil.IRequestListener() {
                    @Override
                    public void success(JSONObject object) {
                        try {
                            // The local record is removed before status is read, so it is gone
                            // whatever status the reply carries, and also when reading status or
                            // message fails.
                            BaseApplication.DBRecords().delRecord(fileId);
                            int errCode = object.getInt("status");
                            String msg = object.getString("message");
                            // Only status 1 posts a message; any other status posts nothing, so
                            // the user sees no toast and the screen stays open.
                            if (errCode == 1) {
                                Message message = m_handler.obtainMessage(2);
                                message.obj = msg;
                                message.arg1 = 1;
                                m_handler.sendMessage(message);
                            }
                        } catch (Exception e) {
                            // Reached when the reply lacks an int "status" or a string "message",
                            // or when the local removal throws; the user gets a fixed text and the
                            // screen stays open.
                            Message message = m_handler.obtainMessage(2);
                            message.obj = "删除数据异常";
                            message.arg1 = 0;
                            m_handler.sendMessage(message);
                        }
                    }

                    @Override
                    public void error(String msg) {
                        // The listener's error text is shown as is, with arg1 0 so the screen
                        // stays open.
                        Message message = m_handler.obtainMessage(2);
                        message.obj = msg;
                        message.arg1 = 0;
                        m_handler.sendMessage(message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }
}
