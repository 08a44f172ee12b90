/*
 * Extends Volley's JSON request both ways. Outgoing headers come from a map that setSendCookie
 * fills, and parseNetworkResponse copies the first Set-Cookie value into the parsed JSON, so the
 * listener gets the body and the new cookie together. setSendCookie has to be called before the
 * request is queued for the cookie to go out.
 */
package cn.torraria.jialian.medicalathomeheart.http.base;

import android.util.Log;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley JSON request that sends the session cookie and hands the server's new cookie back to the
 * caller as the "Cookie" field of the answer.
 */
public class JSONObjectRequest extends JsonObjectRequest {

    private static final String TAG = "JSONObjectRequest";

    /**
     * Returned as it stands by getHeaders; without setSendCookie the request adds no headers.
     */
    private final Map<String, String> headers = new HashMap<>();

    public JSONObjectRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * 设置请求时携带的Cookie
     */
    public void setSendCookie(String cookie) {
        headers.put("Cookie", cookie);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The first Set-Cookie header is cut to "name=value;" (its attributes dropped) and put into
     * the parsed answer under "Cookie".
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // The base class parses the body first. A failed parse is returned unchanged and gets no
        // cookie.
        Response<JSONObject> parsed = super.parseNetworkResponse(response);
        String cookie = getFirstSetCookie(response);
        if (parsed.isSuccess() && parsed.result != null && cookie != null) {
            try {
                // A body that already has a "Cookie" key has that value overwritten.
                parsed.result.put("Cookie", cookie);
            } catch (JSONException e) {
                Log.w(TAG, "put cookie failed", e);
            }
        }
        return parsed;
    }

    private static String getFirstSetCookie(NetworkResponse response) {
        String value = null;
        // allHeaders keeps repeated headers, so when there are several Set-Cookie lines the first
        // one wins and the rest are dropped.
        for (Header header : response.allHeaders) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                value = header.getValue();
                break;
            }
        }
        if (value == null || value.isEmpty()) {
            return null;
        }
        int end = value.indexOf(';');
        // Example: "SID=abc; Path=/; HttpOnly" becomes "SID=abc;", and a value with no semicolon
        // such as "SID=abc" gains one.
        return (end >= 0 ? value.substring(0, end) : value).trim() + ";";
    }
}
