/*
 * Sends POST requests to the backend through the application's request queue using
 * JSONObjectRequest, as HttpUtils does through OkHttp. Each method builds the URL from a fixed
 * base address and a path, attaches the cookie saved by UploadService when one exists, and
 * enqueues the request. Response handlers save any "Cookie" field the response carries, then treat
 * status "1" as success and pass anything else, or a missing field, to IRequestListener.error.
 * request and requestNoProgress(msg) throw JSONException before queueing if the serialized message
 * cannot be parsed; in request this happens before the dialog is shown. Only request shows the
 * loading dialog, and both of its handlers dismiss it.
 */
package cn.torraria.jialian.medicalathomeheart.http;

import android.content.Context;
import android.util.Log;

import cn.velnebex.core.http.request.BaseRequestMsg;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.http.base.JSONObjectRequest;
import cn.torraria.jialian.medicalathomeheart.service.UploadService;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtil {

    private static final String TAG = "网络请求：";

    /*上传文件请求的路径*/
    public static final String UPLOAD_URL_PATH = "index.php?m=file&c=index&a=s_add&p=json";

    /**
     * Shared serializer for request messages; its output must be a JSON object, since it is parsed
     * with new JSONObject.
     */
    private static final Gson gson = new Gson();

    /**
     * 发送HTTP的POST请求
     *
     * @param msg 请求参数
     */
    public static void request(Context context, BaseRequestMsg msg, IRequestListener requestListener) throws JSONException {

        // 将请求参数转换为Json
        JSONObject object = new JSONObject(gson.toJson(msg));
        // 获取请求的URL地址
        String url = "https://api.service.example/sysex/" + msg.makeUrl();
        // 创建Json请求
        JSONObjectRequest jsonObjectRequest = new JSONObjectRequest(
                JSONObjectRequest.Method.POST, url, object,
                response -> {
                    Log.d(TAG, "请求应答=" + response.toString());
                    try {
                        // A response without a "Cookie" field throws here, and the exception is
                        // ignored, so the stored cookie is kept.
                        UploadService.updateCookie(response.getString("Cookie"));
                    } catch (JSONException e) {
                    }

                    try {
                        // A status of "1" means success. Otherwise "message" goes to error. If
                        // either field is missing, the exception's message goes to error.
                        if (response.getString("status").equals("1")) {
                            // return still runs the finally block, so the dialog is dismissed on
                            // success as well.
                            requestListener.success(response);
                            return;
                        }
                        requestListener.error(response.getString("message"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        requestListener.error(e.getMessage());
                    }finally {
                        // 取消网络加载
                        LoadingUtil.cancelProgressDialog();
                    }
                },
                error -> {
                    // Transport and HTTP errors arrive here; the dialog is cancelled on this path
                    // too, so each show in this method is matched by one cancel.
                    requestListener.error(error.toString());
                    // 取消网络加载

                    LoadingUtil.cancelProgressDialog();
                    Log.w(TAG, "请求应答错误=" + error);
                });
        // 开始加载
        LoadingUtil.showProgressDialog(context);

        // The cookie is set before queueing so that it goes out with this request; when none is
        // stored, no cookie is attached.
        if (!UploadService.getLocalCookie().isEmpty()) {
            jsonObjectRequest.setSendCookie(UploadService.getLocalCookie());
        }
        // 向请求队列添加请求
        BaseApplication.getRequestQueue().add(jsonObjectRequest);

        Log.d(TAG, "request 请求URL=" + url);
        Log.d(TAG, "request 请求参数=" + object);
        Log.d(TAG, "request 请求Head=" + jsonObjectRequest.getHeaders().toString());
    }

    /**
     * 发送一个不带加载框的POST请求
     *
     * @param path   请求路径
     * @param object 请求参数
     */
    public static void requestNoProgress(Context context, String path, JSONObject object, IRequestListener requestListener) {

        // 获取请求的URL地址
        String url = "https://api.service.example/sysex/" + path;
        // 创建Json请求
        JSONObjectRequest jsonObjectRequest = new JSONObjectRequest(
                JSONObjectRequest.Method.POST, url, object,
                response -> {
                    Log.d(TAG, "请求应答=" + response.toString());
                    try {
                        UploadService.updateCookie(response.getString("Cookie"));
                    } catch (JSONException e) {
                    }

                    try {
                        // The same status rule as in request, but there is no dialog to cancel.
                        if (response.getString("status").equals("1")) {
                            requestListener.success(response);
                            return;
                        }
                        requestListener.error(response.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        requestListener.error(e.getMessage());
                    }
                },
                error -> {
                    requestListener.error(error.toString());
                    Log.w(TAG, "请求应答错误=" + error);
                });

        if (!UploadService.getLocalCookie().isEmpty()) {
            jsonObjectRequest.setSendCookie(UploadService.getLocalCookie());
        }
        // 向请求队列添加请求
        BaseApplication.getRequestQueue().add(jsonObjectRequest);

        Log.d(TAG, "requestNoProgress 请求URL=" + url);
        // The log substitutes an empty string when object is null.
        Log.d(TAG, "requestNoProgress 请求参数=" + (null == object ? "" : object.toString()));
        Log.d(TAG, "requestNoProgress 请求Head=" + jsonObjectRequest.getHeaders().toString());
    }

    /**
     * 发送一个不带加载框的POST请求
     *
     * @param msg 请求参数
     */
    public static void requestNoProgress(BaseRequestMsg msg, IRequestListener requestListener) throws JSONException {

        // 将请求参数转换为Json
        JSONObject object = new JSONObject(gson.toJson(msg));
        // 获取请求的URL地址
        String url = "https://api.service.example/sysex/" + msg.makeUrl();
        // 创建Json请求
        JSONObjectRequest jsonObjectRequest = new JSONObjectRequest(
                JSONObjectRequest.Method.POST, url, object,
                response -> {
                    // Here the cookie step sits inside the outer try, but its own catch still
                    // stops a missing "Cookie" from reaching error.
                    try {
                        Log.d(TAG, "NoLoading请求应答=" + response.toString());
                        try {
                            UploadService.updateCookie(response.getString("Cookie"));
                        } catch (JSONException e) {
                        }
                        if (response.getString("status").equals("1")) {
                            requestListener.success(response);
                            return;
                        }
                        requestListener.error(response.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        requestListener.error(e.getMessage());
                    }
                },
                error -> {
                    requestListener.error(error.toString());
                    Log.w(TAG, "NoLoading请求应答错误=" + error.toString());
                });
        if (!UploadService.getLocalCookie().equals("")) {
            jsonObjectRequest.setSendCookie(UploadService.getLocalCookie());
        }
        // 向请求队列添加请求
        BaseApplication.getRequestQueue().add(jsonObjectRequest);

        Log.d(TAG, "NoLoading请求URL=" + url);
        Log.d(TAG, "NoLoading请求参数=" + object.toString());
    }

    /**
     * Each handler in this class calls only one of these methods per response: success gets the
     * whole response object and error gets a message string.
     */
    public interface IRequestListener {

        void success(JSONObject response);

        void error(String message);

    }
}
