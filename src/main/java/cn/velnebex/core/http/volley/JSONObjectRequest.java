/*
 * Volley request that always POSTs the request message as fastjson JSON text and turns the
 * server's JSON reply into an instance of the given response class. Volley calls
 * parseNetworkResponse on a worker thread, where the body is decoded with the charset from the
 * headers. The first Set-Cookie value is then picked out of the headers' text and stored through
 * MujiApplication, and the parsed object is handed to the success listener. Any failure while
 * decoding or parsing becomes a ParseError for the error listener.
 */
package cn.velnebex.core.http.volley;

import android.util.Log;

import cn.velnebex.core.application.MujiApplication;
import cn.velnebex.core.http.request.BaseRequestMsg;
import cn.velnebex.core.http.response.BaseResponseMsg;
import cn.velnebex.core.utils.log.LogUtil;

import com.alibaba.fastjson.JSON;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class JSONObjectRequest<REQUEST extends BaseRequestMsg, RESPONSE extends BaseResponseMsg>
    extends JsonRequest<RESPONSE> {

    /**
     * Target class for JSON.parseObject, so the fields of the response body map onto it.
     */
    private final Class<RESPONSE> clazz;

    /**
     * 请求的post包body构成，Url，requestMsg，responseListener，errorListener
     */
    public JSONObjectRequest(REQUEST requestMsg, Class<RESPONSE> clazz, Response.Listener<RESPONSE> responseListener,
                             Response.ErrorListener errorListener) {
        // The URL comes from makeUrl, and the body is the whole message as JSON, without its
        // transient path field.
        super(Request.Method.POST, requestMsg.makeUrl(), (requestMsg == null) ? null : JSON.toJSONString(requestMsg),
            responseListener, errorListener);
        this.clazz = clazz;
        LogUtil.d("Request URL=" + requestMsg.makeUrl() + "\t" + "Request Json:" + JSON.toJSONString(requestMsg));
    }
    /**
     * @param response
     *
     * @return 把从服务器获取到的数据解析为clazz对象的函数
     */
    @Override
    protected Response<RESPONSE> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset reads the charset from Content-Type and falls back to Volley's default
            // when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            LogUtil.d("Response:" + jsonString);
            // The header map is searched as its toString text, where each entry appears as
            // key=value.
            String mValueHeader = response.headers.toString();
            JSONObject jsonObject = new JSONObject(jsonString);
            // 设置header
            Log.w("LOG","get headers in parseNetworkResponse");
            // The non-greedy match stops at the first semicolon, so for Set-Cookie=sid=42; Path=/
            // it yields Set-Cookie=sid=42;.
            Pattern p = Pattern.compile("Set-Cookie.*?;");      //匹配Set-Cookie
            Matcher m = p.matcher(mValueHeader);
            if(m.find()){
                String setCookie = m.group();
                Log.w("LOG","cookie from server");
                // Skipping 11 characters drops Set-Cookie=, and dropping the last character
                // removes the matched semicolon, which is then added back; the example above gives
                // sid=42;.
                String cookie = setCookie.substring(11,setCookie.length()-1)+";";   //去掉"Set-Cookie="前缀
                Log.w("LOG","cookie substring");
                MujiApplication.updateCookie(cookie);
                jsonObject.put("Cookie",MujiApplication.getCookie());
                Log.w("LOG","jsonObject");
            }
            // The raw body string is parsed with fastjson, and the cache entry is derived from the
            // response headers.
            return Response.success(JSON.parseObject(jsonString, clazz),
                HttpHeaderParser.parseCacheHeaders(response));
        } catch (final Exception e) {
            // Any exception, including malformed JSON, is logged and reported to the error
            // listener as a ParseError.
            LogUtil.e("UnsupportedEncodingException", e.getMessage());
            return Response.error(new ParseError(e));
        }
    }
}
