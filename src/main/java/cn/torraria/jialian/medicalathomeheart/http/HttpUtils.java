/*
 * Sends POST requests to the backend through the shared OkHttpManager and hands the outcome to a
 * RequestUtil.IRequestListener. Each method builds the URL by appending a path, either given or
 * taken from msg.makeUrl(), to a fixed base address, then posts a JSON body: the Gson
 * serialization of the message, or the given JSONObject's text. A successful Gson JsonObject is
 * converted to an org.json JSONObject for the listener. Only request shows the shared loading
 * dialog, and it dismisses it in onComplete, which OkHttpManager calls once per call.
 */
package cn.torraria.jialian.medicalathomeheart.http;

import android.content.Context;
import android.util.Log;

import cn.velnebex.core.http.request.BaseRequestMsg;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    private static final String TAG = "HttpUtils";

    private static Gson gson;
    private static HttpUtils _instance;
    /**
     * Captures the OkHttpManager singleton, which exists from class loading, so every call reuses
     * one client.
     */
    private OkHttpManager okHttpManager = OkHttpManager.getInstance();

    /**
     * The Gson instance is static but created here, so it exists only after the first getInstance
     * call; every request method is an instance method and therefore runs after it.
     */
    private HttpUtils() {
        gson = new Gson();
    }

    /**
     * 获取对象实例
     *
     * @return 返回实例
     */
    public static HttpUtils getInstance() {
        if (_instance == null) {
            _instance = new HttpUtils();
        }
        return _instance;
    }

    /**
     * 发送HTTP的POST请求
     *
     * @param msg 请求参数
     */
    public void request(Context context, BaseRequestMsg msg, RequestUtil.IRequestListener requestListener) {
        // 获取请求的URL地址
        String url = "https://api.service.example/sysex/" + msg.makeUrl();
        // 开始加载
        LoadingUtil.showProgressDialog(context);
        String json = gson.toJson(msg);
        Log.i(TAG, "request url: " + url);
        Log.i(TAG, "request json: " + json);
        okHttpManager.postJson(url, json, null, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                try {
                    Log.i(TAG, "onSuccess: " + response.toString());
                    // The result goes through text because the transport yields a Gson JsonObject
                    // while listeners take org.json; a JSONException is rethrown unchecked on the
                    // main thread, where OkHttpManager posts this callback.
                    requestListener.success(new JSONObject(response.toString()));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(String error) {
                Log.i(TAG, "onFailure: " + error);
                requestListener.error(error);
            }

            @Override
            public void onComplete() {
                // Balances the showProgressDialog above; it runs after both success and failure,
                // so the dialog count returns to its earlier value.
                LoadingUtil.cancelProgressDialog();
            }
        });

    }

    /**
     * 发送一个不带加载框的POST请求
     *
     * @param path   请求路径
     * @param object 请求参数
     */
    public void requestNoProgress(String path, JSONObject object, RequestUtil.IRequestListener requestListener) {
        String url = "https://api.service.example/sysex/" + path;
        // object must be non-null, since its toString() supplies the body.
        okHttpManager.postJson(url, object.toString(), null, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                try {
                    requestListener.success(new JSONObject(response.toString()));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(String error) {
                requestListener.error(error);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 发送一个不带加载框的POST请求
     *
     * @param msg 请求参数
     */
    public void requestNoProgress(BaseRequestMsg msg, RequestUtil.IRequestListener requestListener) {
        String url = "https://api.service.example/sysex/" + msg.makeUrl();
        okHttpManager.postJson(url, gson.toJson(msg), null, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                try {
                    requestListener.success(new JSONObject(response.toString()));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(String error) {
                requestListener.error(error);
            }

            @Override
            public void onComplete() {

            }
        });

    }

}
