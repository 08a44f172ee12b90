/*
 * Base screen that sends requests through the application's shared Volley queue and routes each
 * reply either to two subclass hooks or to one shared error path. Both request methods attach the
 * same two listener fields, so a subclass only implements onResponseOK and onResponseNG.
 * doRequestWithProgress opens a progress dialog before queuing, and both listeners close it when
 * the reply arrives.
 */
package cn.velnebex.core.activity;

import cn.velnebex.core.application.MujiApplication;
import cn.velnebex.core.http.LoadingUtil;
import cn.velnebex.core.http.request.BaseRequestMsg;
import cn.velnebex.core.http.response.BaseResponseMsg;
import cn.velnebex.core.http.volley.JSONObjectRequest;
import cn.velnebex.core.utils.log.LogUtil;
import cn.velnebex.core.utils.toast.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class HttpActivity extends SimpleActivity {

    /**
     * A reply that is not a BaseResponseMsg reaches neither hook, but it still closes the dialog.
     */
    private final Response.Listener successListener = new Response.Listener() {
        @Override
        public void onResponse(Object object) {
            if (object instanceof BaseResponseMsg) {

                BaseResponseMsg responseMsg = (BaseResponseMsg) object;
                // Only a message equal to ok, ignoring case, counts as success: "OK" goes to
                // onResponseOK, while "error" goes to onResponseNG.
                if (responseMsg.getMessage().equalsIgnoreCase("ok")){
                    onResponseOK(responseMsg);// 执行子类定制回调
                } else {
                    onResponseNG(responseMsg);// 执行子类定制回调
                }
            }

            LoadingUtil.cancelProgressDialog();
        }
    };

    protected abstract <T extends BaseResponseMsg> void onResponseNG(T responseMsg);

    protected abstract <T extends BaseResponseMsg> void onResponseOK(T response);

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            HttpActivity.this.onErrorResponse(error);
        }
        };

    /**
     * The shown text is the fixed message, with the HTTP status appended when a response exists;
     * for example, a 404 reply yields the message followed by 404.
     */
    private void onErrorResponse(VolleyError error) {
        String msg = "通讯错误！";
        // networkResponse is absent for timeouts and connection failures
        if(null != error && null != error.networkResponse){
            msg += error.networkResponse.statusCode;
        }
        LogUtil.w("ErrorResponse", msg);

        ToastUtil.show(HttpActivity.this, msg);

        LoadingUtil.cancelProgressDialog();
    }

    /**
     * Queues the request without opening a progress dialog, but the listeners still call
     * cancelProgressDialog when the reply arrives.
     */
    public <T extends BaseResponseMsg> void request(BaseRequestMsg request,
                                                    Class<T> clazz) {

        MujiApplication.getRequestQueue().add(new JSONObjectRequest<T>(request,
                clazz, successListener, errorListener));
    }

    public <T extends BaseResponseMsg> void doRequestWithProgress(
            BaseRequestMsg request, Class<T> clazz) {

        LoadingUtil.showProgressDialog(HttpActivity.this);

        MujiApplication.getRequestQueue().add(
                new JSONObjectRequest<T>(request, clazz, successListener,errorListener));
    }

}
