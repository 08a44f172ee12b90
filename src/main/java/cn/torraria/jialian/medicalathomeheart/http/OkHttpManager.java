/*
 * Wraps one OkHttpClient, shared through an eagerly created singleton, and adapts its asynchronous
 * results to OkHttpCallback. get and postJson build the request, add optional headers and enqueue
 * it. wrapCallback then inspects the response on OkHttp's worker thread, records any session
 * cookie, parses the JSON envelope and chooses success or failure. Every outcome is posted to the
 * main thread, where onSuccess or onFailure is followed by onComplete in the same runnable, so
 * callers can release UI state such as the loading dialog in onComplete.
 */
package cn.torraria.jialian.medicalathomeheart.http;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.service.UploadService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpManager {

    private static final OkHttpManager instance = new OkHttpManager();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Matches the first Set-Cookie header in the text of the response headers, from its name up to
     * the first semicolon, so any cookie attributes after that are dropped.
     */
    private final Pattern pattern = Pattern.compile("Set-Cookie.*?;");

    private final OkHttpClient client;
    private final Handler mainHandler;

    // 回调接口
    public interface OkHttpCallback {
        void onSuccess(JsonObject response);
        void onFailure(String error);
        void onComplete();
    }

    private OkHttpManager() {
        // Each timeout is 10 seconds. The pool keeps no idle connections, so each call opens a new
        // HTTP/1.1 connection instead of reusing one.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)     // 连接超时
                .readTimeout(10, TimeUnit.SECONDS)        // 读取超时
                .writeTimeout(10, TimeUnit.SECONDS)       // 写入超时
                .retryOnConnectionFailure(true)// 失败重试
                .connectionPool(new ConnectionPool(
                        0,
                        1, TimeUnit.SECONDS
                ))
                // 配置 HTTP/1.1 协议
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();

        // Bound to the main looper so that callbacks can touch views.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static OkHttpManager getInstance() {
        return instance;
    }

    /**
     * GET 请求
     */
    public void get(String url, Map<String, String> headers, OkHttpCallback callback) {
        Request.Builder builder = new Request.Builder()
                .url(url);

        if (headers != null) {
            // builder.headers replaces the request's whole header set with this map; a null map
            // adds none.
            builder.headers(Headers.of(headers));
        }

        client.newCall(builder.build()).enqueue(wrapCallback(callback));
    }

    /**
     * POST JSON 请求
     */
    public void postJson(String url, String json, Map<String, String> headers, OkHttpCallback callback) {
        // json becomes the body, sent with the JSON media type and the UTF-8 charset.
        RequestBody body = RequestBody.create(JSON, json);

        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(body);

        if (headers != null) {
            builder.headers(Headers.of(headers));
        }

        client.newCall(builder.build()).enqueue(wrapCallback(callback));
    }

    /**
     * 包装回调确保在主线程执行
     */
    private Callback wrapCallback(final OkHttpCallback callback) {
        return new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                // Network errors, timeouts and cancellations arrive here, and the exception
                // message becomes the failure text.
                mainHandler.post(() -> {
                    callback.onFailure(e.getMessage());
                    callback.onComplete();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    if (response.isSuccessful()) {
                        Headers headers = response.headers();

                        String cookie = "";
                        Matcher matcher = pattern.matcher(headers.toString());
                        if (matcher.find()) {
                            // Example: a match of "Set-Cookie: sid=abc;" loses its 12-character
                            // prefix and trailing semicolon, then gets one semicolon back, giving
                            // "sid=abc;", which is stored in both BaseApplication and
                            // UploadService.
                            String matchedString = matcher.group();
                            // 去掉 "Set-Cookie: " 前缀和结尾的分号
                            cookie = matchedString.substring(12, matchedString.length() - 1) + ";";
                            BaseApplication.updateCookie(cookie);
                            UploadService.updateCookie(cookie);
                        }
                        JsonParser parser = new JsonParser();
                        // The body can only be read once. A body that is no JSON object, or lacks
                        // "status" or "message", is reported through onFailure by the catch below.
                        JsonObject jsonObject = parser.parse(response.body().string()).getAsJsonObject();
                        // Only a status of "1" counts as success; any other value sends the
                        // server's message to onFailure even though the HTTP code was 2xx.
                        if ("1".equals(jsonObject.get("status").getAsString())) {
                            // The cookie is also handed to the listener as a "Cookie" property,
                            // but only when one was found.
                            if (!cookie.isEmpty()) jsonObject.addProperty("Cookie", cookie);
                            mainHandler.post(() -> {
                                callback.onSuccess(jsonObject);
                                callback.onComplete();
                            });
                        } else {
                            String message = jsonObject.get("message").getAsString();
                            mainHandler.post(() -> {
                                callback.onFailure(message);
                                callback.onComplete();
                            });
                        }
                    } else {
                        IOException e = new IOException("Unexpected code: " + response);
                        // Closed here because this branch never reads the body, which would
                        // otherwise keep holding the connection.
                        response.close();
                        mainHandler.post(() -> {
                            callback.onFailure(e.getMessage());
                            callback.onComplete();
                        });
                    }
                } catch (IOException | RuntimeException e) {
                    // RuntimeException is caught as well, so malformed JSON or a missing field
                    // still reaches onFailure and onComplete rather than failing on the worker
                    // thread.
                    mainHandler.post(() -> {
                        callback.onFailure(e.getMessage());
                        callback.onComplete();
                    });
                }
            }
        };
    }

}
