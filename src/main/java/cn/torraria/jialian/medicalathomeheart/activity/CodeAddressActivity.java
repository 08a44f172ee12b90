/*
 * Links a device code to a Bluetooth address on the server. On open, it asks the server for the
 * code registered to the address from the intent. The Save and Delete buttons send whatever code
 * and address are typed into the two fields at that moment. Each request runs on its own thread,
 * and its result comes back through m_handler on the main thread. There it either shows a toast
 * (what 2) or writes a fetched code into the code field and the static m_code (what 3).
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import cn.velnebex.core.utils.toast.ToastUtil;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeAddressActivity extends Activity {
    /**
     * Static, so the last code fetched, saved or deleted outlives this screen and pre-fills the
     * code field the next time the screen opens; it starts empty.
     */
    public static String m_code = "";
    private String m_address = "";
    private EditText m_editCode = null;
    private EditText m_editAddress = null;

    /**
     * Created in onCreate on the main thread, so it is bound to the main looper and lets the
     * request callbacks change views whatever thread they run on.
     */
    Handler m_handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_address);
        m_address = getIntent().getStringExtra("address");


        WebView webView = (WebView)findViewById(R.id.web_view);
        m_editCode = (EditText)findViewById(R.id.edit_code);
        m_editAddress = (EditText)findViewById(R.id.edit_address);
        m_editCode.setText(m_code);
        m_editAddress.setText(m_address);

        // Enables JavaScript, file access and DOM storage, allows pinch zoom without on-screen
        // zoom buttons, and serves cached content when present before going to the network.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDomStorageEnabled(true);         //设置适应Html5的一些方法
        // Looks up the code for the intent's address as soon as the screen opens; a hit replaces
        // whatever the static m_code pre-filled.
        onDeviceCode(m_address);

        // 保存 code
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            // Both fields are read at click time, so a hand-edited address is what gets sent, and
            // the static m_code takes the typed value before the server answers.
            m_code = m_editCode.getText().toString();
            m_address = m_editAddress.getText().toString();

            onSave(m_code, m_address);
        });


        // 删除 code
        findViewById(R.id.btn_del).setOnClickListener(v -> {
            m_code = m_editCode.getText().toString();
            m_address = m_editAddress.getText().toString();

            onDel(m_code, m_address);
        });

        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 2 carries toast text in obj, coming from server replies, fixed failure
                // texts or request errors.
                if (msg.what == 2) {
                    String toastMsg = (String) msg.obj;
                    ToastUtil.show(CodeAddressActivity.this, toastMsg);
                }

                // Message 3 carries a code fetched by onDeviceCode; it goes into both the field
                // and the static, so later openings start with it.
                if (msg.what == 3) {
                    String code = (String) msg.obj;
                    m_editCode.setText(code);
                    m_code = code;
                }
            }
        };
    }

    /**
     * Posts {"btaddress": address} to the device-info endpoint on a new thread. Only a reply with
     * status 1 that also has message and code fields fills in the code; any other reply shows
     * nothing. A request error is shown as a toast.
     */
    private void onDeviceCode(String address){
        new Thread(() -> {
            try {

// 请求服务器
                JSONObject json = new JSONObject();
                try {
                    json.put("btaddress", address);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestUtil.requestNoProgress(CodeAddressActivity.this, "index.php?m=home&c=device&a=s_deviceinfo&p=json", json, new RequestUtil.IRequestListener() {
                    @Override
                    public void success(JSONObject json) {
                        try {
                            int state = json.getInt("status");
                            String toastMsg = json.getString("message");
                            String code = json.getString("code");
                            if (state == 1) {
                                Message m = m_handler.obtainMessage(3);
                                m.obj = code;
                                m.arg1 = 1;
                                m_handler.sendMessage(m);
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void error(String errorMsg) {
                        Message m = m_handler.obtainMessage(2);
                        m.obj = errorMsg;
                        m.arg1 = 1;
                        m_handler.sendMessage(m);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Posts the code and address to the save endpoint on a new thread. Status 1 toasts the server
     * message, and any other status shows nothing. A reply missing status or message toasts a
     * fixed save-failure text, and a request error toasts its own text.
     */
    private void onSave(String code, String address) {
        new Thread(() -> {
            try {

// 请求服务器
                JSONObject json = new JSONObject();
                try {
                    json.put("code", code);
                    json.put("btaddress", address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestUtil.requestNoProgress(CodeAddressActivity.this, "index.php?m=home&c=device&a=s_codeaddress&p=json", json, new RequestUtil.IRequestListener() {
                    @Override
                    public void success(JSONObject json) {
                        try {
                            int state = json.getInt("status");
                            String toastMsg = json.getString("message");
                            if (state == 1) {
                                Message m = m_handler.obtainMessage(2);
                                m.obj = toastMsg;
                                m.arg1 = 1;
                                m_handler.sendMessage(m);
                            }
                        } catch (Exception e) {
                            Message m = m_handler.obtainMessage(2);
                            m.obj = "保存数据异常";
                            m.arg1 = 0;
                            m_handler.sendMessage(m);
                        }
                    }

                    @Override
                    public void error(String errorMsg) {
                        Message m = m_handler.obtainMessage(2);
                        m.obj = errorMsg;
                        m.arg1 = 0;
                        m_handler.sendMessage(m);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Same flow as onSave, against the delete endpoint, with its own fixed text for a reply that
     * can't be read.
     */
    private void onDel(String code, String address) {
        new Thread(() -> {
            try {

// 请求服务器
                JSONObject json = new JSONObject();
                try {
                    json.put("code", code);
                    json.put("btaddress", address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestUtil.requestNoProgress(CodeAddressActivity.this, "index.php?m=home&c=device&a=s_del&p=json", json, new RequestUtil.IRequestListener() {
                    @Override
                    public void success(JSONObject json) {
                        try {
                            int state = json.getInt("status");
                            String toastMsg = json.getString("message");
                            if (state == 1) {
                                Message m = m_handler.obtainMessage(2);
                                m.obj = toastMsg;
                                m.arg1 = 1;
                                m_handler.sendMessage(m);
                            }
                        } catch (Exception e) {
                            Message m = m_handler.obtainMessage(2);
                            m.obj = "删除数据异常";
                            m.arg1 = 0;
                            m_handler.sendMessage(m);
                        }
                    }

                    @Override
                    public void error(String errorMsg) {
                        Message m = m_handler.obtainMessage(2);
                        m.obj = errorMsg;
                        m.arg1 = 0;
                        m_handler.sendMessage(m);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
